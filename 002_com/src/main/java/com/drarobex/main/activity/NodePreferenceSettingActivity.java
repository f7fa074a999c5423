package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.NodeManager;

public class NodePreferenceSettingActivity extends BaseActivity {
    public TextView lineHitText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_preference_setting);

        lineHitText = findViewById(R.id.line_hit);
        View.OnClickListener lineSelectListener = v -> onLineOptionClick(v);
        findViewById(R.id.fastest_node).setOnClickListener(lineSelectListener);
        findViewById(R.id.last_line).setOnClickListener(lineSelectListener);
        findViewById(R.id.last_region).setOnClickListener(lineSelectListener);
        updateLineSelection();
    }

    private void onLineOptionClick(View view) {
        switch (view.getId()) {
            case R.id.fastest_node:
                NodeManager.getInstance().setProxyMode(0);
                break;
            case R.id.last_line:
                NodeManager.getInstance().setProxyMode(1);
                break;
            case R.id.last_region:
                NodeManager.getInstance().setProxyMode(2);
                break;
        }
        updateLineSelection();
    }

    public final void updateLineSelection() {
        if (NodeManager.getInstance().getProxyMode() == 1) {
            findViewById(R.id.line_selected_2).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(R.id.line_selected_3).setVisibility(View.GONE);
            lineHitText.setText(R.string.last_connect_line_hit);
        } else if (NodeManager.getInstance().getProxyMode() == 2) {
            findViewById(R.id.line_selected_3).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            lineHitText.setText(R.string.last_connect_region_hit);
        } else {
            findViewById(R.id.line_selected_1).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            findViewById(R.id.line_selected_3).setVisibility(View.GONE);
            lineHitText.setText(R.string.best_line_hit);
        }
    }
}
