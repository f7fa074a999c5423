package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeInfo {
    public int errorCode;
    public long timestamp;
    public int status;
    public String message;
    public int retryCount;
    public int version;

    public NodeInfo() {
    }

    public NodeInfo(String jstr) {
        try {
            JSONObject jo = new JSONObject(jstr);
            this.status = jo.optInt(Strings.decode("", ""));
            this.message = jo.optString(Strings.decode("", ""));
            this.retryCount = jo.optInt(Strings.decode("", ""));
            this.version = jo.optInt(Strings.decode("", ""));
        } catch (JSONException e) {
            AppLog.error(e);
        }
    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(Strings.decode("", ""), this.status);
            jo.put(Strings.decode("", ""), this.message);
            jo.put(Strings.decode("", ""), this.retryCount);
            jo.put(Strings.decode("", ""), this.version);
        } catch (JSONException e) {
        }
        return jo.toString();
    }
}
