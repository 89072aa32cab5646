package com.obsatro.ble.device.event.rounds;

/**
 * Posted when a golf round file download starts.
 */
public class RoundGettingEvent {
}
