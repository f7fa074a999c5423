/*
 * Shows one web page in a nested-scroll web view, with an optional title bar holding an editable
 * address field. onCreateView reads the host activity's external flag to choose between that title
 * bar and a plain status-bar top margin, sends downloads to StringUtils.startDownload, loads the
 * url fixed at construction and logs a page event. The title bar's menu icon opens a popup with
 * the VPN state, mode and region, kept current by a VpnStateReceiver that lives as long as the
 * popup. Back presses walk the page history first, and handleMessage refreshes download progress
 * while the download dialog shows.
 */
package com.drarobex.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abilvcha.main.R;
import com.drarobex.main.LchaService;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.View.CustomWebView;
import com.drarobex.main.View.NestedScrollWebView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;

import unnamed.AppHelper;
import unnamed.AppLog;
import unnamed.Constants;
import unnamed.DownloadTask;
import unnamed.NodeManager;
import unnamed.StringUtils;
import unnamed.Strings;

public class WebFragment extends BaseFragment {
    /**
     * The start address, possibly rewritten by the constructor; onCreateView loads it and the
     * title bar shows it.
     */
    public String url;
    public NestedScrollWebView webView;
    public EditText urlEdit;
    public View titleBar;
    public View urlClearButton;
    /**
     * Set in onCreateView from the activity; when false, initTitleBar never runs and urlEdit and
     * urlClearButton stay null.
     */
    public boolean useTitleBar = false;
    /**
     * handleMessage draws progress only while this dialog is non-null and showing, and then
     * progressText and actionButton must be set too.
     */
    public Dialog downloadDialog;
    public TextView progressText;
    public TextView actionButton;

    /**
     * Runs before any view exists, so the rewritten url is the one onCreateView loads and
     * initTitleBar puts in the address field.
     */
    public WebFragment(String url) {
        // In this region a known host in the url is swapped for another one
        if (NodeManager.getInstance().getCurrentRegionId() == Constants.HOST_REPLACE_REGION) {
            if (!StringUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                // Only an exact host match leads to the swap; replaceFirst then treats its first
                // argument as a regular expression and changes its first match anywhere in the url
                // string.
                if (uri != null && Strings.decode("", "").equals(uri.getHost())) {
                    url = url.replaceFirst(Strings.decode("", ""), Strings.decode("", ""));
                }
            }
        }

        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is DrarobexWebActivity; any other activity makes it throw
        // ClassCastException.
        useTitleBar = ((DrarobexWebActivity) getActivity()).external;
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.web_fragment_layout, null);
        titleBar = layout.findViewById(R.id.web_fragment_title_bar);
        webView = layout.findViewById(R.id.web_fragment_web_view);

        if (useTitleBar) {
            initTitleBar(layout);
        } else {
            titleBar.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) (webView.getLayoutParams());
            // Without the title bar nothing sits above the page, so its top margin is set to the
            // status bar height to keep it clear of the status bar.
            layoutParams.topMargin = AppHelper.getStatusBarHeight();
        }
        webView.setRefreshing(true);
        webView.getWebView().setWebFragment(this);
        // The lambda's url parameter shadows the field; handleDownload uses only the url and drops
        // the other download details.
        webView.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            handleDownload(url, userAgent, contentDisposition, mimetype, contentLength);
        });
        // This loads the field set by the constructor, not a url typed later.
        webView.loadPage(this.url);
        webView.getWebView().block();
        webView.setShouldShowProgressBar(true);
        webView.setParentListener(this::onWebViewParentEvent);
        // The event is logged only when the top activity is a DrarobexWebActivity; any throwable
        // while building or sending it is printed and ignored, so the layout is still returned.
        if (AppHelper.getTopActivity() != null && AppHelper.getTopActivity() instanceof DrarobexWebActivity) {
            try {
                Bundle data = new Bundle();
                data.putString(Strings.decode("", ""), Uri.parse(url).getHost());
                data.putString(Strings.decode("", ""), Strings.decode("", ""));
                ((DrarobexWebActivity) AppHelper.getTopActivity()).analytics.logEvent(Strings.decode("", ""), data);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return layout;
    }

    public static void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        StringUtils.startDownload(url);
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press while the page has history; returning true keeps the activity
        // from handling it too.
        if (webView.getWebView().canGoBack()) {
            webView.handleBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean isSuspendNetworkBinding() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 102 starts LchaService, with the action string set on the
        // intent.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().startService(new Intent(getActivity(), LchaService.class).setAction(Strings.decode("", "")));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This null check covers only the first call; the try block below also catches a failure
        // on a null webView and logs just its message.
        if (webView != null) {
            webView.stopLoadingAndRefresh();
        }

        try {
            CustomWebView pageView = webView.getWebView();
            pageView.stopLoading();
            ViewParent parent = pageView.getParent();
            // The page is stopped and detached from its parent before its children are removed and
            // it is destroyed.
            if (parent != null) ((ViewGroup) parent).removeView(pageView);
            pageView.removeAllViews();
            pageView.destroy();
        } catch (Throwable t) {
            AppLog.log(Strings.decode("", ""), t.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called only when useTitleBar is true; it binds the address field, the clear button, the back
     * button and the menu icon to their handlers.
     */
    public final void initTitleBar(ViewGroup layout) {
        View rightIcon = layout.findViewById(R.id.web_title_right);
        rightIcon.setOnClickListener(this::showTitlePopup);

        urlEdit = layout.findViewById(R.id.web_title_edit);
        urlClearButton = layout.findViewById(R.id.web_title_url_close);
        urlClearButton.setOnClickListener(this::onClearUrlClicked);

        urlEdit.setText(url);
        View back = layout.findViewById(R.id.web_title_back);
        back.setOnClickListener(this::onBackClicked);
        View editGroup = layout.findViewById(R.id.web_title_edit_group);
        editGroup.setOnClickListener(this::onTitleEditClicked);
        urlEdit.setOnFocusChangeListener(this::onUrlFocusChanged);
        urlEdit.setOnEditorActionListener(this::onEditorAction);
    }

    public final void onTitleEditClicked(View view) {
        urlEdit.requestFocus();
    }

    /**
     * With focus, the clear button shows, the text aligns left, the right padding grows from 5 to
     * 48 dp and the soft keyboard is asked for; without focus, all of this is undone and the text
     * is centred.
     */
    public final void onUrlFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            urlClearButton.setVisibility(View.VISIBLE);
            urlEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            urlEdit.setPadding(StringUtils.dp(15), 0, StringUtils.dp(48), 0);

            InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            urlClearButton.setVisibility(View.GONE);
            urlEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            urlEdit.setPadding(StringUtils.dp(15), 0, StringUtils.dp(5), 0);
        }
    }

    /**
     * Handles any editor action; text that StringUtils.isUrl accepts loads as typed, and returning
     * false leaves the action to default handling too.
     */
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String url = urlEdit.getText().toString();
        if (StringUtils.isUrl(url)) {
            webView.loadPage(url);
        } else {
            // not a url: load it with a prefix
            webView.loadPage(Strings.decode("", "") + url);
        }
        // Clearing focus fires onUrlFocusChanged with false, which hides the clear button and
        // centres the text again.
        urlEdit.clearFocus();
        return false;
    }

    public final void showTitlePopup(View view) {
        ViewGroup popView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.web_title_popup_layout, null);
        ViewGroup vpnButton = popView.findViewById(R.id.web_title_start_vpn_button);
        // The first state is set at once, without animation; later changes come from
        // VpnStateReceiver, which animates to the same 18 dp and 0 positions.
        if (AppHelper.isVpnRunning()) {
            vpnButton.setBackgroundResource(R.drawable.pop_up_connect_background);
            vpnButton.findViewById(R.id.web_title_start_vpn_img).setTranslationX(StringUtils.dp(18));
        } else {
            vpnButton.setBackgroundResource(R.drawable.pop_up_not_connect_background);
            vpnButton.findViewById(R.id.web_title_start_vpn_img).setTranslationX(0);
        }
        // Each popup gets its own receiver, registered here and unregistered by the dismiss
        // listener, so every opening is paired with one unregister.
        BroadcastReceiver receiver = new VpnStateReceiver(this, vpnButton);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(LchaService.stateChangedAction));
        // Modes 1, 2 and 3 map to the speed, safe and app labels, and any other value falls back
        // to speed, so the starting value of stringId is replaced in every branch.
        int mode = NodeManager.getInstance().getMode();
        int stringId = R.string.change_model_activity_speed_model;
        switch (mode) {
            case 1:
                stringId = R.string.change_model_activity_speed_model;
                break;
            case 2:
                stringId = R.string.change_model_activity_safe_model;
                break;
            case 3:
                stringId = R.string.change_model_activity_app_model;
                break;
            default:
                stringId = R.string.change_model_activity_speed_model;
        }
        // Fills the mode format with the mode label and an auto or not-auto label, where a fixed
        // region id of 0 counts as auto, then appends a separator and the current region name;
        // mode 2 with fixed region 0, for example, gives the safe label with the auto label.
        String hint = String.format(AppHelper.getString(R.string.main_fragment_mode),
                AppHelper.getString(stringId),
                AppHelper.getString(NodeManager.getInstance().getFixedRegionId() == 0 ? R.string.region_select_auto : R.string.region_select_not_auto))
                + Strings.decode("", "") + NodeManager.getInstance().getCurrentRegionName();
        TextView hintView = popView.findViewById(R.id.web_title_node_hit);
        hintView.setText(hint);

        // The last argument makes the popup focusable, so it takes input such as back and is
        // dismissed through the path that fires the dismiss listener.
        PopupWindow popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popView.findViewById(R.id.web_title_change_node_group).setOnClickListener(v -> onChangeNodeClicked(popWindow, v));
        popView.findViewById(R.id.web_title_add_to_favorite).setOnClickListener(v -> onAddFavoriteClicked(popWindow, v));
        popView.findViewById(R.id.web_title_start_vpn_group).setOnClickListener(v -> onStartVpnClicked(v));

        popWindow.setBackgroundDrawable(AppHelper.getAppResources().getDrawable(R.drawable.rounded_rectangle_10r_white));
        popWindow.setElevation(StringUtils.dp(15));
        // Without this listener the receiver would stay registered after the popup closes.
        popWindow.setOnDismissListener(() -> unregisterVpnReceiver(receiver));

        popWindow.setContentView(popView);
        // The popup appears below the menu icon, shifted 200 pixels right and 5 dp up.
        popWindow.showAsDropDown(view, 200, -StringUtils.dp(5));
    }

    public final void unregisterVpnReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    public final void onStartVpnClicked(View v) {
        AppHelper.startVpnFlow(getActivity());
    }

    public final void onAddFavoriteClicked(PopupWindow popupWindow, View v) {
        // The title and url are read when the item is tapped; the callback sets the shared
        // AppHelper.favoritesChanged flag, and the popup closes right away without waiting for the
        // dialog.
        AppHelper.showFavoriteDialog(webView.getWebView().getTitle(), webView.getWebView().getUrl(), WebFragment::markFavoritesChanged);
        popupWindow.dismiss();
    }

    public static void markFavoritesChanged() {
        AppHelper.favoritesChanged = true;
    }

    /**
     * The popup is dismissed after the activity starts, so the stale hint is gone when the user
     * comes back.
     */
    public final void onChangeNodeClicked(PopupWindow popupWindow, View v) {
        Intent intent = new Intent(getActivity(), DrarobexChangeModelActivity.class);
        startActivity(intent);
        popupWindow.dismiss();
    }

    public final void onClearUrlClicked(View view) {
        urlEdit.setText("");
    }

    public final void onBackClicked(View view) {
        handleBack();
    }

    /**
     * Event 1 carries the page's new address; it is copied into the address field only when the
     * title bar exists, since urlEdit is null otherwise, and other events are ignored.
     */
    public final void onWebViewParentEvent(CustomWebView wv, int event, Object data) {
        switch (event) {
            case 1:
                if (useTitleBar) {
                    urlEdit.setText((CharSequence) data);
                }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1002 carries a DownloadTask in obj; every message, including 1002, is still
        // passed to the base handler.
        switch (msg.what) {
            case 1002:
                if(downloadDialog != null && downloadDialog.isShowing()) {
                    DownloadTask task = (DownloadTask) msg.obj;
                    updateDownloadStatus(task);
                }
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * States -1 and 2 put the paused label first and offer continue, 1 offers pause and adds the
     * speed, 3 shows wait, and any other state offers download; state 1 gives, for example,
     * downloaded size, separator, total size, a space, then the speed.
     */
    public void updateDownloadStatus(DownloadTask task) {
        StringBuilder sb = new StringBuilder();
        switch (task.state) {
            case -1:
                actionButton.setText(R.string.app_continue);
                sb.append(AppHelper.getString(R.string.app_paused)).append(" ");
                break;
            case 1:
                actionButton.setText(R.string.app_pause);
                break;
            case 2:
                actionButton.setText(R.string.app_continue);
                sb.append(AppHelper.getString(R.string.app_paused)).append(" ");
                break;
            case 3:
                actionButton.setText(R.string.app_wait);
                break;
            default:
                actionButton.setText(R.string.app_download);
                break;
        }
        sb.append(StringUtils.formatSize(task.downloadedBytes)).append(Strings.decode("", "")).append(StringUtils.formatSize(task.totalBytes)).append(" ");
        if(task.state == 1) {
            sb.append(StringUtils.formatSpeed(task.speed));
        }
        progressText.setText(sb.toString());
    }
}
