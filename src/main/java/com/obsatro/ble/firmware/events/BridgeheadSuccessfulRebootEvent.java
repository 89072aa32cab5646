package com.obsatro.ble.firmware.events;

/**
 * Posted when the bridgehead file was sent and the watch was told to reboot.
 */
public class BridgeheadSuccessfulRebootEvent {
}
