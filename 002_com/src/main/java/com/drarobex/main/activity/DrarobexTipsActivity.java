/*
 * Shows a tip screen whose title and body come from two int intent extras, each defaulting to 0
 * when absent and written into the views as decimal text.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.Strings;

public class DrarobexTipsActivity extends BaseActivity {
    /**
     * Intent extra keys, decoded once when the class is initialized; callers must use these same
     * constants when filling the intent.
     */
    public static final String EXTRA_TITLE;
    public static final String EXTRA_CONTENT;

    static {
        EXTRA_TITLE = Strings.decode("", "");
        EXTRA_CONTENT = Strings.decode("", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        int title = getIntent().getIntExtra(EXTRA_TITLE, 0);
        int content = getIntent().getIntExtra(EXTRA_CONTENT, 0);
        LoopTitleBar titleBar = findViewById(R.id.tips_activity_title);
        TextView contentText = findViewById(R.id.tips_activity_content);
        // the list sends an item's id and tips count, not string resources
        titleBar.setTitle(String.valueOf(title));
        contentText.setText(String.valueOf(content));
    }


}
