/*
 * Checks that ScAdVariants reach the player's init script with null and empty URLs dropped, so
 * only the bumper comes before the randomized tag.
 */
package de.zenvotor.mobileSDK;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScAdVariantsTest extends ScTestSupport {

    @Test
    public void variantsGoToThePlayerWithoutEmptyParts() {
        ScAdView.disablePlayerScriptUpdate(true);
        RecordingWebView webView = new RecordingWebView(activity);
        ScAdView view = addView(new ScAdView(activity, webView));

        // The opener is null and the closer is empty, so neither appears. The existing id=2 query
        // makes rnd join with &.
        view.setVariants("http://127.0.0.1/ad?id=2", new ScAdVariants(null, "", "http://127.0.0.1/bumper.mp4"));
        pageFinished(webView);

        String init = webView.scripts.get(2);
        assertTrue(init, init.matches(".*ad: \\{bumper: \\{ progressive: 'http://127\\.0\\.0\\.1/bumper\\.mp4' },"
                + "tag: 'http://127\\.0\\.0\\.1/ad\\?id=2&rnd=\\d+'}, headerText: .*"));
    }
}
