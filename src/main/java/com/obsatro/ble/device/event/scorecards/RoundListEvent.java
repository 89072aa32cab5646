package com.obsatro.ble.device.event.scorecards;

/**
 * Posted once the golf round files on the watch have been listed.
 */
public class RoundListEvent {
}
