/*
 * Asks listeners to turn sync notification on or off, per the flag shouldEnable returns.
 */
package com.obsatro.ble.device.event;

public class ToggleSyncNotification {
    private boolean mEnable;

    public ToggleSyncNotification(boolean enable) {
        this.mEnable = enable;
    }

    public boolean shouldEnable() {
        return mEnable;
    }
}
