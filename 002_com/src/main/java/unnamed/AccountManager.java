/*
 * Holds the signed-in account's state in a lazily created singleton. The constructor loads the
 * fields from SettingsStore, and the encryption key from SecureStore, and saveState writes them
 * back. Each login, binding, registration and password call keeps its HttpRequest in a field and
 * clears that field when event 5 or 0 arrives. Every one of those calls except requestLogin first
 * cancels the earlier request of its kind. Login-style bodies all go through applyLoginResponse,
 * which copies the data object into the fields, persists them, fires the callback and asks
 * NodeManager for the node list. Byte-array copies of uid, token and key are built lazily and
 * reset by their setters.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.abilvcha.main.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager  {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built object.
     */
    public static volatile AccountManager instance;
    public static boolean privacyAccepted;
    // The app's own server-URL setting: ApiUrls.resolveHost uses it once privacyAccepted is set
    public static String customBaseUrl;

    /**
     * Written through setToken so that tokenBytes follows it; isLoggedIn only checks that this is
     * non-empty.
     */
    public volatile String token;
    public String nickname;
    public String phone;
    public boolean verified;
    public volatile String uid;
    public boolean bound;
    /**
     * Defaults to 2; both the constructor and setAccountType store 2 when given 1, so 1 is never
     * kept.
     */
    public int accountType = 2;
    public String inviteCode;

    /**
     * Cache filled by getEncryptionKeyBytes from encryptionKey; setEncryptionKey resets it to null
     * so the next read rebuilds it.
     */
    public byte[] encryptionKeyBytes;
    public String encryptionKey;

    /**
     * Counted from loginTime in milliseconds; getVipRemaining subtracts the time elapsed since
     * loginTime, and 0 means no VIP time.
     */
    public long vipDuration = 0;
    public boolean subscribed;

    /**
     * Stamped with System.currentTimeMillis on every accepted login response; tokenDuration,
     * trialEndTime and vipDuration are all measured from it.
     */
    public long loginTime;
    public long trialEndTime;
    /**
     * Added to loginTime to get the token expiry used by isTokenValid, getTokenExpiry and
     * getTokenRemaining; -1 after logout.
     */
    public long tokenDuration;

    public boolean autoLogin = true;
    /**
     * Cache built by getUidBytes; setUid sets it back to null.
     */
    public volatile byte[] uidBytes;
    public boolean pushEnabled = true;
    public boolean vipActive = false;
    public long lastRefreshTime;

    public volatile byte[] tokenBytes;
    public long sessionStart;

    public int coins;
    public int level;
    public UserProfile userProfile;
    public int userId;

    public String shareTitle;
    public String shareContent;
    public String shareUrl;
    public ServerConfig serverConfig;

    /**
     * Requests in flight, one per operation; a field is null when no request of that kind is
     * pending.
     */
    public HttpRequest registerTask;
    public HttpRequest refreshTask;
    public HttpRequest loginTask;
    public HttpRequest bindTask;
    public HttpRequest resetTask;
    public HttpRequest passwordTask;

    /**
     * Throttle state for unforced requestLogin calls: lastRequestTime is the start of the last
     * unforced request, and requesting is true until its response arrives.
     */
    public long lastRequestTime;
    public boolean requesting = false;


    /**
     * Double-checked locking: the unlocked test skips the monitor once the instance exists, and
     * the second test inside the lock stops two threads from both constructing.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }

        return instance;
    }

    /**
     * Reads every persisted field with a default for a missing key: -1 for times and userId, true
     * for pushEnabled and autoLogin, 2 for accountType.
     */
    public AccountManager() {
        // Goes through setToken rather than the field so tokenBytes is derived together with the
        // token.
        setToken(SettingsStore.getInstance().getString(Strings.decrypt("", ""), ""));
        this.uid = SettingsStore.getInstance().getString(Strings.decrypt("", ""), "");
        this.encryptionKey = SecureStore.get(Strings.decrypt("", ""), "");

        String serverJson = SettingsStore.getInstance().getString(Strings.decrypt("", ""), "");
        // A stored config that is empty, or that fails JSON parsing, leaves serverConfig null
        // instead of failing construction; the profile below follows the same rule.
        if (!StringUtils.isEmpty(serverJson)) {
            try {
                serverConfig = new ServerConfig(serverJson);
            }catch (JSONException e) {
                serverConfig = null;
            }

        }else {
            serverConfig = null;
        }

        String profileJson = SettingsStore.getInstance().getString(Strings.decrypt("", ""), "");
        if (!StringUtils.isEmpty(profileJson)) {
            try {
                userProfile = new UserProfile(profileJson);
            }catch (JSONException e) {
                userProfile = null;
            }

        }else {
            userProfile = null;
        }

        this.subscribed = SettingsStore.getInstance().getBoolean(Strings.decrypt("", ""), false);
        this.verified = SettingsStore.getInstance().getBoolean(Strings.decrypt("", ""), false);
        this.bound = SettingsStore.getInstance().getBoolean(Strings.decrypt("", ""), false);
        this.pushEnabled = SettingsStore.getInstance().getBoolean(Strings.decrypt("", ""), true);
        this.nickname = SettingsStore.getInstance().getString(Strings.decrypt("", ""), "");
        this.phone = SettingsStore.getInstance().getString(Strings.decrypt("", ""), "");
        this.loginTime = SettingsStore.getInstance().getLong(Strings.decrypt("", ""), -1);
        this.lastRefreshTime = SettingsStore.getInstance().getLong(Strings.decrypt("", ""), -1);
        this.tokenDuration = SettingsStore.getInstance().getLong(Strings.decrypt("", ""), -1);
        this.userId = SettingsStore.getInstance().getInt(Strings.decrypt("", ""), -1);
        this.autoLogin = SettingsStore.getInstance().getBoolean(Strings.decrypt("", ""), true);
        this.sessionStart = SettingsStore.getInstance().getLong(Strings.decrypt("", ""), -1);
        this.coins = SettingsStore.getInstance().getInt(Strings.decrypt("", ""), 0);
        this.shareTitle = SettingsStore.getInstance().getString(Strings.decrypt("", ""), Strings.decrypt("", ""));
        this.shareContent = SettingsStore.getInstance().getString(Strings.decrypt("", ""), Strings.decrypt("", ""));
        this.accountType = SettingsStore.getInstance().getInt(Strings.decrypt("", ""), 2);
        // Same mapping as setAccountType, applied to the stored value.
        if (this.accountType == 1) {
            this.accountType = 2;
        }
        this.shareUrl = SettingsStore.getInstance().getString(Strings.decrypt("", ""), Strings.decrypt("", ""));
        this.inviteCode = SettingsStore.getInstance().getString(Strings.decrypt("", ""), "");
        // The debug switch is global static state; it defaults to true here, and
        // applyLoginResponse can change and persist it.
        DebugFlags.enabled = SettingsStore.getInstance().getBoolean(Strings.decrypt("", ""), true);
    }

    /**
     * Only runs with a token. It posts an empty signed map and feeds the body to
     * applyLoginResponse with a LoginCallback, so a status that is not 1 reaches
     * LoginCallback.onError; a status of 15 leads to the re-login dialog and a logout.
     */
    public void refreshVipInfo(){
        if (isLoggedIn()) {
            String apiUrl = ApiUrls.getRankUrl();
            new HttpRequest(this::onSilentLoginResponse)
                    .post(apiUrl, ApiUrls.signParams(new ArrayMap<>()));
        }
    }

    /**
     * Only event 5 is handled, with the body cast to String; other events are ignored and a JSON
     * error is only printed.
     */
    private void onSilentLoginResponse(BaseHttpRequest request, int eventType, Object data) {
        if (eventType == 5) {
            try {
                String result = (String) data;
                applyLoginResponse(result, new LoginCallback(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as refreshVipInfo, but a ToastCallback reports the outcome as a toast.
     */
    public void refreshAccountInfo(){
        if (isLoggedIn()) {
            String apiUrl = ApiUrls.getAccountInfoUrl();
            BaseHttpRequest request = new HttpRequest(this::onRefreshResponse);
            request.post(apiUrl, ApiUrls.signParams(new ArrayMap<>()));
        }
    }

    private void onRefreshResponse(BaseHttpRequest request, int eventType, Object data) {
        if (eventType == 5) {
            try {
                String result = (String) data;
                applyLoginResponse(result, new ToastCallback(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void beforeRequest() {
    }

    /**
     * Writes the fields and then commits once. level, vipActive, vipDuration and trialEndTime are
     * neither written here nor read by the constructor, so they last only until the process ends.
     */
    public void saveState() {
        SettingsStore store = SettingsStore.getInstance();
        store.saveString(Strings.decrypt("", ""), token);
        store.saveString(Strings.decrypt("", ""), uid);
        SecureStore.put(Strings.decrypt("", ""), encryptionKey);
        // A null config or profile is stored as an empty string, which the constructor reads back
        // as null.
        SettingsStore.getInstance().putString(Strings.decrypt("", ""), serverConfig == null ? "" : serverConfig.json);
        SettingsStore.getInstance().putString(Strings.decrypt("", ""), userProfile != null ? userProfile.json : "");
        store.saveString(Strings.decrypt("", ""), nickname);
        store.putBoolean(Strings.decrypt("", ""), subscribed);
        store.putBoolean(Strings.decrypt("", ""), verified);
        store.saveString(Strings.decrypt("", ""), phone);
        store.saveLong(Strings.decrypt("", ""), loginTime);
        store.saveLong(Strings.decrypt("", ""), lastRefreshTime);
        store.saveLong(Strings.decrypt("", ""), tokenDuration);
        store.saveInt(Strings.decrypt("", ""), userId);
        store.saveBoolean(Strings.decrypt("", ""), autoLogin);
        store.saveInt(Strings.decrypt("", ""), coins);
        store.saveLong(Strings.decrypt("", ""), sessionStart);
        store.saveString(Strings.decrypt("", ""), shareTitle);
        store.saveString(Strings.decrypt("", ""), shareContent);
        store.saveString(Strings.decrypt("", ""), shareUrl);
        store.saveInt(Strings.decrypt("", ""), accountType);
        store.saveBoolean(Strings.decrypt("", ""), bound);
        store.saveBoolean(Strings.decrypt("", ""), pushEnabled);
        store.commit();
    }

    /**
     * Synchronized on the instance so that two responses cannot interleave their field updates. A
     * body that is not JSON throws before any field changes. A missing status reads as -1, which
     * goes to callback.onError with that code. The status is returned either way.
     */
    public synchronized int applyLoginResponse(String result, Callback callback) throws JSONException {
        JSONObject response = new JSONObject(result);
        int status = response.optInt(Strings.decrypt("", ""), -1);

        if (status == 1) {
            getInstance().getAccountType();
            // The data member is itself a JSON string and is parsed separately; a malformed one
            // throws before any field is touched.
            JSONObject data = new JSONObject(response.optString(Strings.decrypt("", "")));

            String newToken = data.optString(Strings.decrypt("", ""));
            // optString returns an empty string when the key is missing, so a success without a
            // token leaves the token empty and isLoggedIn false; setToken only runs when the value
            // differs.
            if (!newToken.equals(getToken())) {
                setToken(newToken);
            }

            setSessionStart(System.currentTimeMillis());
            // The session start is written straight to the store here, ahead of saveState, which
            // writes it again.
            SettingsStore.getInstance().putLong(Strings.decrypt("", ""), getSessionStart());

            setUid(data.optString(Strings.decrypt("", "")));
            setPhone(data.optString(Strings.decrypt("", "")));
            setBound(data.optBoolean(Strings.decrypt("", ""), false));
            setEncryptionKey(data.optString(Strings.decrypt("", "")));
            setSubscribed(data.optBoolean(Strings.decrypt("", "")));
            setVerified(data.optBoolean(Strings.decrypt("", "")));
            setNickname(data.optString(Strings.decrypt("", "")));
            setPushEnabled(data.optBoolean(Strings.decrypt("", ""), true));
            setShareUrl(data.optString(Strings.decrypt("", "")));
            setAutoLogin(data.optBoolean(Strings.decrypt("", ""), true));

            // -1 stands for the key being absent; an absent key leaves the previous userId in
            // place.
            int userId = data.optInt(Strings.decrypt("", ""), -1);
            if (userId != -1) {
                setUserId(userId);
            }

            setCoins(data.optInt(Strings.decrypt("", ""), 0));
            setLastRefreshTime(data.optLong(Strings.decrypt("", "")));
            setTokenDuration(data.optLong(Strings.decrypt("", "")));
            setTrialEndTime(data.optLong(Strings.decrypt("", "")));
            setVipActive(data.optBoolean(Strings.decrypt("", "")));
            setVipDuration(data.optLong(Strings.decrypt("", ""), 0));
            setShareTitle(data.optString(Strings.decrypt("", ""), Strings.decrypt("", "")));
            setShareContent(data.optString(Strings.decrypt("", ""), Strings.decrypt("", "")));
            setLevel(data.optInt(Strings.decrypt("", ""), 0));
            setAccountType(data.optInt(Strings.decrypt("", ""), 2));
            // The current flag is the default, so a missing key changes nothing; a changed value
            // marks AppHelper.debugFlagChanged and is persisted at once.
            boolean debug = data.optBoolean(Strings.decrypt("", ""), DebugFlags.enabled);
            if (DebugFlags.enabled != debug) {
                AppHelper.debugFlagChanged = true;
                DebugFlags.enabled = debug;
                SettingsStore.getInstance().putBoolean(Strings.decrypt("", ""), DebugFlags.enabled);
            }

            // Every duration is measured from this moment. For example, a tokenDuration of
            // 3,600,000 makes the token expire one hour after this line.
            setLoginTime(System.currentTimeMillis());

            String remoteConfigJson = data.optString(Strings.decrypt("", ""));
            // A config that fails to parse throws JSONException from here. By then the fields
            // above have already changed in memory, but saveState has not yet run.
            ServerConfig parsedServer = StringUtils.isEmpty(remoteConfigJson) ? null : new ServerConfig(remoteConfigJson);
            setServerConfig(parsedServer);

            String profileJson = data.optString(Strings.decrypt("", ""));
            UserProfile parsedProfile = !StringUtils.isEmpty(profileJson) ? new UserProfile(profileJson) : null;
            setUserProfile(parsedProfile);

            // Runs after all the setters so that the persisted copy matches memory.
            saveState();

            String pushAlias = data.optString(Strings.decrypt("", ""));
            if (!StringUtils.isEmpty(pushAlias)) {
                PushManager.getInstance().bindAlias(pushAlias);
            }

            // The update dialog is only offered when the response carries a download URL. It is
            // posted to the UI thread because it builds views.
            String downloadUrl = data.optString(Strings.decrypt("", ""));
            if (!StringUtils.isEmpty(downloadUrl)) {
                String notice = data.optString(Strings.decrypt("", ""));
                String appName = data.optString(Strings.decrypt("", ""));
                boolean forceUpdate = data.optBoolean(Strings.decrypt("", ""), false);
                AppHelper.runOnUiThread(
                        () -> showUpdateDialog(appName, notice, forceUpdate, downloadUrl)
                );
            }

            // AppHelper message 1000 is also sent by requestLogin when its request fails with
            // event 0.
            AppHelper.sendMessage(1000);

            if (callback != null) {
                callback.onSuccess();
            }

            NodeManager.getInstance().requestDefaultNodeList();

            // Schedules syncProfile for the moment the token runs out. For example, with 600,000
            // ms remaining, the node list is requested again in ten minutes; an already expired
            // token schedules nothing.
            if (getTokenRemaining() > 0) {
                AppHelper.getHandler().postDelayed(AccountManager::syncProfile, getTokenRemaining());
            }

        } else if (callback != null) {
            // The server's message is preferred, with the localized failure text as the fallback;
            // the status itself becomes the error code.
            callback.onError(status, response.optString(Strings.decrypt("", ""), AppHelper.getAppResources().getString(R.string.login_activity_fail)));
        }

        return status;
    }

    private static void syncProfile() {
        NodeManager.getInstance().requestDefaultNodeList();
    }

    /**
     * Returns quietly when no activity is on top. The title is the update_title string followed by
     * the name passed in, which applyLoginResponse takes from the response.
     */
    private static void showUpdateDialog(String version, String message, boolean forceUpdate, String url) {
        Activity baseActivity = AppHelper.getTopActivity();
        if (baseActivity == null) {
            return;
        }
        String title = AppHelper.getAppResources().getString(R.string.update_title) + version;

        HelpDialog dialog = DialogFactory.create(AppHelper.getTopActivity());
        dialog.titleView.setText(title);
        dialog.setNegativeText(AppHelper.getApplication().getString(R.string.update_later));
        dialog.setPositiveText(AppHelper.getApplication().getString(R.string.update_now));
        dialog.setContentText(message);
        dialog.setCanceledOnTouchOutside(false);

        // A forced update hides the cancel button and blocks back and outside touches, so the only
        // way forward is the positive button.
        if (forceUpdate) {
            dialog.cancelButton.setVisibility(View.GONE);
            dialog.setCancelable(false);
            dialog.setPositiveText(AppHelper.getApplication().getString(R.string.update_now));
        }

        dialog.setOnCancelButtonClickListener(v -> dialog.dismiss());
        // Opens the URL without dismissing, so a forced dialog stays up if the user comes back.
        dialog.setOnPositiveButtonClickListener(v -> StringUtils.openUri(url));
        dialog.show();
    }

    /**
     * Cancels any earlier reset, then posts three parameters. Status 1 calls onSuccess; any other
     * status calls onError(2) with the server message. Unparsable JSON or event 0 calls onError(2)
     * with the localized failure text. Account fields are not touched.
     */
    public void resetPassword(String email, String code, String password, Callback callback) {
        if (resetTask != null) {
            resetTask.cancel();
        }

        Map<String, Object> params = new ArrayMap<>();
        params.put(Strings.decrypt("", ""), email);
        params.put(Strings.decrypt("", ""), code);
        params.put(Strings.decrypt("", ""), password);

        resetTask = new HttpRequest();
        resetTask.setListener(new HttpEventListener() {
            @Override
            public void onResponse(BaseHttpRequest request, int eventType, Object data) {
                if (eventType == 5) {
                    resetTask = null;
                    try {
                        JSONObject response = new JSONObject((String) data);
                        if (response.optInt(Strings.decrypt("", ""), -1) == 1) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else if (callback != null) {
                            callback.onError(2, response.optString(Strings.decrypt("", "")));
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                        }
                    }
                } else if (eventType == 0) {
                    if (callback != null) {
                        callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                    }

                    resetTask = null;
                }
            }
        });
        resetTask.post(ApiUrls.getStatUrl(), ApiUrls.signParams(params));
    }

    /**
     * Same request and callback pattern as resetPassword, with the old and new passwords as the
     * only parameters.
     */
    public void changePassword(String oldPassword, String newPassword, Callback callback) {
        if (passwordTask != null) {
            passwordTask.cancel();
        }

        Map<String, Object> params = new ArrayMap<>();
        params.put(Strings.decrypt("", ""), oldPassword);
        params.put(Strings.decrypt("", ""), newPassword);

        passwordTask = new HttpRequest();
        passwordTask.setListener(new HttpEventListener() {
            @Override
            public void onResponse(BaseHttpRequest request, int eventType, Object data) {
                if (eventType == 5) {
                    passwordTask = null;
                    try {
                        JSONObject response = new JSONObject((String) data);
                        if (response.optInt(Strings.decrypt("", ""), -1) == 1) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else if (callback != null) {
                            callback.onError(2, response.optString(Strings.decrypt("", "")));
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                        }
                    }
                } else if (eventType == 0) {
                    if (callback != null) {
                        callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                    }

                    passwordTask = null;
                }
            }
        });
        passwordTask.post(ApiUrls.getChangePasswordUrl(), ApiUrls.signParams(params));
    }

    /**
     * Same pattern as resetPassword. A successful registration does not sign in, because the
     * response is never applied to the account fields.
     */
    public void registerAccount(String email, String password, String inviteCode, Callback callback) {
        if (registerTask != null) {
            registerTask.cancel();
        }

        Map<String, Object> params = new ArrayMap<>();
        params.put(Strings.decrypt("", ""), email);
        params.put(Strings.decrypt("", ""), password);
        params.put(Strings.decrypt("", ""), inviteCode);

        registerTask = new HttpRequest();
        registerTask.setListener(new HttpEventListener() {
            @Override
            public void onResponse(BaseHttpRequest request, int eventType, Object data) {
                if (eventType == 5) {
                    registerTask = null;
                    try {
                        JSONObject response = new JSONObject((String) data);
                        if (response.optInt(Strings.decrypt("", ""), -1) == 1) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else if (callback != null) {
                            callback.onError(2, response.optString(Strings.decrypt("", "")));
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                        }
                    }
                } else if (eventType == 0) {
                    if (callback != null) {
                        callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                    }

                    registerTask = null;
                }
            }
        });
        registerTask.post(ApiUrls.getDownloadUrl(), ApiUrls.signParams(params));
    }

    /**
     * Cancels pending bind, guest-login and password-login requests first so that only this
     * response can rewrite the account state.
     */
    public void loginWithPassword(String email, String password, Callback callback) {
        beforeRequest();
        cancelBindTask();
        cancelRefreshTask();
        cancelLoginTask();

        Map<String, Object> params = new ArrayMap<>();
        params.put(Strings.decrypt("", ""), email);
        params.put(Strings.decrypt("", ""), password);

        loginTask = new HttpRequest();
        loginTask.setListener(new HttpEventListener() {
            @Override
            public void onResponse(BaseHttpRequest request, int eventType, Object data) {
                if (eventType == 5) {
                    loginTask = null;
                    try {
                        applyLoginResponse((String) data, callback);
                        // Set whenever the body parses as JSON, whatever the status; the node list
                        // below is requested even after a JSON error.
                        AppHelper.vpnPrepared = true;
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                        }
                    }

                    NodeManager.getInstance().requestDefaultNodeList();
                } else if (eventType == 0) {
                    if (callback != null) {
                        callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                    }

                    loginTask = null;
                }
            }
        });
        loginTask.post(ApiUrls.getPasswordLoginUrl(), ApiUrls.signParams(params));
    }

    /**
     * Cancels only an earlier bind; the invite code is sent only when non-empty. The response is
     * applied like a login.
     */
    public void bindPhone(String phone, String code, String inviteCode, Callback callback) {
        beforeRequest();

        if (bindTask != null) {
            bindTask.cancel();
        }

        Map<String, Object> params = new ArrayMap<>();
        params.put(Strings.decrypt("", ""), phone);
        params.put(Strings.decrypt("", ""), code);
        if (!StringUtils.isEmpty(inviteCode)){
            params.put(Strings.decrypt("", ""), inviteCode);
        }
        bindTask = new HttpRequest();
        bindTask.setListener(new HttpEventListener() {
            @Override
            public void onResponse(BaseHttpRequest request, int eventType, Object data) {
                if (eventType == 5) {
                    bindTask = null;
                    try {
                        applyLoginResponse((String) data, callback);
                        AppHelper.vpnPrepared = true;
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                        }
                    }
                } else if (eventType == 0) {
                    if (callback != null) {
                        callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                    }

                    bindTask = null;
                }
            }
        });
        bindTask.post(ApiUrls.getBindPhoneUrl(), ApiUrls.signParams(params));
    }

    public void checkLogin(boolean force) {
        requestLogin(force, null);
    }

    /**
     * Unforced calls are dropped while one is pending or within two minutes of the last one. For
     * example, calls at 0 s, 90 s and 130 s send at 0 s and, if the first has finished, at 130 s.
     * Forced calls skip both checks and never touch the flags.
     */
    public void requestLogin(boolean force, Callback callback) {
        beforeRequest();

        if (!force) {
            if (requesting) {
                return;
            }

            // Throttle unforced requests to one every two minutes
            long currentTime = System.currentTimeMillis();
            // Math.abs also throttles when the clock has moved backwards since lastRequestTime.
            if (Math.abs(currentTime - lastRequestTime) < 120000) {
                return;
            }

            lastRequestTime = currentTime;
            requesting = true;
        }

        refreshTask = new HttpRequest();
        refreshTask.setListener(new HttpEventListener() {
            @Override
            public void onResponse(BaseHttpRequest request, int eventType, Object data) {
                // On event 0 the throttle flag is released, so the next unforced call is limited
                // only by the two-minute window.
                if (eventType == 0) {
                    AppHelper.sendMessage(1000);
                    if (!force) {
                        requesting = false;
                    }

                    refreshTask = null;
                    if (callback != null) {
                        callback.onError(2, AppHelper.getAppResources().getString(R.string.connect_fail));
                    }

                } else if (eventType == 5) {
                    refreshTask = null;
                    if (!force) {
                        requesting = false;
                    }

                    // This locks the listener object; the AccountManager lock is taken inside
                    // applyLoginResponse.
                    synchronized (this) {
                        try {
                            applyLoginResponse((String) data, callback);
                            AppHelper.vpnPrepared = true;
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onError(2, AppHelper.getAppResources().getString(R.string.login_activity_fail));
                            }
                        }

                        NodeManager.getInstance().requestDefaultNodeList();
                    }
                }
            }
        });
        refreshTask.post(ApiUrls.getGuestLoginUrl(), ApiUrls.signParams(new ArrayMap<>()));
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }

    /**
     * Needs a token, a key and a future expiry. After logout, loginTime and tokenDuration are both
     * -1, giving an expiry of -2, which is always in the past.
     */
    public boolean isTokenValid() {
        if (!isLoggedIn() || TextUtils.isEmpty(encryptionKey)) {
            return false;
        }

        long expiryTime = loginTime + tokenDuration;
        return expiryTime > System.currentTimeMillis();
    }

    /**
     * A token plus a phone number marks a registered account; logout and isRegistered depend on
     * this.
     */
    public boolean hasPhone() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(phone);
    }

    public long getTokenExpiry() {
        return loginTime + tokenDuration;
    }

    public boolean needsPhoneBinding() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token) && TextUtils.isEmpty(phone);
    }

    /**
     * Clamped at zero. For example, with loginTime 1,000, tokenDuration 5,000 and a current time
     * of 4,000, the result is 2,000.
     */
    public long getTokenRemaining() {
        return Math.max(0L, (loginTime + tokenDuration) - System.currentTimeMillis());
    }

    /**
     * Clearing the field after cancelling lets later checks see that no request is pending.
     */
    public void cancelLoginTask() {
        if (loginTask != null) {
            loginTask.cancel();
            loginTask = null;
        }
    }

    public void cancelBindTask() {
        if (bindTask != null) {
            bindTask.cancel();
            bindTask = null;
        }
    }

    public void cancelResetTask() {
        if (resetTask != null) {
            resetTask.cancel();
            resetTask = null;
        }
    }

    public void cancelPasswordTask() {
        if (passwordTask != null) {
            passwordTask.cancel();
            passwordTask = null;
        }
    }

    public void cancelRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    public void cancelRegisterTask() {
        if (registerTask != null) {
            registerTask.cancel();
            registerTask = null;
        }
    }

    /**
     * Does nothing for guests, that is a token with no phone. The VPN is stopped before the
     * identity is cleared. nickname, subscribed, shareUrl and the other unlisted fields keep their
     * values.
     */
    public void logout() {
        if (!hasPhone()) {
            return;
        }

        AppHelper.stopVpnIfRunning();

        setToken(null);
        setPhone(null);
        setUid(null);
        setEncryptionKey(null);
        setLoginTime(-1);
        setTokenDuration(-1);
        setLastRefreshTime(-1);
        setAutoLogin(true);
        setSessionStart(-1);
        setUserId(0);
        setCoins(0);
        NodeManager.getInstance().setRegionId(0);
        saveState();
        // Forced so that the throttle cannot skip the guest login that follows.
        checkLogin(true);
    }

    /**
     * Unforced, so it is subject to the two-minute throttle.
     */
    public void ensureLogin() {
        if (!isLoggedIn()) {
            checkLogin(false);
        }
    }

    public void refreshAccount() {
        if (!isLoggedIn()) {
            checkLogin(false);
        } else {
            getInstance().refreshVipInfo();
        }
    }

    public byte[] getUidBytes() {
        if (uidBytes == null) {
            uidBytes = ByteUtils.toBytes(uid);
        }
        return uidBytes;
    }

    /**
     * An empty token also clears the cache. Otherwise setToken has normally filled it already, and
     * UTF-8 is used only when updateTokenBytes left it null.
     */
    public byte[] getTokenBytes() {
        if (!StringUtils.isEmpty(token)) {
            if (tokenBytes == null) {
                tokenBytes = token.getBytes(StandardCharsets.UTF_8);
            }
        } else {
            tokenBytes = null;
        }

        return tokenBytes;
    }

    public byte[] getEncryptionKeyBytes() {
        if (encryptionKeyBytes == null) {
            encryptionKeyBytes = ByteUtils.toBytes(encryptionKey);
        }

        return encryptionKeyBytes;
    }

    public void updateTokenBytes() {
        if (!StringUtils.isEmpty(token)) {
            try {
                // An unsupported charset name leaves tokenBytes null, and getTokenBytes then falls
                // back to UTF-8.
                tokenBytes = token.getBytes(Strings.decrypt("", ""));
            } catch (UnsupportedEncodingException e) {
                tokenBytes = null;
            }
        } else {
            tokenBytes = null;
        }
    }

    /**
     * Adds token, uid and phone only when they are non-empty and the caller has no entry under the
     * key, so values the caller supplies win; a null map is ignored.
     */
    public void fillParams(Map<String, Object> params) {
        if (params == null) {
            return;
        }

        if (!StringUtils.isEmpty(token) && params.get(Strings.decrypt("", "")) == null) {
            params.put(Strings.decrypt("", ""), token);
        }

        if (!StringUtils.isEmpty(uid) && params.get(Strings.decrypt("", "")) == null) {
            params.put(Strings.decrypt("", ""), uid);
        }

        if (!StringUtils.isEmpty(phone) && params.get(Strings.decrypt("", "")) == null) {
            params.put(Strings.decrypt("", ""), phone);
        }
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile profile) {
        this.userProfile = profile;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        updateTokenBytes();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
        this.uidBytes = null;
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    /**
     * Maps 1 to 2. For example, a response value of 1 is stored as 2, and other values are stored
     * as given.
     */
    public void setAccountType(int accountType) {
        if (accountType == 1) {
            accountType = 2;
        }

        this.accountType = accountType;
    }

    /**
     * Needs both the server flag and remaining time. A true flag with vipDuration 0 gives false.
     */
    public boolean isVipActive() {
        return vipActive && getVipRemaining() > 0;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public void setTrialEndTime(long trialEndTime) {
        this.trialEndTime = trialEndTime;
        AppHelper.stopping = true;
    }

    public void setVipDuration(long vipDuration) {
        this.vipDuration = vipDuration;
    }

    public void setTokenDuration(long tokenDuration) {
        this.tokenDuration = tokenDuration;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setVipActive(boolean vipActive) {
        this.vipActive = vipActive;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
        this.encryptionKeyBytes = null;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public int getUserId() {
        return this.userId;
    }

    public int getCoins() {
        return this.coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    /**
     * Persists just the coin count at once, without a full saveState.
     */
    public void saveCoins(int coins) {
        this.coins = coins;
        SettingsStore.getInstance().putInt(Strings.decrypt("", ""), coins);
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    /**
     * Fills the share_text format with the title and then the content.
     */
    public String getShareText() {
        return String.format(AppHelper.getString(R.string.share_text), getShareTitle(), getShareContent());
    }

    /**
     * A logged-out account gets 0. Otherwise one coin is added while no trial time remains. For
     * example, 3 coins give 3 during a trial and 4 after it.
     */
    public int getAvailableCoins() {
        if (!isLoggedIn()) {
            return 0;
        }

        return getTrialRemaining() > 0 ? getCoins() : getCoins() + 1;
    }

    /**
     * trialEndTime is a duration from loginTime, not a clock time, and 0 disables it. For example,
     * a value of 60,000 with 20,000 ms elapsed leaves 40,000.
     */
    public long getTrialRemaining() {
        if (trialEndTime == 0) {
            return 0;
        }

        return Math.max(0, trialEndTime - (System.currentTimeMillis() - loginTime));
    }

    /**
     * Same arithmetic as getTrialRemaining, applied to vipDuration.
     */
    public long getVipRemaining() {
        if (vipDuration == 0) {
            return 0;
        }

        return Math.max(0, vipDuration - (System.currentTimeMillis() - loginTime));
    }

    public void login(boolean force, Callback callback) {
        requestLogin(force, callback);
    }

    // The session key the request signing carries (001's refresh token)
    public String getRefreshToken() {
        return uid;
    }

    // The web base the pay and FAQ pages hang off (001's auth info)
    public String getAuthInfo() {
        return shareUrl;
    }

    public String getUserName() {
        return getPhone();
    }

    public boolean isRegistered() {
        return hasPhone();
    }

    /**
     * A guest has a token but no phone number, the opposite of hasPhone.
     */
    public boolean isGuest() {
        return isLoggedIn() && !hasPhone();
    }

    public boolean isVip() {
        return isVipActive();
    }

    /**
     * level serves as both the VIP level and the VIP type.
     */
    public int getVipLevel() {
        return getLevel();
    }

    public int getVipType() {
        return getLevel();
    }

    public long getVipTimeLeft() {
        return getVipRemaining();
    }

    public long getVipRemainingTime() {
        return getVipRemaining();
    }

    public boolean isFreeVip() {
        return isPushEnabled();
    }

    /**
     * vipDuration is not persisted, so this is true after each restart until a login response sets
     * a non-zero duration.
     */
    public boolean isFirstChargeAvailable() {
        return vipDuration == 0;
    }

    public int getDrawCount() {
        return getAvailableCoins();
    }

    public int getLotteryChances() {
        return getAvailableCoins();
    }

    public int getUnreadLotteryCount() {
        return getAvailableCoins();
    }

    public long getLotteryCountdown() {
        return getTrialRemaining();
    }

    public boolean isBindRewardAvailable() {
        return needsPhoneBinding();
    }

    public boolean isNoticeEnabled() {
        return subscribed;
    }

    /**
     * Null when no server config has been loaded or parsed.
     */
    public ServerConfig.Notice getNotice() {
        return serverConfig == null ? null : serverConfig.notice;
    }

    public ServerConfig.ActiveInfo getActiveInfo() {
        return serverConfig == null ? null : serverConfig.activeInfo;
    }

    /**
     * A missing profile counts as not an agent and as 0 reward VIPs.
     */
    public boolean isAgent() {
        return userProfile != null && userProfile.agent;
    }

    public int getRewardVipCount() {
        return userProfile == null ? 0 : userProfile.rewardVipCount;
    }
}
