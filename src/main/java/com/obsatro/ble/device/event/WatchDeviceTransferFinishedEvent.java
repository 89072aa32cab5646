package com.obsatro.ble.device.event;

/**
 * Posted when the watch has finished its connection steps and its handler is started.
 */
public class WatchDeviceTransferFinishedEvent {
}
