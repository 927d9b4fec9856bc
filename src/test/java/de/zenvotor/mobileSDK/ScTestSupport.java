/*
 * Base for the SDK's Robolectric tests. Before each test it builds a visible Activity with an
 * empty FrameLayout, starts a local StubAdServer and points the SDK's base URLs at it. Afterwards
 * it stops the server and re-enables player script updates. Helpers run the main looper, play the
 * WebView's page-finished callback and wait for background work, while RecordingWebView captures
 * loaded URLs and decoded injected scripts.
 */
package de.zenvotor.mobileSDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adserver.StubAdServer;

/** An app's Activity holding the views, the stand-in ad server, and the WebView's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScTestSupport {
    /**
     * The asset page that each ad load opens, which pageFinished reports as the loaded URL.
     */
    static final String INDEX = "file:///android_asset/smartplay/index.html";
    /**
     * A path relative to the working directory, so tests run from the project root. The server
     * serves this file, and tests compare injections against it.
     */
    static final String SDK_JS = "stubs/assets/smartplay/sdk.js";

    Activity activity;
    FrameLayout layout;
    StubAdServer server;

    @Before
    public void setUpActivity() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new StubAdServer(0, Paths.get(SDK_JS)).start();
        // setAll points the SDK's base URLs at this server for the test.
        ScBaseUrlProvider.setAll("127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
        // The flag is static on ScAdView, so it is reset here or it would carry into the next
        // test.
        ScAdView.disablePlayerScriptUpdate(false);
    }

    /** Adds the view to the Activity and lets it attach. */
    ScAdView addView(ScAdView view) {
        layout.addView(view);
        // Attachment work is posted to the main looper, so idle() runs it before the view is used.
        idle();
        return view;
    }

    static void idle() {
        // Runs all tasks due now on the main looper. Delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the WebView's part: the page has loaded. */
    static void pageFinished(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, INDEX);
    }

    /** The script that an injection (javascript: URL with a Base64 script) carries, decoded. */
    static String decodeInjected(String js) {
        Matcher matcher = Pattern.compile("atob\\('([^']*)'\\)").matcher(js);
        // Returns null when the script has no atob('...') call.
        return matcher.find() ? new String(Base64.getDecoder().decode(matcher.group(1)), StandardCharsets.UTF_8) : null;
    }

    /** Waits for the background work (script requests, intersection reports) to post its results. */
    static void awaitScripts(RecordingWebView webView, int count) throws InterruptedException {
        // At most 500 rounds of about 10 ms each, roughly 5 s. On timeout it returns quietly, and
        // the caller's assertions report the shortfall.
        for (int tries = 0; tries < 500 && webView.scripts.size() < count; tries++) {
            waitAndIdle(10);
        }
    }

    static void waitAndIdle(long millis) throws InterruptedException {
        // Waits in wall-clock time and drains the looper every 10 ms, so posts from background
        // threads run on the main looper.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The WebView's part: records each URL that it is asked to load and each script injected, decoded. */
    static class RecordingWebView extends WebView {
        final List<String> urls = new ArrayList<>();
        final List<String> scripts = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            // Records before delegating, so the list keeps every call in order whatever
            // Robolectric's WebView does with it.
            urls.add(url);
            super.loadUrl(url);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // Stores the decoded script, or null when the script has no atob part.
            scripts.add(decodeInjected(script));
            super.evaluateJavascript(script, resultCallback);
        }

        /** Robolectric's WebView takes no size from a layout: this one is on screen. */
        @Override
        public boolean getGlobalVisibleRect(Rect rect, Point globalOffset) {
            // Overwrites the caller's rect with 300 by 200 at the origin and ignores globalOffset.
            rect.set(0, 0, 300, 200);
            return true;
        }
    }
}
