/*
 * Holds one node's region, address, retry count and type, which are read from and written to JSON;
 * latency and error code are kept alongside but never serialized.
 */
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

    /**
     * Missing keys leave defaults through optInt and optString; invalid JSON is logged and leaves
     * every field at its default value.
     */
    public NodeInfo(String json) {
        try {
            JSONObject object = new JSONObject(json);
            this.regionId = object.optInt(Strings.decode("", ""));
            this.address = object.optString(Strings.decode("", ""));
            this.retryCount = object.optInt(Strings.decode("", ""));
            this.type = object.optInt(Strings.decode("", ""));
        } catch (JSONException e) {
            AppLog.error(e);
        }
    }

    /**
     * Serializes the four persisted fields into a JSON object string, ignoring put failures.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put(Strings.decode("", ""), this.regionId);
            object.put(Strings.decode("", ""), this.address);
            object.put(Strings.decode("", ""), this.retryCount);
            object.put(Strings.decode("", ""), this.type);
        } catch (JSONException e) {
        }
        return object.toString();
    }
}
