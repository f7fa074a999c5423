package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** The user's profile sent with the login data: agent status and reward VIP not yet taken. */
public class UserProfile {
    public final String json;
    public final boolean agent;
    public final int rewardVipCount;

    public UserProfile(String json) throws JSONException {
        this.json = json;
        JSONObject object = new JSONObject(json);
        agent = object.optBoolean("agent");
        rewardVipCount = object.optInt("rewardVip");
    }
}
