package com.obsatro.ble.device.event;

/**
 * Posted when a watch handler reaches IDLE at the end of a sync session.
 */
public class TransferFinishedEvent {
}
