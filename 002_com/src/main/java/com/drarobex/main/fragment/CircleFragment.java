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
import unnamed.DownloadRequest;
import unnamed.SettingsStore;
import unnamed.Strings;
import unnamed.BaseHttpRequest;
import unnamed.StringUtils;
import com.bumptech.glide.Glide;

public class CircleFragment extends BaseFragment {
    public static final String defaultData = Strings.decode("", "");
    public static boolean dataLoaded = false;
    public TopView topView;
    public ArrayList bannerList = new ArrayList();
    public ArrayList hotList = new ArrayList();
    public ArrayList classList = new ArrayList();

    public static void applyData(CircleFragment circlefragment, JSONObject j) {
        circlefragment.parseData(j);
    }

    public static void applyViews(CircleFragment circlefragment, ViewGroup viewgroup) {
        circlefragment.bindViews(viewgroup);
    }

    public final void bindViews(ViewGroup viewgroup) {
        if (viewgroup == null) {
            return;
        } else {
            topView = (TopView) viewgroup.findViewById(R.id.circle_view_pager);
            topView.setData(bannerList);
            topView.setTopViewClickListener((int i) -> onBannerClick(i));
            View.OnClickListener onclicklistener = (View v) -> onItemClick(v);
            ViewGroup viewgroup1 = (ViewGroup) viewgroup.findViewById(R.id.circle_class_group);
            viewgroup1.removeAllViews();
            fillGrid(viewgroup1, 5, classList, onclicklistener);
            viewgroup.findViewById(R.id.circle_app_class_more).setOnClickListener((View v) -> onAppMoreClick(v));
            viewgroup.findViewById(R.id.circle_app_hot_more).setOnClickListener((View v) -> onHotMoreClick(v));
            ViewGroup viewgroup2 = (ViewGroup) viewgroup.findViewById(R.id.circle_hot_group);
            viewgroup2.removeAllViews();
            fillGrid(viewgroup2, 5, hotList, onclicklistener);
            return;
        }
    }

    private LinearLayout createRow() {
        LinearLayout linearlayout = new LinearLayout(getContext());
        linearlayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -2));
        linearlayout.setOrientation(0);
        return linearlayout;
    }

    // Lays the items out in horizontal rows of at most i cells each.
    public final void fillGrid(ViewGroup viewgroup, int i, ArrayList arraylist, View.OnClickListener onclicklistener) {
        LinearLayout linearlayout = null;
        int j = 0;
        int k = 0;
        while (k < arraylist.size()) {
            if (j == 0) {
                linearlayout = createRow();
            }
            j++;
            CircleItem f = (CircleItem) arraylist.get(k);
            ViewGroup viewgroup1 = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.circle_fragment_grid_view_item, null, false);
            viewgroup1.setTag(f);
            ImageView imageview = (ImageView) viewgroup1.findViewById(R.id.circle_fragment_grid_item_img);
            ((TextView) viewgroup1.findViewById(R.id.circle_fragment_grid_item_name)).setText(f.getName());
            linearlayout.addView(viewgroup1, new android.widget.LinearLayout.LayoutParams(0, -2, 1.0F));
            if (j == i || k == arraylist.size() - 1) {
                viewgroup.addView(linearlayout);
                j = 0;
            }
            Glide.with(AppHelper.getApplication()).load(f.getImageUrl()).placeholder(R.drawable.circle_default).into(imageview);
            viewgroup1.setOnClickListener(onclicklistener);
            k++;
        }
    }

    public final void onAppMoreClick(View view) {
        if (!AppHelper.isAllowed(getActivity())) {
            return;
        }
        if (!StringUtils.isDoubleClick()) {
            Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class);
            intent.putExtra(Strings.decode("", ""), 1);
            startActivity(intent);
        }
    }

    public final void onBannerClick(int i) {
        if (!StringUtils.isDoubleClick()) {
            if (!AppHelper.isAllowed(getActivity())) {
                return;
            }
            CircleItem f = (CircleItem) bannerList.get(i);
            StringUtils.openUrlSimple(getActivity(), f.getLink());
        }
    }

    public final void onCallback(BaseHttpRequest basehttprequest, int i, Object obj) {
        if (i == 5) {
            StringUtils.parseJsonResponse((String) obj, new RefreshCallback(this));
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
            CircleItem f = (CircleItem) view.getTag();
            StringUtils.openUrlDefault(getActivity(), f.getLink(), f.getExtra());
            return;
        }
    }

    private void parseData(JSONObject obj) {
        JSONArray jsonarray = obj.optJSONArray(Strings.decode("", ""));
        if (jsonarray != null && jsonarray.length() > 0) {
            ArrayList arraylist = new ArrayList();
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject item = jsonarray.optJSONObject(i);
                CircleItem f = new CircleItem(item.optString(Strings.decode("", "")), item.optString(Strings.decode("", "")), item.optString(Strings.decode("", "")), item.optString(Strings.decode("", "")));
                arraylist.add(f);
                hotList = arraylist;
            }

        }
        JSONArray jsonarray1 = obj.optJSONArray(Strings.decode("", ""));
        if (jsonarray1 != null && jsonarray1.length() > 0) {
            ArrayList arraylist1 = new ArrayList();
            for (int j = 0; j < jsonarray1.length(); j++) {
                JSONObject jsonobject = jsonarray1.optJSONObject(j);
                CircleItem f1 = new CircleItem(jsonobject.optString(Strings.decode("", "")), jsonobject.optString(Strings.decode("", "")), jsonobject.optString(Strings.decode("", "")));
                arraylist1.add(f1);
                classList = arraylist1;
            }

        }
        JSONArray jsonarray2 = obj.optJSONArray(Strings.decode("", ""));
        if (jsonarray2 != null && jsonarray2.length() > 0) {
            ArrayList arraylist2 = new ArrayList();
            for (int k = 0; k < jsonarray2.length(); k++) {
                JSONObject item2 = jsonarray2.optJSONObject(k);
                CircleItem f2 = new CircleItem(item2.optString(Strings.decode("", "")), item2.optString(Strings.decode("", "")));
                arraylist2.add(f2);
                bannerList = arraylist2;
            }

        }
    }

    private void requestData() {
        String s = SettingsStore.getInstance().getString(Strings.decode("", ""), Strings.decode("", ""));
        try {
            // The stored version is raised to at least 8 before it is sent.
            if (Integer.parseInt(s) < 8) {
                s = String.valueOf(8);
                SettingsStore.getInstance().putString(Strings.decode("", ""), s);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        DownloadRequest downloadrequest = new DownloadRequest();
        downloadrequest.setListener((BaseHttpRequest basehttprequest, int i, Object obj) -> onCallback(basehttprequest, i, obj));
        downloadrequest.addParam(Strings.decode("", ""), s);
        downloadrequest.send(ApiUrls.getReportUrl(), ApiUrls.signParams(new ArrayMap()));
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        ViewGroup viewgroup1 = (ViewGroup) layoutinflater.inflate(R.layout.circle_fragment_layout, null);
        String s = SettingsStore.getInstance().getString(Strings.decode("", ""), defaultData);
        try {
            parseData(new JSONObject(s));
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
        bindViews(viewgroup1);
        if (AccountManager.getInstance().isLoggedIn() && !dataLoaded) {
            dataLoaded = true;
            requestData();
        }
        return viewgroup1;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AccountManager.getInstance().isLoggedIn() && !dataLoaded) {
            dataLoaded = true;
            requestData();
        }
    }

}
