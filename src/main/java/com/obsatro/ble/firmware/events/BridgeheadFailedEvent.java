package com.obsatro.ble.firmware.events;

/**
 * Posted when the bridgehead file could not be sent to the watch.
 */
public class BridgeheadFailedEvent {
}
