/*
 * Signals the end of a firmware upload to the device, carrying only whether it succeeded.
 */
package com.obsatro.ble.device.event;

public class FirmwareUploadToDeviceFinished {
    private boolean mSuccessful;

    public FirmwareUploadToDeviceFinished(boolean successful) {
        mSuccessful = successful;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }
}
