/*
 * Drives ScAdSequencingController through a sequence. A position supplier that reports second 42
 * gets the ad mapped to 42 loaded with that second's variants, and stop() ends the polling thread.
 * With no suppliers, the controller keeps its own clock instead, so the ad mapped to second 1
 * loads only after about a second.
 */
package de.zenvotor.mobileSDK;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

public class ScAdSequencingControllerTest extends ScTestSupport {

    private Thread sequenceThread;

    @Test
    public void mappedSecondLoadsItsAdWithTheSuppliersVariants() throws Exception {
        ScAdView.disablePlayerScriptUpdate(true);
        RecordingWebView webView = new RecordingWebView(activity);
        ScAdView view = addView(new ScAdView(activity, webView));
        ScAdSequencingController controller = new ScAdSequencingController(view,
                Collections.singletonMap(42L, "http://127.0.0.1/ad42"),
                new ScAdVariantsSupplier() {
                    @Override
                    public ScAdVariants getVariantForSecond(long second) {
                        return new ScAdVariants("http://127.0.0.1/opener" + second + ".mp4", null, null);
                    }
                },
                new ScSequencePositionSupplier() {
                    @Override
                    public long supplyPosition() {
                        // Captures the polling thread so that, after stop(), the test can join it
                        // and check that it has ended.
                        sequenceThread = Thread.currentThread();
                        return 42;
                    }
                }).start();

        // Sleeps and drains the main looper so the polled second can trigger the ad load that is
        // posted there.
        waitAndIdle(300);
        controller.stop();
        sequenceThread.join(1000);
        assertFalse(sequenceThread.isAlive());
        assertTrue(webView.urls.contains(INDEX));
        pageFinished(webView);
        // With script update disabled, pageFinished injects all three scripts at once, so index 2
        // is the init script. The supplier's variant appears as opener, and the tag gains a rnd
        // parameter.
        String init = webView.scripts.get(2);
        assertTrue(init, init.matches(".*ad: \\{opener: \\{ progressive: 'http://127\\.0\\.0\\.1/opener42\\.mp4' },"
                + "tag: 'http://127\\.0\\.0\\.1/ad42\\?rnd=\\d+'}, .*"));

        webView.urls.clear();
        // With null suppliers the controller counts seconds from start(), so second 1 falls
        // between the two waits below.
        controller = new ScAdSequencingController(view, Collections.singletonMap(1L, "http://127.0.0.1/ad1"), null, null).start();
        waitAndIdle(500);
        assertFalse(webView.urls.contains(INDEX));
        waitAndIdle(1000);
        controller.stop();
        assertTrue(webView.urls.contains(INDEX));
        pageFinished(webView);
        // The first load left scripts 0 to 2, so this load's init script is index 5. Its ad is a
        // plain string because no variants supplier was given.
        assertTrue(webView.scripts.get(5).contains("ad: 'http://127.0.0.1/ad1?rnd="));
    }
}
