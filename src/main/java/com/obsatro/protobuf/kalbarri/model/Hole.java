/*
 * Collects what is recorded for one hole of a round: the hole-change event, swings keyed by swing
 * number, and the latest score event, plus par and an optional location supplied by the caller.
 * Strokes, putts and chips come from the score event, where the value 100 means missing; getters
 * then report -1. Green-in-regulation is either computed from score, putts and par or fixed
 * through setGir. getGolfEventPacketContents turns the kept score back into a protobuf contents
 * message. writeObject and readObject store the transient location as two doubles after the
 * default fields.
 */
package com.obsatro.protobuf.kalbarri.model;

import android.location.Location;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class Hole implements Serializable {
    private static final long serialVersionUID = -1354863427727709704L;
    
    private int mHoleNumber;
    private int mRoundId;
    private int mPar;
    private boolean mIsUltimateRoundHole;
    private boolean mIsGirManuallySet;
    private boolean mIsEdited;
    private boolean mIsGir;
    
    private HoleChangeEvent mHoleChangeEvent;
    /**
     * Sorted by swing number, so iteration and firstEntry() run from the lowest swing upward.
     */
    private TreeMap<Integer, SwingEvent> mSwingEvents; 
    private ScoreEvent mScoreEvent;
    
    private transient Location mLocation;

    
    public Hole(int roundId, int holeNumber, int par, Location location) {
        super();
        mRoundId = roundId;
        mHoleNumber = holeNumber;
        mSwingEvents = new TreeMap<Integer, SwingEvent>();
        mPar = par;
        mLocation = location;
    }
    
    public int getRoundId() {
        return mRoundId;
    }
    
    public int getHoleNumber() {
        return mHoleNumber;
    }
    
    public int getPar() {
        return mPar;
    }
    
    public void setHoleChangeEvent(HoleChangeEvent holeChangeEvent) {
        mHoleChangeEvent = holeChangeEvent;        
    }
    
    public HoleChangeEvent getHoleChangeEvent() {
        return mHoleChangeEvent;
    }
    
    public void addSwingEvent(SwingEvent swingEvent) {
        //set the next swing location for the previous swing
        final int nextSwingNumber = swingEvent.getSwingNumber() - 1;
        // Links only backward: adding swing 3 updates swing 2 if it is present, but a swing 2
        // added after swing 3 is not linked to it. A repeated swing number replaces the earlier
        // entry.
        final SwingEvent previousSwing = mSwingEvents.get(nextSwingNumber);
        if (previousSwing != null) {
            previousSwing.setNextSwingLocation(swingEvent.getLocation());
            previousSwing.setNextCenterLineLocation(swingEvent.getCentreLineLocation());
        }
        mSwingEvents.put(swingEvent.getSwingNumber(), swingEvent);
    }
    
    public TreeMap<Integer, SwingEvent> getSwingEventMap() {
        return mSwingEvents;
    }
    
    public void setScoreEvent(ScoreEvent scoreEvent) {
        if (mScoreEvent != null) {
            // Keeps the newer score by unix time; on equal times the incoming event wins, so a
            // resend with the same time replaces the stored one.
            if (mScoreEvent.getUnixTime() <= scoreEvent.getUnixTime()) {
                mScoreEvent = scoreEvent;
            }
        }
        else {
            mScoreEvent = scoreEvent;
        }
    }
    
    public ScoreEvent getScoreEvent() {
        return mScoreEvent;
    }
    
    public float getTeeShotDistance() {
        // The swing with the lowest number counts as the tee shot; returns -1 when no swings are
        // stored.
        return !mSwingEvents.isEmpty()? mSwingEvents.firstEntry().getValue().getSwingDistance() : -1;
    }
    
    public boolean hasGirAvailable() {
        // A computed value needs both a positive putt count and a positive score; a manual setting
        // bypasses that requirement.
        return mIsGirManuallySet || (getPutts() > 0 && getScore() > 0);
    }
    
    public boolean isGir() {
        boolean finalGir = false;
        if (hasGirAvailable()) {
            if (mIsGirManuallySet) {
                finalGir = mIsGir;
            } else {
                // Because getScore adds putts to strokes, this compares strokes with par minus 2.
                // For par 4 with 2 strokes and 2 putts, 4 - 2 = 2 <= 2 gives true; with 3 strokes
                // it gives false.
                finalGir = (((getScore() - getPutts()) <= (mPar - 2)) ? true : false);
            }
        }
        return finalGir;
    }

    public void setGir(boolean isGir) {
        // After this call the computed value is no longer used for this hole, and no method clears
        // the flag.
        mIsGirManuallySet = true;
        mIsGir = isGir;
    }

    public boolean hasStrokes() {
        // The value 100 from the score event marks the count as missing; normalizeValue writes the
        // same value back.
        return !((mScoreEvent == null) || (mScoreEvent.getStrokes() == 100));
    }
    
    public int getStrokes() {
        return (hasStrokes() ? mScoreEvent.getStrokes() : -1);
    }
    
    public boolean hasPutts() {
        return !((mScoreEvent == null) || (mScoreEvent.getPutts() == 100));
    }
    
    public int getPutts() {
        return (hasPutts() ? mScoreEvent.getPutts() : -1);
    }
    
    public boolean hasChips() {
        return !((mScoreEvent == null) || (mScoreEvent.getChips() == 100));
    }

    public int getChips() {
        return (hasChips() ? mScoreEvent.getChips() : -1);
    }
    
    public int getScore() {
        int score = -1;
        // Sums whichever of strokes and putts are present: 4 strokes with putts missing gives 4,
        // and both missing gives -1.
        if(hasStrokes() || hasPutts()) {
            score = 0;
            if(hasStrokes()) {
                score += getStrokes();
            }
            if(hasPutts()) {
                score += getPutts();
            }
        }
        return score;
    }
    
    public Location getLocation() {
        return mLocation;
    }
    
    public boolean hasScore() {
        return getScore() != -1;
    }
    
    public Date getHolePlayedDate() {
        Date d = null;
        if(mScoreEvent != null) {
            d = mScoreEvent.getDate();
        }
        return d;
    }
    
    public void setIsUltimateRoundHole(boolean isUltimateRoundHole) {
        mIsUltimateRoundHole = isUltimateRoundHole;
    }
    
    public boolean isUltimateRoundHole() {
        return mIsUltimateRoundHole;
    }

    public ArrayList<SwingEvent> getStrokeSwingsList() {
        ArrayList<SwingEvent> swingList = new ArrayList<SwingEvent>(); 
        if (!mSwingEvents.isEmpty()) {
            for (SwingEvent swing : mSwingEvents.values()) {
                // Excludes the shot codes that getPuttSwingList (9) and getChipSwingList (5)
                // select; the result follows swing-number order.
                if ((swing.getShot() != 9) && (swing.getShot() != 5)) {
                    swingList.add(swing);
                }
            }
        }
        return swingList;
    }
    
    public ArrayList<SwingEvent> getPuttSwingList() {
        ArrayList<SwingEvent> swingList = new ArrayList<SwingEvent>();  
        if (!mSwingEvents.isEmpty()) {
            for (SwingEvent swing : mSwingEvents.values()) {
                if (swing.getShot() == 9) {
                    swingList.add(swing);
                }
            }
        }
        return swingList;
    }
    
    public ArrayList<SwingEvent> getChipSwingList() {
        ArrayList<SwingEvent> swingList = new ArrayList<SwingEvent>(); 
        if (!mSwingEvents.isEmpty()) {
            for (SwingEvent swing : mSwingEvents.values()) {
                if (swing.getShot() == 5) {
                    swingList.add(swing);
                }
            }
        }
        return swingList;
    }

    
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        
        //serialize location ourselves
        if(mLocation != null) {
            // Uses the same two-double layout as BaseGolfEvent.serializeLocation; readObject must
            // read the doubles in this order after the default fields.
            oos.writeDouble(mLocation.getLatitude());
            oos.writeDouble(mLocation.getLongitude());
        } else {
            oos.writeDouble(0.0);
            oos.writeDouble(0.0);            
        }
        
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        
        //deserialize location ourselves
        double latitude = (double) ois.readDouble();
        double longitude = (double) ois.readDouble();
        // If either coordinate equals 0.0, mLocation stays null, matching the zeros written for a
        // null location.
        if(latitude != 0.0 && longitude != 0.0) {
            mLocation = new Location("");
            mLocation.setLatitude(latitude);
            mLocation.setLongitude(longitude);
        }
    }
    
    public Golfevent.GolfMsg.GolfEventContents getGolfEventPacketContents() {
        // Returns null when no score event has been set.
        Golfevent.GolfMsg.GolfEventContents contents = null;
        if (mScoreEvent != null) {
            contents = new Golfevent.GolfMsg.GolfEventContents();
            
            contents.unixtime = mScoreEvent.getUnixTime();
            contents.watchOffsetSeconds = mScoreEvent.getWatchOffsetSeconds();
            // Uses the hole's round id, while time, offset and sequence number come from the
            // stored score event.
            contents.roundId = mRoundId;
            contents.sequenceNum = mScoreEvent.getSequenceNumber();
            contents.setScore(getScoreRecord());
            
        }

        return contents;
    }
    
    private Golfevent.GolfMsg.ScoreRecord getScoreRecord() {
        // Called only after getGolfEventPacketContents has checked that mScoreEvent is non-null,
        // which the last three fields rely on.
        final Golfevent.GolfMsg.ScoreRecord scoreRecord = new Golfevent.GolfMsg.ScoreRecord();
                
        scoreRecord.hole = getHoleNumber();
        scoreRecord.chips = normalizeValue(getChips());
        scoreRecord.putts = normalizeValue(getPutts());
        scoreRecord.strokes = normalizeValue(getStrokes());
        scoreRecord.distanceMetres = mScoreEvent.getDistanceMeters();
        scoreRecord.durationSeconds = mScoreEvent.getDurationSeconds();
        scoreRecord.caloriesAllKcals = mScoreEvent.getCaloriesKcal();

        return scoreRecord;
    }

    // Missing values (negative) are encoded as 100 in the protobuf record
    private int normalizeValue(int value) {
        return (value < 0 ? 100 : value);
    }

    public boolean getIsEdited() {
        return mIsEdited;
    }
    
    public void setIsEdited(boolean isEdited) {
        mIsEdited = isEdited;
    }
}
