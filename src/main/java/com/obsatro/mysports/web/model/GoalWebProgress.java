/*
 * Wraps one goal response with a current and a maximum value, and returns them converted for
 * display through a GoalProgressCalculator whose scale is chosen once from the response's metric
 * type. ACTIVITIES goals skip the calculator and come back exactly as set.
 */
package com.obsatro.mysports.web.model;

import com.obsatro.mysports.web.model.GoalProgressCalculator.ScaleType;
import com.obsatro.ws.model.MySportsGoalResponse;
import com.obsatro.ws.model.MySportsGoalResponse.MySportsGoalMetricType;

public class GoalWebProgress {

    private Float mCurrentValue;
    private Float mMaxValue;    
    private MySportsGoalResponse mMySportsGoalResponse;
    private GoalProgressCalculator mGoalProgressCalculator;

    /**
     * The response must be non-null here, since its type is read to pick the scale.
     */
    public GoalWebProgress(MySportsGoalResponse response){
    	this.mMySportsGoalResponse = response;
        setCurrentValue(0F);
        // Only ACTIVITIES_TIME and ACTIVITIES_DISTANCE get a unit scale. Everything else uses
        // NO_SCALLING, which the calculator leaves unscaled.
        ScaleType type = ScaleType.NO_SCALLING;
        if ( mMySportsGoalResponse.getType() == MySportsGoalMetricType.ACTIVITIES_TIME ) {
            type = ScaleType.DURATION; 
        }else if ( mMySportsGoalResponse.getType() == MySportsGoalMetricType.ACTIVITIES_DISTANCE ) {
            type = ScaleType.DISTANCE; 
        }
        mGoalProgressCalculator = new GoalProgressCalculator(type);
    }

    public void setCurrentValue(Float value) {
        mCurrentValue = (float) (value == null ? 0 : value);
    }
    
    public void setMaxValue(Float value) {
        mMaxValue = value;
    }

    public MySportsGoalResponse getMySportsGoalResponse() {
        return mMySportsGoalResponse;
    }
    
    /**
     * Example: an ACTIVITIES_DISTANCE goal with 4200 gives 4.2 in metric, an ACTIVITIES_TIME value
     * is rounded to a whole number, and any calculated result below 0.01 becomes 0.
     */
    public Float getScaledCurrentValue() {
        return mMySportsGoalResponse != null
                && mMySportsGoalResponse.getType() == MySportsGoalMetricType.ACTIVITIES ? 
                        mCurrentValue : Float.valueOf(mGoalProgressCalculator.getScaledValue(mCurrentValue));
    }
    
    /**
     * mMaxValue stays null until setMaxValue is called; until then ACTIVITIES goals return null
     * and all others return 0, since the calculator maps a null input to 0.
     */
    public Float getScaledMaxValue() {
        return mMySportsGoalResponse != null
                && mMySportsGoalResponse.getType() == MySportsGoalMetricType.ACTIVITIES ? 
                        mMaxValue : Float.valueOf(mGoalProgressCalculator.getScaledValue(mMaxValue));        
    }


}
