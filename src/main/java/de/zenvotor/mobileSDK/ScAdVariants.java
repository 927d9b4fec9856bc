/*
 * Builds the ad request string that ScAdView.setAdURL receives when opener, closer or bumper clips
 * come with an ad. The string is a brace-delimited object literal whose tag is the ad URL with a
 * fresh rnd parameter.
 */
package de.zenvotor.mobileSDK;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ScAdVariants {

    @Nullable
    private final String opener;
    @Nullable
    private final String closer;
    @Nullable
    private final String bumper;

    public ScAdVariants(@Nullable String opener, @Nullable String closer, @Nullable String bumper) {
        this.opener = opener;
        this.closer = closer;
        this.bumper = bumper;
    }

    /**
     * Null or empty parts are skipped and each present part ends with a comma, so opener "o" with
     * ad "u" gives {opener: { progressive: 'o' },tag: 'u?rnd=N'}. Single quotes in the tag are
     * escaped because it sits inside quotes.
     */
    public String createRequestForUrl(@NonNull String adTagUrl) {
        StringBuilder config = new StringBuilder("{");
        if (opener != null && !opener.isEmpty()) {
            config.append("opener: { progressive: '").append(opener).append("' },");
        }
        if (closer != null && !closer.isEmpty()) {
            config.append("closer: { progressive: '").append(closer).append("' },");
        }
        if (bumper != null && !bumper.isEmpty()) {
            config.append("bumper: { progressive: '").append(bumper).append("' },");
        }
        config.append("tag: '").append(ScAdView.appendRandomParameterToUrl(adTagUrl).replace("'", "\\'")).append("'}");
        return config.toString();
    }
}
