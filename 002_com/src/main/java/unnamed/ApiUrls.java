/*
 * Builds the server URLs the app calls and signs request parameters. The host is chosen in
 * resolveHost: a custom base set on AccountManager wins once privacy is accepted; otherwise dev or
 * test builds use baseHost and other builds use the first default host. Most getters append a
 * fixed path to that result, while the pay and promotion-link getters start from getBaseUrl, which
 * reads the account's auth info instead. Hosts are static fields set once in the static
 * initializer from FeatureFlags, so those flags must be set before this class is first loaded.
 */
package unnamed;

import android.text.TextUtils;

import com.drarobex.main.util.Signature;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiUrls
{
    /**
     * These fixed strings are decoded once at class load and do not depend on build flags, the
     * custom base or the account.
     */
    public static final String SUPPORT_URL = StringCipher.decrypt("",
            "");
    public static final String SHARE_URL = StringCipher.decrypt("", "");
    public static final String OFFICIAL_SITE = StringCipher.decrypt("", "");
    public static final String PRIVACY_POLICY_URL = StringCipher.decrypt("",
            "");
    public static final String USER_AGREEMENT_URL = StringCipher.decrypt("",
            "");
    public static final String HELP_URL = StringCipher.decrypt("", "");
    public static final String FAQ_URL = StringCipher.decrypt("", "");
    public static final String CONTACT_URL = StringCipher.decrypt("", "");
    /**
     * Copied once at class load, so later changes to FeatureFlags.devHostSuffix do not reach this
     * constant or baseHost.
     */
    public static final String DEV_HOST_SUFFIX = FeatureFlags.devHostSuffix;
    /**
     * Returned as is by resolveHost and getBaseUrl in dev and test builds, with no prefix check.
     */
    public static String baseHost;
    public static String[] defaultHosts;
    public static String backupHost;
    public static String fallbackUrl = StringCipher.decrypt("", "");

    static
    {
        baseHost = StringCipher.decrypt("", "");
        // Dev is checked before test, so a build with both flags set gets the dev host and dev
        // suffix; with neither flag set, the value decoded just above stays.
        if (FeatureFlags.isDevBuild)
        {
            baseHost = StringCipher.decrypt("", "") + DEV_HOST_SUFFIX;
        }
        else if (FeatureFlags.isTestBuild)
        {
            baseHost = StringCipher.decrypt("", "") + FeatureFlags.testHostSuffix;
        }

        // Filled in a fixed order; getDefaultHost reads only slot 0.
        defaultHosts = new String[6];
        defaultHosts[0] = StringCipher.decrypt("", "");
        defaultHosts[1] = StringCipher.decrypt("",
                "");
        defaultHosts[2] = StringCipher.decrypt("",
                "");
        defaultHosts[3] = StringCipher.decrypt("", "");
        defaultHosts[4] = StringCipher.decrypt("", "");
        defaultHosts[5] = StringCipher.decrypt("", "");

        backupHost = StringCipher.decrypt("",
                "");
    }

    public static String getAccountUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getBillingUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    // Fills the given params and returns a new map carrying their signature, the refresh token if any and a fixed entry
    public static Map signParams(Map paramMap)
    {
        // Null input gives null rather than an empty map, so callers must handle a null result.
        if (paramMap == null) {
            return null;
        }
        // Both calls add entries to the caller's map in place before signing, so the signature
        // covers the account and device fields too, and the caller's map is changed by this call.
        AccountManager.getInstance().fillParams(paramMap);
        DeviceParams.fill(App.getContext(), paramMap);

        // The returned map is separate from paramMap and does not carry the raw params: it holds
        // the fixed entry, the optional token and the signature computed from them.
        Map signedMap = new HashMap<>();
        signedMap.put(StringCipher.decrypt("", ""), StringCipher.decrypt("", ""));

        // The token entry is skipped when AppUtils.isEmptyString reports the token as empty, so
        // the map then has two entries instead of three.
        if (!AppUtils.isEmptyString(AccountManager.getInstance().getRefreshToken()))
        {
            signedMap.put(StringCipher.decrypt("", ""), AccountManager.getInstance().getRefreshToken());
        }
        // put last: where the keys read alike, the signed params are the entry that stays
        signedMap.put(StringCipher.decrypt("", ""), Signature.sign(paramMap));
        return signedMap;
    }

    public static String getBaseUrl()
    {
        // Dev and test builds return before the auth info is read.
        if (FeatureFlags.isDevBuild || FeatureFlags.isTestBuild) {
            return baseHost;
        }
        // Unlike resolveHost, this path ignores privacyAccepted and customBaseUrl; getAuthInfo
        // must return non-null here or startsWith would throw.
        String webBase = AccountManager.getInstance().getAuthInfo();
        // A value that already starts with the decoded prefix is returned unchanged; otherwise the
        // prefix is put in front, so the auth info may be stored with or without it.
        if (webBase.startsWith(StringCipher.decrypt("", ""))) {
            return webBase;
        }
        return StringCipher.decrypt("", "") + webBase;
    }

    public static String getShareInfoUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getRegisterUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getLogoutUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getUserInfoUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getPayOrderUrl()
    {
        return getBaseUrl() + StringCipher.decrypt("", "");
    }

    public static String getStaticPageUrl()
    {
        // Built on no host, so it stays the same across build flags, privacy state and custom
        // base.
        return StringCipher.decrypt("",
                "");
    }

    public static String getServerListUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getPayQueryUrl()
    {
        return getBaseUrl() + StringCipher.decrypt("", "");
    }

    public static String resolveHost()
    {
        // The custom base is used only when privacy is accepted and the value is non-empty; if
        // either check fails, the build flags choose between baseHost and the default host.
        if ((!AccountManager.privacyAccepted) || (TextUtils.isEmpty(AccountManager.customBaseUrl))) {
            if ((FeatureFlags.isDevBuild) || (FeatureFlags.isTestBuild)) {
                return baseHost;
            }
            return getDefaultHost();
        }
        String customUrl = AccountManager.customBaseUrl;
        // Same prefix rule as getBaseUrl: a custom value already carrying the prefix is returned
        // as is, and any other value gets it prepended.
        if (customUrl.startsWith(StringCipher.decrypt("", ""))) {
            return customUrl;
        }
        return StringCipher.decrypt("", "") + customUrl;
    }

    public static String getLotteryDrawUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getBindPhoneUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getVersionCheckUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getVerifyCodeUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getResetPasswordUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getBindEmailUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getDeviceListUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getInviteUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getRedeemUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getAppCatalogUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getConfigUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getAdConfigUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getCheckInUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getDefaultHost()
    {
        // Normalizes slot 0 with the same prefix rule, so the entry works whether it is stored
        // with or without the prefix.
        if (defaultHosts[0].startsWith(StringCipher.decrypt("", ""))) {
            return defaultHosts[0];
        }
        return StringCipher.decrypt("", "") + defaultHosts[0];
    }

    public static String getCircleDataUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getGuestLoginUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getPasswordLoginUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getRankUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getAccountInfoUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getNodeListUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getUserUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getSuffixListUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getRangeListUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getWithdrawHistoryUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getPromotionListUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getWithdrawUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getLotteryCountUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getUpdateUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getChangePasswordUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getStatUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getDownloadUrl()
    {
        return resolveHost() + StringCipher.decrypt("", "");
    }

    public static String getPromotionLinkUrl()
    {
        return getBaseUrl() + StringCipher.decrypt("", "");
    }

    /**
     * Recomputed on each call, so the result follows later changes to customBaseUrl and
     * privacyAccepted.
     */
    public static String getHost()
    {
        return resolveHost();
    }
}
