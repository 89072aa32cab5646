package com.obsatro.mysports.scorecards.data;

/**
 * Indicates that a status of this object has been changed.
 */
public class GolfDataStatusChangedEvent {

    private boolean mIsLocalDataChanged;

    /**
     * Leaves isLocalDataChanged false; setScorecardStatus always posts this form.
     */
    public GolfDataStatusChangedEvent() {}

    public GolfDataStatusChangedEvent(boolean isLocalDataChanged) {
        mIsLocalDataChanged = isLocalDataChanged;
    }

    public boolean isLocalDataChanged() {
        return mIsLocalDataChanged;
    }
}
