/*
 * Event signalling a failed workout download, carrying the WorkoutFile given at construction.
 */
package com.obsatro.ble.device.event.workout;

import com.obsatro.ble.model.WorkoutFile;

public class WorkoutDownloadFailedEvent {

    private WorkoutFile mWorkoutFile;

    public WorkoutDownloadFailedEvent(WorkoutFile workoutFile) {
        mWorkoutFile = workoutFile;
    }

    public WorkoutFile getWorkoutFile() {
        return mWorkoutFile;
    }
}
