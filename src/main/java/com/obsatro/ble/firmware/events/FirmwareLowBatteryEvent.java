package com.obsatro.ble.firmware.events;

/**
 * Posted when the watch battery is too low to take a firmware update.
 */
public class FirmwareLowBatteryEvent {
}
