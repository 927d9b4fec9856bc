/*
 * Checks that while the ad plays, the view repeatedly reports its position and the screen size to
 * the page through window.observeIntersectionCallback. It also checks that pause() or the end
 * callback stops the reports until play() starts them again.
 */
package de.zenvotor.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class ScIntersectionObserverTest extends ScTestSupport {

    /**
     * Counts only reports carrying this screen's size. Top and left may be any non-negative
     * integers.
     */
    private static int reports(RecordingWebView webView, String screen) {
        int reports = 0;
        for (String url : webView.urls) {
            if (url.matches("javascript:window\\.observeIntersectionCallback\\(\\[\\{boundingClientRect: \\{top: \\d+, left: \\d+, " + screen + "}}]\\)")) {
                reports++;
            }
        }
        return reports;
    }

    @Test
    public void viewportIsReportedWhilePlayingUntilPauseOrEnd() throws Exception {
        RecordingWebView webView = new RecordingWebView(activity);
        ScAdView view = addView(new ScAdView(activity, webView));
        String screen = "width: " + ScreenSizeUtil.getScreenWidth(activity) + ", height: " + ScreenSizeUtil.getScreenHeight(activity);

        view.play();
        // Playing for 1.2 s must yield at least two reports.
        waitAndIdle(1200);
        assertTrue(webView.urls.toString(), reports(webView, screen) >= 2);

        view.pause();
        assertNoMoreReports(webView, screen);

        view.play();
        waitAndIdle(700);
        assertTrue(reports(webView, screen) >= 1);
        ((ScJavaScriptProxy) shadowOf(webView).getJavascriptInterface("androidAppProxy")).onEndCallback();
        assertNoMoreReports(webView, screen);
    }

    /** Lets a report already under way land, then sees that none follows for more than an interval. */
    private static void assertNoMoreReports(RecordingWebView webView, String screen) throws InterruptedException {
        // The list is cleared only after a 100 ms drain, so a report posted just before the pause
        // is not counted against it.
        waitAndIdle(100);
        webView.urls.clear();
        waitAndIdle(700);
        assertEquals(0, reports(webView, screen));
    }
}
