/*
 * Wraps the app's persisted settings and state in static getters and setters. The crash-reporting
 * switch is delegated to CrashlyticsSharedPreferences, and every other key goes through the
 * SecureSharedPreferences singleton. Writes use commit, so a setter returns only after the value
 * is written. Timestamps are epoch milliseconds, and most timestamp getters return
 * DEFAULT_LONG_VALUE when nothing was saved. A few setters skip the write when the value is
 * unchanged, and one also reports to Answers analytics.
 */
package com.obsatro.mysports.util;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.util.Logger;
import com.obsatro.util.security.CrashlyticsSharedPreferences;
import com.obsatro.util.security.SecureSharedPreferences;
import com.obsatro.ws.model.User;

import java.util.Date;

/**
 * A utility class to read and write information from MySports application's SharedPreferences.
 */
public class MySportsSharedPreferences {
    private static final String TAG = "MySportsSharedPreferences";
    private static final String LICENSE_CHECKED = "licenseChecked";
    private static final String USER_AUTH_TOKEN = "userAuthToken";
    private static final String USER_AUTH_SCHEME = "userAuthScheme";
    private static final String CURRENT_USER = "current_user";
    private static final String CURRENT_USER_EMAIL  = "userEmail";
    private static final String PHONE_NOTIFICATIONS_ENABLED ="phoneNotificationsEnabled";
    public static final String LAST_PAIRED_TIME = "lastPairedTime";
    public static final String LAST_PAIRING_FAILURE_ERROR_TIME = "lastPairingFailureTime";
    /**
     * Marks a timestamp that was never saved or was cleared. PairingErrorManager both writes it
     * and compares against it to decide whether pairing is blocked.
     */
    public static final int DEFAULT_LONG_VALUE = -1;
    private static final String DISMISSED_BODY_COMPOSITION_CARD_TIMESTAMP = "dismissedBodyCompositionCardTimeStamp";
    private static final String SPORT_GOAL_CARD_DISMISSED_TIME = "sportGoalCardDismissed";
    private static final String EMPTY_BODY_COMPOSITION_CARD_DISMISSED_TIME = "emptyBodyCompositionCardDismissed";
    private static final String FIRMWARE_UPDATE_AVAILABLE_DISMISSED_TIME = "firmwareUpdateAvailableDismissed";
    private static final String FIRMWARE_UPDATE_AVAILABLE_DISMISSED_DEVICE_SN = "firmwareUpdateAvailableDismissedDeviceSn";
    private static final String BODY_GOAL_CARD_DISMISSED_TIME = "bodyGoalCardDismissed";
    private static final String FASTNET_MIGRATION_MESSAGE_DISCARDED_TIMESTAMP = "fastnet_migration_message_discarded_timestamp";
    private static final String FASTNET_MIGRATION_MESSAGE_DISCARDED_COUNT = "fastnet_migration_message_discarded_count";
    private static final String FASTNET_MIGRATION_ROLLOUT_ACTIVE = "fastnet_migration_rollout_active";
    private static final String FASTNET_MIGRATION_ROLLOUT_DONE = "fastnet_migration_rollout_done";
    private static final String FASTNET_MIGRATION_ROLLOUT_GOLF_SELECTED = "fastnet_migration_rollout_golf_selected";
    private static final String FASTNET_MIGRATION_PLAYSTORE_INSTALLED = "fastnet_migration_playstore_installed";

    private static final String FASTNET_MIGRATION_MESSAGE_FULL_SCREEN_PERMANENT = "fastnet_migration_message_full_screen_permanent";

    private static final String MIGRATION_STARTED = "migrationStarted";
    private static final String MIGRATION_FINISHED = "migrationFinished";

    private static final String USER_MIGRATED_TO_FASTNET = "userMigratedToFastnet";

    private static final String DEVICE_PICKER_FLOW_ACTIVE = "device_picker_flow_active";

    /**
     * Private, so the class is used only through its static methods.
     */
    private MySportsSharedPreferences() {
    }

    /**
     * The key is a literal shared with the setter and must match it. The getter returns 1 when
     * nothing is stored.
     */
    public static int getUploadActivitiesNetworkSettings() {
        return SecureSharedPreferences.getInstance().getInt("UploadActivities", 1);
    }

    public static void setUploadActivitiesNetworkSettings(int networkChoice) {
        // Reading first avoids a commit when the choice already matches, including a choice of 1
        // when nothing has been stored yet.
        int oldValue = getUploadActivitiesNetworkSettings();
        if (oldValue != networkChoice) {
            SecureSharedPreferences.getInstance().edit().putInt("UploadActivities", networkChoice).commit();
        }
    }

    /**
     * Stored apart from every other value in this class, through CrashlyticsSharedPreferences.
     */
    public static void setCrashlyticsEnabled(boolean isEnabled){
        CrashlyticsSharedPreferences.setCrashlyticsEnabled(isEnabled);
    }

    public static boolean isCrashlyticsEnabled() {
        return CrashlyticsSharedPreferences.isCrashlyticsEnabled();
    }

    public static boolean isLicenseValidated() {
        return SecureSharedPreferences.getInstance().getBoolean(LICENSE_CHECKED, false);
    }

    /**
     * Returns commit's result, which is true when the value reached persistent storage.
     */
    public static boolean setLicenseValid(boolean status) {
        return SecureSharedPreferences.getInstance().edit().putBoolean(LICENSE_CHECKED, status).commit();
    }

    public static String getUserAuthorizationToken() {
        return SecureSharedPreferences.getInstance().getString(USER_AUTH_TOKEN, null);
    }

    public static void setUserAuthorizationToken(String token) {
        Logger.info(TAG, "debugLog: setUserAuthorizationToken");
        // Setting null is possible to clear the token.
        String oldToken = getUserAuthorizationToken();
        // Writes only when the values differ, with null treated as a value. Null to null and "a"
        // to "a" are skipped, null to "b" stores "b", and "a" to null removes the key so the
        // getter returns null again.
        if (((oldToken != null) || (token != null)) && ((oldToken == null)|| (!oldToken.equals(token)))) {
            if (token == null) {
                SecureSharedPreferences.getInstance().edit().remove(USER_AUTH_TOKEN).commit();
            } else {
                SecureSharedPreferences.getInstance().edit().putString(USER_AUTH_TOKEN, token).commit();
            }
        }
    }

    public static String getUserAuthorizationScheme() {
        return SecureSharedPreferences.getInstance().getString(USER_AUTH_SCHEME, null);
    }

    public static void setUserAuthorizationScheme(String scheme) {
        Logger.info(TAG, "debugLog: setUserAuthorizationScheme = " + scheme);
        String oldScheme = getUserAuthorizationScheme();
        // Unlike the token setter, an unchanged scheme (including null to null) is reported
        // through Logger.exception, and nothing is written.
        if ((oldScheme == null) && (scheme == null)) {
            Logger.exception(new Throwable("AuthorizationScheme not being set. The old and the new one are null."));
        } else if ((oldScheme != null) && (oldScheme.equals(scheme))) {
            Logger.exception(new Throwable("AuthorizationScheme not being set. The new one is null."));
        } else {
            // A null scheme that differs from a stored one removes the key.
            if (scheme == null) {
                SecureSharedPreferences.getInstance().edit().remove(USER_AUTH_SCHEME).commit();
            } else {
                SecureSharedPreferences.getInstance().edit().putString(USER_AUTH_SCHEME, scheme).commit();
            }
        }
    }

    /**
     * The user is stored as its toString form and read back with User.fromString, so those two
     * must stay compatible; null removes the entry.
     */
    public static void setUser(User user) {
        if (user != null) {
            SecureSharedPreferences.getInstance().edit().putString(CURRENT_USER, user.toString()).commit();
        } else {
            SecureSharedPreferences.getInstance().edit().remove(CURRENT_USER).commit();
        }
    }

    public static User getUser() {
        User user = null;
        // With no stored user the string is null, fromString is not called and the method returns
        // null.
        String userStr = SecureSharedPreferences.getInstance().getString(CURRENT_USER, null);
        if (userStr != null){
            user = User.fromString(userStr);
        }

        return user;
    }

    public static void setUserEmail(String userEmail) {
        if (userEmail != null) {
            SecureSharedPreferences.getInstance().edit().putString(CURRENT_USER_EMAIL, userEmail).commit();
        } else {
            SecureSharedPreferences.getInstance().edit().remove(CURRENT_USER_EMAIL).commit();
        }
    }

    public static String getUserEmail() {
        return SecureSharedPreferences.getInstance().getString(CURRENT_USER_EMAIL, null);
    }

    public static void setPhoneNotificationsEnabled(boolean isEnabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(PHONE_NOTIFICATIONS_ENABLED, isEnabled).commit();
        // The analytics event is logged on every call, even when the stored value does not change,
        // with the new value sent as the string "true" or "false".
        CustomEvent customEvent = new CustomEvent("Changed Phone to Watch smart notification settings");
        customEvent.putCustomAttribute("value", isEnabled ? "true" : "false");
        Answers.getInstance().logCustom(customEvent);
    }

    public static boolean arePhoneNotificationsEnabled() {
        return SecureSharedPreferences.getInstance().getBoolean(PHONE_NOTIFICATIONS_ENABLED, false);
    }

    /**
     * Stores the current wall-clock time; getLastPairedTimeMilis returns -1 until the first save.
     */
    public static void savePairingDate() {
        SecureSharedPreferences.getInstance().edit().putLong(LAST_PAIRED_TIME, System.currentTimeMillis()).commit();
    }

    public static long getLastPairedTimeMilis() {
        return SecureSharedPreferences.getInstance().getLong(LAST_PAIRED_TIME, DEFAULT_LONG_VALUE);
    }

    /**
     * PairingErrorManager writes the current time here to start a one-hour block and writes
     * DEFAULT_LONG_VALUE to lift it.
     */
    public static void saveLastPairingFailureTimeMilis(long lastPairingFailureTime) {
        SecureSharedPreferences.getInstance().edit().putLong(LAST_PAIRING_FAILURE_ERROR_TIME, lastPairingFailureTime).commit();
    }

    public static long getLastPairingFailureTimeMilis() {
        return SecureSharedPreferences.getInstance().getLong(LAST_PAIRING_FAILURE_ERROR_TIME, DEFAULT_LONG_VALUE);
    }

    public static void saveDismissedBodyCompositionCardTimeStamp(long timeStampMillis) {
        SecureSharedPreferences.getInstance().edit().putLong(DISMISSED_BODY_COMPOSITION_CARD_TIMESTAMP, timeStampMillis).commit();
    }

    public static long getDismissedBodyCompositionCardTimeStamp() {
        return SecureSharedPreferences.getInstance().getLong(DISMISSED_BODY_COMPOSITION_CARD_TIMESTAMP, DEFAULT_LONG_VALUE);
    }

    /**
     * Each "Now" setter records the dismissal moment as the current time, and the matching getter
     * returns -1 if the card was never dismissed.
     */
    public static void setHideNoSportGoalNow() {
        SecureSharedPreferences.getInstance().edit().putLong(SPORT_GOAL_CARD_DISMISSED_TIME, System.currentTimeMillis()).commit();
    }

    public static long getHiddenNoSportGoalTime() {
        return SecureSharedPreferences.getInstance().getLong(SPORT_GOAL_CARD_DISMISSED_TIME, DEFAULT_LONG_VALUE);
    }

    public static void setHideEmptyBodyCompositionCardNow() {
        SecureSharedPreferences.getInstance().edit().putLong(EMPTY_BODY_COMPOSITION_CARD_DISMISSED_TIME, System.currentTimeMillis()).commit();
    }

    public static long getHiddenEmptyBodyCompositionCardTime() {
        return SecureSharedPreferences.getInstance().getLong(EMPTY_BODY_COMPOSITION_CARD_DISMISSED_TIME, DEFAULT_LONG_VALUE);
    }

    public static void setHideNoBodyGoalNow() {
        SecureSharedPreferences.getInstance().edit().putLong(BODY_GOAL_CARD_DISMISSED_TIME, System.currentTimeMillis()).commit();
    }

    public static long getHiddenNoBodyGoalTime() {
        return SecureSharedPreferences.getInstance().getLong(BODY_GOAL_CARD_DISMISSED_TIME, DEFAULT_LONG_VALUE);
    }

    public static void setHideFirmwareUpdateAvailableNow() {
        SecureSharedPreferences.getInstance().edit().putLong(FIRMWARE_UPDATE_AVAILABLE_DISMISSED_TIME, System.currentTimeMillis()).commit();
    }

    public static long getHiddenFirmwareUpdateAvailableTime() {
        return SecureSharedPreferences.getInstance().getLong(FIRMWARE_UPDATE_AVAILABLE_DISMISSED_TIME, DEFAULT_LONG_VALUE);
    }

    public static void setUserMigratedToFastnet(boolean migrated) {
        SecureSharedPreferences.getInstance().edit().putBoolean(USER_MIGRATED_TO_FASTNET, migrated).commit();
    }

    public static boolean getUserMigratedToFastnet() {
        return SecureSharedPreferences.getInstance().getBoolean(USER_MIGRATED_TO_FASTNET, false);
    }

    /**
     * Null removes the stored serial number, so the getter returns null afterwards.
     */
    public static void setHiddenFirmwareUpdateAvailableDeviceSn(String deviceSn) {
        if (deviceSn == null) {
            SecureSharedPreferences.getInstance().edit().remove(FIRMWARE_UPDATE_AVAILABLE_DISMISSED_DEVICE_SN).commit();
            return;
        }

        SecureSharedPreferences.getInstance().edit().putString(FIRMWARE_UPDATE_AVAILABLE_DISMISSED_DEVICE_SN, deviceSn).commit();
    }

    public static String getHiddenFirmwareUpdateAvailableDeviceSn() {
        return SecureSharedPreferences.getInstance().getString(FIRMWARE_UPDATE_AVAILABLE_DISMISSED_DEVICE_SN, null);
    }

    /**
     * Stores the current time. The overload below needs a non-null date, because calling getTime
     * on null throws a NullPointerException.
     */
    public static void setFastnetMessageDiscardedTimestamp() {
        SecureSharedPreferences.getInstance().edit().putLong(FASTNET_MIGRATION_MESSAGE_DISCARDED_TIMESTAMP, (new Date()).getTime()).commit();
    }

    public static void setFastnetMessageDiscardedTimestamp(Date date) {
        SecureSharedPreferences.getInstance().edit().putLong(FASTNET_MIGRATION_MESSAGE_DISCARDED_TIMESTAMP, date.getTime()).commit();
    }

    public static long getFastnetMessageDiscardedTimestamp() {
        // Defaults to 0 rather than DEFAULT_LONG_VALUE, so with no recorded dismissal callers get
        // the epoch start.
        return SecureSharedPreferences.getInstance().getLong(FASTNET_MIGRATION_MESSAGE_DISCARDED_TIMESTAMP, 0);
    }

    public static void resetFastnetMessageDiscardedCount() {
        SecureSharedPreferences.getInstance().edit().putInt(FASTNET_MIGRATION_MESSAGE_DISCARDED_COUNT, 0).commit();
    }

    public static void incrementFastnetMessageDiscardedCount() {
        // Read, add one and write are separate steps. With no stored count the first call stores 1
        // and the next stores 2, until the reset writes 0.
        int currentCount = getFastnetMessageDiscardedCount();
        currentCount++;
        SecureSharedPreferences.getInstance().edit().putInt(FASTNET_MIGRATION_MESSAGE_DISCARDED_COUNT, currentCount).commit();
    }

    public static int getFastnetMessageDiscardedCount() {
        return SecureSharedPreferences.getInstance().getInt(FASTNET_MIGRATION_MESSAGE_DISCARDED_COUNT, 0);
    }

    public static void setFastnetMigrationFullScreenPermanent(boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(FASTNET_MIGRATION_MESSAGE_FULL_SCREEN_PERMANENT, enabled).commit();
    }

    public static boolean getFastnetMigrationFullScreenPermanent() {
        return SecureSharedPreferences.getInstance().getBoolean(FASTNET_MIGRATION_MESSAGE_FULL_SCREEN_PERMANENT, false);
    }

    public static void setMigrationStarted(boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(MIGRATION_STARTED, enabled).commit();
    }

    public static boolean isMigrationStarted() {
        return SecureSharedPreferences.getInstance().getBoolean(MIGRATION_STARTED, false);
    }

    public static void setMigrationFinished(boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(MIGRATION_FINISHED, enabled).commit();
    }

    public static boolean isMigrationFinished() {
        return SecureSharedPreferences.getInstance().getBoolean(MIGRATION_FINISHED, false);
    }

    public static boolean getFastnetMigrationRolloutActive() {
        return SecureSharedPreferences.getInstance().getBoolean(FASTNET_MIGRATION_ROLLOUT_ACTIVE, false);
    }

    public static void setFastnetMigrationRolloutActive(boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(FASTNET_MIGRATION_ROLLOUT_ACTIVE, enabled).commit();
    }

    public static boolean getFastnetMigrationRolloutDone() {
        return SecureSharedPreferences.getInstance().getBoolean(FASTNET_MIGRATION_ROLLOUT_DONE, false);
    }

    public static void setFastnetMigrationRolloutDone(boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(FASTNET_MIGRATION_ROLLOUT_DONE, enabled).commit();
    }

    public static boolean getFastnetMigrationRolloutGolfSelected() {
        return SecureSharedPreferences.getInstance().getBoolean(FASTNET_MIGRATION_ROLLOUT_GOLF_SELECTED, false);
    }

    public static void setFastnetMigrationRolloutGolfSelected(boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(FASTNET_MIGRATION_ROLLOUT_GOLF_SELECTED, enabled).commit();
    }

    public static void setFastnetMigrationPlaystoreInstalled(boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(FASTNET_MIGRATION_PLAYSTORE_INSTALLED, enabled).commit();
    }

    public static boolean isPlaystoreInstalled() {
        // Defaults to true, unlike the other flags here, so an unset value counts as installed.
        return SecureSharedPreferences.getInstance().getBoolean(FASTNET_MIGRATION_PLAYSTORE_INSTALLED, true);
    }

    public static void setDevicePickerFlowActive(boolean isFirstTimeUse) {
        // Stores the argument as the device picker flow flag; the getter returns false until the
        // flag is set.
        SecureSharedPreferences.getInstance().edit().putBoolean(DEVICE_PICKER_FLOW_ACTIVE, isFirstTimeUse).commit();
    }

    public static boolean isDevicePickerFlowActive() {
        return SecureSharedPreferences.getInstance().getBoolean(DEVICE_PICKER_FLOW_ACTIVE, false);
    }
}
