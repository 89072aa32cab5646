/*
 * Identifies the V1 file transfer service by its fixed UUID, while the transfer behaviour comes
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
 * Describes the file transfer GATT Service of the V1 hardware.
 */
public class FileTransferGattServiceV1 extends AbstractFileTransferGattService {


    public static final UUID UUID_SERVICE_FILE_TRANSFER_V1 = UUID.fromString("170d0d30-4213-11e3-aa6e-0800200c9a66");

    public FileTransferGattServiceV1(BleDevice btDevice, FileTransferServiceCallback fileTransferServiceCallback,
                                     SetTimeCommandCallback setTimeCommandCallback) {
        super(btDevice, fileTransferServiceCallback, setTimeCommandCallback);
    }

    @Override
    protected UUID getServiceUuid() {
        return UUID_SERVICE_FILE_TRANSFER_V1;
    }

    public static boolean isFileTransferGattService(BluetoothGattService service) {
        boolean result = false;
        // Matches only this exact UUID; the service must be non-null.
        if (service.getUuid().equals(UUID_SERVICE_FILE_TRANSFER_V1)) {
            result = true;
        }
        return result;
    }

    public static String uuidToString() {
        StringBuilder result = new StringBuilder();
        String uuidString = UUID_SERVICE_FILE_TRANSFER_V1.toString();
        // Splitting on hyphens gives the five groups of the UUID, and joining them removes the
        // hyphens, so "170d0d30-4213-…" becomes "170d0d304213…", 32 hex digits in all.
        String[] fragments = uuidString.split("-");

        for (int i = 0; i < fragments.length; i++) {
            result.append(fragments[i]);
        }
        return result.toString();
    }
}
