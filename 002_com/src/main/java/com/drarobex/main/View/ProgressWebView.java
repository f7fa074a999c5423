/*
 * Hosts a full-size CustomWebView inside a pull-to-refresh layout and uses the refresh spinner as
 * a page-load indicator. initView, run by both constructors, creates the web view, makes pulling
 * down reload it and registers webViewListener. That listener starts and stops the spinner, shows
 * or removes an error overlay, and then forwards every event to parentListener. The error overlay
 * is inflated once and added as an extra child over the web view, and a child count above two is
 * taken to mean it is already attached. Pending overlay removal and spinner stops run as runnables
 * posted to this view's message queue.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.abilvcha.main.R;
import com.meiqia.meiqiasdk.third.swiperefresh.SwipeRefreshLayout;

import unnamed.AppLog;
import unnamed.Strings;
import unnamed.WebViewListener;

public class ProgressWebView extends NumbSwipeRefreshLayout {

    // 下拉加载刷新布局
    public Context context;
    public CustomWebView webView;
    public View errorView = null;
    /**
     * Only gates the automatic spinner start in webViewListener, so pulling down still refreshes;
     * set true in initView and again after a back navigation.
     */
    public boolean shouldShowProgressBar;
    /**
     * Receives every web view event after this class has handled it; may stay null.
     */
    public WebViewListener parentListener;

    public ProgressWebView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public final void initView() {
        createWebView();

        shouldShowProgressBar = true;

        setSwipeableChildren(webView);

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        webView.setOverScrollMode(OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setShowImage(true);

        // webViewListener is a field initializer, so it is already set when the constructors reach
        // this call; webView must come from createWebView first.
        webView.init(webViewListener);
    }

    /**
     * 返回时是否要处理
     *
     * @return 如果已经处理了, 返回true, 否则返回false
     */
    public boolean handleBack() {
        // Checks run in order: a running spinner is stopped and consumes the back press, a marked
        // URL leaves back to the caller, and only then does the web view try its own history.
        if (isRefreshing()) {
            setRefreshing(false);
            // 如果返回时刷新被停止, 则直接返回
            return true;
        }

        // 如果URL被标记, 则不处理返回
        if (webView.isUrlMarked()) {
            return false;
        }

        if (webView.goBackIfPossible()) {
            // Re-enables the spinner so the page reached by going back shows progress again.
            setShouldShowProgressBar(true);
            // 如果webview处理了返回, 则不对后续操作进行处理
            return true;
        }
        return false;
    }

    /**
     * 延迟200毫秒移除错误页面
     */
    public void scheduleRemoveError() {
        // getHandler returns null while the view is detached, in which case no removal is
        // scheduled.
        Handler handler = getHandler();
        if (handler != null) {
            handler.postDelayed(removeErrorRunnable, 200L);
        }
    }

    /**
     * 停止加载和下拉刷新
     *
     * @return 如果原来正在刷新, 则返回true, 否则返回false
     */
    public boolean stopLoadingAndRefresh() {
        // Returns false when the web view was never created or when stopping throws, since any
        // exception is swallowed.
        if (webView == null) {
            return false;
        }
        try {
            webView.stopLoading();
            if (isRefreshing()) {
                setRefreshing(false);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 如果错误页面为null, 就初始化
     */
    public void ensureErrorView() {
        // Inflated once and reused; later calls keep the same view and listeners.
        if (errorView == null) {
            // inflate错误视图
            errorView = View.inflate(context, R.layout.online_error, null);

            OnClickListener onClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 先停止加载, 再重新加载
                    webView.stopLoading();
                    webView.reload();
                }
            };

            try {
                // 设置按钮的点击事件
                errorView.findViewById(R.id.online_error_btn_retry).setOnClickListener(onClickListener);
                errorView.setOnClickListener(onClickListener);
            } catch (Throwable err) {
                // If setting a listener fails the error is only logged and the overlay is still
                // kept, possibly without its tap-to-reload listeners.
                AppLog.error(Strings.decode("", ""), err);
            }
        }
    }


    /**
     * 限制绘制顺序不超过最后一个子视图
     *
     * @param childCount  子视图总数
     * @param drawingPosition 绘制的位置
     */
    @Override
    public int getChildDrawingOrder(int childCount, int drawingPosition) {
        // Clamps the index so it never passes the last child; for example, with 3 children a value
        // of 3 from the parent becomes 2.
        return Math.min(super.getChildDrawingOrder(childCount, drawingPosition), childCount - 1);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public void createWebView() {
        setColorSchemeResources(R.color.primary_color);
        webView = new CustomWebView(context);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Added with match-parent size so the web view fills the refresh layout.
        addView(webView, layoutParams);
    }

    /**
     * 加载url
     */
    public void loadPage(String url) {
        webView.loadUrl(url);
    }

    /**
     * 显示错误视图
     */
    public void showErrorView() {
        Handler handler = getHandler();
        if (handler != null) {
            // Cancels a pending removal so an error shown just after a removal was scheduled is
            // not taken away 200 ms later.
            handler.removeCallbacks(removeErrorRunnable);
        }

        // More than two children means the overlay is already attached, so it is not added twice.
        if (getChildCount() > 2) {
            return;
        }
        ensureErrorView();
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Detaches the overlay from any former parent first, because addView throws if the child
        // already has a parent.
        if (errorView.getParent() != null) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        }
        addView(errorView, layoutParams);
    }

    public Runnable removeErrorRunnable = new Runnable() {

        @Override
        public void run() {
            // The web view's parent is this layout once createWebView has added it.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent == null) {
                return;
            }
            // Removes the overlay only when it is attached as the extra child; the redraw is
            // requested either way.
            if (parent.getChildCount() > 2) {
                parent.removeView(errorView);
            }
            parent.postInvalidate();
        }
    };

    /**
     * Shared by the immediate and the delayed spinner stops, and always run through post or
     * postDelayed on this view.
     */
    public Runnable stopRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            setRefreshing(false);
        }
    };

    public WebViewListener webViewListener = new WebViewListener() {

        @Override
        public void onEvent(CustomWebView webView, int event, Object param) {
            // Events are handled by value: 3 and 5 stop a running spinner, 1 and 8 start it, 7
            // stops it 500 ms later, 0 stops it and shows the overlay, and 6 schedules the
            // overlay's removal.
            switch (event) {
                case 3:
                case 5:
                    if (isRefreshing()) {
                        post(stopRefreshRunnable);
                    }
                    break;
                case 1:
                case 8:
                    // Starts the spinner only if it is not already running and the caller has not
                    // disabled it.
                    if (shouldShowProgressBar && !isRefreshing()) {
                        setRefreshing(true);
                    }
                    break;
                case 7:
                    // Event 7 must carry an Integer param; for example, 100 schedules the stop
                    // while 60 does nothing.
                    if ((int) param >= 100) {
                        // 加载完成后延迟500毫秒停止刷新
                        postDelayed(stopRefreshRunnable, 500L);
                    }
                    break;
                case 0:
                    if (isRefreshing()) {
                        post(stopRefreshRunnable);
                    }
                    showErrorView();
                    break;
                case 6:
                    scheduleRemoveError();
                    break;
                default:
            }
            // Forwarding happens after local handling for every event, including ones the switch
            // ignores.
            if (parentListener != null) {
                parentListener.onEvent(webView, event, param);
            }
        }
    };

    public void setParentListener(WebViewListener parentListener) {
        this.parentListener = parentListener;
    }

    /**
     * 设置是否应该显示进度条
     */
    public void setShouldShowProgressBar(boolean shouldShowProgressBar) {
        this.shouldShowProgressBar = shouldShowProgressBar;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (errorView != null) {
            // The overlay gets the same measure specs and the full measured size, so it covers the
            // whole layout like the web view.
            errorView.measure(widthMeasureSpec, heightMeasureSpec);
            errorView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
