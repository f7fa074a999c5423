/*
 * Builds a multiple-choice list from the launchable apps and pre-checks those whose package names
 * are in the saved preference string. That string is rewritten after every tap. The AppEntry list
 * and the ListView rows share indexes, and the click handler relies on this to update the right
 * entry.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppEntry;
import unnamed.PrefsManager;
import unnamed.StringCipher;
import unnamed.StringUtils;

/**
 * Per-app mode (mode 3): lists the launchable apps; the checked packages are saved, joined, under the
 * key LchaService reads for addAllowedApplication.
 */
public class DrarobexAppModeActivity extends BaseActivity {
    public List<AppEntry> apps = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_mode);
        List<AppEntry> found = StringUtils.queryLaunchableApps();
        if (found != null) {
            // If the query returns null, the list stays empty.
            apps = found;
        }
        // Packages saved earlier that are no longer launchable match no entry here, so they are
        // dropped at the next save.
        List<String> saved = Arrays.asList(PrefsManager.getInstance().getString(StringCipher.decipher("", ""), "").split(StringCipher.decipher("", "")));
        List<CharSequence> labels = new ArrayList<>();
        for (AppEntry app : apps) {
            app.checked = saved.contains(app.packageName);
            labels.add(app.label);
        }
        ListView listView = findViewById(R.id.app_mode_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < apps.size(); i++) {
            listView.setItemChecked(i, apps.get(i).checked);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The ListView has already toggled the row by now, so its checked state is copied into
            // the entry.
            apps.get(position).checked = listView.isItemChecked(position);
            save();
        });
    }

    public void save() {
        // Collects every checked package in list order and overwrites the previous value; when
        // none is checked, the joined value is empty.
        List<String> packages = new ArrayList<>();
        for (AppEntry app : apps) {
            if (app.checked) {
                packages.add(app.packageName);
            }
        }
        PrefsManager.getInstance().putString(StringCipher.decipher("", ""), TextUtils.join(StringCipher.decipher("", ""), packages));
    }
}
