/*
 * Builds a BodyCompositionGoal for today's target of the active body goal by collecting dated fat,
 * weight or muscle measurements, chosen by goal type, from every workout tracking, then scanning
 * them for a start value and a latest value. Fat and muscle always come from each tracking's daily
 * array, dated by adding the array index in days to the tracking date. Weight comes from the
 * stored Measurements when any exist and from the tracking arrays otherwise. A missing goal,
 * target, supported type, data or value makes the result null.
 */
package com.obsatro.mysports.web.mysports;

import com.obsatro.mysports.web.model.BodyCompositionGoal;
import com.obsatro.mysports.web.model.Measurements;
import com.obsatro.mysports.web.model.Measurements.Measurement;
import com.obsatro.mysports.web.model.WorkoutTracking;
import com.obsatro.mysports.web.model.WorkoutTrackingCollection;
import com.obsatro.util.DateHelper;
import com.obsatro.ws.model.GoalTarget;
import com.obsatro.ws.model.MySportsGoalResponse;
import com.obsatro.ws.model.MySportsGoalsResponse;

import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class BodyGoalsExtractor {
    private MySportsGoalsResponse mGoals;
    private WorkoutTrackingCollection mTrackingWorkouts;
    private Measurements mMeasurements;

    public BodyGoalsExtractor(MySportsGoalsResponse goals, WorkoutTrackingCollection trackingCollection, Measurements measurements) {
        this.mGoals = goals;
        this.mTrackingWorkouts = trackingCollection;
        this.mMeasurements = measurements;
        // Replacing null with an empty Measurements lets createDataForWeight and
        // addValuesAndDatesFromWeeklyTracking call it without checks.
        if (mMeasurements == null) mMeasurements = new Measurements();
    }

    public BodyCompositionGoal extractBodyGoalInfo() {
        if(mGoals == null) {
            return null;
        }

        MySportsGoalResponse activeBodyGoal = mGoals.getActiveBodyGoal();
        if(activeBodyGoal == null) {
            return null;
        }

        Date today = new Date(System.currentTimeMillis());
        GoalTarget targetForToday = activeBodyGoal.getTargetForDate(today);
        if(targetForToday == null) {
            return null;
        }
        
        Date startDate = targetForToday.getStartTime();
        Double targetValue = targetForToday.getDoubleValue();
        Double startValue = null;
        Double lastValue = null;
        Double initialValue = targetForToday.getReferenceMeasurementValue();

        Measurement[] measurementsArray = null;
        for (int i = 0; i < mTrackingWorkouts.getWorkoutTrackings().size(); ++i) {
            WorkoutTracking workoutTracking = mTrackingWorkouts.getWorkoutTrackings().get(i);
            switch (activeBodyGoal.getType()) {
                case BODY_FAT:
                    // ArrayUtils.addAll treats a null array as empty, so the first batch starts
                    // the array and a null batch from createDataForWeight adds nothing.
                    measurementsArray = ArrayUtils.addAll(measurementsArray, createDataForFatPercentage(workoutTracking));
                    break;
                case BODY_WEIGHT:
                    // When stored weight measurements exist, the same array is appended once per
                    // tracking; the repeated entries leave the start and latest values unchanged.
                    measurementsArray = ArrayUtils.addAll(measurementsArray, createDataForWeight(workoutTracking));
                    break;
                case BODY_MUSCLE:
                    measurementsArray = ArrayUtils.addAll(measurementsArray, createDataForMuscle(workoutTracking));
                    break;
                default:
                    return null;
            }
        }

        // Null when there are no trackings or every weight batch was null.
        if (measurementsArray == null) {
            return null;
        }

        Date lastMeasurementDate = null;
        // startValue ends as the last non-null value in array order dated at or before startDate.
        // lastValue is the non-null value with the latest date, and the earlier entry wins ties.
        // Example: start on day 4 with (day 1, 80), (day 5, 79), (day 3, null) gives startValue 80
        // and lastValue 79.
        for (int i = 0; i < measurementsArray.length; ++i) {
            Date measurementDate = measurementsArray[i].getDateOfMeasurement();
            Double value = measurementsArray[i].getValue();
            if(measurementDate.getTime() <= startDate.getTime() && value != null) {
                 startValue = value;
            }
            if(value != null && (lastMeasurementDate == null || measurementDate.getTime() > lastMeasurementDate.getTime())) {
                lastValue = value;
                lastMeasurementDate = measurementDate;
            }
        }

        if(lastValue == null) {
            lastValue = startValue;
        }

        // The target's reference measurement replaces startValue when present, so only one of the
        // two is needed.
        if(targetValue == null || lastValue == null || (startValue == null && initialValue == null)) {
            return null;
        }

        return new BodyCompositionGoal(activeBodyGoal.getType(), activeBodyGoal.getFullType(), initialValue == null ? startValue : initialValue, targetValue, lastValue);
    }

    private Measurement[] createDataForFatPercentage(WorkoutTracking workoutTracking) {
        Double[] values = workoutTracking.getFatDailyValues();
        return addValuesAndDatesFromWeeklyTracking(workoutTracking, values);
    }

    private Measurement[] createDataForMuscle(WorkoutTracking workoutTracking) {
        Double[] values = workoutTracking.getMuscleDailyValues();
        return addValuesAndDatesFromWeeklyTracking(workoutTracking, values);
    }

    private Measurement[] createDataForWeight(WorkoutTracking workoutTracking) {
        Double[] values;
        if (mMeasurements.getWeightMeasurements() != null && mMeasurements.getWeightMeasurements().length > 0) {
            return mMeasurements.getWeightMeasurements();
        } else {
            values = workoutTracking.getWeightDailyValues();
            return values == null ? null : addValuesAndDatesFromWeeklyTracking(workoutTracking, values);
        }
    }

    private Measurement[] addValuesAndDatesFromWeeklyTracking(WorkoutTracking workoutTracking, Double[] values) {
        // Creates one Measurement per slot, including null values, which the scan in
        // extractBodyGoalInfo skips. Slot j is the tracking date plus j days, truncated to
        // midnight, so seven values cover seven consecutive days.
        Measurement[] measurements = new Measurement[values.length]; 
        for (int j = 0; j < values.length; ++j) {
            Date valueDate = DateHelper.dateByAddingDays(workoutTracking.getDate(), j);
            valueDate = DateHelper.truncateToDate(valueDate);
            Measurement measurement = mMeasurements.createMeasurement(values[j], valueDate);
            measurements[j] = measurement;
        }
        return measurements;
    }
}
