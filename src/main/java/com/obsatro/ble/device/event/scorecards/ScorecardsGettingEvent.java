package com.obsatro.ble.device.event.scorecards;

/**
 * Posted when the golf scorecards file download starts.
 */
public class ScorecardsGettingEvent {
}
