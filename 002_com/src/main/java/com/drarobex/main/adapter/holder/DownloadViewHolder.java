/*
 * Caches one download row's views and turns a DownloadTask into the row's button label, progress
 * bar and status line. A finished file on disk overrides the task state. Otherwise the state
 * chooses the button label, and the status shows downloaded over total size, with a paused prefix
 * or the speed where it applies.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

import unnamed.AppHelper;
import unnamed.DownloadTask;
import unnamed.PlainFiles;
import unnamed.StringUtils;

public class DownloadViewHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public ProgressBar progressBar;
    public TextView statusText;
    public TextView actionButton;
    public String url;

    public DownloadViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.download_item_name);
        progressBar = itemView.findViewById(R.id.download_item_progress);
        statusText = itemView.findViewById(R.id.download_item_status);
        actionButton = itemView.findViewById(R.id.download_item_action);
    }

    /** Shows the task's state: progress, sizes, speed and what the button does next. */
    public void bind(DownloadTask task) {
        StringBuilder sb = new StringBuilder();
        // An existing result file counts as finished whatever the task state says: the bar is
        // full, the status shows the file's size and the button offers to enter.
        if (PlainFiles.exists(task.resultPath)) {
            actionButton.setText(R.string.app_enter);
            progressBar.setProgress(100);
            statusText.setText(StringUtils.formatSize(PlainFiles.length(task.resultPath)));
            return;
        }
        // State 1 offers pause; -1 and 2 share the continue label and the paused prefix; 3 shows
        // wait; any other state offers download.
        switch (task.state) {
            case 1:
                actionButton.setText(R.string.app_pause);
                break;
            case -1:
            case 2:
                actionButton.setText(R.string.app_continue);
                sb.append(AppHelper.getString(R.string.app_paused)).append(" ");
                break;
            case 3:
                actionButton.setText(R.string.app_wait);
                break;
            default:
                actionButton.setText(R.string.app_download);
                break;
        }
        // The progress value is multiplied by 100 and truncated toward zero, so for example 0.756
        // gives 75.
        progressBar.setProgress((int) (task.getProgress() * 100));
        // The sizes follow any paused prefix, joined by a slash: downloaded bytes first, then the
        // total.
        sb.append(StringUtils.formatSize(task.downloadedBytes)).append('/').append(StringUtils.formatSize(task.totalBytes));
        // Speed is added only while the state is 1.
        if (task.state == 1) {
            sb.append(' ').append(StringUtils.formatSpeed(task.speed));
        }
        statusText.setText(sb.toString());
    }
}
