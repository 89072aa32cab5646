/*
 * Carries the local File holding settings retrieved from the device; the reference is final and
 * fixed at construction.
 */
package com.obsatro.ble.device.event;

import java.io.File;

public class SettingsRetrievedFromDeviceEvent {

    private final File mSettingsFile;

    public SettingsRetrievedFromDeviceEvent(File settingsFile) {
        this.mSettingsFile = settingsFile;
    }

    public File getSettingsFile() {
        return mSettingsFile;
    }
}
