/*
 * Runs one OkHttp exchange per instance. A caller sets headers, params, a raw body or filePath,
 * and a listener, then calls get, post, getSync or resumeDownload, and each of these goes through
 * execute. execute builds the request from requestType (0 GET, 1 POST, 2 HEAD), tags it with this
 * instance's RequestLog, and either enqueues the call or runs it on the caller's thread; a
 * received response goes to processResponse. processResponse handles the result by responseType (0
 * text, 1 bytes, 2 file) and tells the listener through numbered events: 0 error, 5 text, 6 bytes,
 * 7 download finished, 8 progress, 9 not modified, 10 headers. Cancellation is read from the call
 * field, and every log line is keyed by the id that initialize takes from a shared counter.
 */
package unnamed;

import android.text.TextUtils;

import com.drarobex.main.util.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseHttpRequest extends RequestBase {

    /**
     * Media type for a raw body when the headers map has no content-type entry under the key
     * buildRequestBody looks up.
     */
    public static final MediaType defaultMediaType = MediaType.parse(Strings.decode("", ""));

    /**
     * Shared by all instances and incremented only inside initialize's class lock, so the first
     * request gets id 1 and each later one the next number.
     */
    public static long requestCounter = 0l;
    /**
     * The anonymous callbacks in execute reach this request's state through these static helpers;
     * most forward to the field or method they name, and the setters return the value they stored.
     */
    public static int setResponseCode(BaseHttpRequest request, int statusCode)
    {
        request.responseCode = statusCode;
        return statusCode;
    }

    public static String setUrl(BaseHttpRequest request, String val)
    {
        request.url = val;
        return val;
    }
    public static void applyHeaders(BaseHttpRequest request, Headers headers)
    {
        request.parseHeaders(headers);
    }
    public static boolean isDone(BaseHttpRequest request)
    {
        return request.done;
    }
    public static String setRawUrl(BaseHttpRequest request, String val)
    {
        request.rawUrl = val;
        return val;
    }
    public static Map getResponseHeaders(BaseHttpRequest request)
    {
        return request.responseHeaders;
    }
    public static HttpExceptionListener getHttpExceptionListener(BaseHttpRequest request) {
        return null;
    }
    public static boolean checkCanceled(BaseHttpRequest request){
        return request.isCanceled();
    }
    public static void notifyError(BaseHttpRequest request, String val){
        request.reportError(val);
    }
    public static void handleResponse(BaseHttpRequest request,Response response){
        request.processResponse(response);
    }

    // Reads a field by name, searching the class hierarchy upwards.
    public static Object getFieldValue(Object obj, String fieldName) {
        if (null == obj) {
            return null;
        }

        Field field = null;
        Class<?> clazz = obj.getClass();

        // The search stops at the first class that declares the name, so a subclass field hides a
        // same-named one higher up. A lookup failure is swallowed and the search moves to the
        // superclass, and null is returned when no class matches or the read fails.
        while (field == null && clazz != null) {
            
            try {
                field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
            } catch (Exception e) {
            }
            if (field == null) {
                clazz = clazz.getSuperclass();
            }
        }
        if (null != field) {
            try {
                return field.get(obj);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

     /**
      * Insertion order is kept, so headers go out in the order added; adding a name again replaces
      * its value.
      */
     public Map headers = new LinkedHashMap();
     /**
      * Filled by parseHeaders with lower-cased names.
      */
     public Map responseHeaders  = new LinkedHashMap();
     /**
      * Sent as form fields or as multipart parts, depending on the branch buildRequestBody takes;
      * post replaces this map with the caller's.
      */
     public Map params = new HashMap();
     public HttpEventListener listener;
     public String remoteIp;
     public String remoteHost;
     public String filePath;
     /**
      * url is what is actually requested, after processUrl or a redirect location; rawUrl is what
      * DownloadInfo reports.
      */
     public String url;
     public String rawUrl;
     public byte[] body;
    public boolean decryptEnabled = true;

     public boolean resume;

    public int responseCode;
     /**
      * 0 GET, 1 POST, 2 HEAD; with responseType it selects the body builder and the response
      * handling.
      */
     public int requestType = 0;
     /**
      * 0 delivers text, 1 bytes, 2 writes to filePath (or text for a non-multipart POST).
      */
     public int responseType = 0;
     public int retryCount = 3;

    /**
     * Chunk size for writeBodyToFile reads; setBufferSize only accepts positive values.
     */
    public int bufferSize = 32 * 1024;
    public boolean multipart = false;
    /**
     * Only writeBodyToFile adds to this, one chunk at a time.
     */
    public int downloadedBytes = 0;
     /**
      * Taken from the body's contentLength, which is -1 when the length is unknown.
      */
     public int contentLength;
     public Call call;
     public boolean done;
     public RequestLog requestLog;





    /**
     * The network state is captured here, so execute checks the state at construction time, not at
     * send time.
     */
    public BaseHttpRequest() {
        NetworkState state = getNetworkState();
        initialize(state);
    }

    /**
     * Shared failure path. Logging and event 0 happen only while a live call exists, but the temp
     * file is removed unless resume is set even when canceled, so a canceled fresh download leaves
     * no partial file.
     */
    public final void reportError(String msg) {
        if (!isCanceled()) {
            HttpLogger.log(requestLog.id, true, msg);
        }
        if (!resume) {
            deleteTempFile();
        }
        if (!isCanceled()) {
            HttpEventListener eventListener = this.listener;
            if (eventListener != null) {
                eventListener.onEvent(this, 0, msg);
            }
        }

    }

    /**
     * Builds a new DownloadInfo snapshot on each call; writeBodyToFile sends status 8 per chunk
     * and processResponse sends 7 on completion.
     */
    public final void notifyStatus(int status) {
        if (listener != null) {
            DownloadInfo info = new DownloadInfo();
            info.filePath = this.filePath;
            info.totalBytes = this.contentLength;
            info.downloadedBytes = downloadedBytes;
            info.url = this.rawUrl;
            listener.onEvent(this,status, info);
        }
    }

    /**
     * isSync selects enqueue versus a blocking execute; requestType and responseType are stored
     * before the body is built because buildRequestBody reads them.
     */
    public final void execute(boolean isSync, String url, int requestType, int responseType) {
      try {
          // A network type of -1 ends the request before anything is built, with an error event to
          // the listener.
          if((networkState!=null)&&(networkState.getType() == -1)){


              listener.onEvent(this, 0, Strings.decode("",""));
              return;
          }
          if(FileUtils.isEmpty(url)){
              listener.onEvent(this, 0, Strings.decode("",""));

              return;
          }

          // processUrl is an override hook; the argument as given is kept in
          // requestLog.originalUrl.
          this.url = this.processUrl(url);
          this.requestType = requestType;
          this.responseType = responseType;
          // Only fresh downloads (responseType 2, not resuming) delete an existing file first,
          // because writeBodyToFile appends. A non-multipart POST is excluded because
          // buildRequestBody attaches the file at filePath as the upload: requestType 1,
          // responseType 2, multipart false keeps it.
          if (requestType != 1 || multipart) {
              if (responseType == 2 && !resume) {
                  this.deleteTempFile();
              }
          }
          Request.Builder build = new Request.Builder().url(this.url).tag(this.requestLog);
          this.requestLog.originalUrl = url;
          // Type 3 sets bit 1 in the log flags; bit 2 marks failure elsewhere.
          if((networkState!=null)&&(networkState.getType() == 3)){
              RequestLog log = this.requestLog;
              log.flags = log.flags | 1;
          }
          Headers buildHeaders = this.buildHeaders();
          if (buildHeaders != null) {
              build.headers(buildHeaders);
          }

          // Any other requestType leaves the builder on OkHttp's default GET.
          switch (this.requestType) {
              case 0:
                  build = build.get();
                  break;
              case 1:
                  build = build.post(this.buildRequestBody());
                  break;
              case 2:
                  build = build.head();
            default:
          }


          // The hook is stored on the log for the client from HttpLogger. Its onResponse records
          // the status, applies redirect locations and publishes the lower-cased headers as event
          // 10.
          this.requestLog.callback = new RequestCallback() {
              @Override
              public void onRequest(Request request) {

              }

              @Override
              public void onResponse(Response response) {
                  if (response != null) {
                     setResponseCode(BaseHttpRequest.this,response.code());
                      // For 301–303, a header is read from a Headers field on the response body by
                      // reflection and, if non-empty, replaces url; any failure is printed and url
                      // stays as it was.
                      if (isRedirect()&&(response.body()!=null)) {
                          try {

                              String location = ((Headers) getFieldValue(response.body(), Strings.decode("","")))
                                      .get(Strings.decode("",""));
                              if (!TextUtils.isEmpty(location)) {
                                  setUrl(BaseHttpRequest.this,location);
                              }
                          }catch (Exception e){
                              e.printStackTrace();

                          }
                      }
                      if (listener != null) {
                          applyHeaders(BaseHttpRequest.this, response.headers());

                          // When done is set, rawUrl is replaced by a response header value, which
                          // then appears in later DownloadInfo snapshots.
                          if (isDone(BaseHttpRequest.this)) {
                              setRawUrl(BaseHttpRequest.this, (String) getResponseHeaders(BaseHttpRequest.this).get(Strings.decode("","")));
                          }

                          listener.onEvent(BaseHttpRequest.this,  10, getResponseHeaders(BaseHttpRequest.this));
                      }
                  }

              }
          };
          Request request = build.build();
          // remoteIp holds the host name as written, since no lookup is done here; remoteHost adds
          // the port, which HttpUrl fills from the scheme default, so an https host h with no port
          // gives h:443.
          HttpUrl endpoint = request.url();
          this.remoteIp = endpoint.host();
          this.remoteHost = endpoint.host() + ":" + endpoint.port();
          OkHttpClient client = HttpLogger.getClient(this.requestLog);

          this.call = client.newCall(request);
          // On the async path, a failure arrives in onFailure, which sets flag bit 2 and submits
          // the log itself because processResponse is not reached; a response goes to
          // processResponse on OkHttp's thread.
          if (!isSync) {
              this.call.enqueue(new Callback() {
                  @Override
                  public void onFailure(Call failedCall, IOException e) {
                      getHttpExceptionListener(BaseHttpRequest.this);
                      if (!checkCanceled(BaseHttpRequest.this)) {
                          notifyError(BaseHttpRequest.this,Strings.decode("","")+ e);
                          HttpLogger.report(999, requestLog.url, e.toString(), remoteIp, remoteHost, e);
                          RequestLog log = requestLog;
                          log.flags = log.flags | 2;
                          HttpLogger.submit(log);
                      }
                      
                          }

                  @Override
                  public void onResponse(Call respondedCall, Response response) {
                      handleResponse(BaseHttpRequest.this,response);
                  }
              });
          } else {
              // On the sync path, everything runs on the caller's thread, so an IOException from
              // the call lands in the catches below.
              processResponse(this.call.execute());
          }
      }
      catch (SocketTimeoutException e) {
          if (!isCanceled()) {
              this.reportError(Strings.decode("","")+e);
              HttpLogger.report(2, this.remoteIp, this.requestLog.url, this.remoteHost, e.getMessage());
              RequestLog log = this.requestLog;
              log.flags |= 2;
              HttpLogger.submit(log);
          }
          else {
              e.printStackTrace();
          }

      } catch (Throwable e) {

          if (!isCanceled()) {
              this.reportError(Strings.decode("","")+e);
              HttpLogger.report(999, this.requestLog.url, e.toString(), this.remoteIp, this.remoteHost, e);
              RequestLog log = this.requestLog;
              log.flags |= 2;
              HttpLogger.submit(log);
          }
          else if (this.call == null && listener != null) {
              // failed before the call was made: no call reads as canceled, so tell the listener here
              listener.onEvent(this, 0, Strings.decode("","")+e);
          }
          else {
              e.printStackTrace();
          }
      }
    }
    /**
     * Mirrors the setting onto the log; turning decryption off sets log type 3, and turning it
     * back on leaves the type unchanged. The constructor has already created requestLog.
     */
    public BaseHttpRequest setDecryptEnabled(boolean b) {
        decryptEnabled = b;
        requestLog.decrypt = decryptEnabled;

        if (!decryptEnabled) {
            requestLog.type = 3;
        }
        return this;
    }


    public BaseHttpRequest setListener(HttpEventListener listener) {
        this.listener = listener;
        return this;
    }


    public void setBufferSize(int size) {
        if (size <= 0) {
            return;
        }
        bufferSize = size;
    }


    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Names are lower-cased, and a repeated header keeps only its last value, so two set-cookie
     * lines leave the second one.
     */
    public final void parseHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            responseHeaders.put(headers.name(i).toLowerCase(), headers.value(i));
        }
    }

    /**
     * Identity by default; subclasses can rewrite the URL before the request is built.
     */
    public String processUrl(String url) {
        return url;
    }


    /**
     * Acts only while a live call exists. Nulling call makes every later isCanceled return true,
     * which suppresses the listener events in the callbacks and in processResponse.
     */
    public void cancel() {
        if (!isCanceled()) {
            call.cancel();
            call = null;
            HttpLogger.log(requestLog.id, false,Strings.decode("","") );
        }
    }


    public void deleteTempFile() {
        if (this.filePath != null && this.filePath.length() != 0) {
            FileUtils.deleteFile(this.filePath);
        }
    }

    /**
     * Wraps the body in ProgressResponseBody and appends to filePath, creating it if needed, which
     * is what lets a resumed download continue an existing file. Returns true at end of stream; a
     * 100000-byte body with the default 32768-byte buffer needs at least four reads, each adding
     * to downloadedBytes and sending status 8.
     */
    public final boolean writeBodyToFile(Response response) throws IOException {
        InputStream is = null;
        FileOutputStream fos = null;
        Response progressResponse = response.newBuilder().body(new ProgressResponseBody(response.body(), listener, BaseHttpRequest.this)).build();
        byte[] buf = new byte[bufferSize];
        boolean result;
        try {
            is = progressResponse.body().byteStream();

            this.contentLength = (int) progressResponse.body().contentLength();
            if (!FileUtils.exists(filePath)) {
                FileUtils.createFile(filePath);
            }
            fos = new FileOutputStream(filePath, true);

            while (true) {
                int num = is.read(buf);

                if (num == -1) {
                    result=true;
                    break;
                }

                // Cancellation is checked after each read and before the write, so the chunk just
                // read is dropped and false is returned, and processResponse then sends no event
                // 7.
                if(isCanceled()){
                    result=false;
                    break;
                }

                downloadedBytes += num;
                fos.write(buf, 0, num);
                notifyStatus(8);
            }
            fos.flush();
        } finally {
            StringUtils.closeQuietly(is);
            StringUtils.closeQuietly(fos);
            StringUtils.closeQuietly(progressResponse);
        }


        return result;
    }


    /**
     * If iterating the entries throws, the error is reported, but the headers added up to that
     * point are still returned and sent.
     */
    public final Headers buildHeaders() {
        Headers.Builder builder;
        builder = new Headers.Builder();

        try {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                // a hidden header name left blank cannot be sent
                if (!entry.getKey().isEmpty()) {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }

        } catch (Exception e) {

            reportError(Strings.decode("","") + e);
        }
        return builder.build();
    }


    /**
     * The body is chosen in order. Raw bytes come first, typed by the content-type entry or
     * defaultMediaType. A multipart upload is used only for a non-multipart POST with responseType
     * 2. Every other case sends params as form fields, so setting multipart true gives a form
     * body.
     */
    public final RequestBody buildRequestBody() {
        if (this.body != null) {
            String contentType = ((String) headers.get(Strings.decode("","")));
            if (FileUtils.isEmpty(contentType)) {
                return RequestBody.create(this.body, defaultMediaType);
            }
            return RequestBody.create(this.body, MediaType.parse(contentType));
        }
        RequestBody body;
        if (multipart || (requestType != 1) || (responseType != 2)) {
            FormBody.Builder builder = new FormBody.Builder();
            try {
                Set<Map.Entry<String, String>> entries = this.params.entrySet();

                Iterator<Map.Entry<String, String>> iter = entries.iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    // Null entries, keys or values are skipped instead of failing the whole form.
                    if ((entry != null) && (entry.getKey() != null) && (entry.getValue() != null)) {
                        builder.add(entry.getKey(), entry.getValue());
                    }

                }

                    body = builder.build();
            } catch (Exception e) {
                reportError(Strings.decode("","") + e);
                return null;
            }
            return body;
        }

        // Each param becomes a part with its own built header, and then the file at filePath is
        // added if it exists, typed from its extension by FileUtils. filePath must be non-null
        // here because new File rejects null.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (this.params != null && this.params.size() > 0) {
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry) item;

                multipartBuilder.addPart(Headers.of(new String[]{Strings.decode("",""), Strings.decode("","") + (String) entry.getKey() + Strings.decode("","")}), RequestBody.create((String) entry.getValue(), null));
            }
        }

        File file = new File(this.filePath);
        if (file.exists()) {
            body = RequestBody.create(file, MediaType.parse(FileUtils.getMimeType(this.filePath)));
            multipartBuilder.addFormDataPart(Strings.decode("",""), this.filePath, body);
        }

        return multipartBuilder.build();
    }



    /**
     * With resume set, execute keeps the existing file, reportError never deletes it, and the new
     * bytes are appended to it.
     */
    public void resumeDownload(String url, String fpath) {
        filePath = fpath;
        resume = true;
        execute(false, url, 0, 2);
    }

    public void setOnHttpExceptionListener(HttpExceptionListener httpExceptionListener) {
    }





    /**
     * get, post and getSync are shortcuts that fix requestType 0 or 1 and a text response.
     */
    public void get(String url) {
        execute(false, url, 0, 0);
    }

    public void post(String url, Map<String, String> param) {
        params = param;
        execute(false, url, 1, 0);
    }



    public void getSync(String url) {
            execute(true, url, 0, 0);
    }

    /**
     * The finally block closes the response and submits the log once for each response handled
     * here, whatever branch ran.
     */
    public final void processResponse(Response response) {
        try {
            try {

                // A request canceled before its response arrives goes through reportError, which,
                // since the request counts as canceled, only removes a non-resumed temp file.
                if (isCanceled()) {
                    reportError(Strings.decode("",""));
                    return;
                }
                this.responseCode = response.code();

                requestLog.responseCode = this.responseCode;
                if (response.isSuccessful()) {
                    switch (responseType) {
                        case 0:
                            if (!isCanceled() && (listener != null)) {
                                String body = response.body().string();
                                if (body != null) {
                                    this.requestLog.responseSize = body.length();
                                }
                                // When decryption is on and the body lacks a certain prefix, the
                                // body is replaced by the bytes Signature returns for it. Both
                                // paths log the body and deliver it as event 5.
                                if (decryptEnabled&&(!body.startsWith(Strings.decode("","")))) {
                                    body = new String(Signature.getDrarobexContent(body));
                                    HttpLogger.log(requestLog.id, false, Strings.decode("","") + body);
                                }
                                else {
                                    HttpLogger.log(requestLog.id, false, Strings.decode("","") + body);
                                }
                                listener.onEvent(this, 5, body);
                                break;
                            }
                            break;
                        case 1:
                            if (!isCanceled() && listener != null) {
                                byte[] body = response.body().bytes();
                                if(body!=null){
                                    requestLog.responseSize = body.length;
                                }
                                listener.onEvent(this, 6, body);
                                break;
                            }
                            break;
                        case 2:
                            // This mirrors buildRequestBody's multipart-upload case: the request
                            // uploaded a file, so the reply is read as text.
                            if (!multipart && requestType == 1 && responseType == 2) {
                                if (!isCanceled() && listener != null) {
                                    String body = response.body().string();
                                    listener.onEvent(this, 5, body);
                                }
                            } else {
                                try {
                                    if (!isCanceled()) {
                                        // responseSize is recorded from the declared length before
                                        // writing, so it may be -1 for an unknown length.
                                        requestLog.responseSize = response.body().contentLength();

                                        if (writeBodyToFile(response)) {
                                            notifyStatus(7);
                                        }
                                    }
                                } catch (IOException e) {
                                    // When a write fails, the partial file is removed unless
                                    // resuming, so a resumable download keeps its bytes for the
                                    // next attempt.
                                    if (!resume) {
                                        deleteTempFile();
                                    }
                                    if (!isCanceled()) {
                                        reportError(Strings.decode("",""));
                                        if (!isCanceled()) {
                                            HttpLogger.report(999, requestLog.url, e.toString(), remoteIp, remoteHost, e);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        default:
                    }
                } else {
                    // A 304 gives event 9; codes of 400 and above give an error carrying the code,
                    // and 699 skips only the HttpLogger.report. Other unsuccessful codes, such as
                    // 301 here, produce no event.
                    if (responseCode == 304) {
                        if (!isCanceled() && listener != null) {
                            listener.onEvent(this, 9, null);
                        }
                    }
                    if (responseCode >= 400) {
                        if (responseCode != 699) {

                            HttpLogger.report(4, responseCode, remoteHost, requestLog.url, remoteIp);
                        }
                        reportError(Strings.decode("","") + responseCode);
                    }

                }
            }
            catch (Exception e) {
                // Any other exception marks the log as failed, even for a canceled request, but it
                // is reported only while the call is live.
                requestLog.flags |= 2;
                if (!isCanceled()) {
                    reportError(Strings.decode("","") + e);

                    if (!isCanceled()) {
                        HttpLogger.report(999, requestLog.url, e.toString(), remoteIp, remoteHost, e);
                    }
                }
            }
        } finally {
            StringUtils.closeQuietly(response);

            HttpLogger.submit(requestLog);
        }



    }


    /**
     * Only 301, 302 and 303 count; the onResponse hook uses this to decide whether to read a
     * location.
     */
    public boolean isRedirect(){

        return responseCode== 301 || responseCode== 302 || responseCode==303;
    }

    /**
     * Under the class lock, the first request in the process writes a one-time line under id 1 and
     * then takes id 1 itself, and each later request gets the next number.
     */
    public final void initialize(NetworkState networkState) {
        HttpLogger.register(tag = getTag());
        this.networkState = networkState;
        synchronized (BaseHttpRequest.class) {
            if (requestLog == null) {
                requestLog = new RequestLog();
            }
            if (requestCounter == 0) {

                HttpLogger.log(1, false,Strings.decode("",""));
            }

            requestLog.id = ++requestCounter;
        }
    }

    // A request without a live, uncanceled call counts as canceled.
    public final boolean isCanceled() {
        // If asking the call throws, the request is treated as canceled.
        try {
            if (call != null && !call.isCanceled()) {
                return false;
            }
        } catch (Throwable e) {
            return true;
        }
        return true;
    }


}
