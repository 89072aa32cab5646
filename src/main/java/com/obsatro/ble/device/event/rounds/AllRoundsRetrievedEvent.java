/*
 * Carries the list of local round files retrieved, plus a flag saying whether this came from a
 * local refresh.
 */
package com.obsatro.ble.device.event.rounds;

import java.io.File;
import java.util.List;

public class AllRoundsRetrievedEvent {
    private List<File> mLocalRoundFiles;
    private boolean mIsLocalRefresh;

    public AllRoundsRetrievedEvent(List<File> localRoundFiles, boolean isLocalRefresh) {
        mLocalRoundFiles = localRoundFiles;
        mIsLocalRefresh = isLocalRefresh;
    }

    /**
     * Leaves mIsLocalRefresh at its default false, so events built this way report
     * isLocalRefresh() as false.
     */
    public AllRoundsRetrievedEvent(List<File> localRoundFiles) {
        mLocalRoundFiles = localRoundFiles;
    }
    public List<File> getLocalRoundFiles(){
        return mLocalRoundFiles;
    }

    public boolean isLocalRefresh() {
        return mIsLocalRefresh;
    }
}
