/*
 * Wraps an Android WebView so that init installs a WebViewClient and a WebChromeClient. These
 * clients turn page lifecycle callbacks into numbered events on the WebViewListener, send link
 * clicks to new WebFragment pages or outside activities, and move fullscreen video into a
 * container over the activity's content. The flags loading, loadError, loadDepth, blocked and
 * touched are written by these callbacks and read across them, and loadUrl and reload clear
 * loadError before each load. Touch handling works with a parent SwipeRefreshLayout so
 * pull-to-refresh only begins after the page has reached its scroll edge. init must run before any
 * load, because every installed callback dereferences loadCallback.
 */
package com.drarobex.main.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import androidx.collection.ArrayMap;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.fragment.WebFragment;
import com.meiqia.meiqiasdk.third.swiperefresh.SwipeRefreshLayout;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

import bridge.JsBridge;

import unnamed.HeaderHelper;
import unnamed.WebViewListener;
import unnamed.AppHelper;
import unnamed.AppLog;
import unnamed.Strings;
import unnamed.WindowUtils;
import unnamed.DeviceUtils;
import unnamed.StringUtils;

public class CustomWebView extends WebView {
    public static final HashSet URL_KEYWORDS = StringUtils.newHashSetOf(new String[]{Strings.get("", ""), Strings.get("", ""), Strings.get("", ""), Strings.get("", ""), Strings.get("", ""), Strings.get("", ""), Strings.get("", "")});
    public ArrayMap loadTypeCache = new ArrayMap<>();
    public WebViewListener loadCallback;
    /**
     * Maps a page's original URL to the load type given to setUrlLoadType; isUrlMarked reads it
     * back.
     */
    public final ArrayMap loadTypeMap = new ArrayMap<>();
    /**
     * Set by block() and cleared when a non-empty title arrives. While set, network links load in
     * place, and ACTION_DOWN does not claim the gesture from the parent.
     */
    public boolean blocked;
    /**
     * Becomes true on the first touch and is never reset here. shouldOverrideUrlLoading requires
     * it before opening a link as a separate page.
     */
    public boolean touched = false;
    /**
     * Counts page starts minus page finishes and overridden network links. It can drop below zero,
     * so onPageStarted clamps it back to zero.
     */
    public int loadDepth;
    public int pageLoadState = 0;
    public WebFragment fragment = null;
    public boolean loading = false;
    public boolean needsRetry;
    public boolean overScrolled = false;
    public boolean scrollHandled = false;
    /**
     * The body of the last postUrl call, kept so reload can post it again instead of issuing a
     * plain GET.
     */
    public byte[] postData;
    public boolean loadError;
    public float touchStartY;
    public OverScroller scroller;
    /**
     * Read by applyCacheMode: 1 and 2 force a fixed WebSettings mode, and any other value picks a
     * mode from the network state.
     */
    public int cacheMode;

    public String fileAcceptType;
    public WebFragment webFragment;
    public View customView;
    public FullscreenContainer customViewContainer;
    public WebChromeClient.CustomViewCallback customViewCallback;

    public CustomWebView(Context context) {
        super(context);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While the scroller still has an active animation, the view jumps to its current Y.
        // invalidate schedules another frame, so computeScroll runs again until the animation
        // ends.
        if (this.scroller != null && this.scroller.computeScrollOffset()) {
            this.scrollTo(0, this.scroller.getCurrY());
            this.invalidate();
        }
    }


    public WebFragment getFragment() {
        return this.fragment;
    }

    /**
     * Installs the settings and both clients. The listener is stored first because every installed
     * callback calls it.
     */
    public void init(WebViewListener callback) {
        this.loadCallback = callback;
        this.loadDepth = 0;
        this.loadError = false;
        this.configureSettings();
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.setWebViewClient(new WebViewClient() {
            public void onLoadResource(WebView view, String url) {
                CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 2, url);
                super.onLoadResource(view, url);
            }

            public void onPageFinished(WebView view, String url) {
                CustomWebView.this.loading = false;
                String title = view.getTitle();
                // A finish whose url equals the marker string is ignored entirely. So is a finish
                // whose title equals the other marker while no error occurred. In both cases
                // loadDepth and the listener are left untouched.
                if (!Strings.get("", "").equals(url) && (!Strings.get("", "").equals(title) || CustomWebView.this.loadError)) {
                    if (!TextUtils.isEmpty(title)) {
                        CustomWebView.this.blocked = false;
                    }

                    CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 4, title);
                    CustomWebView.this.loadDepth--;
                    // Only a load with no reported error clears needsRetry and sends event 6;
                    // event 3 below is sent for failed loads too.
                    if (!CustomWebView.this.loadError) {
                        CustomWebView.this.needsRetry = false;
                        CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 6, url);
                    }

                    // Below API 27, event 0 with -1 is sent and needsRetry is set when an error
                    // occurred and every started load has finished (loadDepth at or below zero).
                    // It is also sent whenever getNetworkType returns -1.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && (CustomWebView.this.loadError && CustomWebView.this.loadDepth <= 0 || HeaderHelper.getNetworkType(CustomWebView.this.getContext()) == -1)) {
                        CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 0, -1);
                        CustomWebView.this.needsRetry = true;
                    }

                    CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 3, url);
                    super.onPageFinished(view, url);
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CustomWebView.this.loading = true;
                // shouldOverrideUrlLoading decrements loadDepth without a matching start, so the
                // counter may be negative here. It is clamped before counting this start.
                if (CustomWebView.this.loadDepth < 0) {
                    CustomWebView.this.loadDepth = 0;
                }

                CustomWebView.this.loadDepth++;
                CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 1, url);
                super.onPageStarted(view, url, favicon);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.e(description + failingUrl);
                // Only the flag is set here. onPageFinished and onReceivedTitle read it to decide
                // which events and title to report.
                CustomWebView.this.loadError = true;
                CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 0, description);
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // hidden scheme and marker strings left blank match no link (else every link would leave the app);
                // web links are told by URLUtil
                if (!Strings.get("", "").isEmpty() && request.getUrl().getScheme().startsWith(Strings.get("", ""))) {
                    try {
                        Context context = view.getContext();
                        // The link is parsed as an intent URI. Adding BROWSABLE and clearing the
                        // component and selector restrict it to activities that accept browsable
                        // links, rather than one named component.
                        Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // Loading is stopped so the WebView does not also try to fetch the
                            // intent URI itself.
                            view.stopLoading();
                            PackageManager packageManager = context.getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                // When no activity resolves the intent, the fallback URL carried
                                // as an extra opens in a new WebFragment instead.
                                String fallbackUrl = intent.getStringExtra(Strings.get("", ""));
                                WebFragment fragment = new WebFragment(fallbackUrl);
                                ((BaseActivity) getContext()).getPageManager().showPage(fragment);
                            }

                            return true;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

                if (URLUtil.isNetworkUrl(url)) {
                    if (Strings.get("", "").isEmpty() || !url.contains(Strings.get("", ""))) {
                        // Overridden links never reach onPageStarted, so the counter is lowered
                        // here instead.
                        --CustomWebView.this.loadDepth;
                        boolean openInBackground = false;
                        if (CustomWebView.this.blocked) {
                            // Returning false lets the WebView load the link itself in this view.
                            return false;
                        }

                        //如果有标题才在新窗口中打开
                        if (CustomWebView.this.touched && !StringUtils.isEmptyOrBlank(CustomWebView.this.getTitle()) && !TextUtils.equals(Strings.get("", ""), CustomWebView.this.getTitle())
                                && (CustomWebView.this.getOriginalUrl().indexOf(Strings.get("", "")) <= 0 || !CustomWebView.this.getTitle().equals(CustomWebView.this.getOriginalUrl().substring(CustomWebView.this.getOriginalUrl().indexOf(Strings.get("", "")) + 2)))) {
                            // The link opens as a separate page when the user has touched the view
                            // and the current title is non-blank and not the marker. The title
                            // must also differ from the part of the original URL that follows the
                            // marker, skipping the marker plus one more character (indexOf + 2).
                            // If the marker is absent or sits at index 0, that comparison is
                            // skipped.
                            openInBackground = true;
                        } else if (CustomWebView.this.webFragment == null) {
                            // Without a hosting fragment there is nothing to replace, so the link
                            // simply loads in this view.
                            view.loadUrl(url);
                            return true;
                        }

                        ((BaseActivity) CustomWebView.this.getContext()).getPageManager().openPage(openInBackground, new WebFragment(url));
                        // A foreground open replaces the current page: the fragment hosting this
                        // view is closed after the new one is opened.
                        if (!openInBackground && CustomWebView.this.webFragment != null) {
                            CustomWebView.this.webFragment.getPageHost().closePage(CustomWebView.this.webFragment);
                        }

                        return true;
                    }
                }

                try {
                    // Links that are not network URLs, and network links containing the marker, go
                    // to startActivity with the stored action. A failure is only logged, and true
                    // is still returned so the WebView never loads them.
                    Intent schemeIntent = new Intent(Strings.get("", ""), request.getUrl());
                    schemeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    CustomWebView.this.getContext().startActivity(schemeIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });
        this.setWebChromeClient(new WebChromeClient() {
            public View getVideoLoadingProgressView() {
                return super.getVideoLoadingProgressView();
            }

            public void onHideCustomView() {
                // Without a shown custom view there is nothing to undo, so a second hide call is a
                // no-op.
                if (CustomWebView.this.customView == null) {
                    return;
                }
                View decor = ((Activity) getContext()).getWindow().getDecorView();
                FrameLayout decorChild = (FrameLayout) decor.findViewById(android.R.id.content).getParent();
                // Undoes onShowCustomView in reverse: detach the video, remove the container,
                // notify WebView, then restore bars and visibility. Both references are cleared so
                // the next show is accepted.
                CustomWebView.this.customViewContainer.removeView(CustomWebView.this.customView);
                decorChild.removeView(CustomWebView.this.customViewContainer);
                CustomWebView.this.customViewCallback.onCustomViewHidden();
                WindowUtils.setSystemBarsVisible((Activity) getContext(), true);
                CustomWebView.this.setVisibility(View.VISIBLE);
                CustomWebView.this.customView = null;
                CustomWebView.this.customViewContainer = null;
                super.onHideCustomView();
            }

            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is scaled by 5/3 with integer division, so the listener's value passes
                // 100 before the page finishes. For example, 60 becomes 100, 50 becomes 83, and
                // 100 becomes 166.
                int progress = newProgress * 5 / 3;
                CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 7, progress);
                AppLog.d(Strings.get("", ""), Strings.get("", "") + newProgress);
            }

            public void onReceivedTitle(WebView view, String title) {
                if (!Strings.get("", "").equals(title)) {
                    CustomWebView.this.blocked = false;
                    AppLog.d(Strings.get("", ""), Strings.get("", "") + title);
                    if (CustomWebView.this.loadError) {
                        // After a load error, the page's own title is replaced by the offline
                        // error string before event 4 is sent.
                        title = getContext().getString(R.string.tip_online_internet_error);
                    }

                    CustomWebView.this.loadCallback.onEvent(CustomWebView.this, 4, title);
                    super.onReceivedTitle(view, title);
                }
            }

            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (CustomWebView.this.customView != null) {
                    // Only one custom view is shown at a time. A second request is declined at
                    // once by reporting it hidden.
                    callback.onCustomViewHidden();
                } else {
                    CustomWebView.this.customView = view;
                    CustomWebView.this.customView.setKeepScreenOn(true);
                    View decor = ((Activity) getContext()).getWindow().getDecorView();
                    // The container is added to the parent of the content view, so it covers the
                    // whole activity content. The WebView is hidden behind it.
                    ViewGroup decorChild = (ViewGroup) decor.findViewById(android.R.id.content).getParent();
                    CustomWebView.this.customViewContainer = new FullscreenContainer(CustomWebView.this.getContext());
                    CustomWebView.this.customViewContainer.addView(CustomWebView.this.customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    decorChild.addView(CustomWebView.this.customViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    CustomWebView.this.setVisibility(View.GONE);
                    WindowUtils.setSystemBarsVisible((Activity) getContext(), false);
                    CustomWebView.this.customViewCallback = callback;
                    super.onShowCustomView(view, callback);
                }
            }

            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                // Only the first accept type is kept. An empty first entry or an empty list falls
                // back to the default type string.
                if (acceptTypes.length > 0) {
                    if (TextUtils.isEmpty(acceptTypes[0])) {
                        CustomWebView.this.fileAcceptType = Strings.get("", "");
                    } else {
                        CustomWebView.this.fileAcceptType = acceptTypes[0];
                    }
                } else {
                    CustomWebView.this.fileAcceptType = Strings.get("", "");
                }

                CustomWebView.this.handleFileChooser(filePathCallback);
                // Returning true tells WebView that the app takes ownership of filePathCallback.
                return true;
            }
        });
    }

    public void loadUrl(String url) {
        try {
            // Null or empty URLs are ignored. Otherwise the cache mode is chosen and the error
            // flag cleared before every load, and any throwable is logged rather than thrown.
            if (!TextUtils.isEmpty(url)) {
                this.applyCacheMode();
                this.loadError = false;
                super.loadUrl(url);
            }
        } catch (Throwable e) {
            AppLog.d(Strings.get("", ""), e.getMessage());
        }
    }

    public void block() {
        this.blocked = true;
    }

    public final void reset() {
    }

    public final void handleFileChooser(ValueCallback<Uri[]> filePathCallback) {
        reset();
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once the view leaves the window, it removes itself from the provider's internal list of
        // views.
        this.unregisterWebViewReference();
    }

    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        } catch (Throwable e) {
            AppLog.d(Strings.get("", ""), e.getMessage());
        }

    }

    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // When scrolling is clamped at an edge, the parent is allowed to intercept again. The flag
        // tells onTouchEvent to hand the gesture to the refresh layout.
        if (clampedX || clampedY) {
            this.overScrolled = true;
            this.requestDisallowInterceptTouchEvent(false);
        }

    }

    public boolean onTouchEvent(MotionEvent event) {
        this.touched = true;
        if (this.getParent() instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.getParent();
            // On ACTION_DOWN the start Y is kept and, unless blocked, the parent is barred from
            // intercepting, so the page scrolls before refresh can start.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                this.touchStartY = event.getY();
                if (!this.blocked) {
                    this.requestDisallowInterceptTouchEvent(true);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float distance = event.getY() - this.touchStartY;
                // An upward drag cancels any pending handoff and disables refresh. For example, a
                // DOWN at y=300 followed by a MOVE at y=280 gives a distance of -20.
                if (distance < 0.0F) {
                    this.overScrolled = false;
                    this.scrollHandled = false;
                    refreshLayout.setEnabled(false);
                }

                // After an edge clamp, the first downward MOVE enables refresh and sends a
                // synthetic ACTION_DOWN, copied from this event, to both views. The refresh layout
                // then starts its gesture from this point, and scrollHandled keeps this to a
                // single handoff.
                if (this.overScrolled && !this.scrollHandled) {
                    this.scrollHandled = true;
                    refreshLayout.setEnabled(true);
                    MotionEvent newEvent = MotionEvent.obtain(event);
                    newEvent.setAction(MotionEvent.ACTION_DOWN);
                    this.dispatchTouchEvent(newEvent);
                    refreshLayout.dispatchTouchEvent(newEvent);
                    newEvent.recycle();
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void postUrl(String url, byte[] postData) {
        // The body is kept so reload can re-post it.
        this.postData = postData;
        super.postUrl(url, postData);
    }

    public boolean goBackIfPossible() {
        // Pre-KitKat devices whose model name contains the marker never go back. Otherwise it goes
        // back only when history allows and reports whether it did.
        if (!DeviceUtils.isKitKatOrLater() && Build.MODEL.indexOf(Strings.get("", "")) != -1) {
            return false;
        }
        if (this.canGoBack()) {
            this.goBack();
            return true;
        }
        return false;
    }

    public void unregisterWebViewReference() {
        try {
            // Private fields are read by name through reflection. A null at either step, or any
            // failure, ends quietly. Only list entries identical to this view are removed.
            Object mProvider = StringUtils.getFieldValue(this, Strings.get("", ""));
            if (mProvider == null) {
                return;
            }

            List mWebViewCore = (List) StringUtils.getFieldValue(mProvider, Strings.get("", ""));
            if (mWebViewCore == null) {
                return;
            }

            for (int index = 0; index < mWebViewCore.size(); ++index) {
                if (mWebViewCore.get(index) == this) {
                    mWebViewCore.remove(index);
                }
            }
        } catch (Throwable e) {
            AppLog.d(Strings.get("", ""), e.getMessage());
        }

    }

    @Override
    public void reload() {
        this.loadError = false;

        // Re-post the stored form data in place of a plain reload
        if (postData != null) {
            // With a stored body, history is cleared and the original URL is posted again with the
            // same data.
            this.clearHistory();
            postUrl(getOriginalUrl(), postData);
        } else {
            super.reload();
        }
    }

    public final void applyCacheMode() {
        int newCacheMode = cacheMode;
        switch (cacheMode) {
            // Example: cacheMode 2 gives LOAD_NO_CACHE. cacheMode 0 gives LOAD_DEFAULT, or
            // LOAD_CACHE_ELSE_NETWORK when getNetworkType returns -1.
            case 1:
                newCacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
                break;
            case 2:
                newCacheMode = WebSettings.LOAD_NO_CACHE;
                break;
            default:
                if (HeaderHelper.getNetworkType(getContext()) != -1) {
                    newCacheMode = WebSettings.LOAD_DEFAULT;
                } else {
                    newCacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
                }
                break;
        }

        try {
            this.getSettings().setCacheMode(newCacheMode);
        } catch (Exception e) {
            AppLog.d(Strings.get("", ""), e.getMessage());
        }

    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public void setFragment(WebFragment fragment) {
        this.fragment = fragment;
    }

    public void setShowImage(boolean showImage) {
        this.getSettings().setBlockNetworkImage(!showImage);
    }

    public void setUrlLoadType(final int loadType) {
        // The URL is read on the UI thread, where WebView calls must run. An empty original URL
        // records nothing.
        AppHelper.runOnUiThread(new Runnable() {
            public void run() {
                String url = CustomWebView.this.getOriginalUrl();
                if (!TextUtils.isEmpty(url)) {
                    CustomWebView.this.loadTypeMap.put(url, loadType);
                }

            }
        });
    }

    public void setWebFragment(WebFragment webFragment) {
        this.webFragment = webFragment;
    }

    @SuppressLint("JavascriptInterface")
    public void configureSettings() {
        WebSettings settings = this.getSettings();
        try {
            settings.setJavaScriptEnabled(true);
        } catch (Throwable e) {
            AppLog.d(Strings.get("", ""), e.getMessage());
        }

        // The initial cache mode follows the same network test as the default branch of
        // applyCacheMode.
        if (HeaderHelper.getNetworkType(this.getContext()) == -1) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//深色模式问题
            settings.setForceDark(WebSettings.FORCE_DARK_AUTO);
        }

        settings.setLoadWithOverviewMode(true);
        // Remote debugging of page contents is switched on only when the app is built debuggable.
        setWebContentsDebuggingEnabled((this.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        settings.setTextSize(WebSettings.TextSize.NORMAL);
        // JsBridge is exposed to page scripts under the stored name. Three more names are then
        // removed from the page's JavaScript interfaces.
        addJavascriptInterface(new JsBridge(this), Strings.get("", ""));
        removeJavascriptInterface(Strings.get("", ""));
        removeJavascriptInterface(Strings.get("", ""));
        removeJavascriptInterface(Strings.get("", ""));
    }

    /**
     * Returns true only when the load type recorded for the current original URL is 1. An empty
     * URL or an unrecorded URL gives false.
     */
    public boolean isUrlMarked() {
        if (!TextUtils.isEmpty(this.getOriginalUrl())) {
            Integer result = (Integer) this.loadTypeMap.get(this.getOriginalUrl());
            if (result != null) {
                return 1 == result;
            }
        }

        return false;

    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        StringUtils.noop(context);
    }

    public static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            // A black, full-size backdrop for fullscreen video. Its top padding equals the status
            // bar height.
            this.setBackgroundColor(context.getResources().getColor(android.R.color.black));
            this.setPadding(0, AppHelper.getStatusBarHeight(), 0, 0);
        }

        public boolean dispatchTouchEvent(MotionEvent event) {
            // Every touch event stops ancestors from intercepting, so all gestures reach the
            // fullscreen view.
            this.requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(event);
        }
    }
}
