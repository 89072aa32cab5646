package com.obsatro.ble.util.discovery;

import com.obsatro.ble.util.ScanRecordDecoder;

/**
 * @Description: Util class which contains common discovery methods.
 *
 */
public class BleDiscoveryUtil {

    /**
     * Determines if the device that we scanned is in pairing mode.
     * @param scanRecordDecoder The scan record decoded.
     * @return True if the device is in pairing mode.
     */
    public static boolean isPairingBasedOnVersion(ScanRecordDecoder scanRecordDecoder) {
        // Only V2 advertisements carry a pairing flag; V1 and UNKNOWN always count as pairing. Any
        // other type throws.
        switch (scanRecordDecoder.getTomTomDeviceBluetoothType()) {
            case V1:
                return true;
            case V2:
                return scanRecordDecoder.isPairing();
            case UNKNOWN:
                return true;
            default:
                throw new IllegalStateException("Invalid Watch Bluetooth Type.");
        }
    }
}
