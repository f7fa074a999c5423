/*
 * Shows a grid of nine alternative app identities (an icon plus a name), each backed by its own
 * component, and lets the user switch the active one or go back to the default. onCreate builds
 * the grid from a list of MaskIcon entries, marks the entry whose id is stored in settings, and
 * routes item clicks to onIconSelected and recovery clicks to onRecoveryClicked. Both handlers
 * store the new id, enable the new component and disable the old one, then restart the main
 * activity. selectedId, selectedItem and checkedImage are shared between onCreate and the handlers
 * and must keep the check mark and the stored choice in step.
 */
package com.drarobex.main.activity;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import java.util.ArrayList;

import unnamed.AppHelper;
import unnamed.MaskIcon;
import unnamed.SettingsStore;
import unnamed.Strings;
import unnamed.StringUtils;

public class DrarobexIconMaskActivity extends BaseActivity {
    public LinearLayout contentLayout;
    /**
     * Each item gets layout weight 1 and createRow sets a weight sum of 3, so with three items
     * each one takes a third of the row width.
     */
    public static int ITEMS_PER_ROW = 3;
    /**
     * The check mark now showing; onIconSelected clears it when a different item is picked.
     */
    public ImageView checkedImage;
    public ViewGroup recoveryButton;
    public PackageManager packageManager;

    public int selectedId;
    /**
     * previousItem holds the selectedItem from just before the latest click, so its component can
     * be disabled after the new one is enabled.
     */
    public MaskIcon selectedItem, previousItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_mask);
        contentLayout = findViewById(R.id.icon_mask_content);
        recoveryButton = findViewById(R.id.icon_mask_recovery_button);
        // The default 0 is the id of the first entry, so with nothing stored the first entry is
        // marked and the recovery button stays unclickable.
        selectedId = SettingsStore.getInstance().getInt(Strings.get("", ""), 0);
        packageManager = getApplicationContext().getPackageManager();
        // Component that is disabled on the first switch when no entry matched the stored id, and
        // re-enabled by recovery.
        ComponentName defaultComponent = new ComponentName(getBaseContext(), Strings.get("", ""));

        final ArrayList<MaskIcon> items = new ArrayList<>();

        items.add(new MaskIcon(this, 0, R.drawable.loop_icon, R.string.app_name, Strings.get("", "")));

        items.add(new MaskIcon(this, 1, R.drawable.icon_mask_file, R.string.icon_mask_file, Strings.get("", "")));
        items.add(new MaskIcon(this, 2, R.drawable.icon_mask_safe, R.string.icon_mask_safe, Strings.get("", "")));
        items.add(new MaskIcon(this, 3, R.drawable.icon_mask_email, R.string.icon_mask_email, Strings.get("", "")));
        items.add(new MaskIcon(this, 4, R.drawable.icon_mask_favorites, R.string.icon_mask_favorites, Strings.get("", "")));
        items.add(new MaskIcon(this, 5, R.drawable.icon_mask_read, R.string.icon_mask_read, Strings.get("", "")));
        items.add(new MaskIcon(this, 6, R.drawable.icon_mask_banner, R.string.icon_mask_banner, Strings.get("", "")));
        items.add(new MaskIcon(this, 7, R.drawable.icon_mask_oder, R.string.icon_mask_oder, Strings.get("", "")));
        items.add(new MaskIcon(this, 8, R.drawable.icon_mask_map, R.string.icon_mask_map, Strings.get("", "")));

        // Lay the icons out in rows of ITEMS_PER_ROW
        ViewGroup row = null;
        int rowItems = 0;

        for (int i = 0; i < items.size(); i++) {
            // rowItems is 0 at the start and after each row is flushed, so a new row begins at
            // items 0, 3 and 6.
            if (rowItems == 0) {
                row = createRow();
            }

            rowItems += 1;

            final MaskIcon icon = items.get(i);
            final ViewGroup item = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.icon_mask_grid_view_item, null, false);
            item.setId(icon.id);
            final ImageView check = item.findViewById(R.id.icon_mask_grid_item_check);

            if (icon.id == selectedId) {
                check.setImageResource(R.drawable.node_background);
                checkedImage = check;
                selectedItem = icon;
                // Recovery is offered only when a non-default entry is active; with id 0 the
                // button keeps its layout state.
                if (selectedId != 0) {
                    recoveryButton.setClickable(true);
                    recoveryButton.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                }
            } else
                check.setImageResource(0);

            final ImageView img = item.findViewById(R.id.icon_mask_grid_item_img);
            img.setBackgroundResource(icon.iconRes);
            final TextView name = item.findViewById(R.id.icon_mask_grid_item_name);
            name.setText(icon.nameRes);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.gravity = Gravity.CENTER_HORIZONTAL;

            row.addView(item, lp);

            // A row is added when it holds three items or the last item is placed; with nine items
            // that happens at i = 2, 5 and 8, and a shorter list would leave a partial final row.
            if (rowItems == ITEMS_PER_ROW || i == items.size() - 1) {
                contentLayout.addView(row);
                rowItems = 0;
            }
            // onIconSelected reads the MaskIcon back from this tag.
            item.setTag(icon);

            item.setOnClickListener((view) -> {
                onIconSelected(defaultComponent, view);
            });
        }
        // The listener is attached only when a non-zero id was stored at creation; otherwise
        // tapping recovery does nothing while this activity lives.
        if (recoveryButton.isClickable()) {
            recoveryButton.setOnClickListener((view) -> {
                onRecoveryClicked(defaultComponent, view);
            });
        }
    }

    public final void disableComponent(ComponentName component) {
        // Skips the call when the component is already disabled; DONT_KILL_APP keeps the app
        // process running through the change.
        int status = packageManager.getComponentEnabledSetting(component);
        if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public final void enableComponent(ComponentName component) {
        int status = packageManager.getComponentEnabledSetting(component);
        if (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public final LinearLayout createRow() {
        final LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setWeightSum(3);
        lp.topMargin = StringUtils.dp(21);
        row.setLayoutParams(lp);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    /**
     * Example: stored id 0, so selectedItem is entry 0; tapping entry 3 moves the check, stores 3,
     * enables entry 3's component and disables entry 0's. If no entry matched the stored id,
     * previousItem is null and defaultComponent is disabled instead.
     */
    public final void onIconSelected(ComponentName defaultComponent, View item) {
        previousItem = selectedItem;
        selectedItem = (MaskIcon) item.getTag();
        // Tapping the already selected item changes nothing and avoids a needless restart.
        if (selectedItem == previousItem) {
            return;
        }
        final ImageView check = item.findViewById(R.id.icon_mask_grid_item_check);
        check.setImageResource(R.drawable.node_background);
        if (checkedImage != null) {
            checkedImage.setImageResource(0);
        }
        checkedImage = check;
        SettingsStore.getInstance().putInt(Strings.get("", ""), selectedItem.id);
        selectedId = selectedItem.id;
        // Enabling first means there is no point where both the old and the new component are
        // disabled.
        enableComponent(selectedItem.component);
        if (previousItem != null) {
            disableComponent(previousItem.component);
        } else {
            disableComponent(defaultComponent);
        }
        AppHelper.restartMainActivity();
    }

    public final void onRecoveryClicked(ComponentName defaultComponent, View view) {
        // selectedItem is null only when the stored id matched no entry, and then there is no
        // component to turn off.
        if (selectedItem == null) {
            return;
        }
        SettingsStore.getInstance().putInt(Strings.get("", ""), 0);
        selectedId = 0;
        enableComponent(defaultComponent);
        disableComponent(selectedItem.component);
        AppHelper.restartMainActivity();
    }
}
