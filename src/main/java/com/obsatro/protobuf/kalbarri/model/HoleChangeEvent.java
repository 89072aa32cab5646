/*
 * Models a hole-change event read from protobuf contents. BaseGolfEvent supplies the base fields,
 * and this class adds the hole number, an optional hole location parsed by LatLongParser and a
 * manual flag. The location is transient and is written and read through the base class's
 * two-double helpers.
 */
package com.obsatro.protobuf.kalbarri.model;

import android.location.Location;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent;
import com.obsatro.protobuf.kalbarri.model.util.LatLongParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class HoleChangeEvent extends BaseGolfEvent {
    private static final long serialVersionUID = 7099905222602386892L;
    
    private boolean mIsOk;
    private int mHoleNumber;
    private transient Location mHoleLocation;
    private boolean mManual;
    
    public HoleChangeEvent(Golfevent.GolfMsg.GolfEventContents contents) {
        super(contents);
        mIsOk = false;
        // Expects the contents to carry a hole-change record; GolfEventWrapper checks
        // hasHoleChange() before calling this constructor.
        Golfevent.GolfMsg.HoleChangeRecord record = contents.getHoleChange();
        // A missing latlong leaves the location null, which toString prints as null.
        if (record.latlong != null) {
            mHoleLocation = LatLongParser.parse(record.latlong);
        }
        
        mHoleNumber = record.hole;
        mManual = (record.autoOrManual == 1);
        
        // Reached after every field is read, so isOk() is true for any instance whose constructor
        // returns normally.
        mIsOk = true;
    }
    
    public boolean isOk() {
        return mIsOk;
    }
    
    public int getHoleNumber() {
        return mHoleNumber;
    }
    
    public Location getHoleLocation() {
        return mHoleLocation;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("HOLE CHANGE {");
        if (mHoleLocation != null) {
            sb.append(" LAT/LONG=").append(mHoleLocation.getLatitude()).append("/").append(mHoleLocation.getLongitude());
        } else {
            sb.append(" LAT/LONG=null");
        }
        sb.append(" TIME=").append(getDate())
                .append(" HOLE=").append(mHoleNumber)
                .append(" MANUAL=").append(mManual)
                .append(" }");
        return sb.toString();
    }
    
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // Must mirror readObject: two doubles after the default fields.
        serializeLocation(oos, mHoleLocation);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        mHoleLocation = deserializeLocation(ois);
    }
}
