package com.obsatro.ble.device.event.scorecards;

/**
 * Posted once the golf round files have been read from the watch.
 */
public class RoundsRetrievedEvent {
}
