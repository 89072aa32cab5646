/*
 * Holds the source, metric, activity and reporting period of a goal as Gson reads them from JSON;
 * MySportsGoalsResponse compares the source with SOURCE_WEB to pick out web goals.
 */
package com.obsatro.ws.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoalFullType implements Serializable {

    public static final String SOURCE_WEB = "web";

    public static final String ACTIVITIES_ALL = "all";

    private static final long serialVersionUID = 1279018597011766188L;

    @SerializedName("source")
    String mSource;

    @SerializedName("metric")
    String mMetric;

    @SerializedName("activity")
    String mActivity;

    @SerializedName("period")
    Period mPeriod;

    public String getSource() {
        return mSource;
    }

    public String getMetric() {
        return mMetric;
    }

    public String getActivity() {
        return mActivity;
    }

    public Period getPeriod() {
        return mPeriod;
    }

    public enum Period {

        /**
         * Each period has two spellings: the JSON value that Gson maps to the constant, so
         * "weekly" reads as WEEKLY, and a shorter name used for web progress, here "week".
         */
        @SerializedName("weekly")
        WEEKLY("week"),

        @SerializedName("monthly")
        MONTHLY("month"),

        @SerializedName("yearly")
        YEARLY("year"),

        @SerializedName("daily")
        DAILY("day"),

        /**
         * ALL reuses ACTIVITIES_ALL for both spellings, so "all" serves as the JSON value and the
         * web progress name.
         */
        @SerializedName(ACTIVITIES_ALL)
        ALL(ACTIVITIES_ALL);
        /**
         * Name used for web progress
         */
        private String mNameForWebProgress;


        Period(String nameForWebProgress) {
            mNameForWebProgress = nameForWebProgress;
        }

        public String getNameForWebProgress() {
            return mNameForWebProgress;
        }
    }
}
