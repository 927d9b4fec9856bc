/*
 * Hosts the ad player: a WebView that loads a bundled HTML page, with the ad URL, header text and
 * skip offset handed to an ScScriptInjector set as its client. The page reports back through the
 * JavaScript proxy. Player callbacks (prefetch, start, end, capped) update the adAvailable,
 * adPaused and adEnded flags, resize the view and are relayed to registered ScListeners on the UI
 * thread. Visibility and window-focus changes pause or resume playback through injected
 * javascript: calls, and each pause or play tells the intersection observer whether to poll the
 * view's position. Windows opened by the page become click-throughs, and an optional horizontal
 * swipe slides the ad out and destroys it.
 */
package de.zenvotor.mobileSDK;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executors;

public class ScAdView extends RelativeLayout implements ScJavaScriptProxyListener {

    private static final String TAG = ScAdView.class.getSimpleName();
    /**
     * Global switch for the debug logging here and in ScIntersectionObserver.
     */
    public static boolean DEBUG = false;

    /**
     * Every redraw of the player re-evaluates visibility, so scrolling the ad into or out of view
     * starts or stops position polling. intersectionObserver is assigned before any drawing can
     * happen.
     */
    private WebView webView = new WebView(getContext()) {
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            intersectionObserver.observe(isAdPaused());
        }
    };

    // intersection observer
    private ScIntersectionObserver intersectionObserver = new ScIntersectionObserver(getContext(), webView, Executors.newSingleThreadScheduledExecutor());

    // js callbacks
    private final ScJavaScriptProxy jsProxy = new ScJavaScriptProxy(getContext());

    // listeners
    private final ArrayList<ScListener> listeners = new ArrayList<>();

    /**
     * adAvailable is true between the start and end callbacks. adPaused starts true, and adEnded
     * blocks automatic resume after the ad ends or is destroyed.
     */
    private boolean adAvailable = false;
    private boolean adPaused = true;
    private boolean adEnded = false;

    // xml attributes
    private static boolean disallowScriptUpdate = false;
    /**
     * Header text and skip offset are read only when setAdURL builds a new script injector, so
     * they must be set before an ad is loaded.
     */
    @NonNull
    private String adHeaderText = "Advertisement";
    /**
     * -1 is the value kept when no skip offset is given.
     */
    private int adSkipOffset = -1;

    /**
     * Replaces the WebView and observer created by the field initializers before init runs, so
     * init configures and adds the given WebView instead.
     */
    ScAdView(Context context, WebView webView) {
        super(context);
        this.webView = webView;
        this.intersectionObserver = new ScIntersectionObserver(context, webView, Executors.newSingleThreadScheduledExecutor());
        init();
    }

    public ScAdView(Context context) {
        super(context);
        init();
    }

    public ScAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readXmlAttributes(context, attrs);
    }

    public ScAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readXmlAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        readXmlAttributes(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Height 1 rather than 0 keeps the view collapsed until onStartCallback restores
        // wrap_content.
        if (!adAvailable) {
            // no ad available yet, so keep the view collapsed
            getLayoutParams().height = 1;
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (DEBUG) {
            Log.d(TAG, "onVisibilityChanged() visible=" + (visibility == VISIBLE) + ", adPaused=" + adPaused);
        }
        // Resumes only a paused ad that has not ended and pauses only a playing one, so repeated
        // events do not send repeated commands.
        if (visibility == VISIBLE && adPaused && !adEnded) {
            play();
        } else if (visibility != VISIBLE && !adPaused) {
            pause();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (DEBUG) {
            Log.d(TAG, "onWindowFocusChanged() hasWindowFocus=" + hasWindowFocus + ", adPaused=" + adPaused);
        }
        if (hasWindowFocus && adPaused && !adEnded) {
            play();
        } else if (!hasWindowFocus && !adPaused) {
            pause();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // setup js callbacks
        jsProxy.addListener(this);

        // general layout setup
        this.webView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // setup the webview
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // allow new windows
        webSettings.setSupportMultipleWindows(true);
        // Together with the chrome client's onCreateWindow, this lets window.open calls from the
        // page reach handleUrl as click-throughs.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // keep the ad scripts in the file-scheme page from reading local files
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // allow network loads. without this flag, external scripts cannot loaded.
        webSettings.setBlockNetworkLoads(false);
        // enable plugins
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // disable caching
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Along with LOAD_NO_CACHE, each ad load fetches fresh content instead of cached
        // responses.
        webSettings.setAppCacheEnabled(false);
        // allow autoplay
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // configure user agent
        String userAgent = webSettings.getUserAgentString();
        // Appends an SDK marker to the default user agent, so requests made by the player carry
        // it.
        userAgent = userAgent + " SCMobileSDK/1.0.2";
        webSettings.setUserAgentString(userAgent);

        // Remote WebView debugging is turned on only for debuggable app builds on KitKat and
        // later, where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // js bridge for player callbacks
        this.webView.addJavascriptInterface(jsProxy, "androidAppProxy");

        // new window support
        this.webView.setWebChromeClient(new SCWebChromeClient());

        addView(webView);

        if (DEBUG) {
            Log.d(TAG, "view initialized webView#=" + webView.hashCode());
        }
    }

    private void readXmlAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScAdView, 0, 0);

        try {
            // The attribute writes the static flag, so one view's XML value applies to every
            // ScAdView and to later setAdURL calls on all of them.
            disallowScriptUpdate = a.getBoolean(R.styleable.ScAdView_disallowScriptUpdate, disallowScriptUpdate);
            String headerText = a.getString(R.styleable.ScAdView_headerText);
            if (headerText != null) {
                setAdHeaderText(headerText);
            }
            // When the attribute is absent, the offset is reset to -1.
            setAdSkipOffset(a.getInteger(R.styleable.ScAdView_skipOffset, -1));

            final String adUrl = a.getString(R.styleable.ScAdView_adUrl);
            final String openerUrl = a.getString(R.styleable.ScAdView_openerUrl);
            final String closerUrl = a.getString(R.styleable.ScAdView_closerUrl);
            final String bumperUrl = a.getString(R.styleable.ScAdView_bumperUrl);
            // Loading is posted so it runs after construction completes. A variants config is
            // built only when at least one of opener, closer or bumper is set.
            if (adUrl != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (openerUrl != null || closerUrl != null || bumperUrl != null) {
                            ScAdVariants variants = new ScAdVariants(openerUrl, closerUrl, bumperUrl);
                            setAdURL(variants.createRequestForUrl(adUrl));
                        } else {
                            setAdURL(adUrl);
                        }
                    }
                });
            }

            if (DEBUG) {
                Log.d(TAG, "xml attributes red. adUrl=" + adUrl + ", openerUrl=" + openerUrl + ", closerUrl=" + closerUrl + ", bumperUrl=" + bumperUrl + ", disallowScriptUpdate=" + disallowScriptUpdate + ", headerText=" + headerText + ", skipOffset=" + adSkipOffset + ", webView#=" + webView.hashCode());
            }
        } finally {
            // recycle in finally returns the TypedArray even if reading an attribute throws.
            a.recycle();
        }
    }

    /**
     * Sets the same static flag the XML attribute writes, affecting all views for subsequent
     * loads.
     */
    public static void disablePlayerScriptUpdate(boolean disableScriptUpdate) {
        disallowScriptUpdate = disableScriptUpdate;
    }

    public void setAdHeaderText(@NonNull String headerText) {
        adHeaderText = headerText;
    }

    public void setAdSkipOffset(int skipOffset) {
        adSkipOffset = skipOffset;
    }

    public void setAdURL(@NonNull String url) {
        // A value starting with "{" is a config from ScAdVariants, whose tag already carries a
        // random parameter; plain URLs get one here.
        if (!url.startsWith("{")) {
            url = appendRandomParameterToUrl(url);
        }

        if (DEBUG) {
            Log.d(TAG, "new adUrl = " + url + ", disallowScriptUpdate=" + disallowScriptUpdate + " webView#=" + webView.hashCode());
        }
        // A new client per load carries the URL and current settings into the bundled page.
        // Clearing adEnded lets visibility and focus events resume the new ad.
        this.webView.setWebViewClient(new ScScriptInjector(getContext(), url, disallowScriptUpdate, adHeaderText, adSkipOffset));
        this.webView.loadUrl("file:///android_asset/smartplay/index.html");
        adEnded = false;
    }

    public void setVariants(@NonNull String adUrl, @NonNull ScAdVariants variants) {
        setAdURL(variants.createRequestForUrl(adUrl));
    }

    /**
     * Strips any existing rnd parameter and appends a new one from a Random seeded with the
     * current time, so repeated requests for one ad URL get a new rnd value.
     */
    static String appendRandomParameterToUrl(@NonNull String url) {
        // remove random parameter if already in there
        url = url.replaceAll("&rnd=[^&]*", "").replaceAll("\\?rnd=[^&]*&?", "?");

        return Uri.parse(url).buildUpon()
                .appendQueryParameter("rnd", "" + Math.abs(new Random(new Date().getTime()).nextInt()))
                .build()
                .toString();
    }

    public void pause() {
        // The flag and observer change at once on the calling thread; the JavaScript command is
        // posted to the WebView's queue.
        adPaused = true;
        intersectionObserver.observe(true);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SmartPlay(0).pauseAd();");
                if (DEBUG) {
                    Log.d(TAG, "ad playback paused webView#=" + webView.hashCode());
                }
            }
        });
    }

    public void play() {
        // Mirror of pause: marks playback running, lets the observer restart polling if the view
        // is visible, and posts playAd to the page.
        adPaused = false;
        intersectionObserver.observe(false);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SmartPlay(0).playAd();");
                if (DEBUG) {
                    Log.d(TAG, "ad playback resumed webView#=" + webView.hashCode());
                }
            }
        });
    }

    public boolean isAdAvailable() {
        return adAvailable;
    }

    public boolean isAdPaused() {
        return adPaused;
    }

    public boolean hasAdEnded() {
        return adEnded;
    }

    public void destroyAd() {
        // call destroy on webview to free all player resources.
        webView.post(new Runnable() {
            // Runs on the UI thread. Setting adEnded stops visibility and focus events from
            // calling play on the destroyed WebView.
            @Override
            public void run() {
                webView.destroy();
                webView.setVisibility(GONE);
                adEnded = true;
                if (DEBUG) {
                    Log.d(TAG, "destroyed webView#=" + webView.hashCode());
                }
            }
        });
    }

    //
    // Private
    //

    /**
     * Asks the player to expand its container.
     */
    private void expandContainer() {
        // Posted to the WebView queue like the other injected commands.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SmartPlay(0).controller.sizeManager.expandContainer();");
            }
        });
    }

    //
    // Js callbacks
    //

    @Override
    public void onPrefetchCompleteCallback() {
        // Listener notifications are posted to this view's UI queue, so listeners run on the UI
        // thread whatever thread delivered the callback.
        if (DEBUG) {
            Log.d(TAG, "onPrefetchComplete webView#=" + webView.hashCode());
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (ScListener listener : listeners) {
                    listener.onPrefetchComplete(ScAdView.this);
                }
            }
        });
    }

    @Override
    public void onStartCallback() {
        if (DEBUG) {
            Log.d(TAG, "onStartCallback webView#=" + webView.hashCode());
        }
        // Undoes the 1-pixel collapse and asks the page to expand the player. Setting adPaused
        // false means a later hide or focus loss will pause it.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        expandContainer();
        adAvailable = true;
        adPaused = false;
        post(new Runnable() {
            @Override
            public void run() {
                for (ScListener listener : listeners) {
                    listener.onStartCallback(ScAdView.this);
                }
            }
        });
    }

    @Override
    public void onEndCallback() {
        if (DEBUG) {
            Log.d(TAG, "onEndCallback webView#=" + webView.hashCode());
        }
        // collapse the view again
        getLayoutParams().height = 1;
        // Stops position polling and sets the flags so that visibility and focus changes do not
        // replay the finished ad.
        intersectionObserver.pause();
        adAvailable = false;
        adPaused = true;
        adEnded = true;
        post(new Runnable() {
            @Override
            public void run() {
                for (ScListener listener : listeners) {
                    listener.onEndCallback(ScAdView.this);
                }
            }
        });
    }

    @Override
    public void onCappedCallback() {
        if (DEBUG) {
            Log.d(TAG, "onCappedCallback webView#=" + webView.hashCode());
        }
        // Capped callbacks only notify listeners; flags and layout stay unchanged.
        post(new Runnable() {
            @Override
            public void run() {
                for (ScListener listener : listeners) {
                    listener.onCappedCallback(ScAdView.this);
                }
            }
        });
    }

    //
    // Listeners
    //

    public void addListener(@NonNull ScListener listener) {
        // Duplicates are allowed and are then notified twice.
        listeners.add(listener);
    }

    public void removeListener(@NonNull ScListener listener) {
        listeners.remove(listener);
    }

    //
    // Swipe out
    //

    /**
     * Enables/ disables the horizontal swipe out
     *
     * @param enable boolean true if video may be swiped out else false
     */
    public void setHorizontalSwipeOutEnabled(boolean enable) {
        // The default threshold is a third of the view width.
        setHorizontalSwipeOutEnabled(enable, 3);
    }

    /**
     * Enables/ disables the horizontal swipe out
     *
     * @param enable                boolean true if video may be swiped out else false
     * @param screenWidthDenominator view width divided by this value is the distance required to swipe out
     */
    public void setHorizontalSwipeOutEnabled(boolean enable, final int screenWidthDenominator) {
        // Returning false lets the WebView still process every touch, so taps reach the ad while
        // the whole view is dragged.
        if (enable) {
            this.webView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // getX is this ScAdView's horizontal position, read before this move is
                    // applied, so the threshold is checked against the previous position.
                    float swipedDistance = Math.abs(getX());
                    if (event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0) {
                        // Stops a scrolling parent from taking over the gesture once dragging
                        // starts.
                        getParent().requestDisallowInterceptTouchEvent(true);

                        // Delta to the first historical sample in this batched move event; moving
                        // the view also moves the WebView under the finger.
                        float deltaX = event.getX() - event.getHistoricalX(0);
                        setX(getX() + deltaX);

                        // Example: width 900 and denominator 3 give 300 px, so once the view sits
                        // beyond ±300 px a move animates it out toward the side it is on. A
                        // denominator of 0 gives an infinite threshold, so the view always snaps
                        // back.
                        if (swipedDistance > ((float) ScAdView.this.getWidth() / screenWidthDenominator)) {
                            animateAdOut(getX() < 0);
                        }
                    } else {
                        // reset webView view position
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // On release within the threshold, the view slides back to x 0.
                            if (swipedDistance <= ((float) ScAdView.this.getWidth() / screenWidthDenominator)) {
                                animate().x(0);
                            }
                        }
                    }

                    return false;
                }
            });
        } else {
            this.webView.setOnTouchListener(null);
        }
    }

    /**
     * Pauses first, then slides the view a full width off screen, then shrinks its height to zero.
     * Only after both animations end does it destroy the player and hide the view.
     */
    private void animateAdOut(boolean left) {
        if (DEBUG) {
            Log.d(TAG, "ad will be animated out to the " + (left ? "left" : "right") + " webView#=" + webView.hashCode());
        }
        pause();
        float newX = getWidth();
        if (left) {
            newX *= -1f;
        }
        animate()
                .x(newX)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // animate() returns the same animator, so this setListener replaces the
                        // first one, and only the scale animation's end triggers destruction.
                        animate()
                                .scaleY(0f)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        destroyAd();
                                        setVisibility(GONE);
                                    }
                                });
                    }
                });
    }

    private class SCWebChromeClient extends WebChromeClient {

        /**
         * The page's window.open gets a WebView that is never shown or added to the layout. Its
         * navigations are intercepted and handed to handleUrl instead of being loaded.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(new WebView(getContext()));
            transport.getWebView().setWebViewClient(new WebViewClient() {

                @SuppressWarnings("deprecation") // for sdk < 21
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    handleUrl(url);
                    return true;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    handleUrl(request.getUrl().toString());
                    return true;
                }

                private void handleUrl(@NonNull String url) {
                    // Every listener is asked even after one claims the URL; any one returning
                    // true keeps the browser from opening.
                    boolean openUrl = true;
                    for (ScListener listener : listeners) {
                        if (listener.onClickThru(ScAdView.this, url)) {
                            openUrl = false;
                        }
                    }

                    if (DEBUG) {
                        Log.d(TAG, "url=" + url + ", openUrl=" + openUrl + " webView#=" + webView.hashCode());
                    }
                    if (openUrl) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // NEW_TASK allows starting the browser from a context that is not an
                        // activity.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ContextCompat.startActivity(getContext(), browserIntent, null);
                    }
                }
            });

            // Sending the message hands the new WebView back to the requesting WebView, completing
            // window creation.
            resultMsg.sendToTarget();
            return true;
        }
    }

}
