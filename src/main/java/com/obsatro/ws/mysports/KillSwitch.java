/*
 * Decides, from an upgrade config JSON, whether to show an upgrade prompt for a watch. The
 * constructor takes the first usable entry among the app, device and platform keys and sets the
 * action, URL and dismissibility from it. triggerIfRequired then calls the callback when the
 * action needs it. For UPDATE_SOON it uses state stored per watch address, which save() writes
 * when the dialog is cancelled, so later prompts wait 1, 2, 7 and then 14 days.
 */
package com.obsatro.ws.mysports;

import android.app.Dialog;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.util.security.SecureSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class KillSwitch {

    public static final String TAG = "KillSwitch";

    private static final String KEY_APP_UPGRADE = "info:app_upgrade";
    private static final String KEY_DEVICE_UPGRADE = "info:device_upgrade";
    private static final String KEY_PLATFORM_UPGRADE = "info:platform_upgrade";
    private static final String KEY_UPGRADE_REQUIRED = "upgrade_required";
    private static final String KEY_UPGRADE_ADVICE = "upgrade_advice";
    private static final long DAY = 24 * 60 * 60 * 1000;
    /**
     * Days to wait before the next UPDATE_SOON prompt, indexed by mCurrentSchedule; save() stops
     * the index at the last entry, so prompts settle at every 14 days.
     */
    private static final int[] RETRY_SCHEDULE = new int[] { 1, 2, 7, 14 };

    public enum UpgradeAction {
        NONE, UPDATE_SOON, UPDATE_NOW, UPDATE_INFO
    }

    private UpgradeAction mUpgradeAction = UpgradeAction.NONE;
    private String mUpgradeURL = null;
    private boolean mShowDismissButton = false;
    /**
     * These two matter only in a copy read back by getSavedSwitch, because save() sets the time
     * and moves the index from -1 to at least 0 before storing.
     */
    private long mSaveTime = Long.MAX_VALUE;
    private int mCurrentSchedule = -1;
    private String mWatchAddress;

    public KillSwitch(final String configJSON, final String watchAddress) {
        mWatchAddress = watchAddress;
        try {
            final JSONObject configObj = new JSONObject(configJSON);
            boolean isSet = false;
            // The || short-circuits, so the first key that succeeds wins and later keys are never
            // read; an entry whose action is NONE also counts as success and hides the rest.
            isSet = isSet || canCreateSwitchWithKey(KEY_APP_UPGRADE, configObj);
            isSet = isSet || canCreateSwitchWithKey(KEY_DEVICE_UPGRADE, configObj);
            isSet = isSet || canCreateSwitchWithKey(KEY_PLATFORM_UPGRADE, configObj);
            if (!isSet) {
                Logger.error(TAG, "No upgrade information found in config json");
            }
        } catch (JSONException e) {
            Logger.exception(e);
            // Malformed JSON is fatal; a well-formed config with no usable entry only logs and
            // leaves the action NONE, so nothing triggers.
            throw new IllegalStateException("Cannot create a kill switch object with an invalid json string.");
        }
    }

    private boolean canCreateSwitchWithKey(final String key, final JSONObject configObj) {
        JSONObject infoJSON;
        try {
            infoJSON = configObj.getJSONObject(key);
        } catch (JSONException e) {
            Logger.exception(e);
            return false;
        }
        try {
            final String upgradeAction = infoJSON.getString(KEY_UPGRADE_REQUIRED);
            try {
                // valueOf needs the exact, case-sensitive constant name such as UPDATE_SOON;
                // anything else resets the action to NONE and lets the next key be tried.
                mUpgradeAction = UpgradeAction.valueOf(upgradeAction);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, StringHelper.join("Unknown upgrade action: ", upgradeAction));
                mUpgradeAction = UpgradeAction.NONE;
                return false;
            }
        } catch (JSONException e) {
            Logger.error(TAG, StringHelper.join("No mapping found for key: ", KEY_UPGRADE_REQUIRED));
            mUpgradeAction = UpgradeAction.NONE;
            return false;
        }

        try {
            mUpgradeURL = infoJSON.getString(KEY_UPGRADE_ADVICE);
        } catch (JSONException e) {
            Logger.error(TAG, "Unable to get upgrade url");
            // A missing URL disqualifies only real actions; with NONE the entry is still accepted
            // and the URL keeps its previous value.
            if (mUpgradeAction != UpgradeAction.NONE) {
                mUpgradeAction = UpgradeAction.NONE;
                return false;
            }
        }

        // isCancelable is true only for UPDATE_SOON and UPDATE_INFO.
        mShowDismissButton = mUpgradeAction != UpgradeAction.UPDATE_NOW && mUpgradeAction != UpgradeAction.NONE;
        return true;
    }

    public boolean triggerIfRequired(final Dialog dialog, final TriggerCallback callback) {
        boolean trigger = false;
        final long currentTime = System.currentTimeMillis();
        // The back key and outside touches no longer cancel the dialog; when it is cancelled,
        // save() stores the retry state for UPDATE_SOON and does nothing for other actions.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                KillSwitch.this.save();
            }
        });

        final KillSwitch savedSwitch = getSavedSwitch();
        // The saved entry is keyed by this watch address, so it normally carries the same address;
        // when the addresses differ, nothing triggers.
        if (savedSwitch == null || savedSwitch.mWatchAddress.equals(mWatchAddress)) {
            if (mUpgradeAction == UpgradeAction.UPDATE_NOW) {
                trigger = true;
                callback.openKillView(this);
            } else if (mUpgradeAction == UpgradeAction.UPDATE_SOON) {
                if (savedSwitch == null
                        || currentTime - savedSwitch.mSaveTime > DAY * RETRY_SCHEDULE[savedSwitch.mCurrentSchedule]) {
                    trigger = true;

                    if (savedSwitch != null) {
                        mCurrentSchedule = savedSwitch.mCurrentSchedule;
                    }
                    callback.openKillView(this);
                }
            } else if (mUpgradeAction == UpgradeAction.UPDATE_INFO) {
                trigger = true;
                callback.openKillView(this);
            }
        }

        // The stored entry is removed only after openKillView returns, so the wait starts over
        // unless a later cancel stores it again; UPDATE_INFO keeps any stored entry.
        if (trigger) {
            if (mUpgradeAction == UpgradeAction.UPDATE_SOON || mUpgradeAction == UpgradeAction.UPDATE_NOW) {
                unSave();
            }
        }
        return trigger;
    }

    public boolean isCancelable() {
        return mShowDismissButton;
    }

    public String getUpgradeURL() {
        return mUpgradeURL;
    }

    /**
     * Returns null when nothing is stored for this watch address; otherwise Gson builds a separate
     * object from the stored JSON.
     */
    public KillSwitch getSavedSwitch() {
        final Gson gson = new GsonBuilder().serializeNulls().create();
        KillSwitch savedSwitch = null;
        final SecureSharedPreferences sharedPreferences = SecureSharedPreferences.getInstance();
        final String switchString = sharedPreferences.getString(getSaveKey(), null);
        if (switchString != null) {
            savedSwitch = gson.fromJson(switchString, KillSwitch.class);
        }
        return savedSwitch;
    }

    public void save() {
        // Only UPDATE_SOON stores anything, and the index stops at RETRY_SCHEDULE.length - 1,
        // which is 3.
        if (mUpgradeAction == UpgradeAction.UPDATE_SOON) {
            mSaveTime = System.currentTimeMillis();
            if (mCurrentSchedule < RETRY_SCHEDULE.length - 1) {
                mCurrentSchedule++;
            }
            final SecureSharedPreferences sharedPreferences = SecureSharedPreferences.getInstance();
            sharedPreferences.edit().putString(getSaveKey(), toString()).commit();
        }
    }

    public void unSave() {
        final SecureSharedPreferences sharedPreferences = SecureSharedPreferences.getInstance();
        sharedPreferences.edit().remove(getSaveKey()).commit();
    }

    private String getSaveKey() {
        // There is one entry per watch address, so two watches keep separate retry states.
        final String saveKey = StringHelper.join("KillSwitch", "_", mWatchAddress);
        return saveKey;
    }

    @Override
    public String toString() {
        final Gson gson = new GsonBuilder().serializeNulls().create();
        final String objStr = gson.toJson(this, KillSwitch.class);
        return objStr;
    }

    /**
     * The caller shows the upgrade view here, reading the URL and isCancelable from the switch it
     * receives.
     */
    public interface TriggerCallback {
        public void openKillView(final KillSwitch killSwitch);
    }
}
