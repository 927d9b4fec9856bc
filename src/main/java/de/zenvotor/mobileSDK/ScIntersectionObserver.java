/*
 * Feeds the player's intersection callback with the WebView's on-screen position. While the ad
 * plays and the WebView is at least partly visible, a scheduled task reports the position every
 * INTERVAL milliseconds. When it is hidden, polling stops, and an observe call sends one report
 * only if none was sent in the last interval. ScAdView calls observe on every redraw, play and
 * pause, and pause when the ad ends. Reports reach the page as an injected javascript: call posted
 * to the WebView.
 */
package de.zenvotor.mobileSDK;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <p>Reports the webview's screen position to the player's intersection callback.</p>
 */
class ScIntersectionObserver {

    private static final String TAG = ScIntersectionObserver.class.getSimpleName();

    /**
     * Polling period in milliseconds, and also the minimum gap between reports while hidden.
     */
    private static long INTERVAL = 500; // 500ms
    @NonNull
    private final WebView webView;
    @NonNull
    private final Context context;
    @NonNull
    private final ScheduledExecutorService executor;
    /**
     * Non-null exactly while polling is scheduled; resume and pause test it so neither acts twice.
     */
    @Nullable
    private ScheduledFuture future = null;
    /**
     * Time of the last report sent while hidden. 0 means the WebView was last seen visible, so the
     * next hidden check reports at once.
     */
    private long lastInvisibleCheckTime = 0;

    ScIntersectionObserver(@NonNull Context context, @NonNull WebView webView, @NonNull ScheduledExecutorService executor) {
        this.context = context;
        this.webView = webView;
        this.executor = executor;
    }

    private void resume() {
        // Calling resume while polling is a no-op, so frequent redraws do not stack tasks.
        if (future == null) {
            future = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    checkVisibility();
                }
            }, 0, INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    void pause() {
        if (future != null) {
            // Cancels with interruption and clears the handle so a later resume schedules a new
            // task.
            future.cancel(true);
            future = null;
        }
    }

    void observe(final boolean adPaused) {
        if (adPaused) {
            pause();
        } else {
            // check whether the webview is visible
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread, where view geometry may be read. getGlobalVisibleRect
                    // returns false when no part of the WebView is on screen.
                    Rect tmp = new Rect();
                    if (webView.getGlobalVisibleRect(tmp)) {
                        // webview is visible, so set the last invisible check time back to zero
                        lastInvisibleCheckTime = 0;
                        resume();
                    } else {
                        // not visible: stop polling and check at most once per interval
                        pause();
                        long current = new Date().getTime();
                        // Example: after a hidden report at 1000 ms, a redraw at 1300 sends
                        // nothing, and one at 1500 reports and records 1500.
                        if (current >= lastInvisibleCheckTime + INTERVAL) {
                            lastInvisibleCheckTime = current;
                            checkVisibility();
                        }
                    }
                }
            });
        }
    }

    private void checkVisibility() {
        // The WebView's left and top within its parent are added to its screen offset from the
        // root view. A WebView at screen y 300, under a root at 0 and with top 50, reports y 350.
        Point point = new Point(webView.getLeft(), webView.getTop());
        Point absoluteLocation = convertPoint(point, webView, webView.getRootView());
        // The width and height sent are the values from ScreenSizeUtil, not the WebView's own
        // size.
        observeIntersectionCallback(
                absoluteLocation.x,
                absoluteLocation.y,
                ScreenSizeUtil.getScreenWidth(context),
                ScreenSizeUtil.getScreenHeight(context)
        );
    }

    /**
     * <p>Converts a point from the coordinate system of one view to the coordinate sytem fo another view</p>
     *
     * @param point the point in fromView's coordinates
     * @param from  the original view
     * @param to    the target view (must be a ancestor of fromView)
     * @return the translated point
     */
    private Point convertPoint(@NonNull Point point, @NonNull View from, @NonNull View to) {
        // Subtracting the target's screen location turns the source's screen coordinates into
        // coordinates relative to the target, and the point's offset is then added.
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];

        from.getLocationOnScreen(fromLocation);
        to.getLocationOnScreen(toLocation);

        return new Point(fromLocation[0] - toLocation[0] + point.x, fromLocation[1] - toLocation[1] + point.y);
    }

    private void observeIntersectionCallback(final int x, final int y, final int width, final int height) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (ScAdView.DEBUG) {
                    Log.v(TAG, "x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + " webView#=" + webView.hashCode());
                }
                // Locale.ENGLISH keeps %d in ASCII digits for the script. y fills top and x fills
                // left, matching the argument order.
                webView.loadUrl(String.format(Locale.ENGLISH, "javascript:window.observeIntersectionCallback([{boundingClientRect: {top: %d, left: %d, width: %d, height: %d}}])", y, x, width, height));
            }
        });
    }

}
