/*
 * Registers a broadcast receiver, passing a flags argument only when ApiLevel reports flag support
 * and using the plain two-argument call otherwise.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import unnamed.ApiLevel;

public final class zao extends ContextCompat {
    public static Intent a(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (ApiLevel.supportsReceiverFlags()) {
            // flag 2 registers the receiver as exported
            return context.registerReceiver(receiver, filter, true != ApiLevel.supportsReceiverFlags() ? 0 : 2);
        }
        return context.registerReceiver(receiver, filter);
    }
}
