package com.drarobex.main.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import unnamed.App;

/**
 * The app's request signing and response decoding, and its integrity check.
 * A sealed text is Base64(content) "." Base64(SHA-256(content)), both URL-safe; the params travel as their JSON.
 */
public final class Signature {
    public static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static String sign(Map params) {
        byte[] json = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(json, FLAGS) + "." + Base64.encodeToString(digest(json), FLAGS);
    }

    // The content of a sealed response body; a body whose digest does not match is refused
    public static byte[] getDrarobexContent(String body) {
        int dot = body.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("unsealed body");
        }
        byte[] content = Base64.decode(body.substring(0, dot), FLAGS);
        if (!MessageDigest.isEqual(digest(content), Base64.decode(body.substring(dot + 1), FLAGS))) {
            throw new SecurityException("body digest mismatch");
        }
        return content;
    }

    // Digest of the app's signing certificates as installed ("" when there are none)
    public static String ga() {
        PackageInfo info = packageInfo(false);
        return info == null || info.signatures == null || info.signatures.length == 0
                ? "" : Base64.encodeToString(digest(info.signatures[0].toByteArray()), FLAGS);
    }

    // The APK on disk must carry the signers the app was installed with; an APK that can't be read passes
    public static boolean verify() {
        PackageInfo installed = packageInfo(false);
        PackageInfo archive = packageInfo(true);
        if (installed == null || archive == null || archive.signatures == null) {
            return true;
        }
        return Arrays.equals(installed.signatures, archive.signatures);
    }

    private static PackageInfo packageInfo(boolean fromApk) {
        Context context = App.getContext();
        if (context == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            return fromApk ? pm.getPackageArchiveInfo(context.getPackageCodePath(), PackageManager.GET_SIGNATURES)
                    : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
