package com.obsatro.ble.device;

import android.os.Build;

import com.obsatro.ble.device.event.ToggleSyncNotification;
import com.obsatro.ble.service.AbstractFileTransferGattService;

import de.greenrobot.event.EventBus;

public class BleVersionHandler {

    /**
     * Acts only on API 18 (Android 4.3) and lower; on later versions both methods do nothing.
     * updateBleNotificationsForSync reverses both steps.
     */
    public static void updateBleNotificationsForTransfer(
            AbstractFileTransferGattService fileTransferGattService) {
        // Turn off the SYNC monitor and enable transfer notifications for Android 4.3 and lower
        if (Build.VERSION.SDK_INT <= 18) {
            // The sync monitor is switched off before transfer notifications are enabled.
            EventBus.getDefault().post(new ToggleSyncNotification(false));
            fileTransferGattService.enableTransferNotifications();
        }
    }

    public static void updateBleNotificationsForSync(
            AbstractFileTransferGattService fileTransferGattService) {
        // Turn on the SYNC monitor and disable transfer notifications for Android 4.3 and lower
        if (Build.VERSION.SDK_INT <= 18) {
            EventBus.getDefault().post(new ToggleSyncNotification(true));
            fileTransferGattService.disableTransferNotifications();
        }
    }

}
