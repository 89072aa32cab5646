/*
 * Carries a battery reading. The success flag starts false, and the level reads 100 percent until
 * setBatteryLevelPercent is called.
 */
package com.obsatro.ble.service.model;

import java.io.Serializable;

public class BatteryLevelObject implements Serializable {

    private static final long serialVersionUID = 1943911188847027800L;

    private boolean mIsSuccessful;

    private int mBatteryLevelPercent = 100;

    public boolean isSuccessful() {
        return mIsSuccessful;
    }

    public void setIsSuccessful(boolean isSuccessful) {
        mIsSuccessful = isSuccessful;
    }

    public int getBatteryLevelPercent() {
        return mBatteryLevelPercent;
    }

    public void setBatteryLevelPercent(int batteryLevelPercent) {
        mBatteryLevelPercent = batteryLevelPercent;
    }
}
