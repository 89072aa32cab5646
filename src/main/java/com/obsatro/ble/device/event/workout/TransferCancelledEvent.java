package com.obsatro.ble.device.event.workout;

/**
 * Posted when a running file transfer with the watch was cancelled.
 */
public class TransferCancelledEvent {
}
