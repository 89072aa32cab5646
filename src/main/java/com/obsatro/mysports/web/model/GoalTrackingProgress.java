/*
 * Keeps daily and weekly progress values and their maxima for one workout type, and converts them
 * in place from raw stored units into display units. Values arrive through setters, where a null
 * current becomes 0 and a null maximum becomes -1; recalculateValues then divides by a per-type
 * factor, rounds where the display needs whole numbers and zeroes tiny results. Because the
 * conversion overwrites the fields, it expects raw values on each call.
 */
package com.obsatro.mysports.web.model;

import com.obsatro.mysports.web.model.WorkoutTracking.Type;
import com.obsatro.mysports.web.mysports.MySportsWeb;

public class GoalTrackingProgress {
    
    private static final float SCALING_FACTOR_KILO = 1000F;
    private static final float SCALING_FACTOR_MILES = 1609.34F;
    private static final float SCALING_FACTOR_CALORIES = 4186.8F;
    private static final float SCALING_FACTOR_SECONDS = 1F;
    private static final float SCALING_FACTOR_MINUTES = 60F;

    private static final double PRECISION_FACTOR = 0.01;

    private Type mType;
    private Float mCurrentDailyValue;
    private Float mMaxDailyValue;
    private Float mCurrentWeeklyValue;
    private Float mMaxWeeklyValue;

    /**
     * A new progress starts with both currents at 0 and both maxima at -1, set through the Long
     * overloads.
     */
    public GoalTrackingProgress(Type type){
    	this.mType = type;
        setCurrentDailyValue(0F);
        setMaxWeeklyValue(-1L);
        setCurrentWeeklyValue(0F);
        setMaxDailyValue(-1L);
    }
    
    /**
     * Copies every field from another progress; a null source leaves the type and all four values
     * null, not the defaults of the other constructor.
     */
    public GoalTrackingProgress(GoalTrackingProgress goal){
        if (goal != null){
            mType = goal.mType;
            setCurrentDailyValue(goal.mCurrentDailyValue);
            setMaxWeeklyValue(goal.mMaxWeeklyValue);
            setCurrentWeeklyValue(goal.mCurrentWeeklyValue);
            setMaxDailyValue(goal.mMaxDailyValue);

        }
    }

    public Float getCurrentDailyValue() {
        return mCurrentDailyValue;
    }

    /**
     * The Long and Float overloads share the same null rules: a missing current counts as 0, a
     * missing maximum as -1.
     */
    public void setCurrentDailyValue(Long value) {
        mCurrentDailyValue = (float) (value == null ? 0 : value);
    }

    public void setCurrentDailyValue(Float value) {
        mCurrentDailyValue = value == null ? 0F : value;
    }

    public Float getMaxDailyValue() {
        return mMaxDailyValue;
    }

    public void setMaxDailyValue(Long value) {
        mMaxDailyValue = (float) (value == null ? -1 : value);
    }
    public void setMaxDailyValue(Float value) {
        mMaxDailyValue = value == null ? -1F: value;
    }

    public Type getType() {
        return mType;
    }

    public Float getCurrentWeeklyValue() {
        return mCurrentWeeklyValue;
    }

    public void setCurrentWeeklyValue(Long value) {
        mCurrentWeeklyValue = (float) (value == null ? 0 : value);
    }
    public void setCurrentWeeklyValue(Float value) {
        mCurrentWeeklyValue = value == null ? 0F : value;
    }

    public Float getMaxWeeklyValue() {
        return mMaxWeeklyValue;
    }

    public void setMaxWeeklyValue(Long value) {
        mMaxWeeklyValue = (float) (value == null ? -1 : value);
    }
    public void setMaxWeeklyValue(Float value) {
        mMaxWeeklyValue = value == null ? -1F : value;
    }
    
    /**
     * Converts all four values in place. Each call divides again, so a second call without first
     * resetting raw values scales them twice.
     */
    public void recalculateValues() {
        Type type = getType();

        // steps does not need recalculation
        if( type == Type.STEPS )
            return;

        Float currentDay = getCurrentDailyValue();
        if( currentDay == null )
            currentDay = 0F;
        Float currentWeek = getCurrentWeeklyValue();
        if( currentWeek == null )
            currentWeek = 0F;

        // 1. determine source value in original store type (non-pretty format in
        // e.g. meters/seconds/kilocalories
        float scalingFactor = SCALING_FACTOR_KILO;
        // Types not named here, such as WEIGHT or FAT, keep the 1000 divisor. Example: DISTANCE
        // with a current daily value of 5230 gives 5.23 in metric and about 3.25 with the 1609.34
        // divisor.
        if( type == Type.CALORIES) {
            scalingFactor = MySportsWeb.getInstance().isEnergyUnitCalories() ? SCALING_FACTOR_CALORIES : SCALING_FACTOR_KILO;
        } else if( type == Type.DISTANCE  ) {
            scalingFactor = MySportsWeb.getInstance().isMetric() ? SCALING_FACTOR_KILO  : SCALING_FACTOR_MILES; 
        } else if ( type == Type.DURATION ){
            scalingFactor = SCALING_FACTOR_SECONDS;
        }

        // 2. to get from smallest type to non-pretty (like km/min instead of m/sec)
        // determine take the original value and divide by scaling factor above
        currentDay = currentDay / scalingFactor;
        currentWeek = currentWeek / scalingFactor;

        // 3. now we need to do round it (based on pretty format used for calories and duration,
        // there we don't need non-pretty values)
        if ( ( type == Type.DURATION )
                || ( type == Type.CALORIES  && !MySportsWeb.getInstance().isEnergyUnitCalories() ) ){ 
            // Example: CALORIES with isEnergyUnitCalories false and a raw 12345 gives 12.345,
            // rounded to 12; DURATION uses factor 1, so only the rounding applies.
            currentDay = (float) Math.round( currentDay );
            currentWeek = (float) Math.round(currentWeek);
        }
 
        // 4. Correct the incorrect samples
        if ( currentDay < PRECISION_FACTOR ) {
            currentDay = 0F;
        }
        
        if ( currentWeek < PRECISION_FACTOR ) {
            currentWeek = 0F;
        }
        
        setCurrentDailyValue(currentDay);
        setCurrentWeeklyValue(currentWeek);
        
        // The maxima share the factor but skip rounding and the 0.01 clamp, so the -1 default
        // becomes -1 divided by the factor, for example -0.001 with the 1000 divisor.
        setMaxWeeklyValue( getMaxWeeklyValue() / scalingFactor );
        setMaxDailyValue( getMaxDailyValue() / scalingFactor );        
    }
}
