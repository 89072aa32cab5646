package com.obsatro.ble.device.event.workout;

/**
 * Posted once the step bucket files on the watch have been listed.
 */
public class StepBucketListEvent {
}
