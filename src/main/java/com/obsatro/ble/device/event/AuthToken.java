package com.obsatro.ble.device.event;

/**
 * Auth token holding the PIN code.
 */
public class AuthToken {
    int mPinCode;

    /**
     * Stored as an int, so a PIN entered as 0123 reads back as 123.
     */
    public AuthToken(int PIN) {
        mPinCode = PIN;
    }

    public int getPin() {
        return mPinCode;
    }
}
