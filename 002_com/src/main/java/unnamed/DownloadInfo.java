package unnamed;

/** What a file download has done so far (events 7 and 8). */
public class DownloadInfo {
    public String filePath;
    public String url;
    public int totalBytes;
    public int downloadedBytes;
}
