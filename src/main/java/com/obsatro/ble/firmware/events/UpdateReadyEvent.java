package com.obsatro.ble.firmware.events;

/**
 * Posted when all firmware chunks are on the watch and the update can begin.
 */
public class UpdateReadyEvent {
}
