/*
 * Holds one golf swing decoded from a protobuf swing record. The swing's own location and a
 * center-line point are parsed through LatLongParser, while the following swing's location and
 * center-line point are supplied afterwards through the two setters. The distance, bearing and
 * left/right methods need those "next" locations and return -1 or SWING_POSITION_UNDETERMINED
 * until they are set. The four Location fields are transient, so writeObject and readObject stream
 * them explicitly after the default fields, in one fixed order.
 */
package com.obsatro.protobuf.kalbarri.model;

import android.location.Location;
import android.support.annotation.IntDef;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent;
import com.obsatro.protobuf.kalbarri.model.util.LatLongParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SwingEvent extends BaseGolfEvent {

    /**
     * Values returned by getSwingPositionFromCenterLine; UNDETERMINED is used when a needed
     * location is missing or no comparison decides the side.
     */
    public static final int SWING_POSITION_LEFT = -1;
    public static final int SWING_POSITION_MIDDLE = 0;
    public static final int SWING_POSITION_RIGHT = 1;
    public static final int SWING_POSITION_UNDETERMINED = 100;

    private static final long serialVersionUID = 6351850167101738445L;

    /**
     * Becomes true at the end of the constructor and, not being transient, is restored with the
     * default fields on deserialization.
     */
    private boolean mIsOk = false;

    /**
     * Transient because writeObject/readObject stream them by hand; the two mNext* fields stay
     * null until their setters are called.
     */
    private transient Location mSwingLocation;
    private transient Location mCenterLineLocation;
    private transient Location mNextSwingLocation;
    private transient Location mNextCenterLineLocation;
    private int mShot;
    private int mSwingNumber;
    private int mClub;
    private int mHoleNumber;

    public SwingEvent(Golfevent.GolfMsg.GolfEventContents swingContents) {
        super(swingContents);
        Golfevent.GolfMsg.SwingRecord swingRecord = swingContents.getSwing();

        // Each location stays null when the record lacks it or when LatLongParser returns null for
        // an incomplete coordinate pair.
        if (swingRecord.latlong != null) {
            mSwingLocation = LatLongParser.parse(swingRecord.latlong);
        }

        if (swingRecord.centreLinePoint != null) {
            mCenterLineLocation = LatLongParser.parse(swingRecord.centreLinePoint);
        }

        mShot = swingRecord.shottype;
        mSwingNumber = swingRecord.swingNumber;
        mClub = swingRecord.club;
        mHoleNumber = swingRecord.hole;

        mIsOk = true;
    }

    public boolean isOk() {
        return mIsOk;
    }

    /**
     * Overrides the hole number read from the swing record.
     *
     * @param holeNumber hole number to use
     */
    public void setHoleNumber(int holeNumber) {
        mHoleNumber = holeNumber;
    }

    public int getHoleNumber() {
        return mHoleNumber;
    }

    public Location getCentreLineLocation() {
        return mCenterLineLocation;
    }

    public Location getLocation() {
        return mSwingLocation;
    }

    public int getShot() {
        return mShot;
    }

    public int getClub() {
        return mClub;
    }

    public void setNextSwingLocation(Location nextSwingLocation) {
        mNextSwingLocation = nextSwingLocation;
    }

    public void setNextCenterLineLocation(Location nextCenterLineLocation) {
        mNextCenterLineLocation = nextCenterLineLocation;
    }

    public float getSwingDistance() {
        // Straight-line distance in meters from this swing to the next one via
        // Location.distanceTo; -1 when either point is unknown.
        return (mSwingLocation != null && mNextSwingLocation != null) ? mSwingLocation.distanceTo(mNextSwingLocation) : -1;
    }

    public float getSwingDistanceToCenterLine() {
        // Distance in meters between the next swing location and the next center-line point; -1
        // when either is missing.
        return (mNextSwingLocation != null && mNextCenterLineLocation != null) ? mNextSwingLocation.distanceTo(mNextCenterLineLocation) : -1;
    }

    public float getSwingBearingFromCenterLine() {
        // Bearing in degrees east of true north, measured from the next center-line point toward
        // the next swing location; -1 when either is missing.
        return (mNextSwingLocation != null && mNextCenterLineLocation != null) ? mNextCenterLineLocation.bearingTo(mNextSwingLocation) : -1;
    }

    /**
     * Get swing position relative to next activity center line point. Possible values: @link SWING_POSITION_LEFT/MIDDLE/RIGHT/UNDETERMINED.
     */
    @SwingPosition
    public int getSwingPositionFromCenterLine() {
        // Treats latitude and longitude as flat y/x coordinates and decides on which side of the
        // line from this swing to the next center-line point the next swing location lies; all
        // three points are required.
        if (mSwingLocation == null || mNextSwingLocation == null || mNextCenterLineLocation == null) {
            return SWING_POSITION_UNDETERMINED;
        }

        double swingLocationLong = mSwingLocation.getLongitude();
        double swingLocationLat = mSwingLocation.getLatitude();
        double centerLineLong = mNextCenterLineLocation.getLongitude();
        double centerLineLat = mNextCenterLineLocation.getLatitude();
        double playerLongitude = mNextSwingLocation.getLongitude();
        double playereLatitude = mNextSwingLocation.getLatitude();

        // The line runs due east or west, so only latitude decides. Walking west (swing east of
        // the center point) north is on the right; walking east it is on the left. A next swing on
        // the line, or coinciding swing and center points, gives MIDDLE.
        if (swingLocationLat == centerLineLat) {
            if (playereLatitude == centerLineLat) {
                return SWING_POSITION_MIDDLE;
            } else if (swingLocationLong > centerLineLong) {
                if (playereLatitude > centerLineLat) {
                    return SWING_POSITION_RIGHT;
                } else if (playereLatitude < centerLineLat) {
                    return SWING_POSITION_LEFT;
                }
            } else if (swingLocationLong < centerLineLong) {
                if (playereLatitude > centerLineLat) {
                    return SWING_POSITION_LEFT;
                } else if (playereLatitude < centerLineLat) {
                    return SWING_POSITION_RIGHT;
                }
            } else {
                return SWING_POSITION_MIDDLE;
            }
        }

        // The line runs due north or south, so longitude decides. Walking south (swing north of
        // the center point) east is on the left; walking north it is on the right.
        if (swingLocationLong == centerLineLong) {
            if (playerLongitude == centerLineLong) {
                return SWING_POSITION_MIDDLE;
            } else if (swingLocationLat > centerLineLat) {
                if (playerLongitude > centerLineLong) {
                    return SWING_POSITION_LEFT;
                } else if (playerLongitude < centerLineLong) {
                    return SWING_POSITION_RIGHT;
                }
            } else if (swingLocationLat < centerLineLat) {
                if (playerLongitude > centerLineLong) {
                    return SWING_POSITION_RIGHT;
                } else if (playerLongitude < centerLineLong) {
                    return SWING_POSITION_LEFT;
                }
            } else {
                return SWING_POSITION_MIDDLE;
            }
        }

        // For finite coordinates the block above returns whenever the longitudes match, so this
        // divides by a nonzero value. yPredict is the line's latitude at the next swing's
        // longitude. Example: swing (lat 0, long 0), center (lat 1, long 1), next swing (lat 1,
        // long 0.5) gives yPredict = 1 × 0.5 / 1 + 0 = 0.5; 1 > 0.5 and 0 < 1, so the result is
        // LEFT.
        double yPredict = (((centerLineLat - swingLocationLat) * (playerLongitude - swingLocationLong) / (centerLineLong - swingLocationLong)) + swingLocationLat);

        // Above or below the line means left or right depending on whether the line runs east or
        // west. That is why the answer flips with swingLong against centerLong.
        if (playereLatitude > yPredict) {
            if (swingLocationLong > centerLineLong) {
                return SWING_POSITION_RIGHT;
            } else if (swingLocationLong < centerLineLong) {
                return SWING_POSITION_LEFT;
            }
        } else if (playereLatitude < yPredict) {
            if (swingLocationLong > centerLineLong) {
                return SWING_POSITION_LEFT;
            } else if (swingLocationLong < centerLineLong) {
                return SWING_POSITION_RIGHT;
            }
        } else {
            return SWING_POSITION_MIDDLE;
        }

        // Reached only if none of the comparisons above held.
        return SWING_POSITION_UNDETERMINED;
    }

    public int getSwingNumber() {
        return mSwingNumber;
    }

    /**
     * The Location fields follow the default fields in this exact order; readObject reads them
     * back in the same order, so both methods must change together.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        serializeLocation(oos, mSwingLocation);
        serializeLocation(oos, mCenterLineLocation);
        serializeLocation(oos, mNextSwingLocation);
        serializeLocation(oos, mNextCenterLineLocation);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        mSwingLocation = deserializeLocation(ois);
        mCenterLineLocation = deserializeLocation(ois);
        mNextSwingLocation = deserializeLocation(ois);
        mNextCenterLineLocation = deserializeLocation(ois);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SWING {");
        // Prints "null/null" in place of a missing location's latitude/longitude; the next-swing
        // locations are not included.
        sb.append(" LAT/LONG/CLAT/CLONG=").append(mSwingLocation != null ? mSwingLocation.getLatitude() + "/" + mSwingLocation.getLongitude() : "null/null").append("/").append(mCenterLineLocation != null ? mCenterLineLocation.getLatitude() + "/" + mCenterLineLocation.getLongitude() : "null/null");
        sb.append(" TIME=").append(getDate());
        sb.append(" CLUB=").append(mClub);
        sb.append(" SWING#=").append(mSwingNumber);
        sb.append(" SHOT=").append(mShot);
        sb.append(" HOLE=").append(mHoleNumber);
        sb.append(" }");
        return sb.toString();
    }

    @IntDef({SWING_POSITION_LEFT, SWING_POSITION_MIDDLE, SWING_POSITION_RIGHT, SWING_POSITION_UNDETERMINED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SwingPosition {
    }

}
