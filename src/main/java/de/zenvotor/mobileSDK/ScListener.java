package de.zenvotor.mobileSDK;

import android.support.annotation.NonNull;

/**
 * Interface to receive callbacks from an sc view
 */
public interface ScListener {
    /**
     * Called as soon as prefetch is complete
     *
     * @param view The view that was preloaded
     */
    void onPrefetchComplete(@NonNull ScAdView view);

    /**
     * Called as soon as video ad started to play
     *
     * @param view The player
     */
    void onStartCallback(@NonNull ScAdView view);

    /**
     * Called as soon as everything is over
     *
     * @param view The player
     */
    void onEndCallback(@NonNull ScAdView view);

    /**
     * Called as soon as the user taps on the ad
     *
     * @param view The player
     * @param url  The constructed click url
     * @return true when click should be opened manually, otherwise false
     */
    boolean onClickThru(@NonNull ScAdView view, @NonNull String url);

    /**
     * Called as soon the capping is reported.
     *
     * @param view Player/PreplayView
     */
    void onCappedCallback(@NonNull ScAdView view);
}
