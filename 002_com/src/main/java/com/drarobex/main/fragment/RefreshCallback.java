/*
 * Handles a successful JSON reply for CircleFragment. It saves a version string and the nested
 * data object into SettingsStore, where requestData and onCreateView read them, then replaces the
 * fragment's lists and rebuilds its views on the UI thread.
 */
package com.drarobex.main.fragment;

import android.view.ViewGroup;

import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.Strings;
import unnamed.SettingsStore;
import unnamed.JsonCallback;

public class RefreshCallback
    implements JsonCallback {

    public final CircleFragment owner;

    public RefreshCallback(CircleFragment fragment) {
        owner = fragment;
    }

    private void refreshViews() {
        com.drarobex.main.fragment.CircleFragment.applyViews(owner, (ViewGroup) owner.getView());
    }

    @Override
    public void onFailure(int code, String msg) {
    }

    @Override
    public void onSuccess(JSONObject json) {
        String version = json.optString(Strings.decode("", ""));
        SettingsStore.getInstance().putString(Strings.decode("", ""), version);
        json = json.optJSONObject(Strings.decode("", ""));
        SettingsStore.getInstance().putString(Strings.decode("", ""), json.toString());
        com.drarobex.main.fragment.CircleFragment.applyData(owner, json);
        // Parsing runs on the callback's thread; only the view rebuild is posted, since Android
        // views may be touched only on the UI thread.
        AppHelper.runOnUiThread(() -> refreshViews());
    }
}
