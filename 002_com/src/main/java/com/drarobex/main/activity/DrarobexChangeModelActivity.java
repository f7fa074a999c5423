/*
 * Lets the user choose one of three modes and browse the region lists, keeping the screen in step
 * with the mode stored in NodeManager. onCreate fills the three mode rows and the ping row, sends
 * every click through one lambda into handleClick, and builds the region lists. handleClick reads
 * the current mode, checks the account for the safe and app modes, and stops a running VPN where
 * the change calls for it. It then stores the new mode and redraws through updateModelViews and
 * setModelItemStyle. The ping row runs NodeManager.pingNodes through AsyncRunner behind a loading
 * dialog, which handleMessage closes before refreshing the lists on message 1001.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.RegionAdapter;

import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.AsyncRunner;
import unnamed.HelpDialog;
import unnamed.LoadingDialogs;
import unnamed.NodeManager;

public class DrarobexChangeModelActivity extends BaseActivity {


    /**
     * setModelItemStyle compares its argument with these three fields by reference to choose icons
     * and backgrounds, so they must hold the row instances looked up in onCreate.
     */
    public ViewGroup safeModeGroup;
    public ViewGroup appModeGroup;
    public ViewGroup speedModeGroup;
    /**
     * Visible only in mode 3; clicking it opens DrarobexAppModeActivity.
     */
    public View      appModelDownView;
    /**
     * Header view whose background follows the colour scheme of the row last styled as selected.
     */
    public ImageView backgroundView;

    /**
     * recycleView gets an adapter only when VIP regions exist; otherwise onCreate fills only
     * recycleView2.
     */
    public RecyclerView recycleView;
    public RecyclerView recycleView2;

    /**
     * The shared click listener is passed to setRightButton, so the help button goes through
     * handleClick like the other rows.
     */
    private void initTitleBar(View.OnClickListener onClickListener) {
        LoopTitleBar titleBar = findViewById(R.id.change_model_title);
        titleBar.setTitle(R.string.change_model_activity_title);
        titleBar.setRightButton(R.drawable.change_model_help, 0, R.string.change_mode_help, onClickListener);
    }

    /**
     * Body of the task handed to AsyncRunner from the ping row; the loading dialog shown before it
     * is closed only by case 1001 of handleMessage.
     */
    private static void runPingTest() {
        NodeManager.getInstance().pingNodes();
    }

    /**
     * Dispatches every click on this screen by view id. The safe and app rows need an account of
     * type 2 with tokens remaining, or a verified account; otherwise the VIP dialog is shown and
     * the mode stays as it was. Clicking the row of the mode already active does nothing.
     */
    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_right_group: {
                // The dialog's positive button only dismisses it, through DismissListener.
                final HelpDialog dialog = HelpDialog.create(this);
                dialog.setTitle(R.string.change_model_tips);
                dialog.setMessage(Html.fromHtml(getString(R.string.change_model_content)));
                dialog.setPositiveText(getString(R.string.app_make_sure));
                dialog.setOnPositiveButtonClickListener(new DismissListener(this, dialog));
                dialog.show();
            }
            break;
            case R.id.change_model_safe_mode:
                if (NodeManager.getInstance().getMode() != 2) {
                    // Example: account type 2 with 0 tokens left and not verified fails this test,
                    // so showVipDialog runs and setMode(2) is skipped.
                    if ((AccountManager.getInstance().getAccountType() == 2 && AccountManager.getInstance().getTokenRemaining() > 0) || AccountManager.getInstance().isVerified()) {
                        // The VPN is stopped only when it is running and the user is leaving
                        // app mode (3). stopVpnIfRunning runs while the old mode is still
                        // stored, because setMode comes after it.
                        if (AppHelper.isVpnRunning() && NodeManager.getInstance().getMode() == 3) {
                            AppHelper.stopVpnIfRunning();
                            Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                        }
                        // setMode must come before updateModelViews, because the redraw reads the
                        // mode back from NodeManager.
                        NodeManager.getInstance().setMode(2);
                        updateModelViews();
                    } else {
                        AppHelper.showVipDialog(this);
                        return;
                    }
                }
                break;
            case R.id.change_model_app_mode: {
                if (NodeManager.getInstance().getMode() != 3) {
                    if ((AccountManager.getInstance().getAccountType() == 2 && AccountManager.getInstance().getTokenRemaining() > 0) || AccountManager.getInstance().isVerified()) {
                        // Unlike the safe and speed cases, entering app mode stops a running
                        // service whatever the previous mode was.
                        if (AppHelper.isVpnRunning()) {
                            AppHelper.stopVpnIfRunning();
                            Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                        }
                        NodeManager.getInstance().setMode(3);
                        updateModelViews();
                    } else {
                        AppHelper.showVipDialog(this);
                        return;
                    }
                }
            }
            break;
            case R.id.change_model_speed_mode:
                if (NodeManager.getInstance().getMode() != 1) {
                    // Speed mode has no account check. Coming from app mode with the VPN running,
                    // the VPN is stopped and the retry toast is shown; in any other case the
                    // speed-mode toast is shown instead.
                    if (AppHelper.isVpnRunning() && NodeManager.getInstance().getMode() == 3) {
                        AppHelper.stopVpnIfRunning();
                        Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.speed_model_toast), Toast.LENGTH_SHORT).show();
                    }
                    NodeManager.getInstance().setMode(1);
                    updateModelViews();
                }
                break;
            case R.id.app_model_down: {
                Intent intent = new Intent(this, DrarobexAppModeActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.test_ping_group: {
                // No cancel callback is passed here; the dialog is dismissed by case 1001 of
                // handleMessage.
                LoadingDialogs.show(this, getText(R.string.testing), null);
                AsyncRunner.execute(() -> runPingTest());
            }
            break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // ping test finished: refresh the region lists
            case 1001: {
                LoadingDialogs.dismiss();
                // The getChildCount() > 0 test guards getAdapter(): a list that was never given an
                // adapter has no children, so its null adapter is never dereferenced. A list with
                // no rows laid out yet is skipped as well.
                if (recycleView != null && recycleView.getChildCount() > 0) {
                    recycleView.getAdapter().notifyDataSetChanged();
                }
                if (recycleView2 != null && recycleView2.getChildCount() > 0) {
                    recycleView2.getAdapter().notifyDataSetChanged();
                }
                return true;
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Result code 1 is set before anything else, and nothing in this class changes it
        // afterwards, so the caller gets 1 however the screen is closed.
        setResult(1);
        setContentView(R.layout.activity_change_model);

        // One listener instance is shared by the title bar, the ping row, the three mode rows and
        // the app-mode link.
        View.OnClickListener clickListener = v -> handleClick(v);

        initTitleBar(clickListener);

        safeModeGroup = findViewById(R.id.change_model_safe_mode);
        appModeGroup = findViewById(R.id.change_model_app_mode);
        speedModeGroup = findViewById(R.id.change_model_speed_mode);
        appModelDownView = findViewById(R.id.app_model_down);
        backgroundView = findViewById(R.id.change_model_background_view);

        // The ping row reuses the item layout: its two images and its title are set, and its hint
        // and ping-result views are hidden.
        ViewGroup testPingGroup = findViewById(R.id.test_ping_group);
        ((ImageView) testPingGroup.findViewById(R.id.change_model_item_img)).setImageResource(R.drawable.test_ping_icon);
        ((ImageView) testPingGroup.findViewById(R.id.change_model_item_select)).setImageResource(R.drawable.test_ping_right);
        ((TextView) testPingGroup.findViewById(R.id.change_model_item_title)).setText(R.string.node_test_ping);
        testPingGroup.findViewById(R.id.change_model_item_hit).setVisibility(View.GONE);
        testPingGroup.findViewById(R.id.change_model_ping_result).setVisibility(View.GONE);
        testPingGroup.setOnClickListener(clickListener);

        safeModeGroup.setOnClickListener(clickListener);
        appModeGroup.setOnClickListener(clickListener);
        speedModeGroup.setOnClickListener(clickListener);
        appModelDownView.setOnClickListener(clickListener);

        ((TextView) safeModeGroup.findViewById(R.id.model_item_title)).setText(R.string.change_model_activity_safe_model);
        ((TextView) safeModeGroup.findViewById(R.id.model_item_hit)).setText(R.string.change_model_activity_safe_model_hit);
        ((ImageView) safeModeGroup.findViewById(R.id.model_item_img)).setImageResource(R.drawable.safe_mode_not_select_icon);

        ((TextView) appModeGroup.findViewById(R.id.model_item_title)).setText(R.string.change_model_activity_app_model);
        ((TextView) appModeGroup.findViewById(R.id.model_item_hit)).setText(R.string.change_model_activity_game_model_hit);
        ((ImageView) appModeGroup.findViewById(R.id.model_item_img)).setImageResource(R.drawable.game_mode_icon);

        ((TextView) speedModeGroup.findViewById(R.id.model_item_title)).setText(R.string.change_model_activity_speed_model);
        ((TextView) speedModeGroup.findViewById(R.id.model_item_hit)).setText(R.string.change_model_activity_speed_model_hit);
        ((ImageView) speedModeGroup.findViewById(R.id.model_item_img)).setImageResource(R.drawable.speed_model_icon);

        // Runs after the rows' texts and default icons are set, so the selected row's icon and
        // background replace the defaults just assigned.
        updateModelViews();

        recycleView = findViewById(R.id.change_model_recycle_view);
        recycleView2 = findViewById(R.id.change_model_recycle_view2);
        // There are four layouts, chosen by token validity and by whether VIP regions exist. With
        // VIP regions both lists get a RegionAdapter, but the flag pairs differ: with a valid
        // token recycleView2 gets (true, true) and recycleView (true, false); otherwise
        // recycleView2 gets (false, false) and recycleView (true, true). Without VIP regions,
        // change_model_recycle_view_free is hidden and only recycleView2 is filled.
        if (AccountManager.getInstance().isTokenValid()) {
            if (NodeManager.getInstance().hasVipRegions()) {
                ((TextView) findViewById(R.id.change_model_free_nodes)).setText(R.string.svip_region);
                ((TextView) findViewById(R.id.change_model_vip_nodes)).setText(R.string.free_region);
                recycleView2.setLayoutManager(new LinearLayoutManager(this));
                recycleView2.setAdapter(new RegionAdapter(this, recycleView2, true, true));

                recycleView.setLayoutManager(new LinearLayoutManager(this));
                recycleView.setAdapter(new RegionAdapter(this, recycleView, true, false));
            } else {
                findViewById(R.id.change_model_recycle_view_free).setVisibility(View.GONE);
                recycleView2 = findViewById(R.id.change_model_recycle_view2);
                recycleView2.setLayoutManager(new LinearLayoutManager(this));
                recycleView2.setAdapter(new RegionAdapter(this, recycleView2, true, false));
            }
        } else {
            if (NodeManager.getInstance().hasVipRegions()) {
                recycleView2.setLayoutManager(new LinearLayoutManager(this));
                recycleView2.setAdapter(new RegionAdapter(this, recycleView2, false, false));

                recycleView.setLayoutManager(new LinearLayoutManager(this));
                recycleView.setAdapter(new RegionAdapter(this, recycleView, true, true));
            } else {
                findViewById(R.id.change_model_recycle_view_free).setVisibility(View.GONE);
                recycleView2 = findViewById(R.id.change_model_recycle_view2);
                recycleView2.setLayoutManager(new LinearLayoutManager(this));
                recycleView2.setAdapter(new RegionAdapter(this, recycleView2, false, false));
            }
        }
    }

    /**
     * Styles exactly one row as selected for modes 1 to 3. A mode outside that range matches no
     * case and leaves the rows as they were.
     */
    public final void updateModelViews() {
        // mode values: 1 = speed, 2 = safe, 3 = app mode
        switch (NodeManager.getInstance().getMode()) {
            case 1:
                setModelItemStyle(safeModeGroup, false);
                setModelItemStyle(speedModeGroup, true);
                setModelItemStyle(appModeGroup, false);
                // INVISIBLE hides the app-mode link but keeps its layout space.
                appModelDownView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                setModelItemStyle(safeModeGroup, true);
                setModelItemStyle(speedModeGroup, false);
                setModelItemStyle(appModeGroup, false);
                appModelDownView.setVisibility(View.INVISIBLE);
                break;
            case 3:
                setModelItemStyle(safeModeGroup, false);
                setModelItemStyle(speedModeGroup, false);
                setModelItemStyle(appModeGroup, true);
                appModelDownView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Sets the title and hint to white or gray and shows or hides the check icon. It then picks
     * the icon and background by comparing viewGroup with the three row fields. A group that is
     * none of the three only gets the colour and check-icon changes.
     */
    public final void setModelItemStyle(ViewGroup viewGroup, boolean selected) {
        TextView titleView = viewGroup.findViewById(R.id.model_item_title);
        TextView hitView = viewGroup.findViewById(R.id.model_item_hit);
        ImageView imageView = viewGroup.findViewById(R.id.model_item_img);
        ImageView selectView = viewGroup.findViewById(R.id.model_item_select_icon);

        if (selected) {
            titleView.setTextColor(AppHelper.getColor(R.color.white_color));
            hitView.setTextColor(AppHelper.getColor(R.color.white_color));
            selectView.setVisibility(View.VISIBLE);
        } else {
            titleView.setTextColor(AppHelper.getColor(R.color.gray_color));
            hitView.setTextColor(AppHelper.getColor(R.color.gray_color));
            selectView.setVisibility(View.INVISIBLE);
        }

        // Only a selected row writes backgroundView, so the header keeps the scheme of the last
        // row styled as selected. updateModelViews restyles all three rows each time.
        if (viewGroup == safeModeGroup) {
            if (selected) {
                imageView.setImageResource(R.drawable.safe_model_select_icon);
                viewGroup.setBackgroundResource(R.drawable.change_mode_button_safe_background);
                backgroundView.setBackgroundResource(R.drawable.change_mode_head_safe_background);
            } else {
                imageView.setImageResource(R.drawable.safe_mode_not_select_icon);
                viewGroup.setBackgroundResource(R.drawable.change_mode_button_background);
            }
        } else if (viewGroup == appModeGroup) {
            if (selected) {
                imageView.setImageResource(R.drawable.game_model_select_icon);
                viewGroup.setBackgroundResource(R.drawable.change_mode_button_game_background);
                backgroundView.setBackgroundResource(R.drawable.change_mode_head_game_background);
            } else {
                imageView.setImageResource(R.drawable.game_mode_icon);
                viewGroup.setBackgroundResource(R.drawable.change_mode_button_background);
            }
        } else if (viewGroup == speedModeGroup) {
            if (selected) {
                imageView.setImageResource(R.drawable.speed_model_select_icon);
                viewGroup.setBackgroundResource(R.drawable.change_mode_button_speed_background);
                backgroundView.setBackgroundResource(R.drawable.change_mode_head_speed_background);
            } else {
                imageView.setImageResource(R.drawable.speed_model_icon);
                viewGroup.setBackgroundResource(R.drawable.change_mode_button_background);
            }
        }
    }
}
