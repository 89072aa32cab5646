package com.obsatro.ble.device;

import com.google.common.primitives.UnsignedInteger;

/**
 * File types of the watch file transfer service. Only the low byte goes into a command packet.
 */
public enum FileTransferType {

    BRIDGEHEAD(0x00),
    WORKOUT(0x01),
    STEP_BUCKET(0x02),
    MANIFEST(0x03),
    GOLF_MANIFEST(0x04),
    GOLF_SCORECARDS(0x05),
    GOLF_ROUNDS(0x06),
    EPHEMERIS(0x07),
    NOTIFICATION(0x08),
    DEVICE_INFORMATION(0x09),
    PREFERENCES(0x0A),
    PROTOBUF(0x0B),
    FIRMWARE_CHUNK(0xFD);

    private final int mType;

    FileTransferType(int type) {
        mType = type;
    }

    public int intValue() {
        return mType;
    }

    public UnsignedInteger uintValue() {
        return UnsignedInteger.fromIntBits(mType);
    }
}
