package unnamed;

/** One request's record: its id, where it went, how it ended (flags: 2 = failed); it tags the okhttp request. */
public class RequestLog {
    public long id;
    public int flags;
    public int type;
    public boolean decrypt = true;
    public String originalUrl;
    public String url;
    public int responseCode;
    public long responseSize;
    public long startTime = System.currentTimeMillis();
    public RequestCallback callback;
}
