package com.obsatro.ble.firmware.events;

/**
 * Asks the firmware handler to start the update from the transferred chunks.
 */
public class BeginUpdateEvent {
}
