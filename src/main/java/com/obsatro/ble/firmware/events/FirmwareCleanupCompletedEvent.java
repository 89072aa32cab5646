package com.obsatro.ble.firmware.events;

/**
 * Posted when old firmware chunks have been removed from the watch.
 */
public class FirmwareCleanupCompletedEvent {
}
