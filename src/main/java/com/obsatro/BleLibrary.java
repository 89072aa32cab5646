/*
 * Library start-up: posts DISCONNECTED as the sticky connection state so subscribers get a state
 * at once, initializes the watch data, initializes and starts the ephemeris component with the
 * application, and stores the app version string.
 */
package com.obsatro;

import android.app.Application;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.ephemeris.EphemerisData;
import com.obsatro.ble.util.BleSharedPreferences;

import de.greenrobot.event.EventBus;

public class BleLibrary {

    public static void initLib(Application app, String appVersionString) {
        EventBus.getDefault().postSticky(BleDevice.BleDeviceConnectionState.DISCONNECTED);

        SportsWatchData.init();

        EphemerisData.init(app);
        EphemerisData.getInstance().start();

        BleSharedPreferences.setApplicationVersionString(appVersionString);
    }
}
