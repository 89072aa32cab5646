/*
 * Holds the timing and ordering fields that golf events share: unix time in seconds, watch offset,
 * round id and sequence number. These are copied from a protobuf contents message or set through
 * setters. It also lets subclasses store an Android Location as two raw doubles during Java
 * serialization. Subclasses keep their Location fields transient, call serializeLocation from
 * writeObject and deserializeLocation from readObject, and must do so at the same point in the
 * stream. The source message is kept only in the transient mContents, so it does not survive
 * serialization.
 */
package com.obsatro.protobuf.kalbarri.model;

import android.location.Location;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public abstract class BaseGolfEvent implements Serializable {
    private static final long serialVersionUID = -1847747324040060843L;

    
    public static final int AUTO = 1;
    public static final int MANUAL = 2;
    
    public static int DEFAULT_WATCH_OFFSET_SECONDS = 0x7fffff;
    
    private int mUnixTime;
    private int mWatchOffsetSeconds;
    private int mRoundId;
    private int mSequenceNumber;
    
    /**
     * Transient, so it is null after deserialization, and also null when the object is built
     * through the no-argument constructor.
     */
    protected transient Golfevent.GolfMsg.GolfEventContents mContents;
    
    public BaseGolfEvent(Golfevent.GolfMsg.GolfEventContents contents) {
        mContents = contents;
        mUnixTime = contents.unixtime;
        mWatchOffsetSeconds = contents.watchOffsetSeconds;
        mRoundId = contents.roundId;
        mSequenceNumber = contents.sequenceNum;
    }
    
    public BaseGolfEvent() {
        mWatchOffsetSeconds = DEFAULT_WATCH_OFFSET_SECONDS;
    }
    
    public int getWatchOffsetSeconds() {
        return mWatchOffsetSeconds;
    }
    
    public void setWatchOffsetSeconds(int watchOffsetSeconds) {
        mWatchOffsetSeconds = watchOffsetSeconds;
    }
    
    public int getRoundId() {
        return mRoundId;
    }
    
    public void setRoundId(int roundId) {
        mRoundId = roundId;
    }
    
    public int getSequenceNumber() {
        return mSequenceNumber;
    }
    
    public void setSequenceNumber(int sequenceNumber) {
        mSequenceNumber = sequenceNumber;
    }
    
    protected Date getDate() {
        Date d = new Date();
        // Widens to long before multiplying so that large second counts do not overflow int;
        // 1700000000 s becomes 1700000000000 ms.
        d.setTime(((long)mUnixTime) * 1000L);
        return d;
    }
    
    public int getUnixTime() {
        return mUnixTime;
    }
    
    public void setUnixTime(int unixTime) {
        mUnixTime = unixTime;
    }
    
    public void setUnixTime(Date date) {
        final long timeInMillis = date.getTime();
        // Integer division drops the sub-second part, so 1999 ms becomes 1 s, and the result is
        // then narrowed to int.
        final long unixTimeSecs = timeInMillis / 1000;
        mUnixTime = (int)unixTimeSecs;        
    }
    
    protected void serializeLocation(ObjectOutputStream oos, Location location) throws IOException {
        if(location != null) {
            oos.writeDouble(location.getLatitude());
            oos.writeDouble(location.getLongitude());
        } else {
            // A null location is written as two zero doubles, so a reader always consumes exactly
            // two values.
            oos.writeDouble(0.0);
            oos.writeDouble(0.0);            
        }
    }
    
    protected Location deserializeLocation(ObjectInputStream ois) throws IOException {
        double latitude = (double) ois.readDouble();
        double longitude = (double) ois.readDouble();
        Location location = null;
        // If either coordinate is exactly 0.0 the result is null, which is how a null written by
        // serializeLocation comes back.
        if(latitude != 0.0 && longitude != 0.0) {
            location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        
        return location;
    }

}
