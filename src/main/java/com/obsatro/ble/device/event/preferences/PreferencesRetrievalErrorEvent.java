package com.obsatro.ble.device.event.preferences;

/**
 * Posted when the preferences file could not be read from the watch.
 */
public class PreferencesRetrievalErrorEvent {
}
