/*
 * Stores the invite code and tips text from a successful invite-info response in SettingsStore,
 * then posts a SetTipTextTask to show the tips; errors are ignored.
 */
package com.drarobex.main.activity;

import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.JsonCallback;
import unnamed.SettingsStore;
import unnamed.Strings;

public class InviteResultCallback implements JsonCallback {

    public final DrarobexInviteFriendActivity activity;

    public InviteResultCallback(DrarobexInviteFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int error, String message) {
    }

    @Override
    public void onSuccess(JSONObject result) {
        // A missing field is stored as optString's default value.
        String inviteCode = result.optString(Strings.get("", ""));
        SettingsStore.getInstance().putString(Strings.get("", ""), inviteCode);

        String tips = result.optString(Strings.get("", ""));
        SettingsStore.getInstance().putString(Strings.get("", ""), tips);

        // The tips just stored are also shown at once, on the UI thread.
        AppHelper.runOnUiThread(new SetTipTextTask(this, tips));
    }
}
