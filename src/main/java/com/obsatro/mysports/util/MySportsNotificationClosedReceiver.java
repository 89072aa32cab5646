/*
 * Handles the broadcast sent when the user taps a MySports notification, restarting the home
 * screen only if the app-paused extra is true.
 */
package com.obsatro.mysports.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obsatro.mysports.gui.HomeActivity;

/**
 * Handle intent from notification close
 */
public class MySportsNotificationClosedReceiver extends BroadcastReceiver {
    public final static String APP_IS_PAUSED_PARAM = "appIsPausedParam";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The connection and progress notifications send no extra, so this defaults to false and
        // nothing happens.
        boolean appIsPaused = intent.getBooleanExtra(APP_IS_PAUSED_PARAM, false);
        if (appIsPaused) {
            // makeRestartActivityTask adds FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK,
            // which lets a receiver context start the activity and clears the existing task.
            final Intent intentActivity = Intent.makeRestartActivityTask(new ComponentName(context, HomeActivity.class));
            context.startActivity(intentActivity);
        }
    }
}
