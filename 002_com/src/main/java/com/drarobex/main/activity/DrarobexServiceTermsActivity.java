/*
 * Shows either the terms of service or the privacy policy in a WebView with a transparent
 * background and no scrollbars, choosing one by a boolean intent extra and setting the matching
 * title on the title bar.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.Strings;

public class DrarobexServiceTermsActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_terms);
        Intent intent = getIntent();
        // If the caller omits this extra, the default of true selects the terms of service, so
        // only an explicit false shows the privacy policy.
        boolean isServiceTerms = intent.getBooleanExtra(Strings.decode("", ""), true);
        WebView webView = findViewById(R.id.service_terms_content);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        LoopTitleBar titleBar = findViewById(R.id.service_terms_title);
        String pageContent;
        // Each branch sets both the title and the page content, so the two always match.
        if (isServiceTerms) {
            titleBar.setTitle(R.string.my_fragment_terms_of_service);
            pageContent = Strings.decode("",
                    "");
        } else {
            pageContent = Strings.decode("",
                    "");
            titleBar.setTitle(R.string.my_fragment_privacy_policy);
        }
        // With a null base URL and null history URL, the page loads as standalone content. The
        // MIME type and encoding arguments are decoded strings.
        webView.loadDataWithBaseURL(null, pageContent, Strings.decode("", ""),
                Strings.decode("", ""), null);
    }
}
