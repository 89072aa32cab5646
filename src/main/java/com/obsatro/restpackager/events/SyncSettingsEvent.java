package com.obsatro.restpackager.events;

/**
 * Posted to ask for a settings sync with the connected watch.
 */
public class SyncSettingsEvent {
}
