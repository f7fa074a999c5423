/*
 * Shows either the class list beside the apps of the selected class (type 1) or the hot list, and
 * fills them from a single catalog request. onCreate shows empty lists first. The HTTP listener
 * passes a successful response to the JSON parser with this activity as the callback. onSuccess
 * parses classes and hot apps, then swaps all four lists in one task posted to the UI thread.
 * Picking a class only changes the group index of the existing app adapter.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.CircleAppClassRecyclerAdapter;
import com.drarobex.main.adapter.CircleAppHotListRecyclerAdapter;
import com.drarobex.main.adapter.CircleAppListRecyclerAdapter;
import com.drarobex.main.adapter.holder.AppClassHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import unnamed.ApiUrls;
import unnamed.AppHelper;
import unnamed.AppItem;
import unnamed.BaseHttpRequest;
import unnamed.HttpRequest;
import unnamed.JsonCallback;
import unnamed.StringUtils;
import unnamed.Strings;

/** The app catalog: classes with their apps (type 1, a class id may pick the class), or the hot list. */
public class DrarobexCircleAPPActivity extends BaseActivity implements JsonCallback {
    /**
     * Intent extra keys for the display type and for the class to preselect.
     */
    public static final String EXTRA_TYPE = Strings.decode("", "");
    public static final String EXTRA_ID = Strings.decode("", "");

    public int type;
    public int classId;
    public RecyclerView classList;
    public RecyclerView appList;
    public RecyclerView hotList;
    public ArrayList<String> classNames = new ArrayList<>();
    public ArrayList<Integer> classIds = new ArrayList<>();
    public ArrayList<ArrayList<AppItem>> groups = new ArrayList<>();
    public ArrayList<AppItem> hotApps = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_app);
        // Any type other than 1 shows the hot list.
        type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        classId = getIntent().getIntExtra(EXTRA_ID, 0);
        LoopTitleBar titleBar = findViewById(R.id.circle_app_title_bar);
        titleBar.setTitle(type == 1 ? R.string.circle_app_class : R.string.circle_app_hot);
        classList = findViewById(R.id.circle_app_class_list);
        appList = findViewById(R.id.circle_app_list);
        hotList = findViewById(R.id.circle_app_hot_list);
        classList.setLayoutManager(new LinearLayoutManager(this));
        appList.setLayoutManager(new LinearLayoutManager(this));
        hotList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.circle_app_class_group).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        hotList.setVisibility(type == 1 ? View.GONE : View.VISIBLE);
        // Shows empty lists until the response arrives; the app list gets no adapter yet because
        // there are no groups.
        showLists();

        HttpRequest request = new HttpRequest();
        request.setListener(this::onCatalogResponse);
        // Sends signed parameters built from an empty map.
        request.send(ApiUrls.getAppCatalogUrl(), ApiUrls.signParams(new ArrayMap()));
    }

    public final void onCatalogResponse(BaseHttpRequest request, int event, Object data) {
        // Only event 5 is handled; every other event is ignored.
        if (event == 5) {
            StringUtils.parseJsonResponse((String) data, this);
        }
    }

    @Override
    public void onSuccess(JSONObject data) {
        // Results are built in local lists and assigned only on the UI thread, so showLists never
        // sees fields that are half filled.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<ArrayList<AppItem>> apps = new ArrayList<>();
        JSONArray classes = data.optJSONArray("classes");
        // A missing classes array gives no classes. The three lists grow together, so index i in
        // names, ids and groups always refers to the same class.
        for (int i = 0; classes != null && i < classes.length(); i++) {
            JSONObject entry = classes.optJSONObject(i);
            names.add(entry.optString("name"));
            ids.add(entry.optInt("id"));
            apps.add(parseItems(entry.optJSONArray("apps")));
        }
        ArrayList<AppItem> hot = parseItems(data.optJSONArray("hot"));
        AppHelper.runOnUiThread(() -> {
            classNames = names;
            classIds = ids;
            groups = apps;
            hotApps = hot;
            showLists();
        });
    }

    @Override
    public void onFailure(int code, String message) {
    }

    private static ArrayList<AppItem> parseItems(JSONArray array) {
        ArrayList<AppItem> items = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new AppItem(array.optJSONObject(i)));
        }
        return items;
    }

    public final void showLists() {
        // indexOf gives -1 when the class id is absent, and Math.max turns that into the first
        // class. Example: with ids [4, 9], classId 9 selects index 1, while classId 7 selects 0.
        int selected = Math.max(0, classIds.indexOf(classId));
        // All three adapters are recreated on every call instead of being updated.
        classList.setAdapter(new CircleAppClassRecyclerAdapter(this, classNames, classList, selected, this::onClassClick));
        // the app list needs a class to show
        appList.setAdapter(groups.isEmpty() ? null : new CircleAppListRecyclerAdapter(this, groups, selected));
        hotList.setAdapter(new CircleAppHotListRecyclerAdapter(this, hotApps));
    }

    public final void onClassClick(View view) {
        // Class rows exist only after a response has also filled groups, so the app adapter is set
        // by the time a class is clicked.
        CircleAppListRecyclerAdapter adapter = (CircleAppListRecyclerAdapter) appList.getAdapter();
        // The clicked view's tag must be the AppClassHolder of that row.
        adapter.setGroupIndex(((AppClassHolder) view.getTag()).itemPosition);
        adapter.notifyDataSetChanged();
    }
}
