package com.obsatro.util.connectivity;

/**
 * Posted when the user changes which networks uploads may use.
 */
public class NetworkSettingsChangedEvent {
}
