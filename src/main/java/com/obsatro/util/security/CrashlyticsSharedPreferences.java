package com.obsatro.util.security;

/**
 * The user's choice whether crash reports and usage events may be sent. Off until chosen, and
 * off while the store is not initialised yet.
 */
public final class CrashlyticsSharedPreferences {

    private static final String CRASHLYTICS_ENABLED = "crashlyticsEnabled";

    private CrashlyticsSharedPreferences() {
    }

    public static boolean isCrashlyticsEnabled() {
        final SecureSharedPreferences preferences = SecureSharedPreferences.getInstance();
        return preferences != null && preferences.getBoolean(CRASHLYTICS_ENABLED, false);
    }

    public static void setCrashlyticsEnabled(final boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(CRASHLYTICS_ENABLED, enabled).commit();
    }
}
