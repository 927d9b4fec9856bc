/*
 * Bridges a page's JavaScript to native code: once registered on a WebView as a JavaScript
 * interface, the page can ask for the Wi-Fi state and the package name, and can fire four
 * lifecycle callbacks. Each callback is forwarded to every registered ScJavaScriptProxyListener in
 * the order the listeners were added.
 */
package de.zenvotor.mobileSDK;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

class ScJavaScriptProxy {
    @NonNull
    private final ArrayList<ScJavaScriptProxyListener> listeners = new ArrayList<>();


    @NonNull
    private Context context;


    ScJavaScriptProxy(@NonNull Context context) {
        this.context = context;
    }

    void addListener(@NonNull ScJavaScriptProxyListener listener) {
        listeners.add(listener);
    }

    void removeListener(@NonNull ScJavaScriptProxyListener listener) {
        listeners.remove(listener);
    }


    @JavascriptInterface
    public boolean isWifiOn() {
        // Goes through the application context to reach the Wi-Fi service rather than through the
        // context the proxy holds.
        return ((WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE)).isWifiEnabled();
    }


    @JavascriptInterface
    public String getPackageName() {
        return context.getPackageName();
    }


    @JavascriptInterface
    public void onStartCallback() {
        // Only listeners registered at the moment the page fires the event are notified; nothing
        // is queued for listeners added later.
        for (ScJavaScriptProxyListener listener : listeners) {
            listener.onStartCallback();
        }
    }


    @JavascriptInterface
    public void onEndCallback() {
        for (ScJavaScriptProxyListener listener : listeners) {
            listener.onEndCallback();
        }
    }


    @JavascriptInterface
    public void onCappedCallback() {
        for (ScJavaScriptProxyListener listener : listeners) {
            listener.onCappedCallback();
        }
    }


    @JavascriptInterface
    public void onPrefetchCompleteCallback() {
        for (ScJavaScriptProxyListener listener : listeners) {
            listener.onPrefetchCompleteCallback();
        }
    }
}
