package com.obsatro.ble.firmware.events;

/**
 * Posted when a newer firmware has been downloaded for the watch.
 */
public class FirmwareAvailableEvent {
}
