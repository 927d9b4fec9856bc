/*
 * Checks the order of injections once the page finishes: the player script fetched from the
 * server, then a script holding the screen size, then the SmartPlay(0).setup init call with the ad
 * settings. With updates disabled, the bundled script is injected once per ad with no request, and
 * a repeated onPageFinished adds nothing.
 */
package de.zenvotor.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class ScScriptInjectorTest extends ScTestSupport {

    @Test
    public void adFromCodeInjectsFetchedPlayerScriptThenAmpMockThenInit() throws Exception {
        RecordingWebView webView = new RecordingWebView(activity);
        ScAdView view = addView(new ScAdView(activity, webView));
        view.setAdHeaderText("Sponsored");
        view.setAdSkipOffset(5);
        view.setAdURL("http://127.0.0.1/ad?id=1");
        // Setting the URL loads the local index page. The injections wait for onPageFinished.
        assertEquals(INDEX, webView.urls.get(webView.urls.size() - 1));

        pageFinished(webView);
        // The player script is fetched off the main thread, so the test polls until three scripts
        // arrive.
        awaitScripts(webView, 3);

        assertEquals(1, server.requests());
        assertEquals(3, webView.scripts.size());
        String sdk = new String(Files.readAllBytes(Paths.get(SDK_JS)));
        // The first injection is exactly the file the server served.
        assertEquals(sdk, webView.scripts.get(0));
        assertTrue(webView.scripts.get(1).contains("width: " + ScreenSizeUtil.getScreenWidth(activity)
                + ", height: " + ScreenSizeUtil.getScreenHeight(activity) + "}"));
        assertTrue(webView.scripts.get(2), webView.scripts.get(2).matches(
                ".*SmartPlay\\(0\\)\\.setup\\(\\{ ad: 'http://127\\.0\\.0\\.1/ad\\?id=1&rnd=\\d+', headerText: 'Sponsored', skipOffset: 5, .*"));
        assertFalse(webView.scripts.get(1).contains("%") || webView.scripts.get(2).contains("%"));
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void bundledPlayerScriptIsInjectedOnceWithoutRequest() throws Exception {
        ScAdView.disablePlayerScriptUpdate(true);
        RecordingWebView webView = new RecordingWebView(activity);
        ScAdView view = addView(new ScAdView(activity, webView));
        view.setAdURL("http://127.0.0.1/ad");

        pageFinished(webView);
        // A second onPageFinished for the same ad injects nothing more, so three scripts remain.
        pageFinished(webView);

        assertEquals(3, webView.scripts.size());
        assertEquals(new String(Files.readAllBytes(Paths.get(SDK_JS))), webView.scripts.get(0));
        assertTrue(webView.scripts.get(2).contains("ad: 'http://127.0.0.1/ad?rnd="));
        assertEquals(0, server.requests());
    }
}
