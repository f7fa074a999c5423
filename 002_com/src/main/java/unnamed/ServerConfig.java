/*
 * Parses the server's settings JSON once, at construction, keeping the raw string plus optional
 * notice and active objects. A missing or non-object "notice" or "active" leaves that field null.
 * Inside them, optString turns each missing key into an empty string. Malformed top-level JSON
 * makes the constructor throw JSONException.
 */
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
        JSONObject noticeJson = object.optJSONObject("notice");
        notice = noticeJson == null ? null : new Notice(noticeJson);
        JSONObject activeJson = object.optJSONObject("active");
        activeInfo = activeJson == null ? null : new ActiveInfo(activeJson);
    }

    public static class Notice {
        public final String title;
        public final String content;
        public final String url;

        Notice(JSONObject json) {
            title = json.optString("title");
            content = json.optString("content");
            url = json.optString("url");
        }
    }

    public static class ActiveInfo {
        public final String title;
        public final String hint;
        public final String imageUrl;
        public final String url;

        ActiveInfo(JSONObject json) {
            title = json.optString("title");
            hint = json.optString("hint");
            // The JSON key here is "image", while the field is named imageUrl.
            imageUrl = json.optString("image");
            url = json.optString("url");
        }
    }
}
