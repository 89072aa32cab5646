/*
 * Holds one goal target: a start and an end, each given in UTC and as a user-local time with an
 * offset, plus a target value kept as a string. getStartTime and getEndTime prefer the user-local
 * time and otherwise shift the UTC time by the offset. The numeric getters parse the stored string
 * on each call.
 */
package com.obsatro.ws.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class GoalTarget implements Serializable {

    private static final long serialVersionUID = 23358184172791118L;

    @SerializedName("start_datetime_utc")
    Date mStartTimeUtc;

    @SerializedName("start_datetime_user")
    Date mStartTimeUser;

    @SerializedName("start_time_offset")
    int mStartTimeOffset;

    @SerializedName("end_datetime_utc")
    Date mEndTimeUtc;

    @SerializedName("end_datetime_user")
    Date mEndTimeUser;

    @SerializedName("end_time_offset")
    int mEndTimeOffset;

    @SerializedName("value")
    String mValue;

    @SerializedName("reference_measurement_value")
    Double mReferenceMeasurementValue;

    public Date getStartTimeUtc() {
        return mStartTimeUtc;
    }

    public Date getStartTime() {
        if (mStartTimeUser != null) {
            return mStartTimeUser;
        }

        if (mStartTimeUtc != null) {
            // The offset is added to epoch milliseconds, so it is taken in milliseconds; a UTC
            // time of 0 with an offset of 3600000 gives an instant one hour later. With neither
            // time set the result is null, which MySportsGoalResponse treats as a missing bound.
            return new Date(mStartTimeUtc.getTime() + mStartTimeOffset);
        }

        return null;

    }

    public Date getStartTimeUser() {
        return mStartTimeUser;
    }

    public int getStartTimeOffset() {
        return mStartTimeOffset;
    }

    public Date getEndTimeUtc() {
        return mEndTimeUtc;
    }

    public Date getEndTime() {
        if (mEndTimeUser != null) {
            return mEndTimeUser;
        }

        if (mEndTimeUtc != null) {
            return new Date(mEndTimeUtc.getTime() + mEndTimeOffset);
        }

        return null;

    }

    public Date getEndTimeUser() {
        return mEndTimeUser;
    }

    public int getEndTimeOffset() {
        return mEndTimeOffset;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Parses mValue on every call; non-numeric text throws NumberFormatException here and in the
     * Double and Float getters, so callers must know the metric holds a number.
     */
    public Long getLongValue() {
        return Long.valueOf(mValue);
    }

    public Double getDoubleValue() {
        return Double.valueOf(mValue);
    }

    public Float getFloatValue() {
        return Float.valueOf(mValue);
    }

    public Double getReferenceMeasurementValue() {
        return mReferenceMeasurementValue;
    }
}
