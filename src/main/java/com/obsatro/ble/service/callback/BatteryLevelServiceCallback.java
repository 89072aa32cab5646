/*
 * Callback handed a BatteryLevelObject holding a received battery reading.
 */
package com.obsatro.ble.service.callback;

import com.obsatro.ble.service.model.BatteryLevelObject;

public interface BatteryLevelServiceCallback {

    void onBatteryLevelReceived(BatteryLevelObject batteryLevelObject);
}
