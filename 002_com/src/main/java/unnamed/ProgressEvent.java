package unnamed;

/** Event 4: bytes of the response body read so far out of its length (-1 when unknown). */
public class ProgressEvent {
    public final long bytesRead;
    public final long contentLength;

    public ProgressEvent(long bytesRead, long contentLength) {
        this.bytesRead = bytesRead;
        this.contentLength = contentLength;
    }
}
