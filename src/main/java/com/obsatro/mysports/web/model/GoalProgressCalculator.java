package com.obsatro.mysports.web.model;

import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.ws.model.MySportsGoalResponse;

/**
 * Turns a raw stored value into the display unit of its ScaleType.
 */
public class GoalProgressCalculator {

    public enum ScaleType {
        DISTANCE,WEIGHT, DURATION, CALORIES, NO_SCALLING
    }

    private static final float SCALING_FACTOR_KILO = 1000F;
    private static final float SCALING_FACTOR_MILES = 1609.34F;
    private static final float SCALING_FACTOR_CALORIES = 4186.8F;
    private static final float SCALING_FACTOR_SECONDS = 1F;
    private static final float SCALING_FACTOR_MINUTES = 60F;
    private static final float SCALING_FACTOR_NONE = 1F;

    private static final double PRECISION_FACTOR = 0.01;

    private float mValue;
    private ScaleType mType;
    private MySportsGoalResponse mMySportsGoalResponse;

    public GoalProgressCalculator(ScaleType type){
    	this.mType = type;
    }

    public void setValue( float value ){
    	this.mValue = value;
    }

    public float getScaledValue() {
        return this.getScaledValue(Float.valueOf(mValue));
    }

    /**
     * A null value gives 0. Example: DISTANCE, not metric: 3218.68 / 1609.34 = 2.0 miles. DURATION
     * keeps seconds and rounds, so 90.4 becomes 90.
     */
    public float getScaledValue(Float value) {
       float scaledValue;

        if( value == null ) {
            scaledValue = 0F;
        } else {
            // 1. determine source value in original store type (non-pretty format in
            // e.g. meters/seconds/kilocalories
            float scalingFactor = getScalingFactor();

            // 2. to get from smallest type to non-pretty (like km/min instead of m/sec)
            // determine take the original value and divide by scaling factor above
            scaledValue = value / scalingFactor;

            // 3. now we need to do round it (based on pretty format used for calories and duration,
            // there we don't need non-pretty values)
            if ((mType != null && mType == ScaleType.DURATION)
                    || mType == ScaleType.CALORIES && !MySportsWeb.getInstance().isEnergyUnitCalories() ) {
                // && binds tighter than ||. DURATION always rounds, but CALORIES rounds only when
                // the energy unit is not calories.
                scaledValue = (float) Math.round( scaledValue );
            }

            // 4. Correct the incorrect samples
            if ( scaledValue < PRECISION_FACTOR ) {
                // Anything under 0.01, including negative values, is shown as 0.
                scaledValue = 0F;
            }
        }

        return scaledValue;
       
    }

    private float getScalingFactor() {
        // WEIGHT and a null type fall through to 1000, so they are divided by 1000 as well.
        float scalingFactor = SCALING_FACTOR_KILO;
        if ( mType != null ){
            if( mType == ScaleType.CALORIES) {
                scalingFactor = MySportsWeb.getInstance().isEnergyUnitCalories() ? SCALING_FACTOR_CALORIES : SCALING_FACTOR_KILO;
            } else if( mType == ScaleType.DISTANCE  ) {
                scalingFactor = MySportsWeb.getInstance().isMetric() ? SCALING_FACTOR_KILO  : SCALING_FACTOR_MILES; 
            } else if (mType == ScaleType.DURATION) {
                scalingFactor = SCALING_FACTOR_SECONDS;
            } else if (mType == ScaleType.NO_SCALLING) {
                scalingFactor = SCALING_FACTOR_NONE;
            }
        }
        return scalingFactor;
    }

}
