/*
 * Turns a stream of golf events into a round with per-hole data, course, start date and location,
 * plus cached totals for display. Both event-driven constructors keep only the event wrappers that
 * report `isOk()`, then call `rationalize`, which replays them in order into holes. Holes live in
 * a static table keyed by round id, so every `Round` built for the same id works on the same
 * `TreeMap` of holes. Score, out, in, longest shot and GIR totals are computed lazily and cached
 * with -1 as "not computed"; `clearCachedData` must run after holes change. The location is
 * transient and goes through custom serialization as two doubles.
 */
package com.obsatro.protobuf.kalbarri.model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent.GolfMsg;
import com.obsatro.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class Round implements Serializable {

    private static final long serialVersionUID = -4706827958964113280L;

    public static final String TAG = "Round";

    //holes of every round, keyed by round id and shared between all instances
    private static Hashtable<Integer, TreeMap<Integer, Hole>> mRoundHoles;

    public static final int IN_HOLES_COUNT = 9;
    public static final int OUT_HOLES_COUNT = 9;

    /**
     * Only events whose wrapper reported `isOk()` are kept, in message order.
     */
    private ArrayList<GolfEventWrapper> mEventWrappers = new ArrayList<GolfEventWrapper>();
    private int mRoundId;
    private Date mStartRoundDate;
    private Course mCourse;
    private TreeMap<Integer, Hole> mHoles;
    private transient Location mRoundLocation;
    private String mLocationCityName;

    /**
     * Lazy totals use -1 as "not computed yet"; `clearCachedData` puts them all back to -1.
     */
    private int mRoundScore = -1;
    private int mOutScore = -1;
    private int mInScore = -1;
    private float mLongestShotDistance = -1;
    private int mTotalHolesInGir = -1;

    /**
     * Copied from the last score event that matched an existing hole, so a later score event
     * overwrites earlier values instead of adding to them.
     */
    private int mDurationSec;
    private int mDistanceMeters;
    private int mCaloriesKcal;

    private String mDayNameThreeLetters;
    private String mFullDayName;
    private String mDayNumber;
    private String mFullDate;

    private static final String DATE_FORMAT_THREE_LETTER_DAY = "EEE";
    private static final String DATE_FORMAT_DAY_NUMBER_WITHOUT_ZERO = "d";
    private static final String DATE_FORMAT_FULL_DAY_NAME = "EEEE";
    private static final String DATE_FORMAT_FULL_DATE = "d MMMM, yyyy";

    //true when the round was marked as edited
    private boolean mIsRoundEdited;

    /**
     * Keeps only packet wrappers that carry a golf event packet and whose event parsed OK, then
     * replays them into holes.
     */
    public Round(GolfMsg golfMessage) {
        ArrayList<GolfEventWrapper> eventWrappers = new ArrayList<GolfEventWrapper>();
        for (int i = 0; i < golfMessage.wrapper.length; i++) {
            GolfMsg.PacketWrapper wrapper = golfMessage.wrapper[i];
            if (wrapper.hasGolfeventpacket()) {
                GolfMsg.GolfEventPacket gep = wrapper.getGolfeventpacket();
                GolfEventWrapper event = new GolfEventWrapper(gep);
                if (event.isOk())
                    eventWrappers.add(event);
            }
        }
        mEventWrappers = eventWrappers;
        rationalize();
    }

    /**
     * Creates a round with the id, course, location, start date and holes of the given round.
     **/
    public Round(Round roundToRecreate) {
        mRoundId = roundToRecreate.getRoundId();
        mCourse = roundToRecreate.getCourse();
        mRoundLocation = roundToRecreate.getLocation();
        mStartRoundDate = roundToRecreate.getStartRoundDate();
        mHoles = roundToRecreate.getHoleMap();
    }

    /**
     * Reads the whole file into a buffer sized by `available()`, parses it as one golf message,
     * keeps the OK events and replays them; an I/O failure is only logged, leaving the round with
     * whatever fields were set before it.
     */
    public Round(File kRoundFile) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(kRoundFile);
            byte[] buffer = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(buffer);

            // Deserialize
            GolfMsg golfMsg = GolfMsg.parseFrom(buffer);

            // Loop on all golf events
            for (int i = 0; i < golfMsg.wrapper.length; i++) {
                GolfMsg.PacketWrapper wrapper = golfMsg.wrapper[i];
                if (wrapper.hasGolfeventpacket()) {
                    GolfMsg.GolfEventPacket gep = wrapper.getGolfeventpacket();
                    GolfEventWrapper event = new GolfEventWrapper(gep);
                    if (event.isOk()) {
                        mEventWrappers.add(event);
                    }
                }
            }
            rationalize();
        } catch (IOException exc) {
            Logger.error(TAG, "Exception while reading round file: " + kRoundFile.getName() + ", exc: " + exc.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exc) {
                    Logger.exception(exc);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (GolfEventWrapper wrapper : mEventWrappers) {
            result.append(wrapper.toString());
            result.append(" ");
        }
        return result.toString();
    }

    /**
     * Replays events in order, so each event sees the state left by those before it. A start event
     * rebuilds holes 1..N from the course, replacing any `Hole` already stored under those numbers
     * with a fresh one. A hole change updates the stored hole or creates one with par -1. Swing
     * and score events attach only to an existing hole and are otherwise logged and dropped. For
     * example, a swing on hole 3 that comes before both the start event and the hole 3 change is
     * dropped.
     */
    private void rationalize() {
        for (GolfEventWrapper wrapper : mEventWrappers) {
            // Updated for every event, so the round id is the one carried by the last event.
            mRoundId = wrapper.getEvent().getRoundId();
            if (mRoundHoles == null) {
                mRoundHoles = new Hashtable<Integer, TreeMap<Integer, Hole>>();
            }
            if (wrapper.isStartRoundEvent()) {
                StartRoundEvent srevent = (StartRoundEvent) wrapper.getEvent();
                mCourse = srevent.getCourse();
                // Reuses the table entry for this id, so a second round with the same id writes
                // into the same map the first one reads.
                mHoles = mRoundHoles.get(mRoundId);
                if (mHoles == null) {
                    mHoles = new TreeMap<Integer, Hole>();
                    mRoundHoles.put(mRoundId, mHoles);
                }
                for (int i = 0; i < mCourse.getNumberOfHoles(); i++) {
                    int holeNumber = i + 1;
                    Hole hole = new Hole(mRoundId, holeNumber, mCourse.getHolePar(holeNumber), mCourse.getHoleLocation(holeNumber));
                    mHoles.put(holeNumber, hole);
                }
                mStartRoundDate = srevent.getDate();
                mRoundLocation = srevent.getLocation();
            } else if (wrapper.isHoleChangeEvent()) {
                HoleChangeEvent hcevent = (HoleChangeEvent) wrapper.getEvent();
                mHoles = mRoundHoles.get(mRoundId);
                if (mHoles == null) {
                    mHoles = new TreeMap<Integer, Hole>();
                    mRoundHoles.put(mRoundId, mHoles);
                }
                Hole hole = mHoles.get(hcevent.getHoleNumber());
                if (hole != null)
                    hole.setHoleChangeEvent(hcevent);
                else {
                    hole = new Hole(mRoundId, hcevent.getHoleNumber(), -1, hcevent.getHoleLocation());
                    mHoles.put(hcevent.getHoleNumber(), hole);
                }
            } else if (wrapper.isSwingEvent()) {
                SwingEvent swingEvent = (SwingEvent) wrapper.getEvent();
                Hole hole = mHoles.get(swingEvent.getHoleNumber());
                if (hole != null)
                    hole.addSwingEvent(swingEvent);
                else
                    Logger.error(TAG, "Protobuf: Hole is null. Skipping swing event.");
            } else if (wrapper.isScoreEvent()) {
                ScoreEvent scoreEvent = (ScoreEvent) wrapper.getEvent();
                Hole hole = mHoles.get(scoreEvent.getHoleNumber());
                if (hole != null) {
                    hole.setScoreEvent(scoreEvent);

                    mDurationSec = scoreEvent.getDurationSeconds();
                    mCaloriesKcal = scoreEvent.getCaloriesKcal();
                    mDistanceMeters = scoreEvent.getDistanceMeters();
                } else
                    Logger.error(TAG, "Protobuf: Hole is null. Skipping score event.");
            }
        }
    }

    public ArrayList<GolfEventWrapper> getEventWrappers() {
        return mEventWrappers;
    }

    /**
     * Applies another round's hole change, swing and score events to this round's existing holes
     * by hole number; start events are ignored, and every event's hole number must already be in
     * `mHoles`. Cached totals are reset at the end so the next getter call recomputes them.
     */
    public void mergeRound(Round roundToMerge) {
        for (GolfEventWrapper wrapper : roundToMerge.getEventWrappers()) {
            if (wrapper.isHoleChangeEvent()) {
                HoleChangeEvent hcevent = (HoleChangeEvent) wrapper.getEvent();
                Hole hole = mHoles.get(hcevent.getHoleNumber());
                hole.setHoleChangeEvent(hcevent);
            } else if (wrapper.isSwingEvent()) {
                SwingEvent swingEvent = (SwingEvent) wrapper.getEvent();
                Hole hole = mHoles.get(swingEvent.getHoleNumber());
                hole.addSwingEvent(swingEvent);
            } else if (wrapper.isScoreEvent()) {
                ScoreEvent scoreEvent = (ScoreEvent) wrapper.getEvent();
                Hole hole = mHoles.get(scoreEvent.getHoleNumber());
                hole.setScoreEvent(scoreEvent);
            }
        }
        clearCachedData();
    }

    public int getRoundId() {
        return mRoundId;
    }

    public Course getCourse() {
        return mCourse;
    }

    public Date getStartRoundDate() {
        return mStartRoundDate;
    }

    /**
     * Sums only holes whose score is above -1. For example, holes scored 4, -1 and 5 give 9. The
     * result is cached, but a null hole map returns -1 without caching.
     */
    public int getRoundScore() {
        if (mRoundScore > -1)
            return mRoundScore;

        if (mHoles == null)
            return -1;

        int tmpScore = 0;
        for (Hole h : mHoles.values()) {
            if (h.getScore() > -1)
                tmpScore += h.getScore();
        }

        mRoundScore = tmpScore;
        return mRoundScore;
    }

    public int getParResult() {
        // Score minus course par, e.g. 80 on a par-72 course gives 8; needs `mCourse` set.
        return getRoundScore() - mCourse.getPar();
    }

    /**
     * False when the stored hole count differs from the course's count, even if every stored hole
     * has a score.
     */
    public boolean areAllHolesScored() {
        boolean areallHolesScored = false;
        if (mHoles.size() == mCourse.getNumberOfHoles()) {
            areallHolesScored = true;
            for (Hole h : mHoles.values()) {
                areallHolesScored &= h.hasScore();
            }
        }

        return areallHolesScored;
    }

    /**
     * A 9-hole round has only out holes; an 18-hole round has both halves.
     */
    public boolean hasOutHoles() {
        return (mHoles.size() == OUT_HOLES_COUNT || mHoles.size() == OUT_HOLES_COUNT * 2);
    }

    public boolean hasInHoles() {
        return (mHoles.size() == OUT_HOLES_COUNT * 2);
    }

    /**
     * Adds holes 1..9, skipping -1 scores, and caches the sum; with any hole count other than 9 or
     * 18 it returns -1. Each of holes 1..9 must be present in the map.
     */
    public int getOutScore() {
        if (mOutScore > -1)
            return mOutScore;

        int tmpOutScore = 0;
        if (hasOutHoles()) {
            for (int i = 0; i < OUT_HOLES_COUNT; i++) {
                int holeNumber = i + 1;
                Hole h = mHoles.get(holeNumber);
                int holeScore = h.getScore();
                if (holeScore != -1)
                    tmpOutScore += holeScore;

            }
            mOutScore = tmpOutScore;
        } else {
            mOutScore = -1;
        }

        return mOutScore;
    }

    /**
     * Adds holes 10..18 (loop index 9..17 plus one) and is defined only for 18-hole rounds;
     * otherwise it returns -1.
     */
    public int getInScore() {
        if (mInScore > -1)
            return mInScore;

        int tmpInScore = 0;
        if (hasInHoles()) {
            for (int i = OUT_HOLES_COUNT; i < IN_HOLES_COUNT * 2; i++) {
                int holeNumber = i + 1;
                Hole h = mHoles.get(holeNumber);
                int holeScore = h.getScore();
                if (holeScore != -1)
                    tmpInScore += holeScore;
            }
            mInScore = tmpInScore;
        } else {
            mInScore = -1;
        }

        return mInScore;
    }

    public TreeMap<Integer, Hole> getHoleMap() {
        return mHoles;
    }

    public void setHoleMap(TreeMap<Integer, Hole> holes) {
        mHoles = holes;
    }

    public Location getLocation() {
        return mRoundLocation;
    }

    /**
     * Looks the city up once through the platform `Geocoder` and caches it. An I/O failure returns
     * null without caching, and an empty result leaves the cache empty, so the next call tries
     * again.
     */
    public String getLocationCityName(Context context) {
        if (StringUtils.isEmpty(mLocationCityName) && mRoundLocation != null) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(mRoundLocation.getLatitude(), mRoundLocation.getLongitude(), 1);
            } catch (IOException ioexc) {
                Logger.exception(new Throwable("Unable to get address for requested location:" + mRoundLocation.getLatitude() + ", " + mRoundLocation.getLongitude()));
                return null;
            }

            if (addresses != null && addresses.size() > 0)
                mLocationCityName = addresses.get(0).getLocality();
        }
        return mLocationCityName;
    }

    /**
     * Starts from the current cached value (-1) and keeps the largest tee shot distance. If no
     * hole has a distance above -1, the value stays -1 and is recomputed on every call.
     */
    public float getLongestShotDistance() {
        if (mLongestShotDistance > -1)
            return mLongestShotDistance;

        if (mHoles != null && !mHoles.isEmpty()) {
            for (Hole hole : mHoles.values()) {
                if (hole.getTeeShotDistance() > mLongestShotDistance)
                    mLongestShotDistance = hole.getTeeShotDistance();
            }
        }

        return mLongestShotDistance;
    }

    /**
     * Counts holes where `isGir()` is true; the count is cached only when there are holes, so an
     * empty or null map returns 0 each time.
     */
    public int getGirHolesCount() {
        if (mTotalHolesInGir > -1)
            return mTotalHolesInGir;

        int totalGirHoles = 0;
        if (mHoles != null && !mHoles.isEmpty()) {
            for (Hole hole : mHoles.values()) {
                if (hole.isGir())
                    totalGirHoles++;
            }
            mTotalHolesInGir = totalGirHoles;
        }
        return totalGirHoles;
    }

    /**
     * Formats in the default locale and time zone, then lowercases, e.g. "Mon" becomes "mon". Like
     * the other date strings it is cached once and not reset by `clearCachedData`.
     */
    public String getDayNameThreeLetters() {
        if (mStartRoundDate == null)
            return "n/a";

        if (mDayNameThreeLetters != null)
            return mDayNameThreeLetters;

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_THREE_LETTER_DAY, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        mDayNameThreeLetters = sdf.format(mStartRoundDate);

        mDayNameThreeLetters = mDayNameThreeLetters.toLowerCase(Locale.getDefault());

        return mDayNameThreeLetters;
    }

    public String getFullDayName() {
        if (mStartRoundDate == null)
            return "n/a";

        if (mFullDayName != null)
            return mFullDayName;

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_FULL_DAY_NAME, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        mFullDayName = sdf.format(mStartRoundDate);

        return mFullDayName;
    }

    public String getDayNumber() {
        if (mStartRoundDate == null)
            return "n/a";

        if (mDayNumber != null)
            return mDayNumber;

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_DAY_NUMBER_WITHOUT_ZERO, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        mDayNumber = sdf.format(mStartRoundDate);

        return mDayNumber;
    }

    public String getFullDate() {
        if (mStartRoundDate == null)
            return "n/a";

        if (mFullDate != null)
            return mFullDate;

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_FULL_DATE, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        mFullDate = sdf.format(mStartRoundDate);

        return mFullDate;
    }

    public int getDurationSec() {
        return mDurationSec;
    }

    public int getDistanceMeters() {
        return mDistanceMeters;
    }

    public int getCaloriesKcal() {
        return mCaloriesKcal;
    }

    /**
     * Needed after any change to holes or scores, since the getters return a cached value whenever
     * it is above -1.
     */
    public void clearCachedData() {
        mRoundScore = -1;
        mOutScore = -1;
        mInScore = -1;
        mLongestShotDistance = -1;
        mTotalHolesInGir = -1;
    }

    /**
     * Resets the ultimate-round mark on every hole; holes are shared through the static table, so
     * other rounds with this id see the change too.
     */
    public void clearUltimateFlag() {
        for (Hole hole : mHoles.values()) {
            hole.setIsUltimateRoundHole(false);
        }
    }

    /**
     * Sorts newest first: a later `lhs` gives -1. Null rounds, null dates and equal dates compare
     * as 0.
     */
    public static class RoundsReverseDateComparator implements Comparator<Round> {
        @Override
        public int compare(Round lhs, Round rhs) {
            if (lhs == null || rhs == null || lhs.getStartRoundDate() == null
                    || rhs.getStartRoundDate() == null || lhs.getStartRoundDate().equals(rhs.getStartRoundDate())) {
                return 0;
            } else {
                return lhs.getStartRoundDate().after(rhs.getStartRoundDate()) ? -1 : 1;
            }
        }
    }

    /**
     * `Location` is transient, so latitude and longitude are appended after the default fields; a
     * null location is written as 0 and 0.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        if (mRoundLocation != null) {
            oos.writeDouble(mRoundLocation.getLatitude());
            oos.writeDouble(mRoundLocation.getLongitude());
        } else {
            oos.writeDouble(0d);
            oos.writeDouble(0d);
        }
    }

    /**
     * Must read the two doubles in the same order `writeObject` wrote them. A location is rebuilt
     * only when both coordinates are non-zero, so a stored 0 in either one leaves it null.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        double latitude = ois.readDouble();
        double longitude = ois.readDouble();
        if (latitude != 0 && longitude != 0) {
            mRoundLocation = new Location("");
            mRoundLocation.setLatitude(latitude);
            mRoundLocation.setLongitude(longitude);
        }
    }

    public void setRoundEdited(boolean isEdited) {
        mIsRoundEdited = isEdited;
    }

    public boolean isRoundEdited() {
        return mIsRoundEdited;
    }

    /**
     * Drops the shared hole map for this round's id, so a later replay of the same id starts from
     * an empty map.
     */
    public static void removeRoundData(Round round) {
        if (mRoundHoles.containsKey(round.getRoundId())) {
            mRoundHoles.remove(round.getRoundId());
        }
    }
}
