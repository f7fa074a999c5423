/*
 * Keeps download tasks in a map keyed by url and ordered by insertion. The map is loaded lazily
 * from a JSON list in SettingsStore and rewritten whole on each save. download adds or reuses a
 * task, then either starts it or marks it waiting (state 3) when it is queued behind the running
 * one (state 1). startNext later starts the earliest waiting task. Every public method locks the
 * single instance, so map changes and state checks don't interleave.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;

/** The download queue: tasks by url, one running at a time, the list kept on the device. */
public class DownloadQueue {
    private static final String TASKS_KEY = "download_tasks";
    private static DownloadQueue instance;

    private LinkedHashMap<String, DownloadTask> tasks;

    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    /**
     * Restored tasks get state 2, and their downloaded count is the temp file's current length; a
     * malformed stored list leaves the map empty rather than half filled.
     */
    public synchronized LinkedHashMap<String, DownloadTask> getTasks() {
        if (tasks == null) {
            tasks = new LinkedHashMap<>();
            try {
                JSONArray array = new JSONArray(SettingsStore.getInstance().getString(TASKS_KEY, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    DownloadTask task = newTask(o.getString("url"));
                    task.totalBytes = o.optLong("total");
                    task.downloadedBytes = PlainFiles.length(task.tempPath);
                    task.state = 2;
                    tasks.put(task.url, task);
                }
            } catch (JSONException e) {
                tasks.clear();
            }
        }
        return tasks;
    }

    public synchronized DownloadTask getTask(String url) {
        return getTasks().get(url);
    }

    /** Starts the url's task (adding it if new); with queue set it waits while another one runs. */
    public synchronized void download(String url, boolean queue, DownloadCallback callback) {
        // A new task is persisted before it starts, so it reappears after a restart.
        DownloadTask task = getTask(url);
        if (task == null) {
            task = newTask(url);
            tasks.put(url, task);
            save(task);
        }
        task.callback = callback;
        // The task waits only when asked to and another task runs; calling again for the running
        // task just swaps its callback and does not start it twice.
        if (queue && running() != null && running() != task) {
            task.state = 3;
            task.postUpdate(true);
        } else if (task.state != 1) {
            task.start();
        }
    }

    /** Starts the first waiting task once none runs. */
    public synchronized void startNext() {
        if (running() != null) return;
        // Insertion order means the earliest-added waiting task goes first.
        for (DownloadTask task : getTasks().values()) {
            if (task.state == 3) {
                task.start();
                return;
            }
        }
    }

    public synchronized void save(DownloadTask changed) {
        JSONArray array = new JSONArray();
        try {
            // Only url and total size are stored; state and downloaded bytes are rebuilt on load.
            for (DownloadTask task : getTasks().values()) {
                array.put(new JSONObject().put("url", task.url).put("total", task.totalBytes));
            }
        } catch (JSONException ignored) {
        }
        SettingsStore.getInstance().putString(TASKS_KEY, array.toString());
    }

    private DownloadTask running() {
        for (DownloadTask task : getTasks().values()) {
            if (task.state == 1) return task;
        }
        return null;
    }

    private static DownloadTask newTask(String url) {
        Context context = AppHelper.getApplication();
        // getExternalFilesDir returns null when external storage is unavailable, so results then
        // go to internal files; the partial file is always in the cache dir under the same guessed
        // name.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = context.getFilesDir();
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.fileName = URLUtil.guessFileName(url, null, null);
        task.resultPath = new File(dir, task.fileName).getPath();
        task.tempPath = new File(context.getCacheDir(), task.fileName).getPath();
        return task;
    }
}
