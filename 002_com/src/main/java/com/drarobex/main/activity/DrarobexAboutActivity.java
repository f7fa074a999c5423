/*
 * Shows the installed version name and wires up the back, terms and privacy views. Both policy
 * links open DrarobexServiceTermsActivity and differ only in a boolean extra.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.Strings;

// The About page: app name and version, with the terms of service and the privacy policy.
public class DrarobexAboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // A failed package lookup is only logged, and the version text stays as the layout set it.
        try {
            ((TextView) findViewById(R.id.about_version)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.about_back).setOnClickListener(v -> finish());
        findViewById(R.id.about_terms).setOnClickListener(v -> openTerms(true));
        findViewById(R.id.about_privacy).setOnClickListener(v -> openTerms(false));
    }

    private void openTerms(boolean serviceTerms) {
        // True asks for the service terms, false for the privacy policy.
        startActivity(new Intent(this, DrarobexServiceTermsActivity.class).putExtra(Strings.decode("", ""), serviceTerms));
    }
}
