package com.obsatro.ble.device.event.workout;

/**
 * Posted once the workout files on the watch have been listed.
 */
public class WorkoutListEvent {
}
