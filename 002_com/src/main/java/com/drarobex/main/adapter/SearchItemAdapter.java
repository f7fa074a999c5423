/*
 * Shows search suggestion strings with the first occurrence of the keyword in bold. Tapping an
 * entry opens a search for it through SearchView.openSearchTarget. Items are kept as a raw List
 * and each is cast to String when bound. The first row may end with the search_ext text, which is
 * greyed in the display and cut from the click target.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.adapter.holder.SearchItemHolder;

import java.util.List;

import unnamed.AppHelper;

public class SearchItemAdapter extends RecyclerView.Adapter<SearchItemHolder> {
    public Context context;
    /**
     * Held by reference, not copied, and every element must be a String.
     */
    public List items;
    public LayoutInflater inflater;
    public String keyword;

    public SearchItemAdapter(Context context, List items, String keyword) {
        this.context = context;
        this.items = items;
        this.keyword = keyword;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public SearchItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SearchItemHolder(inflater.inflate(R.layout.search_item_layout, viewGroup ,false));
    }

    @Override
    public void onBindViewHolder(SearchItemHolder holder, int position) {
        String item = (String)items.get(position);
        SpannableString text = new SpannableString(item);
        // Only the first match is bolded, and no match leaves the text plain.
        int index = item.indexOf(keyword);
        if (index != -1) {
            text.setSpan(new StyleSpan(Typeface.BOLD), index , index+keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Example: if row 0 reads "foo" followed by the search_ext text, the suffix shows grey but
        // the tap searches for "foo" alone.
        if (position == 0) {
            String ext = context.getString(R.string.search_ext);
            int extIndex = item.indexOf(ext);
            if (extIndex > -1) {
                text.setSpan(new ForegroundColorSpan(AppHelper.getColor(R.color.gray_color)), 
                           extIndex, extIndex + ext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item = item.substring(0, extIndex);
            }
        }

        holder.textView.setText(text);
        // item may have been trimmed above, while text still holds the full string.
        final String clickTarget = item;
        holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openSearch(clickTarget, view);
                }
            });
    }

    /**
     * Does not rebind, so rows already shown keep the old bolding until the adapter is notified.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * context must be an Activity for this cast.
     */
    public final void openSearch(String target, View v) {
        SearchView.openSearchTarget((Activity)context, target);
    }
}
