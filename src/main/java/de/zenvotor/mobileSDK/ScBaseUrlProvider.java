/*
 * Keeps three static base URLs for the package, which start as separate HTTPS hosts until setAll
 * repoints them.
 */
package de.zenvotor.mobileSDK;

import android.support.annotation.NonNull;

class ScBaseUrlProvider {

    static String dco = "https://dco.adplatform.example/";
    static String cdn = "https://cdn.adplatform.example/";
    static String adSxp = "https://ad.sxp.adplatform.example/";

    static void setAll(@NonNull final String baseHostname) {
        dco = "http://" + baseHostname + "/";
        cdn = "http://" + baseHostname + "/";
        adSxp = "http://" + baseHostname + "/";
    }
}
