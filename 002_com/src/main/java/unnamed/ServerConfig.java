package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's settings sent with the login data: the notice and the activity banner. */
public class ServerConfig {
    public final String json;
    public final Notice notice;
    public final ActiveInfo activeInfo;

    public ServerConfig(String json) throws JSONException {
        this.json = json;
        JSONObject object = new JSONObject(json);
        JSONObject n = object.optJSONObject("notice");
        notice = n == null ? null : new Notice(n);
        JSONObject a = object.optJSONObject("active");
        activeInfo = a == null ? null : new ActiveInfo(a);
    }

    public static class Notice {
        public final String title;
        public final String content;
        public final String url;

        Notice(JSONObject o) {
            title = o.optString("title");
            content = o.optString("content");
            url = o.optString("url");
        }
    }

    public static class ActiveInfo {
        public final String title;
        public final String hint;
        public final String imageUrl;
        public final String url;

        ActiveInfo(JSONObject o) {
            title = o.optString("title");
            hint = o.optString("hint");
            imageUrl = o.optString("image");
            url = o.optString("url");
        }
    }
}
