package com.obsatro.ble.util.discovery;

import android.content.Context;
import android.os.Build;

/**
 * @Description: The Ble discovery agent factory class.
 */
public class BleDiscoveryAgentFactory {

    /**
     * Returns the implementation of {@link BleDiscoveryAgent}.
     *
     * @param context     The application context.
     * @param onDeviceDiscoveredListener            The device discovered listener, notifies when a watch is discovered.
     * @return The implementation of {@link BleDiscoveryAgent}.
     */
    public BleDiscoveryAgent getDiscoveryAgent(Context context, BleDiscoveryAgent.OnDeviceDiscoveredListener onDeviceDiscoveredListener) {
        // BluetoothLeScanner only exists from API 21. Older versions need the
        // BluetoothAdapter.LeScanCallback agent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new BleDiscoveryAgentFromLollipop(context, onDeviceDiscoveredListener);
        }
        else {
            return new BleDiscoveryAgentPreLollipop(context, onDeviceDiscoveredListener);
        }
    }
}
