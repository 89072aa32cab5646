/*
 * Tracks repeated pairing failures and maps each incoming error type to the dialog type to show.
 * Runs of the same error escalate through dialog types 4, 5, 6 and 7, and pairing is blocked for
 * an hour after the fifth. The counter and last type live in memory, while the block time is
 * persisted so it outlasts this object.
 */
package com.obsatro.mysports.util;

/**
 * PairingErrorManager counts pairing errors and display the corresponding error dialogs
 * depend on the counter or completely block pairing for a while.
 */
public class PairingErrorManager {
    private int mErrorCounter;
    private static int MILIS_IN_HOUR = 1000 * 60 * 60;
    private int mLastErrorType = 0;

    /**
     * Given the same type five times in a row, the calls return the type itself, then 4, 5, 6, and
     * finally 7 with the block time saved. A different type restarts at 1 and returns itself, and
     * during a block every call returns 7.
     */
    public int getPairingErrorDialogType(int errorType) {
        if (isPairingFailureBlockedForAnHour()) {
            // dialog type for blocked pairing
            errorType = 7;
        } else {
            if (mErrorCounter == 0 || mLastErrorType != errorType) {
                mErrorCounter = 1;
                mLastErrorType = errorType;
            } else {
                if (mErrorCounter < 5) {
                    mErrorCounter++;
                }

                // repeated failures of the same type map to escalating dialog types
                if (mErrorCounter == 2) {
                    errorType = 4;
                } else if (mErrorCounter == 3) {
                    errorType = 5;
                } else if (mErrorCounter == 4) {
                    errorType = 6;
                } else if (mErrorCounter == 5) {
                    MySportsSharedPreferences.saveLastPairingFailureTimeMilis(System.currentTimeMillis());
                    errorType = 7;
                }
            }
        }

        return errorType;
    }

    public void resetErrorCounter() {
        mErrorCounter = 0;
        mLastErrorType = 0;
        MySportsSharedPreferences.saveLastPairingFailureTimeMilis(MySportsSharedPreferences.DEFAULT_LONG_VALUE);
    }

    private boolean isPairingFailureBlockedForAnHour() {
        boolean isBlocked = false;
        long errorTime = MySportsSharedPreferences.getLastPairingFailureTimeMilis();
        if (errorTime != MySportsSharedPreferences.DEFAULT_LONG_VALUE) {
            long currentTimeMilis = System.currentTimeMillis();
            // After 3,600,000 ms the block expires and resetErrorCounter clears both the counter
            // and the stored time, so the next failure counts from 1 again.
            if (currentTimeMilis - errorTime > MILIS_IN_HOUR) {
                resetErrorCounter();
            } else {
                isBlocked = true;
            }
        }
        return isBlocked;
    }
}
