/*
 * Shows a web page for the problem id passed in the launch intent and puts the page's title, after
 * decodeTitle, in a separate title view.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.ApiUrls;
import unnamed.Strings;

public class DrarobexProblemActivity extends BaseActivity {
    /**
     * Intent extra key for the problem id; its text comes from Strings.decode.
     */
    public static final String EXTRA_PROBLEM_ID = Strings.decode("", "");
    public WebView contentView;
    public TextView titleView;
    public String problemId;

    public static String decodeTitleOf(DrarobexProblemActivity activity, String text) {
        return activity.decodeTitle(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);
        contentView = findViewById(R.id.problem_content);
        titleView = findViewById(R.id.problem_title);
        // Transparent background and no scroll bars, so the web content sits directly on the
        // activity layout.
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setHorizontalScrollBarEnabled(false);
        contentView.setVerticalScrollBarEnabled(false);
        contentView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Each title the page reports replaces the title view text.
                titleView.setText(decodeTitleOf(DrarobexProblemActivity.this, title));
            }
        });
        Intent intent = getIntent();
        problemId = intent.getStringExtra(EXTRA_PROBLEM_ID);
        // The URL is the API base URL, a decoded path and the id; a missing extra is null and
        // concatenates as the text null.
        String url = ApiUrls.getBaseUrl() + Strings.decode("", "") + problemId;
        contentView.loadUrl(url);
    }

    // Turns literal backslash-n sequences into line breaks.
    public final String decodeTitle(String text) {
        char[] chars = text.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= chars.length - 1; i++) {
            // The index check keeps chars[i + 1] in range, so a trailing backslash is copied as
            // is. For the characters a, backslash, n, b the result is a, newline, b, and i++ skips
            // the n.
            if (i != chars.length - 1 && chars[i] == '\\' && chars[i + 1] == 'n') {
                sb.append("\n");
                i++;
            } else {
                sb.append(chars[i]);
            }
        }
        return sb.toString();
    }
}
