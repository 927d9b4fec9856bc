/*
 * Exercises ScAdView against Robolectric's WebView: layout attributes and variants in the init
 * script, player callbacks reaching listeners and the view's height through the androidAppProxy
 * bridge, and play and pause driven by calls, visibility and window focus. It also covers
 * click-through windows that open the browser, the horizontal swipe-out gesture, destroyAd, and
 * the rnd parameter. Most effects are posted to the main looper, so each check comes after idle().
 */
package de.zenvotor.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ScAdViewTest extends ScTestSupport {

    /** Records each callback as "event" or "clickThru url", and answers onClickThru with openedByApp. */
    static class RecordingListener implements ScListener {
        /**
         * Callbacks in arrival order, compared as one string in the assertions.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The value onClickThru returns. True tells the view that a listener has opened the URL,
         * so the view starts no browser Intent.
         */
        boolean openedByApp = false;

        @Override
        public void onPrefetchComplete(@NonNull ScAdView view) {
            events.add("prefetchComplete");
        }

        @Override
        public void onStartCallback(@NonNull ScAdView view) {
            events.add("start");
        }

        @Override
        public void onEndCallback(@NonNull ScAdView view) {
            events.add("end");
        }

        @Override
        public boolean onClickThru(@NonNull ScAdView view, @NonNull String url) {
            events.add("clickThru " + url);
            return openedByApp;
        }

        @Override
        public void onCappedCallback(@NonNull ScAdView view) {
            events.add("capped");
        }
    }

    /**
     * The view keeps its WebView as its first child. The single-argument constructor creates one
     * itself.
     */
    private static WebView webViewOf(ScAdView view) {
        return (WebView) view.getChildAt(0);
    }

    @Test
    public void layoutAttributesLoadTheAdWithVariants() {
        // Every setting comes from XML attributes here, including disallowScriptUpdate, so no code
        // call is needed before the page finishes.
        ScAdView view = new ScAdView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUrl, "http://127.0.0.1/ad")
                .addAttribute(R.attr.openerUrl, "http://127.0.0.1/opener.mp4")
                .addAttribute(R.attr.closerUrl, "http://127.0.0.1/closer.mp4")
                .addAttribute(R.attr.bumperUrl, "http://127.0.0.1/bumper.mp4")
                .addAttribute(R.attr.headerText, "From layout")
                .addAttribute(R.attr.skipOffset, "7")
                .addAttribute(R.attr.disallowScriptUpdate, "true")
                .build());
        addView(view);
        WebView webView = webViewOf(view);
        pageFinished(webView);

        // Robolectric keeps only the last evaluated script, which is the init one. It is
        // Base64-wrapped, hence decodeInjected.
        String init = decodeInjected(shadowOf(webView).getLastEvaluatedJavascript());
        // The expected order is opener, closer, bumper, then tag, followed by headerText and
        // skipOffset parsed to the number 7.
        assertTrue(init, init.matches(".*ad: \\{opener: \\{ progressive: 'http://127\\.0\\.0\\.1/opener\\.mp4' },"
                + "closer: \\{ progressive: 'http://127\\.0\\.0\\.1/closer\\.mp4' },"
                + "bumper: \\{ progressive: 'http://127\\.0\\.0\\.1/bumper\\.mp4' },"
                + "tag: 'http://127\\.0\\.0\\.1/ad\\?rnd=\\d+'}, headerText: 'From layout', skipOffset: 7, .*"));
        // disallowScriptUpdate makes the view inject the bundled player script, so the server sees
        // no script request.
        assertEquals(0, server.requests());
    }

    @Test
    public void playerEventsReachListenersUntilRemoved() {
        ScAdView view = addView(new ScAdView(activity));
        RecordingListener listener = new RecordingListener();
        RecordingListener removed = new RecordingListener();
        view.addListener(listener);
        view.addListener(removed);
        // The removed listener must receive none of the events below.
        view.removeListener(removed);
        WebView webView = webViewOf(view);
        // The view registers this bridge as androidAppProxy for the page to call. The test calls
        // it directly, as the player would.
        ScJavaScriptProxy bridge = (ScJavaScriptProxy) shadowOf(webView).getJavascriptInterface("androidAppProxy");
        assertEquals(activity.getPackageName(), bridge.getPackageName());
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertFalse(bridge.isWifiOn());
        // Before the ad starts, the view is collapsed to a height of 1 pixel.
        assertEquals(1, view.getLayoutParams().height);

        bridge.onPrefetchCompleteCallback();
        bridge.onStartCallback();
        // The bridge callbacks post their work to the main looper, so nothing changes until it
        // runs.
        idle();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().height);
        // Starting also asks the player to expand its container through a javascript: URL.
        assertEquals("javascript:SmartPlay(0).controller.sizeManager.expandContainer();", shadowOf(webView).getLastLoadedUrl());
        assertTrue(view.isAdAvailable());
        assertFalse(view.isAdPaused());

        bridge.onEndCallback();
        bridge.onCappedCallback();
        idle();
        // The end callback restores the 1-pixel height. Capped after end leaves hasAdEnded true
        // and the ad unavailable.
        assertEquals(1, view.getLayoutParams().height);
        assertTrue(view.hasAdEnded());
        assertFalse(view.isAdAvailable());
        // The order follows the bridge calls, with onStartCallback reported as start.
        assertEquals("[prefetchComplete, start, end, capped]", listener.events.toString());
        assertTrue(removed.events.isEmpty());
    }

    @Test
    public void playAndPauseFollowCallsVisibilityAndFocus() {
        RecordingWebView webView = new RecordingWebView(activity);
        ScAdView view = addView(new ScAdView(activity, webView));
        String play = "javascript:SmartPlay(0).playAd();";
        String pause = "javascript:SmartPlay(0).pauseAd();";

        // Each change posts a javascript: URL, which assertLoadsOnIdle checks after the looper
        // runs.
        view.setVisibility(View.INVISIBLE);
        assertLoadsOnIdle(webView, pause);
        assertTrue(view.isAdPaused());
        view.setVisibility(View.VISIBLE);
        assertLoadsOnIdle(webView, play);
        assertFalse(view.isAdPaused());
        // Losing window focus pauses just as hiding does, and regaining focus plays.
        view.onWindowFocusChanged(false);
        assertLoadsOnIdle(webView, pause);
        view.onWindowFocusChanged(true);
        assertLoadsOnIdle(webView, play);
        view.pause();
        assertLoadsOnIdle(webView, pause);
        assertTrue(view.isAdPaused());
        view.play();
        assertLoadsOnIdle(webView, play);
        assertFalse(view.isAdPaused());

        // Once the ad has ended, regaining focus no longer resumes it, so it stays paused.
        view.onEndCallback();
        view.onWindowFocusChanged(true);
        assertTrue(view.isAdPaused());
    }

    private static void assertLoadsOnIdle(RecordingWebView webView, String url) {
        // Clearing first means only URLs loaded by the work just posted are checked.
        webView.urls.clear();
        idle();
        assertTrue(webView.urls.toString(), webView.urls.contains(url));
    }

    @Test
    public void clickThroughOpensBrowserUnlessAListenerHandlesIt() {
        ScAdView view = addView(new ScAdView(activity));
        RecordingListener listener = new RecordingListener();
        view.addListener(listener);
        String url = "http://127.0.0.1/landing";

        // No listener handles the click yet (openedByApp is false), so the view opens a browser.
        clickThru(view, url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The Intent carries FLAG_ACTIVITY_NEW_TASK, and the listener still saw the click before
        // the view decided.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("[clickThru " + url + "]", listener.events.toString());

        listener.openedByApp = true;
        clickThru(view, url);
        // With a listener returning true, the view starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Plays the player's and the WebView's part: a new window is opened with the url. */
    private static void clickThru(ScAdView view, String url) {
        WebView webView = webViewOf(view);
        // The player opens a popup. The chrome client must accept it and put a new WebView into
        // this transport.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // True means the view takes the popup, here with isDialog false and isUserGesture true.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView window = transport.getWebView();
        // The popup's client intercepts the landing URL and returns true. It passes the URL to the
        // listeners or the browser instead of loading it.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url));
    }

    @Test
    public void horizontalSwipeSlidesBackOrSwipesTheAdOut() {
        ScAdView view = addView(new ScAdView(activity));
        WebView webView = webViewOf(view);
        // Enables swipe-out, which installs the touch listener fetched below on the WebView.
        view.setHorizontalSwipeOutEnabled(true, 2);
        View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
        // Width is the distance a full swipe-out travels, as the final x of -width shows.
        float width = view.getWidth();

        // The view follows the drag: a move of width/3 puts its x at width/3.
        touch.onTouch(webView, move(width / 3));
        assertEquals(width / 3, view.getX(), 0.01);
        // Releasing after a third of the width animates the view back to x 0 within the second
        // idled below, and it stays visible.
        touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, view.getX(), 0.01);
        assertEquals(View.VISIBLE, view.getVisibility());

        // A drag of 0.6 width to the left, followed by one more leftward pixel, ends in a
        // swipe-out and the view animates to -width.
        touch.onTouch(webView, move(-width * 0.6f));
        touch.onTouch(webView, move(-1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two seconds of looper time let the slide finish before the checks.
        idle();
        assertEquals(-width, view.getX(), 0.01);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(view.isAdPaused());
        // Swiping out also pauses and ends the ad, destroys the WebView, and sets the view to
        // GONE.
        assertTrue(view.hasAdEnded());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        view.setHorizontalSwipeOutEnabled(false);
        // Disabling removes the touch listener entirely.
        assertNull(shadowOf(webView).getOnTouchListener());
    }

    /** A drag of dx pixels: one move event with the previous position in its history. */
    private static MotionEvent move(float dx) {
        // The sample at x 0 becomes history once addBatch makes dx the current sample. For
        // move(-1), the step is -1 pixel.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        event.addBatch(1, dx, 0, 1, 1, 0);
        return event;
    }

    @Test
    public void destroyAdDestroysAndHidesTheWebView() {
        ScAdView view = addView(new ScAdView(activity));
        // The effects of destroyAd are posted too, so they are checked after idle().
        view.destroyAd();
        idle();
        WebView webView = webViewOf(view);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Only the WebView's visibility is checked here, not the ScAdView's own.
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(view.hasAdEnded());
    }

    @Test
    public void randomParameterIsReplacedNotRepeated() {
        // The old rnd=old is removed from the middle, a=1 and b=2 keep their order, and a new
        // numeric rnd is appended with &.
        String url = ScAdView.appendRandomParameterToUrl("http://127.0.0.1/ad?a=1&rnd=old&b=2");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1/ad\\?a=1&b=2&rnd=\\d+"));
    }
}
