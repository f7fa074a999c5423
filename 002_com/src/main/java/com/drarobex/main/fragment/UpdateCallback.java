/*
 * Turns the JSON reply of the update check started in MyFragment into UI. An empty or blank
 * version field shows a no-new-version dialog. A non-empty one reads the change log, force flag
 * and link and shows an update dialog. Failures reported to onFailure show their message as a
 * toast. The dialogs and the toast are posted through AppHelper.runOnUiThread.
 */
package com.drarobex.main.fragment;

import android.view.View;
import android.widget.Toast;

import com.abilvcha.main.R;

import org.json.JSONObject;

import unnamed.HelpDialog;
import unnamed.AppHelper;
import unnamed.Strings;
import unnamed.StringUtils;
import unnamed.DialogFactory;
import unnamed.JsonCallback;

public class UpdateCallback implements JsonCallback {
    public final MyFragment fragment;

    public UpdateCallback(MyFragment fragment) {
        this.fragment = fragment;
    }

    public static void showToast(String error) {
        Toast.makeText(AppHelper.getTopActivity(), error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int code, String msg) {
        AppHelper.runOnUiThread(() -> UpdateCallback.showToast(msg));
    }

    public final void showNoNewVersionDialog() {

        // Returns when the fragment has no activity, because the dialog is built on it.
        if (fragment.getActivity() == null) {
            return;
        }
        final HelpDialog dialog = HelpDialog.newInstance(fragment.getActivity());

        dialog.setTitle(R.string.no_new_version);
        dialog.setContent(Strings.decode("", ""));
        dialog.setPositiveText(AppHelper.getString(R.string.app_make_sure));
        dialog.setOnPositiveButtonClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public void onSuccess(JSONObject json) {
        String newVersion = json.optString(Strings.decode("", ""));
        // The version field alone picks the branch; other fields are read only when an update
        // exists.
        if (StringUtils.isEmptyOrBlank(newVersion)) {
            AppHelper.runOnUiThread(this::showNoNewVersionDialog);
        } else {
            AppHelper.runOnUiThread(() -> onNewVersion(json, newVersion));
        }
    }

    public static void onNewVersion(JSONObject json, String newVersion) {
        String changeLog = json.optString(Strings.decode("", ""));
        boolean forceUpdate = json.optBoolean(Strings.decode("", ""), false);
        String url =
                json.optString(Strings.decode("",
                        ""));
        AppHelper.runOnUiThread(() -> showUpdateDialog(newVersion, changeLog, forceUpdate, url));
    }

    public static void showUpdateDialog(String newVersion, String changeLog, final boolean forceUpdate, final String url) {
        String title = AppHelper.getApplication().getString(R.string.update_title) + newVersion;
        final HelpDialog dialog = DialogFactory.create(AppHelper.getTopActivity());
        dialog.titleView.setText(title);
        dialog.setNegativeText(AppHelper.getApplication().getString(R.string.update_later));
        dialog.setPositiveText(AppHelper.getApplication().getString(R.string.update_now));
        dialog.setContent(changeLog);
        dialog.setCanceledOnTouchOutside(false);
        // Forced updates hide the cancel button and block cancelling with back, leaving only the
        // update action. Touching outside never cancels in either case.
        if (forceUpdate) {
            dialog.cancelButton.setVisibility(View.GONE);
            dialog.setCancelable(false);
            dialog.setPositiveText(AppHelper.getApplication().getString(R.string.update_now));
        }
        dialog.setOnCancelButtonClickListener(view -> onLaterUpdate(dialog, view));
        // The positive button only opens the link; it does not dismiss the dialog.
        dialog.setOnPositiveButtonClickListener(view -> openUpdateUrl(url, view));
        dialog.show();
    }

    public static void openUpdateUrl(String url, View view) {
        StringUtils.openUri(url);
    }

    public static void onLaterUpdate(HelpDialog dialog, View view) {
        dialog.dismiss();
    }
}
