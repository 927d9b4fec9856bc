/*
 * Native side of the four page events that ScJavaScriptProxy relays.
 */
package de.zenvotor.mobileSDK;

interface ScJavaScriptProxyListener {
    void onStartCallback();

    void onEndCallback();

    void onCappedCallback();

    void onPrefetchCompleteCallback();
}
