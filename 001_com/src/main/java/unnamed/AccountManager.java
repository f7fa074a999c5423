/*
 * Keeps the signed-in user's session and account state in one lazily created shared instance. The
 * constructor loads every field from PrefsStore, and the signature from TokenStore, and
 * saveToPreferences writes them back. Code login, session refresh, account binding and the
 * user-info and subscription fetches post through NetRequest and pass each delivered reply to
 * handleLoginResponse, which overwrites the session fields, persists them and refreshes the UI.
 * Registration, bind and phone-change requests only report the server's result code. Each pending
 * request sits in its own field, so a repeat call can cancel the earlier one.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.abilvcha.main.R;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
    /**
     * Shared instance, set on the first getInstance call; it is public, so other code may also
     * read it directly.
     */
    public static AccountManager instance;

    /**
     * Tokens are volatile because network callbacks may write them while other threads read them.
     * Each has a byte-array cache that must be reset whenever the string changes.
     */
    public volatile String refreshToken;
    public volatile String accessToken;
    /**
     * Cleared by setRefreshToken and rebuilt lazily by getRefreshTokenBytes through
     * ByteUtils.toBytes.
     */
    public volatile byte[] refreshTokenBytes;
    /**
     * Rebuilt eagerly by updateTokenBytes on every setAccessToken, or lazily as UTF-8 by
     * getAccessTokenBytes.
     */
    public volatile byte[] accessTokenBytes;
    public String signature;
    public byte[] signatureBytes;
    public String phone;
    public String nickname;
    public boolean hasTrial = false;
    /**
     * Starting default only: the constructor replaces it with the stored preference, using this
     * value as the fallback, and handleLoginResponse keeps it whenever the server omits the key.
     */
    public boolean autoRenew2 = StringCipher.decode("", "").equals(StringCipher.decode("", ""));
    public boolean adEnabled = true;
    public boolean isRegistered;
    public boolean isVerified;
    public boolean isFirstLogin;
    public boolean notifyEnabled = true;
    /**
     * -1 until a value is stored; setWeb persists any change at once and reloads SyncManager.
     */
    public int channelId = -1;
    /**
     * The value 1 is never kept: both the constructor and setType turn 1 into 2, so 2 is the
     * lowest type other code will see here.
     */
    public int userType = 2;
    public MembershipInfo membership;
    public SubscriptionInfo subscription;
    public String referralCode;
    public long loginTime;
    public long refreshTime;
    public long lastSyncTime;
    public long expireTime;
    /**
     * 0 means no period, and getPeriodRemaining then returns 0 without reading the clock.
     */
    public long periodLength = 0;
    public boolean autoRenew = true;
    public int level;
    public long quotaLeft;
    public int balance;
    public int points;
    /**
     * Handles to pending requests, one per flow. Each starting method cancels its own earlier
     * handle, and the callback sets the handle back to null once the request finishes with status
     * 0 or 5.
     */
    public NetRequest registerRequest, bindRequest, bindAccountTask, changePhoneTask;
    public NetRequest codeLoginRequest, refreshRequest;
    /**
     * True while a non-silent refreshSession is pending; silent refreshes never read or set it.
     */
    public boolean refreshing = false;
    /**
     * Start time of the last non-silent refresh; refreshSession uses it to throttle.
     */
    public long lastRequestTime;
    public String authInfo;
    public String shareTitle;
    public String shareContent;
    /**
     * Static, so it is shared across instances. The constructor loads it with a null default, and
     * saveToPreferences never writes it.
     */
    public static String policyVersion;

    /**
     * Static and loaded only by the constructor; nothing in this class stores it back.
     */
    public static boolean privacyAccepted;

    /**
     * Rebuilds the in-memory session from the preference store. A missing value falls back to the
     * default given beside each read: -1 for most timestamps, and empty strings for tokens and the
     * phone. Malformed stored JSON for membership or subscription becomes null, so a corrupt entry
     * never stops construction.
     */
    public AccountManager() {
        // Goes through setAccessToken instead of a plain assignment, so accessTokenBytes is built
        // together with the token.
        setAccessToken(PrefsStore.getInstance().getString(StringCipher.decode("", ""), ""));
        this.refreshToken = PrefsStore.getInstance().getString(StringCipher.decode("", ""), "");
        this.signature = TokenStore.get(StringCipher.decode("", ""), "");
        this.nickname = PrefsStore.getInstance().getString(StringCipher.decode("", ""), "");
        String membershipJson = PrefsStore.getInstance().getString(StringCipher.decode("", ""), "");
        // An empty stored string is how saveToPreferences records a null membership, so it maps
        // straight back to null.
        if (!AppUtils.isEmptyString(membershipJson)) {

            try {
                this.membership = new MembershipInfo(membershipJson);
            }
            catch (JSONException ignored) {
                // Corrupt stored JSON is dropped and not rethrown; the next successful login
                // response writes a new value.
                this.membership = null;
            }
        }
        else {
            this.membership = null;
        }
        // Same empty-or-corrupt handling as membership, for the subscription JSON.
        String subscriptionJson = PrefsStore.getInstance().getString(StringCipher.decode("", ""), "");
        if (!AppUtils.isEmptyString(subscriptionJson)) {

            try {
                this.subscription = new SubscriptionInfo(subscriptionJson);
            }
            catch (JSONException ignored) {
                this.subscription = null;
            }
        }
        else {
            this.subscription = null;
        }
        this.isRegistered = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), false);
        privacyAccepted = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), false);
        policyVersion = PrefsStore.getInstance().getString(StringCipher.decode("", ""), null);
        this.isVerified = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), false);
        this.isFirstLogin = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), false);
        this.autoRenew2 = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), this.autoRenew2);
        this.adEnabled = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), true);
        this.referralCode = PrefsStore.getInstance().getString(StringCipher.decode("", ""), "");
        this.phone = PrefsStore.getInstance().getString(StringCipher.decode("", ""), "");
        // -1 marks a time that was never recorded; logout writes -1 back, so after a logout the
        // same sentinel is read here.
        this.loginTime = PrefsStore.getInstance().getLong(StringCipher.decode("", ""), -1L);
        this.refreshTime = PrefsStore.getInstance().getLong(StringCipher.decode("", ""), -1L);
        this.expireTime = PrefsStore.getInstance().getLong(StringCipher.decode("", ""), -1L);
        // -1 stands for "no points value"; handleLoginResponse also treats a server value of -1 as
        // missing and keeps the current count.
        this.points = PrefsStore.getInstance().getInt(StringCipher.decode("", ""), -1);
        this.autoRenew = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), true);
        this.lastSyncTime = PrefsStore.getInstance().getLong(StringCipher.decode("", ""), -1L);
        this.balance = PrefsStore.getInstance().getInt(StringCipher.decode("", ""), 0);
        this.shareTitle = PrefsStore.getInstance().getString(StringCipher.decode("", ""), StringCipher.decode("", ""));
        this.shareContent = PrefsStore.getInstance().getString(StringCipher.decode("", ""), StringCipher.decode("", ""));
        this.userType = PrefsStore.getInstance().getInt(StringCipher.decode("", ""), 2);
        this.channelId = PrefsStore.getInstance().getInt(StringCipher.decode("", ""), -1);
        // Same normalisation as setType, so a stored 1 from any source still reads as 2.
        if (this.userType == 1) {
            this.userType = 2;
        }
        this.authInfo = PrefsStore.getInstance().getString(StringCipher.decode("", ""), StringCipher.decode("", ""));
        // Uses the stored server URL, or ApiUrls.getDefaultHost() when none is stored;
        // applyServerUrl then decides which setting receives it.
        applyServerUrl(PrefsStore.getInstance().getString(StringCipher.decode("", ""), ApiUrls.getDefaultHost()));
        // Writes a global flag; handleLoginResponse compares later server values against it to
        // detect a change.
        FeatureFlags.featureEnabled = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), true);
        this.notifyEnabled = PrefsStore.getInstance().getBoolean(StringCipher.decode("", ""), true);
    }

    public String getAuthInfo() {
        return authInfo;
    }

    /**
     * Ignores null or empty input. A URL containing either of two marker substrings replaces
     * ApiUrls.endpoints[0]; any other URL goes to App.setServerUrl. The method is synchronized, so
     * two threads cannot interleave the check and the write.
     */
    public synchronized void applyServerUrl(String url) {
        if (AppUtils.isEmptyString(url))
            return;
        if (url.contains(StringCipher.decode("", "")) || url.contains(StringCipher.decode("", "")))
            ApiUrls.endpoints[0] = url;
        else
            App.setServerUrl(url);
    }


    /**
     * Double-checked lazy creation: the first caller runs the constructor, with all its preference
     * reads, inside the class lock, and later callers return the stored instance without locking.
     */
    public static AccountManager getInstance() {
        if (instance == null)
            synchronized (AccountManager.class) {
                if (instance == null)
                    instance = new AccountManager();
            }
        return instance;
    }

    public int getDefaultLoginType() {
        return 2;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getNickname() {
        return nickname;
    }

    public void setLastSyncTime(long time) {
        this.lastSyncTime = time;
    }

    /**
     * Length of the period minus the time elapsed since loginTime, floored at zero. Example:
     * periodLength 60000 with loginTime 20000 ms ago gives 40000; at 70000 ms ago it gives 0.
     */
    public long getPeriodRemaining() {
        if (periodLength == 0) {
            return 0;
        }
        return Math.max(0, periodLength - (System.currentTimeMillis() - loginTime));
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /**
     * Returns the cached bytes whenever they exist, whichever method filled them; only an empty
     * cache is encoded here as UTF-8. An empty or null token clears the cache and returns null.
     */
    public byte[] getAccessTokenBytes() {
        if (!AppUtils.isEmptyString(accessToken)) {
            if (accessTokenBytes != null) {
                return accessTokenBytes;
            }
            accessTokenBytes = accessToken.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            return accessTokenBytes;
        }
        accessTokenBytes = null;
        return null;
    }

    /**
     * Unlike setBalance, this writes the new value to the preference store at once instead of
     * waiting for saveToPreferences.
     */
    public void saveBalance(int balance) {
        this.balance = balance;
        PrefsStore.getInstance().putIntNow(StringCipher.decode("", ""), balance);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Raises App.quotaChanged so other code can notice the new quota.
     */
    public void setQuotaLeft(long quotaLeft) {
        this.quotaLeft = quotaLeft;
        App.quotaChanged = true;
    }

    /**
     * Treats expireTime as a length counted from loginTime. Example: loginTime 1000, expireTime
     * 5000 and now 4000 give 2000. After a logout both are -1, so the result is 0.
     */
    public long getTrialDuration() {
        return Math.max(0, loginTime + expireTime - System.currentTimeMillis());
    }

    /**
     * Persisted immediately, because saveToPreferences does not write this field.
     */
    public void setNotifyEnabled(boolean enabled) {
        this.notifyEnabled = enabled;
        PrefsStore.getInstance().putBooleanNow(StringCipher.decode("", ""), enabled);
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setRegistered(boolean registered) {
        this.isRegistered = registered;
    }

    public int getBalance() {
        return balance;
    }

    /**
     * Sends phone, code and referral code to the registration endpoint and reports the outcome
     * only; the session is left untouched. Status 0 gives a localized failure. Status 5 parses the
     * reply: result code 1 calls onSuccess, and any other code passes the server's message to
     * onFailure. Other statuses do nothing and leave the handle set.
     */
    public void registerByCode(String phone, String code, String referralCode, final ResultCallback callback) {
        if (this.registerRequest != null) {
            this.registerRequest.cancel();
        }
        Map<String, String> params = new ArrayMap<>();
        params.put(StringCipher.decode("", ""), phone);
        params.put(StringCipher.decode("", ""), code);
        params.put(StringCipher.decode("", ""), referralCode);
        (this.registerRequest = new NetRequest())
                .setCallback(new TaskCallback() {
                    @Override
                    public void onResult(RequestTask task, int status, Object result) {
                        if (status == 0) {
                            if (callback != null) {
                                callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                            }
                            // Clearing the handle lets cancelRegister and the next call know
                            // nothing is pending.
                            registerRequest = null;
                        }
                        else if (status == 5) {
                            registerRequest = null;
                            try {
                                JSONObject json = new JSONObject((String) result);
                                int code = json.optInt(StringCipher.decode("", ""), -1);
                                if (code == 1) {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                                else if (callback != null) {
                                    callback.onFailure(2, json.optString(StringCipher.decode("", "")));
                                }
                            }
                            catch (org.json.JSONException e) {
                                if (callback != null) {
                                    callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                                }
                            }
                        }
                    }
                }).post(ApiUrls.registerUrl(), ApiUrls.buildParams(params));
    }

    public String getPhone() {
        return phone;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Same shape as getPeriodRemaining, but based on quotaLeft. Example: quotaLeft 30000 with
     * login 10000 ms ago gives 20000; quotaLeft 0 returns 0 at once.
     */
    public long getQuotaRemainingTime() {
        long refTime = quotaLeft;
        if (refTime == 0) {
            return 0;
        }
        return Math.max(0, refTime - (System.currentTimeMillis() - loginTime));
    }

    public void setSubscription(SubscriptionInfo subscription) {
        this.subscription = subscription;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Drops the cached bytes, so the next getSignatureBytes call derives them from the new value.
     */
    public void setSignature(String signature) {
        this.signature = signature;
        this.signatureBytes = null;
    }

    public SubscriptionInfo getSubscription() {
        return subscription;
    }

    public void setShareTitle(String title) {
        this.shareTitle = title;
    }

    /**
     * Converts through ByteUtils.toBytes on first use and caches the result until setSignature
     * clears it.
     */
    public byte[] getSignatureBytes() {
        if (this.signatureBytes == null) {
            this.signatureBytes = ByteUtils.toBytes(signature);
        }
        return this.signatureBytes;
    }

    public void setShareContent(String content) {
        this.shareContent = content;
    }

    public String getShareTitle() {
        return this.shareTitle;
    }

    public void setAutoRenew2(boolean autoRenew) {
        this.autoRenew2 = autoRenew;
    }

    public String getShareContent() {
        return shareContent;
    }

    /**
     * Writes isVerified, the same field isLocked reads.
     */
    public void setLocked(boolean locked) {
        this.isVerified = locked;
    }

    /**
     * Fills the share_text resource with the title first and the content second, so the format
     * string's placeholders must match that order.
     */
    public String getShareText() {
        return String.format(App.getString(R.string.share_text), getShareTitle(), getShareContent());
    }

    /**
     * Writes adEnabled, the field isAdEnabled reads.
     */
    public void setOptIn(boolean optIn) {
        this.adEnabled = optIn;
    }

    /**
     * Logged-out users get 0. Otherwise the balance is returned while quota time remains, and one
     * more once it has run out. Example: balance 3 with the quota time used up gives 4.
     */
    public int getRemainingCount() {
        if (!isLoggedIn()) {
            return 0;
        }
        return getQuotaRemainingTime() > 0 ? getBalance() : getBalance() + 1;
    }

    /**
     * Drops the cached bytes, so getRefreshTokenBytes re-derives them on next use.
     */
    public void setRefreshToken(String token) {
        this.refreshToken = token;
        this.refreshTokenBytes = null;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public byte[] getRefreshTokenBytes() {
        if (refreshTokenBytes == null) {
            refreshTokenBytes = ByteUtils.toBytes(refreshToken);
        }
        return refreshTokenBytes;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    /**
     * Adds the access token, refresh token and phone under their keys, but only when the value is
     * non-empty and the caller has not already set that key, so caller entries always win. A null
     * map is ignored.
     */
    public void fillParams(Map params) {
        if (params != null) {
            if (!AppUtils.isEmptyString(accessToken) && params.get(StringCipher.decode("", "")) == null) {
                params.put(StringCipher.decode("", ""), accessToken);
            }

            if (!AppUtils.isEmptyString(refreshToken) && params.get(StringCipher.decode("", "")) == null) {
                params.put(StringCipher.decode("", ""), refreshToken);
            }

            if (!AppUtils.isEmptyString(phone) && params.get(StringCipher.decode("", "")) == null) {
                params.put(StringCipher.decode("", ""), phone);
            }
        }
    }

    /**
     * Keeps accessTokenBytes in step with the new token, including clearing it when the token is
     * null or empty.
     */
    public void setAccessToken(String token) {
        this.accessToken = token;
        updateTokenBytes();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Maps 1 to 2 and stores every other value unchanged.
     */
    public void setType(int type) {
        this.userType = type == 1 ? 2 : type;
    }

    public int getUserType() {
        return userType;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Logged in means only that an access token is present; the phone and expiry are not checked.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Needs a phone as well as a token; logout does nothing unless this holds.
     */
    public boolean isBound() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(phone);
    }

    /**
     * Without a token this asks for a non-silent refresh, which may be throttled; with one it
     * fetches user info through the shared instance.
     */
    public void checkLogin() {
        if (!isLoggedIn()) {
            refreshInfo(false);
        }
        else {
            getInstance().fetchUserInfo();
        }
    }

    public boolean isFirstLogin() {
        return isFirstLogin;
    }

    /**
     * The server flag alone is not enough: the period computed from periodLength must also still
     * have time left.
     */
    public boolean hasTrial() {
        return hasTrial && getPeriodRemaining() > 0;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public boolean isLocked() {
        return isVerified;
    }

    public boolean isAdEnabled() {
        return this.adEnabled;
    }

    /**
     * Requires a token, a non-empty signature and loginTime + expireTime in the future, the same
     * window in which getTrialDuration is above zero.
     */
    public boolean isLocalSupported() {
        return isLoggedIn() && !TextUtils.isEmpty(signature) && loginTime + expireTime > System.currentTimeMillis();
    }

    /**
     * True when both tokens are present but no phone is recorded.
     */
    public boolean needsPhoneBind() {
        return !TextUtils.isEmpty(refreshToken) &&
                !TextUtils.isEmpty(accessToken) &&
                TextUtils.isEmpty(phone);
    }


    /**
     * Cancels the bind-account, refresh and earlier code-login requests first, so a late reply
     * from them cannot overwrite the session this login sets up. Status 0 reports failure. Status
     * 5 hands the reply to handleLoginResponse, which also decides whether the callback sees
     * success or the server's failure.
     */
    public void loginByCode(String phoneNumber, String codeStr, final ResultCallback callback) {
        onBeforeRequest();
        cancelBindAccount();
        cancelRefresh();
        cancelCodeLoginRequest();

        Map<String,String> params = new ArrayMap<>();
        params.put(StringCipher.decode("", ""), phoneNumber);
        params.put(StringCipher.decode("", ""), codeStr);

        (codeLoginRequest = new NetRequest())
                .setCallback(new TaskCallback() {
                    @Override
                    public void onResult(RequestTask task, int code, Object resultData) {
                        if (code == 0) {
                            if (callback != null) {
                                callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail)
                                );
                            }
                            codeLoginRequest = null;
                        }
                        else if (code == 5) {
                            codeLoginRequest = null;
                            try {
                                String response = (String) resultData;
                                AccountManager.this.handleLoginResponse(response, callback);
                                // Set whenever handleLoginResponse returns without throwing, even
                                // when the server rejected the login.
                                App.sessionRefreshed = true;
                            } catch (JSONException e) {
                                if (callback != null) {
                                    callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                                }
                            }
                            // Refreshes the main UI after every delivered reply, whether or not it
                            // parsed.
                            MainController.getInstance().refresh();
                        }
                    }
                }).post(ApiUrls.loginUrl(), ApiUrls.buildParams(params));
    }

    /**
     * Does nothing unless isBound. Otherwise it clears tokens, phone and signature, resets the
     * timestamps to -1 and the counters to 0, persists the result, and starts a silent refresh
     * that skips the throttle. Nickname, membership, subscription and the other profile fields
     * keep their values.
     */
    public void logout() {
        if (!isBound()) {
            return;
        }
        // Runs before any field is cleared, so App.onLogout still sees the old session.
        App.onLogout();
        setAccessToken(null);
        setPhone(null);
        setSignature(null);
        setRefreshToken(null);
        setLoginTime(-1);
        setExpireTime(-1);
        setRefreshTime(-1);
        setAutoRenew(true);
        setLastSyncTime(-1);
        setPoints(0);
        setBalance(0);
        MainController.getInstance().setCount(0);
        saveToPreferences();
        refreshInfo(true);
    }

    /**
     * Does nothing; loginByCode, refreshSession and bindAccount call it before they start their
     * requests.
     */
    public void onBeforeRequest() {
    }


    /**
     * Parses a session reply and returns its result code. On code 1 it reads a nested object
     * stored as a JSON string, overwrites the session fields, persists them, loads config, may
     * show an update dialog, then notifies the callback and the UI. A missing or malformed nested
     * object, or malformed membership or subscription JSON, throws before saveToPreferences:
     * fields set so far change only in memory, and the callback is not called.
     */
    public synchronized int handleLoginResponse(String json, ResultCallback callback) throws org.json.JSONException {
        JSONObject response = new JSONObject(json);
        int code = response.optInt(StringCipher.decode("", ""), -1);
        if (code == 1) {
            AccountManager.getInstance().getUserType();
            JSONObject data = new JSONObject(response.optString(StringCipher.decode("", "")));
            String newToken = data.optString(StringCipher.decode("", ""));
            // Compared first, so the token bytes are rebuilt only when the token actually changes.
            if (!newToken.equals(getAccessToken())) {
                setAccessToken(newToken);
            }
            // The sync time is written to the store at once, before the batch write in
            // saveToPreferences.
            setLastSyncTime(System.currentTimeMillis());
            PrefsStore.getInstance().putLongNow(StringCipher.decode("", ""), getLastSyncTime());
            setRefreshToken(data.optString(StringCipher.decode("", "")));
            setPhone(data.optString(StringCipher.decode("", "")));
            setFirstLogin(data.optBoolean(StringCipher.decode("", ""), false));
            setNickname(data.optString(StringCipher.decode("", ""), ""));
            setSignature(data.optString(StringCipher.decode("", "")));
            setRegistered(data.optBoolean(StringCipher.decode("", "")));
            setLocked(data.optBoolean(StringCipher.decode("", "")));
            setReferralCode(data.optString(StringCipher.decode("", "")));
            setOptIn(data.optBoolean(StringCipher.decode("", ""), true));
            setAuthInfo(data.optString(StringCipher.decode("", "")));
            setAutoRenew(data.optBoolean(StringCipher.decode("", ""), true));

            // -1 means the key is missing, and the current points are kept; the balance below
            // falls back to 0 instead.
            int pointsValue = data.optInt(StringCipher.decode("", ""), -1);
            if (pointsValue != -1) {
                setPoints(pointsValue);
            }
            setBalance(data.optInt(StringCipher.decode("", ""), 0));
            setRefreshTime(data.optLong(StringCipher.decode("", "")));
            setExpireTime(data.optLong(StringCipher.decode("", "")));
            setQuotaLeft(data.optLong(StringCipher.decode("", "")));
            setTrialActive(data.optBoolean(StringCipher.decode("", "")));
            // The current value is the fallback, so a reply without this key leaves it unchanged.
            setAutoRenew2(data.optBoolean(StringCipher.decode("", ""), autoRenew2));
            setPeriodLength(data.optLong(StringCipher.decode("", ""), 0));
            setShareTitle(data.optString(StringCipher.decode("", ""), StringCipher.decode("", "")));
            setShareContent(data.optString(StringCipher.decode("", ""), StringCipher.decode("", "")));
            setLevel(data.optInt(StringCipher.decode("", ""), 0));
            setType(data.optInt(StringCipher.decode("", ""), 2));
            // The flag falls back to its current value. Only a real change raises
            // App.featureChanged and persists the flag; an unchanged value causes no writes.
            boolean newSetting = data.optBoolean(StringCipher.decode("", ""), FeatureFlags.featureEnabled);
            if (FeatureFlags.featureEnabled != newSetting) {
                App.featureChanged = true;
                FeatureFlags.featureEnabled = newSetting;
                PrefsStore.getInstance().putBooleanNow(StringCipher.decode("", ""), FeatureFlags.featureEnabled);
            }
            // Set after the expiry, quota and period values, so every remaining-time calculation
            // counts from the arrival of this reply.
            setLoginTime(System.currentTimeMillis());

            String userInfoMembership = data.optString(StringCipher.decode("", ""));
            // An empty string means none; non-empty text that fails to parse throws here.
            setMembership(AppUtils.isEmptyString(userInfoMembership) ? null : new MembershipInfo(userInfoMembership));

            String subscriptionInfo = data.optString(StringCipher.decode("", ""));
            setSubscription(AppUtils.isEmptyString(subscriptionInfo) ? null : new SubscriptionInfo(subscriptionInfo));

            // Persists before the config load and the update prompt, so the stored session does
            // not depend on them.
            saveToPreferences();
            String configInfo = data.optString(StringCipher.decode("", ""));
            if (!AppUtils.isEmptyString(configInfo)) {
                ConfigManager.getInstance().load(configInfo);
            }

            // The update values are copied into locals so the UI-thread lambda can capture them.
            String updateUrl = data.optString(StringCipher.decode("", ""));
            if (!AppUtils.isEmptyString(updateUrl)) {
                String updateDesc = data.optString(StringCipher.decode("", ""));
                String updateVersion = data.optString(StringCipher.decode("", ""));
                boolean forceUpdate = data.optBoolean(StringCipher.decode("", ""), false);

                App.runOnUiThread(() -> {
                    // Without a foreground activity the prompt is skipped for this reply, not
                    // queued.
                    if (App.getCurrentActivity() == null) {
                        return;
                    }

                    String title = App.getContext().getString(R.string.update_title) + updateVersion;
                    CustomDialog dialog = DialogFactory.create(App.getCurrentActivity());
                    dialog.titleView.setText(title);
                    dialog.setNegativeText(App.getAppContext().getString(R.string.update_later));
                    dialog.setPositiveText(App.getAppContext().getString(R.string.update_now));
                    dialog.setMessage(updateDesc);
                    dialog.setCanceledOnTouchOutside(false);

                    // A forced update hides the "later" button and cannot be cancelled. The
                    // positive button only opens the URL without dismissing, so the dialog stays
                    // up.
                    if (forceUpdate) {
                        dialog.negativeButton.setVisibility(View.GONE);
                        dialog.setCancelable(false);
                        dialog.setPositiveText(App.getAppContext().getString(R.string.update_now));
                    }

                    dialog.setOnCancelButtonClickListener(view -> dialog.dismiss());
                    dialog.setOnPositiveButtonClickListener(view -> AppUtils.openUri(updateUrl));

                    dialog.show();
                });
            }

            // Schedules a sync 1000 ms after every successful reply.
            App.scheduleSync(1000);
            if (callback != null) {
                callback.onSuccess();
            }
            MainController.getInstance().refresh();

            // Schedules one more UI refresh for when the expiry window ends. Example: expireTime
            // 30000, measured from the loginTime set above, gives a refresh about 30 s later.
            if (getTrialDuration() > 0) {
                App.getHandler().postDelayed(() -> MainController.getInstance().refresh(), getTrialDuration());
            }
        }
        else {
            if (callback != null) {
                // Uses the server's message, or the localized login failure text when the reply
                // has none.
                String message = response.optString(StringCipher.decode("", ""), App.getContext().getString(R.string.login_activity_fail));
                callback.onFailure(code, message);
            }
        }
        return code;
    }

    /**
     * force is passed as silent, so a forced refresh skips both the in-flight check and the
     * two-minute throttle.
     */
    public void refreshInfo(boolean force) {
        refreshSession(force, null);
    }

    /**
     * Sends only when logged in, with an empty parameter map, and passes a delivered reply to
     * handleLoginResponse with a LoginRetryCallback. Parse errors are printed; network failures
     * and other statuses are ignored.
     */
    public void fetchUserInfo() {
        if (isLoggedIn()) {
            new NetRequest((task, status, result) -> {
                if (status == 5) {
                    try {
                        String response = (String) result;
                        handleLoginResponse(response, new LoginRetryCallback(AccountManager.this));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).post(ApiUrls.userInfoUrl(), ApiUrls.buildParams(new ArrayMap<>()));
        }
    }

    /**
     * A silent call always sends. A non-silent one returns early while another non-silent refresh
     * is pending or within 120000 ms of the last one started. Status 0 schedules a sync in one
     * second and reports a connection failure; status 5 goes through handleLoginResponse.
     */
    public void refreshSession(boolean silent, ResultCallback callback) {
        onBeforeRequest();
        if (!silent) {
            if (refreshing) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            // throttle non-forced refreshes to one every two minutes
            if (Math.abs(currentTime - lastRequestTime) < 120000) {
                return;
            }
            // Recorded before sending, so a failed request still counts toward the throttle.
            lastRequestTime = currentTime;
            refreshing = true;
        }

        (refreshRequest = new NetRequest())
                .setCallback(new TaskCallback() {
                    @Override
                    public void onResult(RequestTask task, int status, Object result) {
                        if (status == 0) {
                            App.scheduleSync(1000);
                            if (!silent) {
                                refreshing = false;
                            }
                            refreshRequest = null;
                            if (callback != null) {
                                callback.onFailure(2, App.getContext().getString(R.string.connect_fail));
                            }
                        }
                        else if (status == 5) {
                            refreshRequest = null;
                            if (!silent) {
                                refreshing = false;
                            }
                            // Locks the anonymous callback object, not the manager;
                            // handleLoginResponse itself is synchronized on the manager.
                            synchronized (this) {
                                try {
                                    String response = (String) result;
                                    AccountManager.this.handleLoginResponse(response, callback);
                                    App.sessionRefreshed = true;
                                } catch (JSONException e) {
                                    if (callback != null) {
                                        callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                                    }
                                }
                                MainController.getInstance().refresh();
                            }
                        }
                    }
                }).post(ApiUrls.sessionUrl(), ApiUrls.buildParams(new ArrayMap<>()));
    }

    /**
     * Sends the referral code only when it is non-empty. A delivered reply goes through
     * handleLoginResponse, so a successful bind replaces the current session just as a login does.
     */
    public void bindAccount(String phoneNumber, String codeStr, String referralCode, final ResultCallback callback) {
        onBeforeRequest();
        if (bindAccountTask != null) {
            bindAccountTask.cancel();
        }

        Map<String, String> params = new ArrayMap<>();
        params.put(StringCipher.decode("", ""), phoneNumber);
        params.put(StringCipher.decode("", ""), codeStr);
        if (!AppUtils.isEmptyString(referralCode)) {
            params.put(StringCipher.decode("", ""), referralCode);
        }

        (bindAccountTask = new NetRequest())
                .setCallback((task, code, resultData) -> {
                    if (code == 0) {
                        if (callback != null) {
                            callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                        }
                        bindAccountTask = null;
                    }
                    else if (code == 5) {
                        bindAccountTask = null;
                        try {
                            String response = (String) resultData;
                            handleLoginResponse(response, callback);
                            App.sessionRefreshed = true;
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                            }
                        }
                    }
                }).post(ApiUrls.bindAccountUrl(), ApiUrls.buildParams(params));
    }

    /**
     * Cancels a pending session refresh and clears its handle; without one it does nothing.
     */
    public void cancelRefresh() {
        if (this.refreshRequest != null) {
            this.refreshRequest.cancel();
            this.refreshRequest = null;
        }
    }

    /**
     * Same flow as fetchUserInfo against the subscription endpoint, but failures reported by the
     * server reach a ToastCallback.
     */
    public void fetchSubscription() {
        if (isLoggedIn()) {
            new NetRequest((task, status, result) -> {
                if (status == 5) {
                    try {
                        String response = (String) result;
                        handleLoginResponse(response, new ToastCallback(AccountManager.this));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).post(ApiUrls.subscriptionUrl(), ApiUrls.buildParams(new ArrayMap<>()));
        }
    }

    public void cancelBindRequest() {
        if (this.bindRequest != null) {
            this.bindRequest.cancel();
            this.bindRequest = null;
        }
    }

    /**
     * Batch-writes the session fields and commits once at the end. Null membership and
     * subscription are stored as empty strings, which the constructor reads back as null. The
     * signature goes to TokenStore. notifyEnabled, channelId and the feature flag are stored by
     * their own setters or by handleLoginResponse instead.
     */
    public void saveToPreferences() {
        PrefsStore.getInstance().putString(StringCipher.decode("", ""), this.accessToken);
        PrefsStore.getInstance().putString(StringCipher.decode("", ""), this.refreshToken);
        TokenStore.put(StringCipher.decode("", ""), this.signature);
        PrefsStore.getInstance().putText(StringCipher.decode("", ""), this.nickname);
        PrefsStore.getInstance().putText(StringCipher.decode("", ""), this.membership == null ? "" : this.membership.json);
        PrefsStore.getInstance().putText(StringCipher.decode("", ""), this.subscription != null ? this.subscription.json : "");
        PrefsStore.getInstance().putString(StringCipher.decode("", ""), this.referralCode);
        PrefsStore.getInstance().putBooleanNow(StringCipher.decode("", ""), this.isRegistered);
        PrefsStore.getInstance().putBooleanNow(StringCipher.decode("", ""), this.isVerified);
        PrefsStore.getInstance().putString(StringCipher.decode("", ""), this.phone);
        PrefsStore.getInstance().putLong(StringCipher.decode("", ""), this.loginTime);
        PrefsStore.getInstance().putLong(StringCipher.decode("", ""), this.refreshTime);
        PrefsStore.getInstance().putLong(StringCipher.decode("", ""), this.expireTime);
        PrefsStore.getInstance().putInt(StringCipher.decode("", ""), this.points);
        PrefsStore.getInstance().putBoolean(StringCipher.decode("", ""), this.autoRenew);
        PrefsStore.getInstance().putInt(StringCipher.decode("", ""), this.balance);
        PrefsStore.getInstance().putLong(StringCipher.decode("", ""), this.lastSyncTime);
        PrefsStore.getInstance().putString(StringCipher.decode("", ""), this.shareTitle);
        PrefsStore.getInstance().putString(StringCipher.decode("", ""), this.shareContent);
        PrefsStore.getInstance().putString(StringCipher.decode("", ""), this.authInfo);
        PrefsStore.getInstance().putInt(StringCipher.decode("", ""), this.userType);
        PrefsStore.getInstance().putBoolean(StringCipher.decode("", ""), this.isFirstLogin);
        PrefsStore.getInstance().putBoolean(StringCipher.decode("", ""), this.autoRenew2);
        PrefsStore.getInstance().putBoolean(StringCipher.decode("", ""), this.adEnabled);
        // Called after every put, so the whole batch is committed together.
        PrefsStore.getInstance().commit();
    }

    public void cancelChangePhone() {
        if (this.changePhoneTask != null) {
            this.changePhoneTask.cancel();
            this.changePhoneTask = null;
        }
    }

    public void setMembership(MembershipInfo info) {
        this.membership = info;
    }

    public void cancelCodeLoginRequest() {
        if (this.codeLoginRequest != null) {
            this.codeLoginRequest.cancel();
            this.codeLoginRequest = null;
        }
    }

    public void setFirstLogin(boolean isFirst) {
        this.isFirstLogin = isFirst;
    }

    public void cancelBindAccount() {
        if (this.bindAccountTask != null) {
            this.bindAccountTask.cancel();
            this.bindAccountTask = null;
        }
    }

    public void setReferralCode(String code) {
        this.referralCode = code;
    }

    public void cancelRegister() {
        if (this.registerRequest != null) {
            this.registerRequest.cancel();
            this.registerRequest = null;
        }
    }

    public void setAuthInfo(String auth) {
        this.authInfo = auth;
    }

    /**
     * Sends phone and code to the bind endpoint and reports only the server's result code. Unlike
     * bindAccount, a success does not change any session field.
     */
    public void requestBind(String phoneNumber, String codeStr, final ResultCallback callback) {
        if (this.bindRequest != null) {
            this.bindRequest.cancel();
        }
        Map<String, String> params = new ArrayMap<>();
        params.put(StringCipher.decode("", ""), phoneNumber);
        params.put(StringCipher.decode("", ""), codeStr);

        (this.bindRequest = new NetRequest())
                .setCallback(new TaskCallback() {
                    @Override
                    public void onResult(RequestTask task, int code, Object resultData) {
                        if (code == 0) {
                            if (callback != null) {
                                callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                            }
                            bindRequest = null;
                        }
                        else if (code == 5) {
                            bindRequest = null;
                            try {
                                JSONObject json = new JSONObject((String) resultData);
                                int codeVal = json.optInt(StringCipher.decode("", ""), -1);
                                if (codeVal == 1) {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                                else if (callback != null) {
                                    callback.onFailure(2, json.optString(StringCipher.decode("", "")));
                                }
                            }
                            catch (JSONException e) {
                                if (callback != null) {
                                    callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                                }
                            }
                        }
                    }
                }).post(ApiUrls.bindUrl(), ApiUrls.buildParams(params));
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    /**
     * Encodes with the charset named by the decoded string. An unsupported charset, or an empty or
     * null token, leaves the cache null, and getAccessTokenBytes then re-encodes as UTF-8.
     */
    public void updateTokenBytes() {
        if (!AppUtils.isEmptyString(accessToken)) {
            try {
                accessTokenBytes = accessToken.getBytes(StringCipher.decode("", ""));
                return;
            } catch (UnsupportedEncodingException e) {
                accessTokenBytes = null;
                return;
            }
        }
        accessTokenBytes = null;
    }

    /**
     * Persists the new channel at once and reloads SyncManager so it picks up the change.
     */
    public void setWeb(int web) {
        this.channelId = web;
        PrefsStore.getInstance().putIntNow(StringCipher.decode("", ""), web);
        SyncManager.getInstance().reload();
    }

    /**
     * Same as checkLogin's logged-out branch, but does nothing when a token exists.
     */
    public void refreshIfLoggedOut() {
        if (!isLoggedIn()) {
            refreshInfo(false);
        }
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Sends phone, code and referral code and reports only the server's result code. On success
     * the local phone field is not updated; a later session reply sets it.
     */
    public void changePhone(String phoneNumber, String codeStr, String referralCode, final ResultCallback callback) {
        if (this.changePhoneTask != null) {
            this.changePhoneTask.cancel();
        }

        Map<String, String> params = new ArrayMap<>();
        params.put(StringCipher.decode("", ""), phoneNumber);
        params.put(StringCipher.decode("", ""), codeStr);
        params.put(StringCipher.decode("", ""), referralCode);

        (changePhoneTask = new NetRequest())
                .setCallback(new TaskCallback() {
                    @Override
                    public void onResult(RequestTask task, int code, Object resultData) {
                        if (code == 0) {
                            if (callback != null) {
                                callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                            }
                            changePhoneTask = null;
                        }
                        else if (code == 5) {
                            changePhoneTask = null;
                            try {
                                JSONObject json = new JSONObject((String) resultData);
                                int codeVal = json.optInt(StringCipher.decode("", ""), -1);
                                if (codeVal == 1) {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                                else if (callback != null) {
                                    callback.onFailure(2, json.optString(StringCipher.decode("", "")));
                                }
                            }
                            catch (JSONException e) {
                                if (callback != null) {
                                    callback.onFailure(2, App.getContext().getString(R.string.login_activity_fail));
                                }
                            }
                        }
                    }
                }).post(ApiUrls.changePhoneUrl(), ApiUrls.buildParams(params));
    }

    public void setPeriodLength(long periodLength) {
        this.periodLength = periodLength;
    }

    public MembershipInfo getMembership() {
        return membership;
    }

    /**
     * Sets the flag hasTrial reads; the trial still counts only while getPeriodRemaining is above
     * zero.
     */
    public void setTrialActive(boolean active) {
        this.hasTrial = active;
    }
}
