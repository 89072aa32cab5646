/*
 * Maps each kind of watch file to a fixed transfer number; several kinds share 0.
 */
package com.obsatro.ble.device;

import com.google.common.primitives.UnsignedInteger;

public enum FileTransferNumber {

    EPHEMERIS(256),
    MANIFEST_FILE(5),
    GOLF_MANIFEST_FILE(6),
    GOLF_SCORECARDS_FILE(0),
    REQUEST_PROTO_FILE(0),
    RESPONSE_PROTO_FILE(1),
    DEVICE_INFORMATION(0);

    private final int mNumber;

    FileTransferNumber(int number) {
        mNumber = number;
    }

    int intValue() {
        return mNumber;
    }

    public UnsignedInteger uintValue() {
        // Reinterprets the int bits as unsigned, so EPHEMERIS yields 256.
        return UnsignedInteger.fromIntBits(mNumber);
    }
}
