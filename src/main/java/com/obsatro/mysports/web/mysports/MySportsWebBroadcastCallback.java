/*
 * The three outcomes that MySportsWebBroadcastReceiver forwards from matching workout broadcast
 * actions.
 */
package com.obsatro.mysports.web.mysports;

public interface MySportsWebBroadcastCallback {
    void onWorkoutReloadCompleted();
    void onWorkoutReloadFailed();
    void onInvalidCredentials();
}
