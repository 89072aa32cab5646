/*
 * Holds the start of a round: where it began and which course is played, on top of the shared
 * event fields. The constructor reads the optional position and course from the start-round
 * record. It keeps the course only when `Course.isOk()` is true, and marks the event OK either
 * way. `Round` takes the course, date and location from this event to build its holes. The
 * location is transient and goes through `serializeLocation`/`deserializeLocation` after the
 * default fields.
 */
package com.obsatro.protobuf.kalbarri.model;

import android.location.Location;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent.GolfMsg;
import com.obsatro.protobuf.kalbarri.model.util.LatLongParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StartRoundEvent extends BaseGolfEvent {

    private static final long serialVersionUID = -5217005101442611992L;

    private boolean mIsOk = false;
    private transient Location mLocation;
    private Course mCourse;

    public StartRoundEvent(GolfMsg.GolfEventContents event) {
        super(event);
        GolfMsg.StartRound sr = event.getStartRound();
        // Position and course are both optional in the record; a missing one leaves the field
        // null.
        if (sr.latlong != null) {
            GolfMsg.LatLong ll = sr.latlong;
            mLocation = LatLongParser.parse(ll);
        }

        if (sr.course != null) {
            Course c = new Course(sr.course);
            // A course that fails its own check is dropped, so `getCourse()` can return null even
            // when the record had one.
            if (c.isOk())
                mCourse = c;
        }
        // Set even without a location or course, so `isOk()` does not mean a course is present.
        mIsOk = true;
    }

    public boolean isOk() {
        return mIsOk;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(" START ROUND {");
        if (mLocation != null)
            result.append(" LAT/LONG=").append(mLocation.getLatitude()).append("/").append(mLocation.getLongitude());
        result.append(" TIME/OFFSET=").append(getDate()).append("/").append(getWatchOffsetSeconds());
        if (mCourse != null)
            result.append(" ").append(mCourse);
        return result.toString();
    }

    public Course getCourse() {
        return mCourse;
    }

    /**
     * Returns 0 instead of failing when there is no course; `getNumberOfHoles` does the same.
     */
    public int getPar() {
        return (mCourse == null ? 0 : mCourse.getPar());
    }

    public int getNumberOfHoles() {
        return (mCourse == null ? 0 : mCourse.getNumberOfHoles());
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * The location is written after the default fields, and `readObject` must read it back in the
     * same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        serializeLocation(oos, mLocation);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        mLocation = deserializeLocation(ois);
    }
}
