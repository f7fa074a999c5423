/*
 * Keeps the VPN toggle in the title popup in step with the VPN when a broadcast with the matching
 * action arrives. While the button is on screen, it swaps the background and slides the knob image
 * over 400 ms: 18 dp right when the VPN runs, back to 0 when it does not.
 */
package com.drarobex.main.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.abilvcha.main.R;

import unnamed.AppHelper;
import unnamed.StringUtils;
import unnamed.Strings;

public class VpnStateReceiver extends BroadcastReceiver {
    public final WebFragment fragment;
    public final ViewGroup vpnButton;

    public VpnStateReceiver(WebFragment fragment, ViewGroup vpnButton) {
        this.fragment = fragment;
        this.vpnButton = vpnButton;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Strings.decode("", "").equals(intent.getAction())) {
            // The popup may have been dismissed or detached, and then isShown is false, so nothing
            // is restyled or animated.
            if(vpnButton == null || !vpnButton.isShown()) {
                return;
            }
            // These are the same two end states showTitlePopup sets without animation, so an open
            // popup and a fresh one look alike.
            if(AppHelper.isVpnRunning()) {
                vpnButton.setBackgroundResource(R.drawable.pop_up_connect_background);
                vpnButton.findViewById(R.id.web_title_start_vpn_img).animate()
                        .translationX(StringUtils.dp(18)).setDuration(400).start();
            } else {
                vpnButton.setBackgroundResource(R.drawable.pop_up_not_connect_background);
                vpnButton.findViewById(R.id.web_title_start_vpn_img).animate()
                        .translationX(0).setDuration(400).start();

            }
        }
    }
}
