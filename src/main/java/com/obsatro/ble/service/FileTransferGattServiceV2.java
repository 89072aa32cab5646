/*
 * Identifies the V2 file transfer service by its fixed UUID, while the transfer behaviour comes
 * from AbstractFileTransferGattService. getServiceUuid reports the UUID to the base class,
 * isFileTransferGattService checks a discovered service against it, and uuidToString gives it as
 * plain hex.
 */
package com.obsatro.ble.service;

import android.bluetooth.BluetoothGattService;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.service.callback.FileTransferServiceCallback;
import com.obsatro.ble.service.callback.SetTimeCommandCallback;

import java.util.UUID;

/**
 * Describes the file transfer GATT Service of the V2 hardware.
 */
public class FileTransferGattServiceV2 extends AbstractFileTransferGattService {

    public static final UUID UUID_SERVICE_FILE_TRANSFER_V2 = UUID.fromString("b993bf90-81e1-11e4-b4a9-0800200c9a66");

    public FileTransferGattServiceV2(BleDevice btDevice, FileTransferServiceCallback fileTransferServiceCallback,
                                     SetTimeCommandCallback setTimeCommandCallback) {
        super(btDevice, fileTransferServiceCallback, setTimeCommandCallback);
    }

    @Override
    protected UUID getServiceUuid() {
        return UUID_SERVICE_FILE_TRANSFER_V2;
    }

    public static boolean isFileTransferGattService(BluetoothGattService service) {
        boolean result = false;
        // Matches only the V2 UUID, so a V1 service returns false here; the service must be
        // non-null.
        if (service.getUuid().equals(FileTransferGattServiceV2.UUID_SERVICE_FILE_TRANSFER_V2)) {
            result = true;
        }
        return result;
    }

    public static String uuidToString() {
        StringBuilder result = new StringBuilder();
        String uuidString = UUID_SERVICE_FILE_TRANSFER_V2.toString();
        // Splitting on hyphens and joining the groups gives the 32 hex digits, so
        // "b993bf90-81e1-…" becomes "b993bf9081e1…".
        String[] fragments = uuidString.split("-");

        for (int i = 0; i < fragments.length; i++) {
            result.append(fragments[i]);
        }
        return result.toString();
    }
}
