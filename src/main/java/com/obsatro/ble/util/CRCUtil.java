package com.obsatro.ble.util;

/**
 * CRC-16/CCITT (polynomial 0x1021, start value 0xFFFF) as used on file transfer blocks.
 */
public class CRCUtil {

    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL_VALUE = 0xFFFF;

    private CRCUtil() {
    }

    public static int calculateCrc16(byte[] data) {
        int crc = INITIAL_VALUE;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ POLYNOMIAL;
                } else {
                    crc <<= 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * The two CRC bytes, low byte first, as they travel after a block.
     */
    public static byte[] toByteArray(int crc) {
        return new byte[]{(byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF)};
    }
}
