/*
 * Holds the app's single store of golf scorecards, their load status and a private on-disk cache
 * of them. Call init before getInstance; the constructor subscribes to the event bus, loads any
 * cached list and sets the starting status. A scorecards-getting event sets GETTING_FILE. A
 * retrieved event starts GolfScorecardAsyncParser on the transferred file, and that parser sets
 * PARSING_FILE, then hands back the list through setScorecards and sets PARSING_COMPLETE. Each
 * status change posts a GolfDataStatusChangedEvent, so listeners re-read getScorecardStatus and
 * getScorecards.
 */
package com.obsatro.mysports.scorecards.data;

import android.content.Context;

import com.obsatro.ble.device.event.scorecards.ScorecardsGettingEvent;
import com.obsatro.ble.device.event.scorecards.ScorecardsRetrievedEvent;
import com.obsatro.mysports.model.scorecards.Scorecard;
import com.obsatro.mysports.scorecards.parsers.GolfScorecardAsyncParser;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class GolfScorecardData {

    private static final String TAG = GolfScorecardData.class.getSimpleName();
    
    public enum ScorecardStatus {
        GETTING_FILE,
        PARSING_FILE,
        PARSING_COMPLETE,
        NO_SCORECARD_DATA_AVAILABLE
    }

    public static final String SCORECARDS_CACHE_FILENAME = "scorecards";
    
    /**
     * Assigned only by init; stays null until then.
     */
    public static GolfScorecardData sInstance;

    private ScorecardStatus mScorecardStatus = ScorecardStatus.NO_SCORECARD_DATA_AVAILABLE;
    private ArrayList<Scorecard> mScorecards;

    private Context mContext;

    /**
     * The cache is read before any status is set, so the starting status reflects what was found
     * on disk.
     */
    protected GolfScorecardData(Context context) {
        mContext = context;
        EventBusHelper.registerSafe(this);
        readScorecardsFromCache();

        // mScorecards is null when the cache file is missing or could not be read; an empty cached
        // list is treated the same as no data.
        if ((mScorecards != null) && (mScorecards.size() > 0)) {
            setScorecardStatus(ScorecardStatus.PARSING_COMPLETE);
            Collections.sort(mScorecards, new Scorecard.ScorecardReverseDateComparator());
        } else {
            setScorecardStatus(ScorecardStatus.NO_SCORECARD_DATA_AVAILABLE);
        }
    }

    public static GolfScorecardData getInstance() {
        if (sInstance == null) {
            // Precondition: init must have run first.
            throw new RuntimeException("Get instance called before init");
        }

        return sInstance;
    }

    public static void init(Context context) {
        // Later init calls are ignored, so the first Context passed is kept for all cache reads
        // and writes.
        if (sInstance == null) {
            sInstance = new GolfScorecardData(context);
        }
    }

    public void onEvent(ScorecardsGettingEvent scorecardsGettingEvent) {
        setScorecardStatus(ScorecardStatus.GETTING_FILE);
    }

    public void onEvent(ScorecardsRetrievedEvent scorecardsRetrievedEvent) {
        if (scorecardsRetrievedEvent.getFileTransferObject().isTransferOk()) {
            // The parser is built with false, so no leading bytes are skipped; any transfer
            // failure reports no data instead of parsing.
            new GolfScorecardAsyncParser(false).execute(scorecardsRetrievedEvent.getFileTransferObject().getFile());
        } else {
            setScorecardStatus(ScorecardStatus.NO_SCORECARD_DATA_AVAILABLE);
        }
    }

    public void setScorecardStatus(ScorecardStatus scorecardStatus) {
        mScorecardStatus = scorecardStatus;
        // The event uses the no-argument constructor, so isLocalDataChanged is false; it only
        // signals that the status changed.
        EventBus.getDefault().post(new GolfDataStatusChangedEvent());
    }

    public ScorecardStatus getScorecardStatus() {
        return mScorecardStatus;
    }

    /**
     * The given list becomes the stored list, is sorted in place with Scorecard's reverse-date
     * comparator and overwrites the cache file; it must not be null, or the sort throws.
     */
    public void setScorecards(ArrayList<Scorecard> scorecards) {
        mScorecards = scorecards;
        Collections.sort(mScorecards, new Scorecard.ScorecardReverseDateComparator());
        writeScorecardsToCache();
    }

    /**
     * Returns the stored list itself, not a copy; null before any data is cached or parsed.
     */
    public ArrayList<Scorecard> getScorecards() {
        return mScorecards;
    }

    private void writeScorecardsToCache() {

        if (mScorecards != null) {
            FileOutputStream fos = null;
            ObjectOutputStream os = null;
            try {
                // MODE_PRIVATE replaces any earlier cache file with this list.
                fos = mContext.openFileOutput(SCORECARDS_CACHE_FILENAME, Context.MODE_PRIVATE);
                os = new ObjectOutputStream(fos);
                // Serialises the whole list; a non-serialisable element raises an IOException that
                // is only logged.
                os.writeObject(mScorecards);
                Logger.info(TAG, "Successfully wrote scorecards cache to disk");
            } catch (FileNotFoundException fileException) {
                Logger.warning(TAG, "Failed to write scorecard cache" + fileException.getMessage());
            } catch (IOException ioException) {
                Logger.warning(TAG, "Failed to write scorecard cache" + ioException.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.exception(e);
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Logger.exception(e);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readScorecardsFromCache() {
        FileInputStream fis = null;
        ObjectInputStream is = null;
        try {
            // A missing file lands in the FileNotFoundException branch and leaves mScorecards
            // null.
            fis = mContext.openFileInput(SCORECARDS_CACHE_FILENAME);
            is = new ObjectInputStream(fis);
            // The cast is unchecked: only the outer object is cast here, and element types are not
            // verified.
            mScorecards = (ArrayList<Scorecard>) is.readObject();
            Logger.info(TAG, "Loaded " + mScorecards.size() + " scorecards from the cache.");
        } catch (FileNotFoundException fileException) {
            Logger.info(TAG, "There are no stored scorecards.");
        } catch (IOException ioException) {
            // On any read failure mScorecards stays null, so the constructor reports
            // NO_SCORECARD_DATA_AVAILABLE.
            Logger.warning(TAG, "Failed to load scorecards from cache " + ioException.getMessage());
        } catch (ClassNotFoundException classException) {
            Logger.warning(TAG, "Corrupt scorecards in workouts cache " + classException.getMessage());
            classException.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }
    }
}
