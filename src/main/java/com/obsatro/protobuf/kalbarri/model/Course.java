/*
 * Builds a golf course snapshot from a protobuf course record: id, name, par, hole count, per-hole
 * pars, and per-hole centre locations that LatLongParser parses from coordinate entries. A null
 * record leaves every field at its default and isOk() false. Hole lookups take 1-based hole
 * numbers.
 */
package com.obsatro.protobuf.kalbarri.model;

import android.location.Location;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent;
import com.obsatro.protobuf.kalbarri.model.util.LatLongParser;

import java.io.Serializable;

public class Course implements Serializable {
    private static final long serialVersionUID = 2288994016685966863L;
    
    private boolean mIsOk = false;
    
    private int mId;
    private String mName;
    private int mPar;
    private int mNumberOfHoles;
    
    private int[] mHolesParList;
    /**
     * This field is transient and the class has no custom serialization, so a deserialized Course
     * has this array null.
     */
    private transient Location[] mHolesCenterList;

    public Course(Golfevent.GolfMsg.GolfCourse courseRecord) {
        if (courseRecord != null) {
            mId = courseRecord.id;
            mName = courseRecord.name;
            mPar = courseRecord.par;
            mNumberOfHoles = courseRecord.numHoles;
            mHolesParList = courseRecord.holePar;
            
            // Holds one entry per coordinate entry, in record order, whatever numHoles says.
            mHolesCenterList = new Location[courseRecord.holeCentreCoords.length];
            for (int i = 0; i < courseRecord.holeCentreCoords.length; i++) {
                mHolesCenterList[i] = LatLongParser.parse(courseRecord.holeCentreCoords[i]);
            }
            
            // Set only after all fields and the location array are filled.
            mIsOk = true;
        }
    }

    public boolean isOk() {
        return mIsOk;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("COURSE {").append(" ID=").append(mId)
            .append(" NAME=").append(mName)
            .append(" PAR=").append(mPar)
            .append(" }");
        return sb.toString();
    }
    
    public int getCourseId() {
        return mId;
    }

    public String getCourseName() {
        return mName;
    }
    
    public int getPar() {
        return mPar;
    }
    
    public int getNumberOfHoles() {
        return mNumberOfHoles;
    }
    
    public int[] getHolesParList() {
        return mHolesParList;
    }
    
    public Location[] getHolesCenterLocations() {
        return mHolesCenterList;
    }
    
    public int getHolePar(int holeNumber) {
        // Hole numbers are 1-based, so hole 3 reads index 2. A number above the list length, such
        // as 19 on an 18-entry list, returns -1.
        return holeNumber <= mHolesParList.length ? mHolesParList[holeNumber - 1] : -1;
    }
    
    public Location getHoleLocation(int holeNumber) {
        // Follows the same 1-based rule as getHolePar but returns null instead of -1 past the end.
        return holeNumber <= mHolesCenterList.length ? mHolesCenterList[holeNumber - 1] : null;
    }
    
}
