// A stand-in for the Meiqia chat SDK's conversation screen (not served): a plain local chat page.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meiqia.core.MQMessageManager;
import com.meiqia.core.bean.MQMessage;

import java.util.Map;

public class MQConversationActivity extends Activity {
    public static final String EXTRA_CUSTOMIZED_ID = "mq_customized_id";
    public static final String EXTRA_CLIENT_INFO = "mq_client_info";

    public TextView header;
    public LinearLayout messageList;
    public EditText input;
    public Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        header = new TextView(this);
        StringBuilder text = new StringBuilder(String.valueOf(getIntent().getStringExtra(EXTRA_CUSTOMIZED_ID)));
        Map<?, ?> info = (Map<?, ?>) getIntent().getSerializableExtra(EXTRA_CLIENT_INFO);
        if (info != null) {
            for (Map.Entry<?, ?> e : info.entrySet()) {
                text.append('\n').append(e.getKey()).append(": ").append(e.getValue());
            }
        }
        header.setText(text);
        root.addView(header);
        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(messageList);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        input = new EditText(this);
        root.addView(input);
        send = new Button(this);
        send.setText("Send");
        // Sending only stores the message in the process-wide MQMessageManager and adds a line to
        // the list. No reply ever arrives, unlike the real SDK's conversation with an agent.
        send.setOnClickListener(v -> {
            String content = input.getText().toString().trim();
            if (!content.isEmpty()) {
                showMessage(MQMessageManager.getInstance(this).addMessage(content));
                input.setText("");
            }
        });
        root.addView(send);
        setContentView(root);
        for (MQMessage message : MQMessageManager.getInstance(this).getMessages()) {
            showMessage(message);
        }
    }

    private void showMessage(MQMessage message) {
        TextView view = new TextView(this);
        view.setText(message.getContent());
        messageList.addView(view);
    }
}
