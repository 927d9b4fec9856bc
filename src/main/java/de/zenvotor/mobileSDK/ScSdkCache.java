/*
 * Supplies the player SDK script text and caches it in private SharedPreferences for one day. On a
 * fresh cache, getSDK answers synchronously on the caller's thread. Otherwise a single background
 * thread downloads the script, stores the text and a timestamp, and posts either the result or a
 * failure to the main thread. Callers must therefore handle both synchronous delivery and later
 * delivery on the main thread.
 */
package de.zenvotor.mobileSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ScSdkCache {
    interface SdkCacheListener {
        void onSdkAvailable(@NonNull String sdk);

        void onSdkUnavailable();
    }


    private static final String TAG = ScSdkCache.class.getSimpleName();

    private static final String PREF_NAME = "SC_MOBILE_SDK_CACHE";
    static final String SDK_KEY = "SDK";
    static final String TIMESTAMP_KEY = "TIMESTAMP";

    /**
     * With only one worker thread, concurrent cache misses download one after another, but each
     * miss still sends its own request.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();


    static synchronized void getSDK(@NonNull final Context context, @NonNull final SdkCacheListener listener) {
        final String sdkCache = readSdkCacheFromPrefs(context);
        // Only allow cache if not expired: it lasts one day
        if (sdkCache != null && new Date().getTime() < (readLastTimestampFromPrefs(context) + DateUtils.DAY_IN_MILLIS)) {
            // call cached Sdk directly
            if (ScAdView.DEBUG) Log.d(TAG, "getting Sdk from cache");
            listener.onSdkAvailable(sdkCache);
        } else {
            // request Sdk from remote server
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection httpURLConnection = null;
                    try {
                        // The request identifies the app by its package name through the aid
                        // parameter.
                        String sdkLocation = ScBaseUrlProvider.dco + "?type=scm&aid=" + context.getPackageName();
                        if (ScAdView.DEBUG)
                            Log.d(TAG, "request Sdk from remote... (" + sdkLocation + ")");
                        URL url = new URL(sdkLocation);

                        httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.connect();

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) stringBuilder.append(line).append('\n');
                        bufferedReader.close();
                        final String sdkCache = stringBuilder.toString();

                        // The text is stored before the timestamp, and both writes go through
                        // apply(), which persists them asynchronously.
                        writeSdkCacheToPrefs(context, sdkCache);
                        writeLastTimestampToPrefs(context, new Date().getTime());


                        // The result is posted to the main looper because the listener in
                        // ScScriptInjector calls into the WebView, which must be used on the UI
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (ScAdView.DEBUG)
                                    Log.d(TAG, "Sdk requested from remote successfully");
                                listener.onSdkAvailable(sdkCache);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSdkUnavailable();
                            }
                        });
                    } finally {
                        // The connection is released on both the success path and the failure
                        // path.
                        if (httpURLConnection != null) httpURLConnection.disconnect();
                    }
                }
            });
        }
    }


    private static String readSdkCacheFromPrefs(@NonNull Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(SDK_KEY, null);
    }


    private static void writeSdkCacheToPrefs(@NonNull Context context, @Nullable String cache) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(SDK_KEY, cache).apply();
    }


    private static long readLastTimestampFromPrefs(@NonNull Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getLong(TIMESTAMP_KEY, 0);
    }


    private static void writeLastTimestampToPrefs(@NonNull Context context, long timestamp) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putLong(TIMESTAMP_KEY, timestamp).apply();
    }
}
