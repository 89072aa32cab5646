package com.obsatro.ble.device.event.rounds;

/**
 * Posted when the golf round files on the watch are being listed.
 */
public class RoundListGettingEvent {
}
