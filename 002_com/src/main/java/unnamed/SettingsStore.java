/*
 * Keeps the app's private preferences file, named after the package, behind one lazily made shared
 * instance. Each read catches ClassCastException and hands back the caller's default. Each put
 * opens its own editor and applies it in the background. The save methods instead share one
 * pending editor that stays open across calls until commit() writes it synchronously and clears
 * it. A save made after a commit starts a new batch.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings on SharedPreferences. put* writes at once; save* gathers values until
 * commit(). A value stored under a key with another type reads as the default.
 */
public class SettingsStore {
    /**
     * Made on first use by getInstance, which is synchronized so that threads racing on the first
     * call all get the same object.
     */
    private static SettingsStore instance;

    /**
     * The one editor every save call writes into. It is null while no batch is open, and commit()
     * sets it back to null.
     */
    private SharedPreferences.Editor pending;

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Looked up again on every call through AppHelper's application, so no read or write works
     * before that application exists.
     */
    private static SharedPreferences prefs() {
        Context context = AppHelper.getApplication();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        try {
            return prefs().getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public int getInt(String key, int def) {
        try {
            return prefs().getInt(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            return prefs().getLong(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            return prefs().getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Opens a batch editor on the first save after a commit. It is synchronized with commit(), so
     * two threads can't each create their own editor.
     */
    private synchronized SharedPreferences.Editor editor() {
        if (pending == null) {
            pending = prefs().edit();
        }
        return pending;
    }

    public void saveString(String key, String value) {
        editor().putString(key, value);
    }

    public void saveInt(String key, int value) {
        editor().putInt(key, value);
    }

    public void saveLong(String key, long value) {
        editor().putLong(key, value);
    }

    public void saveBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    /**
     * With no saves since the last commit this does nothing. Otherwise the batch is written on the
     * calling thread before it returns.
     */
    public synchronized void commit() {
        if (pending != null) {
            pending.commit();
            pending = null;
        }
    }
}
