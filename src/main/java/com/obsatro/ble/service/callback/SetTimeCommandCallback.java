/*
 * Callback told whether a set-time command succeeded.
 */
package com.obsatro.ble.service.callback;

public interface SetTimeCommandCallback {

    void onTimeSetCommandCompleted(boolean success);
}
