package com.obsatro.ble.device.event.preferences;

/**
 * Posted when the watch preferences hold no usable account credentials.
 */
public class NoCredentialsEvent {
}
