/*
 * Shows favorite websites as icon tiles followed by one extra add tile, so getItemCount always
 * returns the item count plus one. Positions below items.size() are favorites, and the last
 * position is the add tile. editMode is set from outside. It shows delete icons and turns a tap
 * into a removal through PushManager; otherwise a tap opens the favorite's URL. After a change,
 * the adapter redraws with notifyDataSetChanged, and adding a favorite first reloads items from
 * PushManager.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.adapter.holder.FavoriteViewHolder;

import java.util.List;

import unnamed.AppHelper;
import unnamed.FavoriteItem;
import com.bumptech.glide.Glide;
import unnamed.PushManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.StringUtils;
import com.bumptech.glide.load.MultiTransformation;

public class FavoriteRecyleAdapter extends RecyclerView.Adapter<FavoriteViewHolder> {

    public Context context;
    public List items;
    public boolean editMode = false;

    public FavoriteRecyleAdapter(Context context, List items){
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new FavoriteViewHolder(LayoutInflater.from(context).inflate(R.layout.favorite_website_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {

        // Any position at or beyond items.size() is the add tile, so an empty list shows only that
        // tile, at position 0.
        if(position < items.size()) {

            FavoriteItem item = (FavoriteItem) items.get(position);

            holder.nameText.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the delete icon's space, so tiles do not shift when
            // edit mode is toggled.
            if (editMode) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteIcon.setVisibility(View.INVISIBLE);
            }
            holder.nameText.setText(item.getName());
            // A blank icon URL skips Glide and shows the default drawable directly. Otherwise the
            // icon is loaded with corners rounded by 10dp.
            if(!StringUtils.isEmptyOrBlank(item.getIconUrl())) {
                Glide.with(context).load(item.getIconUrl())
                        .placeholder(R.drawable.circle_default)
                        .transform(new MultiTransformation<>(new RoundedCorners(StringUtils.dp(10))))
                        .into(holder.iconImage);
            } else {
                holder.iconImage.setImageResource(R.drawable.circle_default);
            }

            // The item is stored on the view, so onItemClick reads the favorite from the tag
            // instead of indexing the list.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(view -> onItemClick(position, view));

        } else {
            // 添加按钮
            holder.nameText.setVisibility(View.INVISIBLE);
            // The add tile hides both the name and the delete icon, even in edit mode.
            holder.deleteIcon.setVisibility(View.INVISIBLE);
            holder.iconImage.setImageResource(R.drawable.favorite_add_icon);
            holder.itemView.setContentDescription(AppHelper.getString(R.string.app_add));
            holder.itemView.setOnClickListener(view -> onAddClick(view));
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    /**
     * In edit mode, the position is handed to PushManager.remove and the whole list is redrawn.
     * The removal shows only if items is the list PushManager edits, since items is not reloaded
     * here.
     */
    public final void onItemClick(int position, View view){

        FavoriteItem item = (FavoriteItem) view.getTag();

        if(!editMode) {
            StringUtils.openUrlDefault((Activity) context, item.getUrl(), null);
        } else {
            PushManager.getInstance().remove(position);
            notifyDataSetChanged();
        }
    }

    public boolean getEditMode(){
        return editMode;
    }

    /**
     * Only stores the flag; callers must call notifyDataSetChanged for the delete icons to appear
     * or hide.
     */
    public void setEditMode(boolean editMode){
        this.editMode = editMode;
    }

    /**
     * Replaces the list without notifying; reloadItems pairs it with notifyDataSetChanged.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Opens the favorite dialog with two null arguments and reloads the list from PushManager when
     * the dialog's callback runs.
     */
    public final void onAddClick(View view){
        AppHelper.showFavoriteDialog(null, null, () -> {
            reloadItems();
        });
    }

    public final void reloadItems(){
        setItems(PushManager.getInstance().getList());
        notifyDataSetChanged();
    }

}
