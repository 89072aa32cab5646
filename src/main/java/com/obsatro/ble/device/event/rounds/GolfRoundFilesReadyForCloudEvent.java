/*
 * Carries a single local round File marked ready for the cloud; the reference is stored exactly as
 * given.
 */
package com.obsatro.ble.device.event.rounds;

import java.io.File;

public class GolfRoundFilesReadyForCloudEvent {
    private File mLocalRoundFile;

    public GolfRoundFilesReadyForCloudEvent(File localRoundFile) {
        mLocalRoundFile = localRoundFile;
    }
    public File getLocalRoundFile(){
        return mLocalRoundFile;
    }
}
