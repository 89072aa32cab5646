/*
 * Describes one goal read from JSON: its id, active flag, metric type, full type and a list of
 * dated targets. fromString parses it with a Date adapter so each GoalTarget's times are filled.
 * getTargetForDate then picks the target whose period covers a given day, first among targets with
 * both bounds and then among open-ended ones. MySportsGoalsResponse relies on that lookup to
 * choose among active goals.
 */
package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.obsatro.util.DateHelper;
import com.obsatro.util.JsonDateWithTimeZoneSerializer;
import com.obsatro.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Model represents mysports goal response
 */
public class MySportsGoalResponse implements Serializable {

    /**
     * Class tag for logger
     */
    public static final String TAG = "MySportsGoalResponse";

    private static final long serialVersionUID = 6893045292335738152L;

    private static final DateTimeFormatter DATE_FORMAT = ISODateTimeFormat.date();

    @SerializedName("id")
    int mId;

    @SerializedName("targets")
    ArrayList<GoalTarget> mTargets;

    @SerializedName("type")
    MySportsGoalMetricType mType;

    @SerializedName("full_type")
    GoalFullType mFullType;

    @SerializedName("active")
    boolean mActive;

    public MySportsGoalMetricType getType() {
        // Gson leaves mType null when "type" is absent or holds a string no constant maps to, so
        // callers get UNKNOWN instead of null.
        if (mType == null) {
            return MySportsGoalMetricType.UNKNOWN;
        } else {
            return mType;
        }
    }

    public void setType(MySportsGoalMetricType type) {
        this.mType = type;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
    }

    public ArrayList<GoalTarget> getTargets() {
        return mTargets;
    }

    public void setTargets(ArrayList<GoalTarget> targets) {
        this.mTargets = targets;
    }

    public GoalFullType getFullType() {
        return mFullType;
    }

    public static MySportsGoalResponse fromString(String jsonString) {
        // The registered JsonDateWithTimeZoneSerializer handles every Date field, including the
        // start and end times inside each GoalTarget.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDateWithTimeZoneSerializer())
                .create();
        return gson.fromJson(jsonString, MySportsGoalResponse.class);
    }

    public GoalTarget getTargetForDate(Date date) {
        if (mTargets == null || mTargets.size() == 0) {
            return null;
        }

        for (GoalTarget target : mTargets) {

            // Targets missing either bound are skipped here; those with a start but no end are
            // handled by the second pass.
            if (target == null || target.getStartTime() == null || target.getEndTime() == null) {
                continue;
            }

            try {
                // Joda Interval is half-open: with start 0 and end 86400000, the instant 86400000
                // is not contained, so a day equal to a target's end falls to a later target. An
                // end before start makes the constructor throw IllegalArgumentException, which is
                // logged and the target skipped.
                Interval interval = new Interval(target.getStartTime().getTime(),
                        target.getEndTime().getTime());
                if (interval.contains(DateHelper.truncateToDate(date).getTime())) {
                    return target;
                }
            } catch (IllegalArgumentException exception) {

                Logger.error(TAG, "Wrong goal dates " + exception.getMessage());
            }
        }

        // targets without an end date that have already started
        for (GoalTarget target : mTargets) {
            // Second pass takes only targets with a start and no end; the first whose start is at
            // or before the truncated date wins, and a start equal to that instant qualifies
            // because after is false for equal times.
            if (target == null || target.getStartTime() == null || target.getEndTime() != null) {
                continue;
            }

            if (!target.getStartTime().after(DateHelper.truncateToDate(date))) {
                return target;
            }
        }

        return null;
    }

    /**
     * JSON strings map to constants through SerializedName; UNKNOWN has none, so only the literal
     * name "UNKNOWN" reads as it, and getType also returns it when the field is null.
     */
    public enum MySportsGoalMetricType {
        @SerializedName("steps_sum")
        STEPS,

        @SerializedName("active_time_sum")
        ACTIVE_TIME,

        @SerializedName("distance_sum")
        DISTANCE,

        @SerializedName("energy_sum")
        ENERGY,

        @SerializedName("sleep")
        SLEEP,

        @SerializedName("fat_percentage")
        BODY_FAT,

        @SerializedName("muscle_percentage")
        BODY_MUSCLE,

        @SerializedName("weight")
        BODY_WEIGHT,

        @SerializedName("activities_sum")
        ACTIVITIES,

        @SerializedName("active_time_sum")
        ACTIVITIES_TIME,

        @SerializedName("distance_sum")
        ACTIVITIES_DISTANCE,

        UNKNOWN
    }

}
