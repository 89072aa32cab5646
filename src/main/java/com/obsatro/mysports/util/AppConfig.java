package com.obsatro.mysports.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obsatro.mysports.BuildConfig;

/**
 * Facts about the installed build, for the about page.
 */
public final class AppConfig {

    private static final String DEBUG_BUILD_TYPE = "debug";
    private static final String INTERNAL_BUILD_TYPE = "internal";

    private AppConfig() {
    }

    /**
     * The installed package's version name, or the built-in one if the package has none.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // Falls back below.
        }
        return versionName != null ? versionName : BuildConfig.VERSION_NAME;
    }

    public static boolean isDebug(Context context) {
        return DEBUG_BUILD_TYPE.equalsIgnoreCase(BuildConfig.BUILD_TYPE);
    }

    public static boolean isInternalRelease(Context context) {
        return INTERNAL_BUILD_TYPE.equals(BuildConfig.BUILD_TYPE);
    }
}
