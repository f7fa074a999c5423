/*
 * Lists selectable regions from NodeManager, with an optional leading auto row, and lets the user
 * fix one region. The constructor picks the VIP or the general region id list according to isAuto.
 * shouldShowAuto, getHeaderOffset and getItemCount together decide whether row 0 is the auto
 * header and how positions map into regionIds. Binding marks the row whose id equals NodeManager's
 * fixed region id and records its position in selectedPosition. The click handler then uses that
 * position to uncheck the previous row after storing the new choice and restarting a running VPN.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

import java.util.List;

import unnamed.AccountManager;
import unnamed.AppHelper;
import com.bumptech.glide.Glide;
import unnamed.NodeManager;
import unnamed.Strings;

public class RegionAdapter extends RecyclerView.Adapter<com.drarobex.main.adapter.RegionAdapter.RegionViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    public RecyclerView recyclerView;
    /**
     * Region ids taken once at construction. Row p maps to regionIds[p - getHeaderOffset()].
     */
    public Integer[] regionIds;
    public boolean showDelay = false;
    /**
     * Position of the row last bound or clicked as selected, -1 until then. The click handler
     * unchecks this row.
     */
    public int selectedPosition = -1;
    /**
     * Chooses the VIP id list and the latency lookup, and flips the condition in shouldShowAuto.
     */
    public boolean isAuto = false;

    public RegionAdapter(Context context, RecyclerView recyclerView, boolean showDelay, boolean isAuto) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
        if (isAuto) {
            regionIds = NodeManager.getInstance().getVipRegionIds();
        } else {
            regionIds = NodeManager.getInstance().getRegionIds();
        }
        this.showDelay = showDelay;
        this.isAuto = isAuto;
    }

    @Override
    public com.drarobex.main.adapter.RegionAdapter.RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RegionViewHolder(inflater.inflate(R.layout.region_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        // Stays 0 for the auto header, so that row shows checked exactly when the fixed region id
        // is 0, which is also the id a click on it stores.
        int regionId = 0;
        if (position == 0 && shouldShowAuto()) {
            holder.hintText.setVisibility(android.view.View.VISIBLE);
            holder.hintText.setText(String.format(
                    AppHelper.getString(R.string.change_model_activity_hit),
                    NodeManager.getInstance().getCurrentRegionName()));
            holder.icon.setImageResource(R.drawable.region_auto);
            // The header row never shows latency.
            if (holder.pingResult.getVisibility() == android.view.View.VISIBLE) {
                holder.pingResult.setVisibility(android.view.View.INVISIBLE);
            }
        } else {
            holder.hintText.setVisibility(android.view.View.GONE);
            // With the header present, position 3 reads regionIds[2]; without it, regionIds[3].
            regionId = regionIds[position - getHeaderOffset()];
            if (showDelay) {
                if (holder.pingResult.getVisibility() != android.view.View.VISIBLE) {
                    holder.pingResult.setVisibility(android.view.View.VISIBLE);
                }
                // Latency 0 shows unknown and -1 shows invalid. Values above 200 get the
                // high-delay color and the rest the valid color, so 150 gets node_valid and 350
                // gets node_high_delay.
                long latency = NodeManager.getInstance().getLatency(regionId, isAuto);
                if (latency == 0) {
                    holder.pingResult.setText(R.string.node_unknown);
                    holder.pingResult.setTextColor(AppHelper.getColor(R.color.node_invalid));
                } else if (latency == -1) {
                    holder.pingResult.setText(R.string.node_invalid);
                    holder.pingResult.setTextColor(AppHelper.getColor(R.color.node_invalid));
                } else if (latency > 200) {
                    holder.pingResult.setText(String.format(AppHelper.getString(R.string.millisecond), latency));
                    holder.pingResult.setTextColor(AppHelper.getColor(R.color.node_high_delay));
                } else {
                    holder.pingResult.setText(String.format(AppHelper.getString(R.string.millisecond), latency));
                    holder.pingResult.setTextColor(AppHelper.getColor(R.color.node_valid));
                }
            }

        }

        if (regionId == NodeManager.getInstance().getFixedRegionId()) {
            holder.selectIcon.setImageResource(R.drawable.check_box_selected);
            holder.icon.setBackgroundResource(R.drawable.node_background);
            holder.checked = true;
            selectedPosition = position;
        } else {
            holder.selectIcon.setImageResource(R.drawable.check_box_not_selected);
            holder.icon.setBackgroundResource(R.drawable.node_background_not_auto);
            holder.checked = false;
        }
        // The header keeps the region_auto image set above. Other rows load the region icon with
        // Glide and show region_default until it arrives.
        if (position != 0 || !shouldShowAuto())
            Glide.with(holder.icon)
                    .load(NodeManager.getInstance().getRegionIconUrl(regionId))
                    .placeholder(R.drawable.region_default)
                    .into(holder.icon);
        holder.title.setText(NodeManager.getInstance().getRegionName(regionId));
        // The tag holds the position at bind time, and the click handler reads it back as the
        // clicked row.
        holder.rootView.setTag(position);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without account type 2 and a positive token balance, the non-auto list shows the
                // VIP dialog and changes nothing, while the auto list carries on.
                if (AccountManager.getInstance().getAccountType() != 2
                        || AccountManager.getInstance().getTokenRemaining() <= 0) {
                    if (!isAuto) {
                        AppHelper.showVipDialog((Activity) context);
                        return;
                    }
                }
                // Clicking the row that is already checked does nothing.
                if (holder.checked) return;
                int pos = (int) view.getTag();
                int fixedRegionId = 0;

                // Header positions leave fixedRegionId at 0.
                if (pos >= getHeaderOffset())
                    fixedRegionId = regionIds[pos - getHeaderOffset()];

                NodeManager.getInstance().setRegionId(fixedRegionId);
                // A running VPN is stopped and started again through AppHelper.lchaService after
                // the new region id is stored.
                if (AppHelper.isVpnRunning()) {
                    AppHelper.lchaService.stopVpn();
                    AppHelper.lchaService.startVpn();
                }
                holder.selectIcon.setImageResource(R.drawable.check_box_selected);
                holder.icon.setBackgroundResource(R.drawable.node_background);
                holder.checked = true;
                // If the previous row's holder is laid out, it is unchecked directly. Otherwise
                // notifyItemChanged rebinds it later, and the bind redraws it from the fixed
                // region id.
                RegionViewHolder preHolder = (RegionViewHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
                if (preHolder != null) {
                    preHolder.selectIcon.setImageResource(R.drawable.check_box_not_selected);
                    preHolder.icon.setBackgroundResource(R.drawable.node_background_not_auto);
                    preHolder.checked = false;
                } else if (selectedPosition >= 0) {
                    notifyItemChanged(selectedPosition);
                }

                selectedPosition = pos;

            }

        });
    }

    @Override
    public int getItemCount() {
        // A null id list still yields the header row when shouldShowAuto is true.
        if (!shouldShowAuto()) return regionIds == null ? 0 : regionIds.length;
        return regionIds == null ? 1 : regionIds.length + 1;
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads mean a full bind. Otherwise the first payload must be a Bundle, and only
        // the selected state of selectIcon is updated, from its decoded boolean key.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Bundle bundle = (Bundle) payloads.get(0);
            if (bundle.containsKey(Strings.decode("", ""))) {
                boolean selected = bundle.getBoolean(Strings.decode("", ""));
                holder.selectIcon.setSelected(selected);
            }

        }
    }

    public int getHeaderOffset() {
        if (shouldShowAuto())
            return 1;
        else return 0;
    }

    /**
     * True when isAuto differs from isTokenValid: the auto list shows the header for an invalid
     * token, and the normal list shows it for a valid one.
     */
    public boolean shouldShowAuto() {
        return (isAuto && !AccountManager.getInstance().isTokenValid()) ||
                (!isAuto && AccountManager.getInstance().isTokenValid());
    }

    /**
     * Caches the row's views. checked mirrors whether the row is drawn as selected and is read by
     * the click handler.
     */
    public static class RegionViewHolder extends RecyclerView.ViewHolder {

        public ImageView selectIcon;
        public ImageView icon;
        public TextView title;
        public TextView hintText;
        public TextView pingResult;
        public ImageView divider;
        public View rootView;
        public boolean checked;

        public RegionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            selectIcon = itemView.findViewById(R.id.change_model_item_select);
            icon = itemView.findViewById(R.id.change_model_item_img);
            title = itemView.findViewById(R.id.change_model_item_title);
            hintText = itemView.findViewById(R.id.change_model_item_hit);
            pingResult = itemView.findViewById(R.id.change_model_ping_result);
            divider = itemView.findViewById(R.id.change_model_item_div);
        }

    }
}
