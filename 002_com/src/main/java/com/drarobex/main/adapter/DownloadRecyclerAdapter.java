/*
 * Lists the download tasks held by the DownloadQueue singleton, with one action button per row
 * whose effect depends on the task. The rows come from a snapshot of the queue's keys, and each
 * bind and each click looks the task up again by key. Clicking a finished file with the matching
 * name suffix either launches it or opens it, or offers to delete it when it does not parse as a
 * package. Clicking an unfinished task pauses it or starts its download.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.adapter.holder.DownloadViewHolder;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppHelper;
import unnamed.DialogFactory;
import unnamed.DownloadCallback;
import unnamed.DownloadTask;
import unnamed.DownloadQueue;
import unnamed.PlainFiles;
import unnamed.HelpDialog;
import unnamed.Strings;
import unnamed.StringUtils;

public class DownloadRecyclerAdapter extends RecyclerView.Adapter<DownloadViewHolder> {

    public Context context;
    public List taskKeys;

    public DownloadRecyclerAdapter(Context context){
        this.context = context;
        // Snapshot of the queue's keys, in the map's key iteration order. The list is not updated
        // when the queue changes later.
        taskKeys = new ArrayList(DownloadQueue.getInstance().getTasks().keySet());
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(context).inflate(R.layout.download_task_item_layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {

        final String key = (String) taskKeys.get(position);
        // getTask is expected to return a task for every key in the snapshot.
        final DownloadTask task = DownloadQueue.getInstance().getTask(key);

        holder.nameText.setText(task.fileName);
        holder.bind(task);
        holder.url = task.url;

        holder.itemView.setTag(holder);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The task is fetched again on click rather than captured at bind time, so the
                // handler sees the queue's current object for this key.
                DownloadTask task = DownloadQueue.getInstance().getTask(key);

                // An existing result file is handled only when its name ends with the string from
                // Strings.decode; other finished files do nothing on click.
                if(PlainFiles.exists(task.resultPath)){
                    if (task.fileName.endsWith(Strings.decode("",""))) {
                        // If the file parses as a package, the handler tries its launch activity
                        // first and falls back to opening the file. FLAG_ACTIVITY_NEW_TASK is
                        // needed because the start goes through the application context, not an
                        // activity.
                        PackageInfo packageInfo = StringUtils.getApkPackageInfo(AppHelper.getApplication(), task.resultPath);
                        if(packageInfo != null){
                            ResolveInfo resolveInfo = StringUtils.findLaunchActivity(packageInfo.applicationInfo.packageName);
                            if(resolveInfo != null){
                                Intent intent = new Intent();
                                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppHelper.getApplication().startActivity(intent);
                            } else {
                                StringUtils.openFileWithIntent(AppHelper.getApplication(), task.resultPath);
                            }
                        } else {

                            // A file that does not parse is reported as corrupted. Confirming the
                            // dialog dismisses it and deletes the result file.
                            HelpDialog dialog = DialogFactory.create(context);
                            dialog.setTitle(R.string.file_corrupted);
                            dialog.setMessage(AppHelper.getString(R.string.app_make_sure));
                            dialog.setTips(R.string.file_corrupted_tips);
                            dialog.setOnPositiveButtonClickListener(v -> {
                                dialog.dismiss();
                                PlainFiles.deleteFile(task.resultPath);
                            });
                            dialog.show();
                        }
                    }
                } else {
                    // With no result file yet, state 1 pauses the task, and any other state asks
                    // the queue to download this key.
                    if (task.state == 1) {
                        task.pause();
                    } else {

                        // On success, a path ending with the decoded suffix is opened at once;
                        // failures are ignored.
                        DownloadQueue.getInstance().download(key, false, new DownloadCallback() {
                            @Override
                            public void onSuccess(String pathName) {
                                if(pathName.endsWith(Strings.decode("",""))){
                                    StringUtils.openFileWithIntent(AppHelper.getApplication(), pathName);
                                }
                            }

                            @Override
                            public void onFailed(String error) {

                            }
                        });
                    }
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return taskKeys.size();
    }

}
