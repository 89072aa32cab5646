/*
 * Stand-in for the Crashlytics kit (crash reporting service), which is not served by any package
 * registry reachable here. Only the members the app calls; everything goes to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(final int priority, final String tag, final String message) {
        Log.println(priority, tag, message);
    }

    public static void logException(final Throwable throwable) {
        Log.e(TAG, "Exception reported", throwable);
    }

    public static void setString(final String key, final String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(final CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
