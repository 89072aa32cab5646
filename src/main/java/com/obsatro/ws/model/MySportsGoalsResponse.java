/*
 * Wraps the list of goals returned by the service and selects among them. getActiveGoals filters
 * on the active flag, and the three lookups build on it, checking goals in list order and
 * returning the first match: a tracking goal with a target covering the date that is neither
 * unknown, body nor web; any body goal; or a web goal with a target covering the date. Each lookup
 * returns null when the list is null or empty or nothing qualifies.
 */
package com.obsatro.ws.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.obsatro.util.JsonDateWithTimeZoneSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Model represents basic list of goal respones
 */
public class MySportsGoalsResponse implements Serializable {

    private static final long serialVersionUID = 605402254620863830L;

    @SerializedName("goals")
    ArrayList<MySportsGoalResponse> mGoals;

    public static MySportsGoalsResponse fromString(String jsonString) {
        // Uses the same Date adapter as MySportsGoalResponse.fromString, so nested targets parse
        // the same way.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDateWithTimeZoneSerializer())
                .create();
        return gson.fromJson(jsonString, MySportsGoalsResponse.class);
    }

    public ArrayList<MySportsGoalResponse> getGoals() {
        return mGoals;
    }

    public ArrayList<MySportsGoalResponse> getActiveGoals() {
        // A null or empty list gives null, but a list with no active goals gives an empty list, so
        // callers check for both.
        if (mGoals == null || mGoals.size() == 0) {
            return null;
        }

        ArrayList<MySportsGoalResponse> activeGoals = new ArrayList<MySportsGoalResponse>();
        for (MySportsGoalResponse goal : mGoals) {
            if (goal.isActive()) {
                activeGoals.add(goal);
            }
        }

        return activeGoals;
    }

    public MySportsGoalResponse getActiveTrackingGoalForDate(Date date) {
        if (mGoals == null || mGoals.size() == 0) {
            return null;
        }

        ArrayList<MySportsGoalResponse> activeGoals = getActiveGoals();
        if (activeGoals == null || activeGoals.size() == 0) {
            return null;
        }

        // For goals [web steps goal, device steps goal], both active with targets covering the
        // date, the first is skipped as a web goal and the second is returned.
        for (MySportsGoalResponse goal : activeGoals) {
            GoalTarget target = goal.getTargetForDate(date);
            if (target != null && !isUnknownGoal(goal.getType()) && !isBodyGoal(goal.getType())
                    && !isWebGoal(goal.getFullType())) {
                return goal;
            }
        }

        return null;
    }

    public MySportsGoalResponse getActiveBodyGoal() {
        if (mGoals == null || mGoals.size() == 0) {
            return null;
        }

        // mGoals is non-empty here, so getActiveGoals returns a list, possibly empty. No date
        // check is made, so the first active body goal is returned whatever its targets.
        ArrayList<MySportsGoalResponse> activeGoals = getActiveGoals();

        for (MySportsGoalResponse goal : activeGoals) {

            MySportsGoalResponse.MySportsGoalMetricType type = goal.getType();
            if (isBodyGoal(type)) {
                return goal;
            }
        }

        return null;
    }

    public MySportsGoalResponse getActiveWebGoalForDate(Date date) {
        if (mGoals == null || mGoals.size() == 0) {
            return null;
        }

        ArrayList<MySportsGoalResponse> activeGoals = getActiveGoals();
        if (activeGoals == null || activeGoals.size() == 0) {
            return null;
        }

        for (MySportsGoalResponse goal : activeGoals) {
            GoalTarget target = goal.getTargetForDate(date);
            // Unlike the tracking lookup, the metric type is not checked, so a web goal of any
            // type qualifies.
            if (target != null && isWebGoal(goal.getFullType())) {
                return goal;
            }
        }

        return null;
    }

    /**
     * Body goals are the weight, muscle percentage and fat percentage types.
     */
    private boolean isBodyGoal(MySportsGoalResponse.MySportsGoalMetricType type) {
        return type == MySportsGoalResponse.MySportsGoalMetricType.BODY_WEIGHT
                || type == MySportsGoalResponse.MySportsGoalMetricType.BODY_MUSCLE
                || type == MySportsGoalResponse.MySportsGoalMetricType.BODY_FAT;
    }

    private boolean isWebGoal(GoalFullType fullType) {
        // The source must equal SOURCE_WEB exactly; a null full type, a null source or any other
        // spelling counts as not web.
        return fullType != null && fullType.getSource() != null && fullType.getSource()
                .equals(GoalFullType.SOURCE_WEB);
    }

    private boolean isUnknownGoal(MySportsGoalResponse.MySportsGoalMetricType type) {
        return type == MySportsGoalResponse.MySportsGoalMetricType.UNKNOWN;
    }

    public void setGoals(ArrayList<MySportsGoalResponse> goals) {
        this.mGoals = goals;
    }
}
