/*
 * Translates between goal metric types and workout tracking types through one static EnumMap
 * filled once when the class loads. Lookups from goal to workout type are direct map reads; the
 * reverse direction scans the entries.
 */
package com.obsatro.mysports.web.model;

import com.obsatro.mysports.web.model.WorkoutTracking.Type;
import com.obsatro.ws.model.MySportsGoalResponse;
import com.obsatro.ws.model.MySportsGoalResponse.MySportsGoalMetricType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Map.Entry;

public class GoalToWorkoutTypeMap {
    private static final Map<MySportsGoalMetricType, Type>  mGoalToWorkoutTypeMap;

    static {
        mGoalToWorkoutTypeMap = new EnumMap<MySportsGoalResponse.MySportsGoalMetricType, Type>(
                MySportsGoalMetricType.class);

        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.ENERGY, Type.CALORIES);
        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.DISTANCE, Type.DISTANCE);
        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.ACTIVE_TIME, Type.DURATION);
        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.STEPS, Type.STEPS);
        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.BODY_FAT, Type.FAT);
        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.BODY_WEIGHT, Type.WEIGHT);
        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.ACTIVITIES, Type.ACITVITIES_COUNT);
        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.ACTIVITIES_TIME, Type.DURATION);
        mGoalToWorkoutTypeMap.put(MySportsGoalMetricType.ACTIVITIES_DISTANCE, Type.DISTANCE);
    }

    /**
     * Returns null for any metric type without an entry.
     */
    public static Type getWorkoutType( MySportsGoalMetricType goalType ) {
        return mGoalToWorkoutTypeMap.get( goalType );
    }

    /**
     * Two metric types map to DURATION and two to DISTANCE, so the reverse lookup is not
     * one-to-one: the scan returns the first match in the enum's declaration order, because
     * EnumMap iterates its keys that way. A workout type with no entry, or null, gives null, since
     * no stored value is null.
     */
    public static MySportsGoalMetricType getGoalType( Type workoutType ) {
        for ( Entry<MySportsGoalMetricType, Type> entry : mGoalToWorkoutTypeMap.entrySet() ) {
            if ( entry.getValue() == workoutType ) {
                return entry.getKey();
            }
        }
        return null;
    }

}
