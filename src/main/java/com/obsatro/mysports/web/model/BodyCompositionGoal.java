/*
 * Holds one body-composition goal as a fixed snapshot: the metric type plus its starting, target
 * and current values, set once in the constructor and read back through getters. The full goal
 * type field is not final but has no setter, so it also stays as constructed.
 */
package com.obsatro.mysports.web.model;

import com.obsatro.ws.model.GoalFullType;
import com.obsatro.ws.model.MySportsGoalResponse.MySportsGoalMetricType;

public class BodyCompositionGoal {

    private final MySportsGoalMetricType mType;
    private final double mInitial;
    private final double mGoal;
    private final double mCurrent;
    private GoalFullType mGoalFullType;

    public BodyCompositionGoal(MySportsGoalMetricType type, GoalFullType goalFullType,
            double initialValue, double goalValue, double currentValue) {
        mType = type;
        mInitial = initialValue;
        mGoal = goalValue;
        mCurrent = currentValue;
        mGoalFullType = goalFullType;
    }

    public MySportsGoalMetricType getType() {
        return mType;
    }

    public double getInitial() {
        return mInitial;
    }

    public double getGoal() {
        return mGoal;
    }

    public double getCurrent() {
        return mCurrent;
    }

    public GoalFullType getGoalFullType() {
        return mGoalFullType;
    }

}
