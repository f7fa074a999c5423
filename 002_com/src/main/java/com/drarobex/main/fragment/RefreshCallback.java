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

    public RefreshCallback(CircleFragment circlefragment) {
        owner = circlefragment;
    }

    private void refreshViews() {
        com.drarobex.main.fragment.CircleFragment.applyViews(owner, (ViewGroup) owner.getView());
    }

    @Override
    public void onFailure(int i, String s) {
    }

    @Override
    public void onSuccess(JSONObject jsonobject) {
        String version = jsonobject.optString(Strings.decode("", ""));
        SettingsStore.getInstance().putString(Strings.decode("", ""), version);
        jsonobject = jsonobject.optJSONObject(Strings.decode("", ""));
        SettingsStore.getInstance().putString(Strings.decode("", ""), jsonobject.toString());
        com.drarobex.main.fragment.CircleFragment.applyData(owner, jsonobject);
        AppHelper.runOnUiThread(() -> refreshViews());
    }
}
