/*
 * Shows three lists of CircleItem: banners in a TopView pager, and class and hot items in grids of
 * five cells per row. onCreateView first parses cached JSON from SettingsStore (or defaultData)
 * and binds the views. Then, if the user is logged in and the static dataLoaded flag is unset, it
 * sends one HTTP request. Its response goes through onDataResponse to RefreshCallback, which
 * stores the new JSON, replaces the lists through applyData and rebuilds the views through
 * applyViews. Every click handler checks AppHelper.isAllowed and StringUtils.isDoubleClick before
 * opening a link or DrarobexCircleAPPActivity.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.View.TopView;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.CircleItem;
import unnamed.HttpRequest;
import unnamed.SettingsStore;
import unnamed.Strings;
import unnamed.BaseHttpRequest;
import unnamed.StringUtils;
import com.bumptech.glide.Glide;

public class CircleFragment extends BaseFragment {
    public static final String defaultData = Strings.decode("", "");
    /**
     * Static, so it is shared by every instance for the life of the process: once set, neither
     * onCreateView nor onResume of any later fragment requests again. It is set before the request
     * is sent, and RefreshCallback.onFailure does nothing, so a failed request is not repeated.
     */
    public static boolean dataLoaded = false;
    public TopView topView;
    /**
     * parseData replaces these lists as whole objects and never edits them in place; bindViews and
     * the click handlers read whichever list the field holds at that moment.
     */
    public ArrayList bannerList = new ArrayList();
    public ArrayList hotList = new ArrayList();
    public ArrayList classList = new ArrayList();

    /**
     * Static bridge that lets RefreshCallback reach the private parseData.
     */
    public static void applyData(CircleFragment fragment, JSONObject data) {
        fragment.parseData(data);
    }

    public static void applyViews(CircleFragment fragment, ViewGroup layout) {
        fragment.bindViews(layout);
    }

    /**
     * A null layout returns early; this happens when RefreshCallback passes getView() after the
     * fragment's view is gone.
     */
    public final void bindViews(ViewGroup layout) {
        if (layout == null) {
            return;
        } else {
            topView = layout.findViewById(R.id.circle_view_pager);
            topView.setData(bannerList);
            // The listener reads bannerList at click time, so a position indexes the list most
            // recently bound.
            topView.setTopViewClickListener((int position) -> onBannerClick(position));
            View.OnClickListener itemClickListener = (View v) -> onItemClick(v);
            ViewGroup classGroup = layout.findViewById(R.id.circle_class_group);
            // bindViews runs again after every network refresh, so each group is cleared first;
            // otherwise a second copy of every cell would be appended.
            classGroup.removeAllViews();
            fillGrid(classGroup, 5, classList, itemClickListener);
            layout.findViewById(R.id.circle_app_class_more).setOnClickListener((View v) -> onAppMoreClick(v));
            layout.findViewById(R.id.circle_app_hot_more).setOnClickListener((View v) -> onHotMoreClick(v));
            ViewGroup hotGroup = layout.findViewById(R.id.circle_hot_group);
            hotGroup.removeAllViews();
            fillGrid(hotGroup, 5, hotList, itemClickListener);
            return;
        }
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    // Lays the items out in horizontal rows of at most `columns` cells each.
    public final void fillGrid(ViewGroup grid, int columns, ArrayList items, View.OnClickListener clickListener) {
        LinearLayout row = null;
        int cellsInRow = 0;
        int index = 0;
        while (index < items.size()) {
            if (cellsInRow == 0) {
                row = createRow();
            }
            cellsInRow++;
            CircleItem item = (CircleItem) items.get(index);
            // Inflated without a parent, so the row's LayoutParams are supplied at addView; the
            // tag carries the item for onItemClick.
            ViewGroup cell = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.circle_fragment_grid_view_item, null, false);
            cell.setTag(item);
            ImageView image = cell.findViewById(R.id.circle_fragment_grid_item_img);
            ((TextView) cell.findViewById(R.id.circle_fragment_grid_item_name)).setText(item.getName());
            // Zero width with weight 1 splits each row's width equally among its cells, so in a
            // last row of 2 cells each cell takes half.
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            if (cellsInRow == columns || index == items.size() - 1) {
                grid.addView(row);
                cellsInRow = 0;
            }
            // Loads through the application context with a placeholder shown until the image
            // arrives.
            Glide.with(AppHelper.getApplication()).load(item.getImageUrl()).placeholder(R.drawable.circle_default).into(image);
            cell.setOnClickListener(clickListener);
            index++;
        }
    }

    public final void onAppMoreClick(View view) {
        if (!AppHelper.isAllowed(getActivity())) {
            return;
        }
        if (!StringUtils.isDoubleClick()) {
            Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class);
            // The same as onHotMoreClick except for the int extra: 1 here, 0 there.
            intent.putExtra(Strings.decode("", ""), 1);
            startActivity(intent);
        }
    }

    public final void onBannerClick(int position) {
        // Here the double-click check comes before isAllowed, the reverse of the order in the
        // other handlers.
        if (!StringUtils.isDoubleClick()) {
            if (!AppHelper.isAllowed(getActivity())) {
                return;
            }
            CircleItem item = (CircleItem) bannerList.get(position);
            StringUtils.openUrlSimple(getActivity(), item.getLink());
        }
    }

    public final void onDataResponse(BaseHttpRequest request, int event, Object data) {
        // Only event 5 is handled, with data cast to String; every other event is ignored.
        if (event == 5) {
            StringUtils.parseJsonResponse((String) data, new RefreshCallback(this));
        }
    }

    public final void onHotMoreClick(View view) {
        if (!AppHelper.isAllowed(getActivity())) {
            return;
        }
        if (!StringUtils.isDoubleClick()) {
            Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class);
            intent.putExtra(Strings.decode("", ""), 0);
            startActivity(intent);
        }
    }

    public final void onItemClick(View view) {
        if (StringUtils.isDoubleClick()) {
            return;
        }
        if (!AppHelper.isAllowed(getActivity())) {
            return;
        } else {
            CircleItem item = (CircleItem) view.getTag();
            StringUtils.openUrlDefault(getActivity(), item.getLink(), item.getExtra());
            return;
        }
    }

    private void parseData(JSONObject data) {
        JSONArray hotArray = data.optJSONArray(Strings.decode("", ""));
        // Each list is replaced only when its array is present and non-empty, so a missing or
        // empty array keeps the previous list, such as the one parsed from the cache.
        if (hotArray != null && hotArray.length() > 0) {
            ArrayList hotItems = new ArrayList();
            for (int i = 0; i < hotArray.length(); i++) {
                JSONObject hotJson = hotArray.optJSONObject(i);
                CircleItem hotItem = new CircleItem(hotJson.optString(Strings.decode("", "")), hotJson.optString(Strings.decode("", "")), hotJson.optString(Strings.decode("", "")), hotJson.optString(Strings.decode("", "")));
                hotItems.add(hotItem);
                hotList = hotItems;
            }

        }
        JSONArray classArray = data.optJSONArray(Strings.decode("", ""));
        if (classArray != null && classArray.length() > 0) {
            ArrayList classItems = new ArrayList();
            for (int j = 0; j < classArray.length(); j++) {
                JSONObject classJson = classArray.optJSONObject(j);
                // Class items use the three-string CircleItem constructor, hot items the
                // four-string one and banners the two-string one.
                CircleItem classItem = new CircleItem(classJson.optString(Strings.decode("", "")), classJson.optString(Strings.decode("", "")), classJson.optString(Strings.decode("", "")));
                classItems.add(classItem);
                classList = classItems;
            }

        }
        JSONArray bannerArray = data.optJSONArray(Strings.decode("", ""));
        if (bannerArray != null && bannerArray.length() > 0) {
            ArrayList bannerItems = new ArrayList();
            for (int k = 0; k < bannerArray.length(); k++) {
                JSONObject bannerJson = bannerArray.optJSONObject(k);
                CircleItem bannerItem = new CircleItem(bannerJson.optString(Strings.decode("", "")), bannerJson.optString(Strings.decode("", "")));
                bannerItems.add(bannerItem);
                bannerList = bannerItems;
            }

        }
    }

    private void requestData() {
        // If the stored value is not a number, parseInt throws, the catch logs it, and the value
        // is sent unchanged.
        String version = SettingsStore.getInstance().getString(Strings.decode("", ""), Strings.decode("", ""));
        try {
            // The stored version is raised to at least 8 before it is sent.
            if (Integer.parseInt(version) < 8) {
                version = String.valueOf(8);
                SettingsStore.getInstance().putString(Strings.decode("", ""), version);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        HttpRequest request = new HttpRequest();
        // The listener is attached before send so the response reaches onDataResponse.
        request.setListener((BaseHttpRequest httpRequest, int event, Object data) -> onDataResponse(httpRequest, event, data));
        request.addParam(Strings.decode("", ""), version);
        // Only an empty ArrayMap is signed; the version goes in through addParam.
        request.send(ApiUrls.getCircleDataUrl(), ApiUrls.signParams(new ArrayMap()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.circle_fragment_layout, null);
        // Cached JSON is parsed before the view is bound, so content shows before any network
        // reply; a JSONException leaves the lists as they were.
        String savedData = SettingsStore.getInstance().getString(Strings.decode("", ""), defaultData);
        try {
            parseData(new JSONObject(savedData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bindViews(layout);
        if (AccountManager.getInstance().isLoggedIn() && !dataLoaded) {
            dataLoaded = true;
            requestData();
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a user who logs in after the view was created.
        if (AccountManager.getInstance().isLoggedIn() && !dataLoaded) {
            dataLoaded = true;
            requestData();
        }
    }

}
