/*
 * Carries a single integer progress value for an ephemeris operation, as given by the sender.
 */
package com.obsatro.ble.device.event.ephemeris;

public class EphemerisProgressEvent {

    private int mProgress;

    public EphemerisProgressEvent(int progress) {
        mProgress = progress;
    }

    public int getProgress() {
        return mProgress;
    }
}
