/*
 * Picks WorkoutTracking for type id 100 and Workout for any other id, returning null for a null
 * object.
 */
package com.obsatro.mysports.web.model;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutFactory
{
    public Workout createWorkout(URI baseUri, JSONObject jsonObject) throws JSONException
    {
        Workout rv = null;
        if (jsonObject != null)
        {
            // Throws JSONException here when the type id key is missing.
            final int rvId = jsonObject.getInt(Workout.MAIN_WORKOUT_TYPE_ID_JSONPATH);
            if (rvId == Workout.ID_TRACKING)
            {
                rv = new WorkoutTracking(baseUri, jsonObject);
            } else
            {
                rv = new Workout(baseUri, jsonObject);
            }
        }
        return rv;
    }
}
