/*
 * Injects the ad player scripts into a WebView after its first page finishes loading, in a fixed
 * order. The SDK comes first, either from ScSdkCache or from the bundled asset when updates are
 * disallowed or the download fails. Then ampMock.js runs, formatted with the screen size, and then
 * SmartPlayInit.js, formatted with the ad URL, header text and skip offset. Asset scripts get
 * their CDN host rewritten to ScBaseUrlProvider.cdn. Every script is Base64-encoded and appended
 * as a script element to the page head.
 */
package de.zenvotor.mobileSDK;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class ScScriptInjector extends WebViewClient {
    private static final String TAG = ScScriptInjector.class.getSimpleName();

    @NonNull
    private final Context context;


    /**
     * Guards against injecting the scripts again on later page loads in the same WebView.
     */
    private boolean injected = false;

    @NonNull
    private final String adUrl;
    private final boolean disallowScriptUpdate;

    @Nullable
    private String adHeaderText;
    private int adSkipOffset;


    ScScriptInjector(@NonNull Context context,
                     @NonNull String adUrl,
                     boolean disallowScriptUpdate,
                     @Nullable String adHeaderText,
                     int adSkipOffset) {
        this.context = context;
        // A plain URL becomes a single-quoted script literal with its quotes escaped, so it's
        // turns into 'it\'s'. A value starting with "{" is inserted into the script exactly as
        // given.
        if (!adUrl.startsWith("{")) {
            this.adUrl = "'" + adUrl.replace("'", "\\'") + "'";
        } else {
            this.adUrl = adUrl;
        }
        this.disallowScriptUpdate = disallowScriptUpdate;

        this.adHeaderText = adHeaderText;
        this.adSkipOffset = adSkipOffset;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        injectJs(view);
    }


    private void injectJs(@NonNull final WebView webView) {
        // Skip multiple injection
        if (injected) {
            return;
        }
        injected = true;

        final int screenWidth = ScreenSizeUtil.getScreenWidth(context);
        final int screenHeight = ScreenSizeUtil.getScreenHeight(context);

        if (ScAdView.DEBUG) Log.d(TAG, "loading and injecting script files using width=" + screenWidth + ", height=" + screenHeight + ", adHeaderText=" + adHeaderText + ", adSkipOffset=" + adSkipOffset + " ...");


        if (disallowScriptUpdate) {
            injectBundledScripts(webView, screenWidth, screenHeight);
        } else {
            // inject SDK from remote servers and cache it locally for future requests
            ScSdkCache.getSDK(context, new ScSdkCache.SdkCacheListener() {
                @Override
                public void onSdkAvailable(@NonNull String sdk) {
                    // sdk available, inject it before the local scripts
                    injectScript(webView, sdk);
                    injectScriptFile(webView, "smartplay/ampMock.js", screenWidth, screenHeight);
                    injectScriptFile(webView, "smartplay/SmartPlayInit.js", adUrl, adHeaderText, adSkipOffset);
                }

                @Override
                public void onSdkUnavailable() {
                    // no sdk from remote servers, inject the bundled one instead
                    injectBundledScripts(webView, screenWidth, screenHeight);
                }
            });
        }


        if (ScAdView.DEBUG) Log.d(TAG, "...done");
    }


    private void injectBundledScripts(@NonNull WebView webView, int screenWidth, int screenHeight) {
        injectScriptFile(webView, "smartplay/sdk.js");
        injectScriptFile(webView, "smartplay/ampMock.js", screenWidth, screenHeight);
        injectScriptFile(webView, "smartplay/SmartPlayInit.js", adUrl, adHeaderText, adSkipOffset);
    }


    private void injectScriptFile(@NonNull WebView webView, @NonNull String scriptFile, Object... arguments) {
        try {
            InputStream inputStream = context.getAssets().open(scriptFile);

            byte[] buffer = new byte[inputStream.available()];
            //noinspection ResultOfMethodCallIgnored
            inputStream.read(buffer);
            inputStream.close();

            String scriptText = new String(buffer)
                    .replace("https://cdn.zenvotor.net/", ScBaseUrlProvider.cdn)
                    .replace("cdn.zenvotor.net/", ScBaseUrlProvider.cdn.substring(ScBaseUrlProvider.cdn.indexOf("//")));

            // Scripts without arguments skip String.format, so a literal % in sdk.js is never read
            // as a format specifier.
            if (arguments.length > 0) scriptText = getText(scriptText, arguments);
            injectScript(webView, scriptText);
        } catch (IOException e) {
            // A missing asset only skips that one script; the scripts after it are still injected.
            e.printStackTrace();
        }
    }


    private void injectScript(@NonNull WebView webView, @NonNull String scriptText) {
        // Base64 lets quotes and newlines in the script fit inside the single-quoted atob
        // argument; the page decodes the text back before running it.
        String encoded = Base64.encodeToString(scriptText.getBytes(), Base64.NO_WRAP);

        final String jsUrl = "javascript:(function() {"
                + "var parent = document.getElementsByTagName('head').item(0);"
                + "var script = document.createElement('script');"
                + "script.type = 'text/javascript';"
                + "script.innerHTML = window.atob('" + encoded + "');"
                + "parent.appendChild(script)"
                + "})()";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(jsUrl, null);
        else webView.loadUrl(jsUrl);
    }


    private String getText(@NonNull String sourceText, Object... formatArguments) {
        ArrayList<Object> encodedArguments = new ArrayList<>();
        for (Object formatArgument : formatArguments) {
            // Only String arguments are HTML-encoded; the int screen size and skip offset pass
            // through unchanged. After formatting, Html.fromHtml(...).toString() turns the
            // entities back into characters, so a header "A & B" becomes "A &amp; B" and then
            // reads "A & B" again in the script.
            if (formatArgument instanceof String)
                encodedArguments.add(TextUtils.htmlEncode((String) formatArgument));
            else
                encodedArguments.add(formatArgument);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(String.format(sourceText, encodedArguments.toArray()), Html.FROM_HTML_MODE_LEGACY).toString();
        else
            //noinspection deprecation
            return Html.fromHtml(String.format(sourceText, encodedArguments.toArray())).toString();
    }
}
