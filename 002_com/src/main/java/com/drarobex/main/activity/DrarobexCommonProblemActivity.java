/*
 * Shows a list of common problems and opens a customer-service chat. onCreate joins two string
 * arrays, Android problems then other-device problems, into one list and hands it to
 * ProblemListAdapter together with an empty second list. The feedback button starts a Meiqia chat
 * through startCustomerService, which tags the session with the account token and details of the
 * current node.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.ProblemListAdapter;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AccountManager;
import unnamed.NodeManager;
import unnamed.Strings;

public class DrarobexCommonProblemActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);
        RecyclerView recyclerView = findViewById(R.id.common_activity_recyclerview);

        String[] androidDeviceProblem = getResources().getStringArray(R.array.common_android_problem);
        String[] otherDeviceProblem = getResources().getStringArray(R.array.common_other_problem);
        // Second list passed to the adapter; it stays empty.
        ArrayList<String> ios = new ArrayList<>();
        ArrayList<String> android = new ArrayList<>();
        android.addAll(Arrays.asList(androidDeviceProblem));
        android.addAll(Arrays.asList(otherDeviceProblem));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ProblemListAdapter(this, android, ios));

        findViewById(R.id.problem_feedback_list).setOnClickListener(this::onFeedbackClick);
    }

    private void onFeedbackClick(View v) {
        startCustomerService();
    }

    /**
     * Builds the Meiqia chat intent: the customized id is the account token, and the client info
     * carries the node host and whether the node group is the default, both under decoded keys.
     */
    public final void startCustomerService() {
        Map<String, String> clientInfo = new HashMap<String, String>();
        clientInfo.put(Strings.decode("", ""), NodeManager.getInstance().getHost());
        clientInfo.put(Strings.decode("", ""),
                String.valueOf(NodeManager.getInstance().isGroupDefault()));
        MQIntentBuilder builder = new MQIntentBuilder(this);
        builder.setCustomizedId(AccountManager.getInstance().getToken());
        builder.setClientInfo(clientInfo);
        Intent intent = builder.build();
        startActivity(intent);
    }

}
