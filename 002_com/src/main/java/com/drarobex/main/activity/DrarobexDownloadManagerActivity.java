/*
 * Lists queued downloads and refreshes their rows when tasks change. onCreate attaches
 * DownloadRecyclerAdapter only if DownloadQueue has tasks; otherwise the no-task placeholder stays
 * visible. handleMessage rebinds each visible row whose holder URL matches the task carried by a
 * message with what 1002.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.DownloadRecyclerAdapter;
import com.drarobex.main.adapter.holder.DownloadViewHolder;

import unnamed.DownloadTask;
import unnamed.DownloadQueue;

public class DrarobexDownloadManagerActivity extends BaseActivity {

    /**
     * Assigned only in onCreate, and only when the queue had tasks at that point.
     */
    public RecyclerView downloadList;

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what
                == 1002) {
            DownloadTask task = (DownloadTask) msg.obj;
            // Walks only the rows currently attached to the list. Each row's view tag holds its
            // DownloadViewHolder, and rows whose holder is null or whose URL differs are skipped.
            int size = downloadList.getChildCount();
            for (int i = 0; i < size; i++) {
                DownloadViewHolder viewHolder = (DownloadViewHolder) downloadList.getChildAt(i).getTag();
                if (viewHolder != null && viewHolder.url.equals(task.url)) {
                    viewHolder.bind(task);
                }
            }
        }
        // Every message, including those handled here, is still passed on to the base class.
        return super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        if (!DownloadQueue.getInstance().getTasks().isEmpty()) {
            findViewById(R.id.download_no_task).setVisibility(View.GONE);
            downloadList = findViewById(R.id.download_list);
            downloadList.setLayoutManager(new LinearLayoutManager(this));
            downloadList.setAdapter(new DownloadRecyclerAdapter(this));
        }
    }

}
