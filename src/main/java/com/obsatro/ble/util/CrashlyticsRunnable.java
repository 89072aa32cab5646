/*
 * Reports a named event, tagged with the current watch's revisions, to the Crashlytics Answers log
 * when run. Device information is read from BleSharedPreferences at run time, not at construction,
 * so the event describes whichever watch is current then. A null string does nothing, and missing
 * device information only logs an error.
 */
package com.obsatro.ble.util;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

public final class CrashlyticsRunnable implements Runnable {
    public static final String TAG = "CrashlyticsRunnable";

    private String mCrashlyticsString;

    public CrashlyticsRunnable(String crashlyticsString) {
        mCrashlyticsString = crashlyticsString;
    }

    @Override
    public void run() {
        if (mCrashlyticsString != null) {
            DeviceInformationObject devInfObj = BleSharedPreferences.getCurrentWatchDeviceInformation();
            if (devInfObj != null) {
                Logger.debug(TAG, "Crashlytics request: " + StringHelper.join(devInfObj.getSoftwareRevision(), " ", devInfObj.getHardwareRevision(), " ") + mCrashlyticsString);

                CustomEvent customEvent = new CustomEvent(mCrashlyticsString);
                // The attribute key is built from the hardware revision and its value is the
                // software revision, so events from different hardware land under different keys.
                customEvent.putCustomAttribute(StringHelper.join("PID - ", devInfObj.getHardwareRevision()), devInfObj.getSoftwareRevision());
                AnswersEventHelper.logEvent(customEvent);
            } else {
                Logger.error(TAG, "DeviceInformationObject is null");
            }
        }
    }
}
