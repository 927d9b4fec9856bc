/*
 * Checks the shared-preferences cache of the player script. A fetched script is stored with a
 * timestamp and reused on the next load without a request until it is more than a day old. A
 * failed fetch falls back to the bundled script and leaves the cached entry untouched.
 */
package de.zenvotor.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ScSdkCacheTest extends ScTestSupport {

    /**
     * The preferences file behind ScSdkCache's keys, which the tests read and age directly.
     */
    private SharedPreferences cache() {
        return activity.getSharedPreferences("SC_MOBILE_SDK_CACHE", Context.MODE_PRIVATE);
    }

    private static void loadAd(ScAdView view, RecordingWebView webView) {
        view.setAdURL("http://127.0.0.1/ad");
        pageFinished(webView);
    }

    @Test
    public void playerScriptIsCachedForOneDay() throws Exception {
        RecordingWebView webView = new RecordingWebView(activity);
        ScAdView view = addView(new ScAdView(activity, webView));
        loadAd(view, webView);
        awaitScripts(webView, 3);
        assertEquals(1, server.requests());

        // Within the day, the cached copy is injected at once. Scripts 3 to 5 arrive without
        // waiting, index 3 equals index 0, and no second request is made.
        loadAd(view, webView);
        assertEquals(6, webView.scripts.size());
        assertEquals(webView.scripts.get(0), webView.scripts.get(3));
        assertEquals(1, server.requests());

        // 86,400,001 ms is one day plus 1 ms, just past the limit. The next load therefore fetches
        // again, giving a request count of 2 and nine scripts.
        cache().edit().putLong(ScSdkCache.TIMESTAMP_KEY, System.currentTimeMillis() - 86400001L).commit();
        loadAd(view, webView);
        awaitScripts(webView, 9);
        assertEquals(2, server.requests());
    }

    @Test
    public void failingServerInjectsTheBundledScriptAndLeavesTheCache() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // script request fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ScBaseUrlProvider.setAll("127.0.0.1:" + closed.getLocalPort());
        // A stale entry (timestamp 1) forces a fetch, and the fetch's failure must leave both
        // values as they were.
        cache().edit().putString(ScSdkCache.SDK_KEY, "old").putLong(ScSdkCache.TIMESTAMP_KEY, 1).commit();
        RecordingWebView webView = new RecordingWebView(activity);
        loadAd(addView(new ScAdView(activity, webView)), webView);

        awaitScripts(webView, 3);
        assertEquals(new String(Files.readAllBytes(Paths.get(SDK_JS))), webView.scripts.get(0));
        assertTrue(webView.scripts.get(2).contains("ad: 'http://127.0.0.1/ad?rnd="));
        assertEquals("old", cache().getString(ScSdkCache.SDK_KEY, null));
        assertEquals(1, cache().getLong(ScSdkCache.TIMESTAMP_KEY, 0));
    }
}
