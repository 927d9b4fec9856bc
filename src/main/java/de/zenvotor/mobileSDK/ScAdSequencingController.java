/*
 * Drives ad changes from a timeline. Once a second, starting immediately, one background thread
 * takes a position and passes it to timeUpdate; the position comes from the position supplier if
 * there is one, otherwise from an internal counter. On a hit in the sequence map, timeUpdate posts
 * an ad load to the view's UI queue, wrapped in variants when the variants supplier returns some
 * for that second. stop shuts the executor down and start replaces it.
 */
package de.zenvotor.mobileSDK;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScAdSequencingController {

    @NonNull
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    @NonNull
    private final ScAdView mobileSDKView;
    @NonNull
    private final Map<Long, String> sequenceMap;
    @Nullable
    private ScheduledFuture future = null;
    @Nullable
    private final ScAdVariantsSupplier variantsSupplier;
    @Nullable
    private final ScSequencePositionSupplier positionSupplier;
    /**
     * Fallback position counter, advanced once per tick; stop never resets it, so after a restart
     * counting continues from where it stopped.
     */
    private long seconds = 0;

    public ScAdSequencingController(
            @NonNull final ScAdView mobileSDKView,
            @NonNull final Map<Long, String> sequenceMap,
    @Nullable final ScAdVariantsSupplier variantsSupplier,
    @Nullable final ScSequencePositionSupplier positionSupplier) {

        this.mobileSDKView = mobileSDKView;
        this.sequenceMap = sequenceMap;
        this.variantsSupplier = variantsSupplier;
        this.positionSupplier = positionSupplier;
    }

    public ScAdSequencingController start() {
        // A shut-down executor rejects new tasks, so after stop a fresh one is needed before
        // scheduling.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        future = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (positionSupplier != null) {
                    timeUpdate(positionSupplier.supplyPosition());
                } else {
                    timeUpdate(seconds++);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
        return this;
    }

    public void stop() {
        if (future != null) {
            future.cancel(true);
        }
        executor.shutdown();
    }

    public void timeUpdate(final long position) {
        // Exact key match on the boxed position: a tick at 7 loads only an entry stored under 7L.
        // Missing or empty entries leave the current ad in place.
        final String adUrl = sequenceMap.get(position);
        if (adUrl == null || adUrl.isEmpty()) {
            return;
        }

        // The lookup runs on the executor thread, but the view is changed on its UI thread.
        mobileSDKView.post(new Runnable() {
            @Override
            public void run() {
                if (variantsSupplier != null) {
                    ScAdVariants variants = variantsSupplier.getVariantForSecond(position);
                    if (variants != null) {
                        mobileSDKView.setAdURL(variants.createRequestForUrl(adUrl));
                        return;
                    }
                }

                mobileSDKView.setAdURL(adUrl);
            }
        });
    }
}
