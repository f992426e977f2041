/*
 * Keeps a static handle to the running Application so static code can ask whether the build is
 * debuggable. It also starts the utilcode library when the process starts.
 */
package com.dordetor.softstarsdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.blankj.utilcode.util.Utils;

/**
 * The application class. isDebug picks the SDK's test server for a debuggable build.
 */
public class AnalyticsApplication extends Application {
    private static AnalyticsApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // utilcodex tracks the top activity from here; its own manifest, which would do it, is not merged
        Utils.init(this);
    }

    public static boolean isDebug() {
        // Before onCreate has run, instance is null and this returns false, so a call made that
        // early picks the production host.
        return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
