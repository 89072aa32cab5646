package com.obsatro.ble.device.event.preferences;

/**
 * Base of the watch preferences events.
 */
public class PreferencesEvent {
}
