// A stand-in for the Meiqia chat SDK (not served): init gives this install a client id kept in prefs.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meiqia.core.callback.OnInitCallback;

import java.util.UUID;

public class MQConfig {

    public static void init(Context context, String appKey, OnInitCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("mq_stand_in", Context.MODE_PRIVATE);
        String clientId = prefs.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("client_id", clientId).apply();
        }
        if (callback != null) {
            callback.onSuccess(clientId);
        }
    }
}
