/*
 * Application subclass that stores itself in a static field as soon as a base context is attached,
 * then picks a setup path on creation by comparing the current process name with the package name.
 * The main process initialises the SDKs and runs startup. Any other process, including one whose
 * name lookup returned null, runs channel-based init, sets a WebView data directory suffix on
 * Android P and later, and initialises the SDKs without startup.
 */
package com.drarobex.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import unnamed.AppHelper;
import unnamed.AppInit;
import unnamed.ChannelProvider;

public class DrarobexApplication extends Application {

    public static Application instance;

    /**
     * Scans the running app processes for the entry whose pid equals this process's pid and
     * returns its name. Returns null when the context is null or no entry matches.
     */
    public String getProcessName(Context context) {
        if (context == null) {
            return null;
        }

        ActivityManager manager = context.getSystemService(ActivityManager.class);

        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }

        return null;
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        // Assigned before AppHelper.init runs, so the static reference is already set when that
        // call receives it.
        instance = this;

        AppHelper.init(instance);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final String processName = getProcessName(this);

        if (!getPackageName().equals(processName)) {
            AppInit.init(this, ChannelProvider.getChannel(this));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From Android P a WebView data directory cannot be shared between processes of
                // one app, so each secondary process gets a suffix built from its own name.
                WebView.setDataDirectorySuffix(processName);
            }

            AppHelper.initSdks(this);
        } else {
            AppHelper.initSdks(this);

            AppHelper.startup();
        }
    }

}
