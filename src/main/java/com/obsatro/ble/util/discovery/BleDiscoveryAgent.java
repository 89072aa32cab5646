package com.obsatro.ble.util.discovery;

import com.obsatro.ble.BleScanResult;

/**
 * @Description: This interface defines a implementation for a Bluetooth LE discovery agent.
 */
public interface BleDiscoveryAgent {

    /**
     * @Description: A watch discovery listener interface.
     */
    interface OnDeviceDiscoveredListener {
        /**
         * This method is triggered when the watch is discovered.
         * <p/>
         * @param scanResult    The scan result object.
         */
        void discovered(BleScanResult scanResult);
    }

    /**
     * Start discovery.
     */
    void startDiscovery();

    /**
     * Stop discovery.
     */
    void stopDiscovery();

    /**
     * Returns whether discovery is running.
     *
     * @return True if it is scanning.
     */
    boolean isScanning();
}
