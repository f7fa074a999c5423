/*
 * Shows the apps of one group taken from a list of groups; each group is an ArrayList of AppItem,
 * and groupIndex picks the group shown. Each row shows an icon, title and description. A tips
 * button appears when the item's count is nonzero. App items get an action button, and link items
 * get a whole-row click. For app items, an install check at bind time decides whether the button
 * launches the installed package or opens its install URL. setGroupIndex does not refresh the
 * list, so callers must notify the adapter after changing the group.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.activity.DrarobexTipsActivity;
import com.drarobex.main.adapter.holder.CircleAppViewHolder;

import java.util.ArrayList;

import unnamed.AppHelper;
import unnamed.AppItem;
import com.bumptech.glide.Glide;
import unnamed.Strings;
import unnamed.StringUtils;

public class CircleAppListRecyclerAdapter extends RecyclerView.Adapter<CircleAppViewHolder> {

    public Context context;
    public ArrayList groups;
    public int groupIndex = 0;

    public CircleAppListRecyclerAdapter(Context context, ArrayList groups, int groupIndex){

        this.context = context;
        this.groups = groups;

        // Clamps the index down to the last group; for example, 5 with three groups becomes 2.
        // Negative values pass through unchanged.
        if(groupIndex > groups.size() - 1){
            this.groupIndex = groups.size() - 1;
        } else {
            this.groupIndex = groupIndex;
        }
    }

    @NonNull
    @Override
    public CircleAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new CircleAppViewHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_list_item, parent, false));
    }

    /**
     * Stores the value with no clamping and no refresh. getItemCount later pulls a value past the
     * end back to the last group.
     */
    public void setGroupIndex(int groupIndex){
        this.groupIndex = groupIndex;
    }

    @Override
    public void onBindViewHolder(@NonNull CircleAppViewHolder holder, int position) {

        // Rows index into the current group, so position is only valid for the group that
        // getItemCount last sized.
        final AppItem item = ((ArrayList<AppItem>) groups.get(groupIndex)).get(position);

        Glide.with(AppHelper.getApplication()).load(item.getIconUrl()).placeholder(R.drawable.circle_default).into(holder.iconImage);

        holder.titleText.setText(item.getTitle());
        holder.descText.setText(item.getDescription());

        // The URL, app flag and package name are copied onto the holder so the click handlers can
        // work from the holder alone.
        holder.url = item.getUrl();
        holder.isApp = item.isApp();
        holder.packageName = item.getPackageName();

        // A nonzero count shows the tips button, which opens the tips screen with this item's id
        // and count. A zero count hides the button with GONE, so it takes no space.
        if(item.getCount() != 0) {
            holder.hasTips = true;
            holder.tipsCount = item.getCount();
            holder.tipsButton.setVisibility(View.VISIBLE);
            holder.tipsButton.setOnClickListener(view -> onTipsClick(item, view));
        } else {
            holder.hasTips = false;
            holder.tipsButton.setVisibility(View.GONE);
        }

        // App items act only through actionButton. The row listener is cleared because a recycled
        // holder may still carry one from a link item.
        if(holder.isApp) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(null);
            // If the app is installed, the status view is hidden, the label reads enter, the
            // button status is set to -1 and the button launches the package. If not, the label
            // reads install and the button opens holder.url.
            if (StringUtils.isAppInstalled(holder.packageName)) {
                holder.statusView.setVisibility(View.INVISIBLE);
                holder.actionText.setText(R.string.app_enter);
                holder.actionButton.setStatus(-1);
                holder.actionButton.setOnClickListener(view -> onLaunchAppClick(holder, view));
            } else {
                holder.itemView.setTag(holder);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.actionText.setText(R.string.app_install);
                holder.actionButton.setOnClickListener(view -> onOpenUrlClick(holder, view));
            }
        } else {
            // Link items hide the action button and make the whole row open the item's link.
            holder.actionButton.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(view -> openItemLink(item, view));
        }

    }

    @Override
    public int getItemCount() {

        // Clamps again so that an index set past the end, or a group list that shrank after
        // construction, is pulled back to the last group before sizing.
        if(groupIndex > groups.size() - 1){
            groupIndex = groups.size() - 1;
        }

        return ((ArrayList)groups.get(groupIndex)).size();
    }


    /**
     * Ignores double clicks, then chooses how to open the item. A set package name goes to
     * openUrlDefault. A URL containing the string from Strings.decode goes to openUri. Anything
     * else goes to openUrlSimple. The context must be an Activity.
     */
    public final void openItemLink(AppItem item, View view){
        if(StringUtils.isDoubleClick()){
            return;
        }
        if(!TextUtils.isEmpty(item.getPackageName())) {
            StringUtils.openUrlDefault((Activity) context, item.getUrl(), item.getPackageName());
        } else {
            if(item.getUrl().contains(Strings.decode("",""))){
                StringUtils.openUri(item.getUrl());
            } else {
                StringUtils.openUrlSimple((Activity) context, item.getUrl());
            }
        }
    }

    public final void onLaunchAppClick(CircleAppViewHolder holder, View view) {
        StringUtils.launchApp(context, holder.packageName);
    }

    /**
     * Static because it needs only the holder's URL; an empty URL does nothing.
     */
    public static void onOpenUrlClick(CircleAppViewHolder holder, View view) {

        if(StringUtils.isDoubleClick()){
            return;
        }

        if(!TextUtils.isEmpty(holder.url)){
            StringUtils.openUri(holder.url);
        }
    }

    private void onTipsClick(AppItem item, View view){

        if(StringUtils.isDoubleClick()){
            return;
        }

        startTipsActivity(item.getId(), item.getCount());
    }

    /**
     * Passes the item id under EXTRA_TITLE and the count under EXTRA_CONTENT, both as ints.
     */
    public void startTipsActivity(int id, int count){

        Intent intent = new Intent(context, DrarobexTipsActivity.class);
        intent.putExtra(DrarobexTipsActivity.EXTRA_TITLE, id);
        intent.putExtra(DrarobexTipsActivity.EXTRA_CONTENT, count);

        context.startActivity(intent);
    }

}
