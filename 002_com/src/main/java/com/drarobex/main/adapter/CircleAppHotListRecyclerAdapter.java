/*
 * Binds a ranked list of AppItem entries, each showing a rank badge, icon, title and description,
 * and opens the item's target when tapped. Ranks 1 to 3 use dedicated drawables with no text, and
 * later rows show the rank number as text. On a click, the handler picks one of three ways to open
 * the item. The choice depends on whether the item names a package and on what its URL contains.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.adapter.holder.CircleAppHotViewHolder;

import java.util.ArrayList;

import unnamed.AppHelper;
import unnamed.AppItem;
import com.bumptech.glide.Glide;
import unnamed.Strings;
import unnamed.StringUtils;

public class CircleAppHotListRecyclerAdapter extends RecyclerView.Adapter<CircleAppHotViewHolder> {

    public Context context;
    public ArrayList items;

    public CircleAppHotListRecyclerAdapter(Context context, ArrayList items){
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public CircleAppHotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new CircleAppHotViewHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_hot_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CircleAppHotViewHolder holder, int position) {

            // items must hold AppItem objects. The position is zero-based, while the rank shown to
            // the user is one-based.
            final AppItem item = (AppItem) items.get(position);

            // The same LayoutParams object is edited in place and reassigned in every branch, so a
            // recycled row never keeps the margin from its previous position.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rankText.getLayoutParams();

            // For the top three positions the drawable carries the rank, so the text is cleared
            // and the left margin is 8dp. For example, position 2 gets circle_third and an empty
            // label.
            switch (position) {
                case 0:
                    holder.rankText.setBackgroundResource(R.drawable.circle_first);
                    layoutParams.leftMargin = StringUtils.dp(8);
                    holder.rankText.setLayoutParams(layoutParams);
                    holder.rankText.setText(null);
                    break;
                case 1:
                    holder.rankText.setBackgroundResource(R.drawable.circle_second);
                    layoutParams.leftMargin = StringUtils.dp(8);
                    holder.rankText.setLayoutParams(layoutParams);
                    holder.rankText.setText(null);
                    break;
                case 2:
                    holder.rankText.setBackgroundResource(R.drawable.circle_third);
                    layoutParams.leftMargin = StringUtils.dp(8);
                    holder.rankText.setLayoutParams(layoutParams);
                    holder.rankText.setText(null);
                    break;
                // From position 3 on, the rank is plain text with the background cleared and a
                // 13dp margin. For example, position 3 shows "4".
                default:
                    holder.rankText.setBackground(null);
                    holder.rankText.setText(String.valueOf(position + 1));
                    layoutParams.leftMargin = StringUtils.dp(13);
                    holder.rankText.setLayoutParams(layoutParams);
                    break;
            }

            // The request is tied to the application context rather than to this screen, and the
            // placeholder shows while the icon loads.
            Glide.with(AppHelper.getApplication()).load(item.getIconUrl()).placeholder(R.drawable.circle_default).into(holder.iconImage);

            holder.titleText.setText(item.getTitle());
            holder.descText.setText(item.getDescription());

            holder.itemView.setOnClickListener(view -> {

                // Rapid repeated taps are dropped by the shared double-click check before any
                // navigation starts.
                if(StringUtils.isDoubleClick()) {
                    return;
                }

                // A non-empty package name takes precedence, and the URL is handed to
                // openUrlDefault together with that package. This cast requires the adapter's
                // context to be an Activity.
                if (!TextUtils.isEmpty(item.getPackageName())) {
                    StringUtils.openUrlDefault((Activity) context, item.getUrl(), item.getPackageName());
                } else {
                    // Without a package, a URL that contains the string returned by Strings.decode
                    // goes to openUri. Any other URL is loaded in DrarobexWebActivity, passed as
                    // the Intent data.
                    if (item.getUrl().contains(Strings.decode("",""))) {
                        StringUtils.openUri(item.getUrl());
                    } else {
                        Intent intent = new Intent(context, DrarobexWebActivity.class);
                        intent.setData(Uri.parse(item.getUrl()));
                        context.startActivity(intent);
                    }
                }
            });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
