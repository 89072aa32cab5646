/*
 * Keeps three process-wide golf scorecard counters in static fields shared by every caller: the
 * initial list count, and how many scorecards came from the watch and how many went to the server.
 */
package com.obsatro.ble.device;

public class GolfWatchData {

    private static int sScorecardListInitialCount;
    private static int sCurrentScorecardCountFromWatch;
    private static int sCurrentScorecardCountToServer;

    public static void setScorecardListInitialCount(int scorecardListCount) {
        sScorecardListInitialCount = scorecardListCount;
    }

    public static int getScorecardListInitialCount() {
        return sScorecardListInitialCount;
    }

    /**
     * Counts up from zero until clear is called.
     */
    public static void incrementCurrentScorecardCountFromWatch() {
        sCurrentScorecardCountFromWatch++;
    }

    public static int getCurrentScorecardCountFromWatch() {
        return sCurrentScorecardCountFromWatch;
    }

    public static void incrementCurrentScorecardCountToServer() {
        sCurrentScorecardCountToServer++;
    }

    public static int getCurrentScorecardCountToServer() {
        return sCurrentScorecardCountToServer;
    }

    /**
     * Resets all three counters to zero; the two increment counters are otherwise only ever
     * incremented.
     */
    public static void clear() {
        sScorecardListInitialCount = 0;
        sCurrentScorecardCountFromWatch = 0;
        sCurrentScorecardCountToServer = 0;
    }

}
