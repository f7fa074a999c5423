package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeInfo {
    public int errorCode;
    public long latency;
    public int regionId;
    public String address;
    public int retryCount;
    public int type;

    public NodeInfo() {
    }

    public NodeInfo(String jstr) {
        try {
            JSONObject jo = new JSONObject(jstr);
            this.regionId = jo.optInt(Strings.decode("", ""));
            this.address = jo.optString(Strings.decode("", ""));
            this.retryCount = jo.optInt(Strings.decode("", ""));
            this.type = jo.optInt(Strings.decode("", ""));
        } catch (JSONException e) {
            AppLog.error(e);
        }
    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(Strings.decode("", ""), this.regionId);
            jo.put(Strings.decode("", ""), this.address);
            jo.put(Strings.decode("", ""), this.retryCount);
            jo.put(Strings.decode("", ""), this.type);
        } catch (JSONException e) {
        }
        return jo.toString();
    }
}
