/*
 * Receives broadcasts for three workout-related actions and calls the matching method of the
 * callback supplied at construction. getIntentFilter registers the same action strings that
 * onReceive compares, so both lists must change together.
 */
package com.obsatro.mysports.web.mysports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obsatro.util.Logger;

public class MySportsWebBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MySportsWebBroadcastReciever";

    private MySportsWebBroadcastCallback mMySportsWebBroadcastCallback;

    public MySportsWebBroadcastReceiver(MySportsWebBroadcastCallback mySportsWebBroadcastCallback) {
        this.mMySportsWebBroadcastCallback = mySportsWebBroadcastCallback;
    }

    /**
     * Builds a new filter on each call, covering only the three actions handled in onReceive.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obsatro.mysports.web.ACTION_WORKOUTS_UPDATED");
        intentFilter.addAction("com.obsatro.mysports.web.ACTION_WORKOUTS_UPDATE_FAILED");
        intentFilter.addAction("com.obsatro.mysports.web.ACTION_INVALID_CREDENTIALS");
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver's hash code tells apart log lines from separate registered instances.
        Logger.info(TAG, "Received broadcast: " + intent.getAction() + " receiver hash: " + hashCode());

        // Each action is matched by exact string comparison; any other action is logged and
        // otherwise ignored.
        if (intent.getAction().equals("com.obsatro.mysports.web.ACTION_WORKOUTS_UPDATED")) {
            mMySportsWebBroadcastCallback.onWorkoutReloadCompleted();
        } else if (intent.getAction().equals("com.obsatro.mysports.web.ACTION_WORKOUTS_UPDATE_FAILED")) {
            mMySportsWebBroadcastCallback.onWorkoutReloadFailed();
        } else if (intent.getAction().equals("com.obsatro.mysports.web.ACTION_INVALID_CREDENTIALS")) {
            mMySportsWebBroadcastCallback.onInvalidCredentials();
        }
    }
}
