/*
 * Tracks one resumable file download. start opens an HTTP request for url into tempPath, counting
 * bytes already there, and onEvent handles the request's callbacks, renaming tempPath to
 * resultPath on success. state records the outcome: 1 started, 2 paused, 3 cancelled, 4 done, -1
 * failed. Each change is broadcast as message 1002 with this task as payload. After success or
 * failure, DownloadQueue is told to start its next task.
 */
package unnamed;

public class DownloadTask {
    public DownloadCallback callback;
    public long downloadedBytes;
    public double progress;
    public String resultPath;
    public String tempPath;
    public HttpRequest request;
    public String url;
    public int state;
    public long totalBytes;
    public long speed;
    public long lastNotifyTime;
    public long lastSpeedTime;
    public long lastBytes;
    public boolean cancelled;
    public String fileName;

    public double getProgress() {
        return this.progress;
    }

    /**
     * Sends message 1002 at most about once per second unless force is set; forced sends leave
     * lastNotifyTime alone, so a throttled send may follow right after one.
     */
    public final void postUpdate(boolean force) {
        long now = System.currentTimeMillis();
        if (force) {
            AppHelper.sendMessageWithObj(1002, this);
        } else if (now - this.lastNotifyTime > 1000) {
            this.lastNotifyTime = now;
            AppHelper.sendMessageWithObj(1002, this);
        }
    }

    public void start() {
        // An existing resultPath counts as finished: the callback gets success, no request is made
        // and state stays as it was.
        if (PlainFiles.exists(this.resultPath)) {
            DownloadCallback callback = this.callback;
            if (callback != null) {
                callback.onSuccess(this.resultPath);
                return;
            }
            return;
        }
        // Cancels any request still running so only one request drives this task at a time.
        BaseHttpRequest request = this.request;
        if (request != null) {
            request.cancel();
            this.request = null;
        }
        HttpRequest downloadRequest = new HttpRequest();
        this.request = downloadRequest;
        this.state = 1;
        downloadRequest.setListener((httpRequest, event, arg) -> onEvent(httpRequest, event, arg));
        // Resuming starts from the bytes already in tempPath, and speed sampling restarts from
        // that count.
        this.downloadedBytes = PlainFiles.length(this.tempPath);
        this.lastSpeedTime = System.currentTimeMillis();
        this.lastBytes = this.downloadedBytes;
        this.speed = 0L;
        // The header value is built around downloadedBytes, so each restart carries the byte count
        // already on disk.
        String range = Strings.decode("", "") + this.downloadedBytes + Strings.decode("", "");
        this.request.addHeader(Strings.decode("", ""), range);
        this.request.setBufferSize(32768);
        this.request.resumeDownload(this.url, this.tempPath);
        postUpdate(true);
    }

    public final void onEvent(BaseHttpRequest source, int event, Object arg) {
        // Event 7 ends successfully: the temp file becomes resultPath, state goes to 4 and the
        // queue moves on.
        if (event == 7) {
            this.request = null;
            if (PlainFiles.exists(this.tempPath)) {
                PlainFiles.rename(this.tempPath, this.resultPath);
            }
            DownloadCallback callback = this.callback;
            if (callback != null) {
                callback.onSuccess(this.resultPath);
            }
            this.state = 4;
            this.speed = 0L;
            postUpdate(true);
            DownloadQueue.getInstance().startNext();
        } else if (event == 0) {
            this.request = null;
            DownloadCallback callback = this.callback;
            if (callback != null) {
                callback.onFailed(this.resultPath);
            }
            this.state = -1;
            this.speed = 0L;
            postUpdate(true);
            DownloadQueue.getInstance().startNext();
        } else if (event == 4) {
            ProgressEvent progressEvent = (ProgressEvent) arg;
            long contentLength = progressEvent.contentLength;
            // totalBytes is fixed once, from the first event 4: resuming at 1000 bytes with
            // contentLength 9000 gives 10000, and the queue then saves the task.
            if (this.totalBytes == 0) {
                this.totalBytes = this.downloadedBytes + contentLength;
                DownloadQueue.getInstance().save(this);
            }
        } else if (event == 8) {
            long now = System.currentTimeMillis();
            // Samples at most once per second from the temp file size: 65536 new bytes over 1500
            // ms gives 65536*1000/1500 = 43690 bytes per second.
            if (now - this.lastSpeedTime > 1000) {
                long cachedBytes = PlainFiles.length(this.tempPath);
                this.progress = (double) cachedBytes / this.totalBytes;
                this.speed = ((cachedBytes - this.lastBytes) * 1000) / (now - this.lastSpeedTime);
                this.lastSpeedTime = now;
                this.lastBytes = cachedBytes;
                this.downloadedBytes = cachedBytes;
                AppHelper.sendMessageWithObj(1002, this);
            }
        }
    }

    /**
     * Pausing keeps tempPath, so a later start resumes from its length; the request field isn't
     * cleared here, and start cancels it again.
     */
    public void pause() {
        BaseHttpRequest request = this.request;
        if (request != null) {
            request.cancel();
        }
        this.state = 2;
        this.speed = 0L;
        postUpdate(true);
    }

    /**
     * Sets state 3 and zeroes speed; this method leaves the temp file on disk.
     */
    public void cancel() {
        BaseHttpRequest request = this.request;
        if (request != null) {
            request.cancel();
        }
        this.state = 3;
        this.speed = 0L;
        postUpdate(true);
    }
}
