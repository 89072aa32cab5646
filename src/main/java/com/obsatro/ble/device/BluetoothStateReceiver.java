package com.obsatro.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obsatro.ble.device.callback.BluetoothStateReceiverCallback;
import com.obsatro.util.Logger;

/**
 * Broadcast receiver for receiving Bluetooth state changes.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothStateReceiver";

    /**
     * The interface to be notified by state Bluetooth state changes.
     */
    private BluetoothStateReceiverCallback mBluetoothStateReceiverCallback;

    /**
     * Default constructor of BluetoothStateReceiver.
     *
     * @param sportsWatchCallback The callback to be notified by Bluetooth state changes
     */
    public BluetoothStateReceiver(BluetoothStateReceiverCallback sportsWatchCallback) {
        // Must not be null: onBluetoothStateChanged is called on it for every state change without
        // a check.
        super();
        mBluetoothStateReceiverCallback = sportsWatchCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "Received broadcast: " + intent.getAction());

        // Only ACTION_STATE_CHANGED is handled, which is the single action in getIntentFilter().
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            handleBluetoothStateChanged(intent);
        }
    }

    /**
     * Determine in more detail what the actual state change was.
     *
     * @param intent The intent containing the intent data
     */
    private void handleBluetoothStateChanged(Intent intent) {
        // isEnabled() reflects the adapter now and reports false during TURNING_ON and
        // TURNING_OFF, so it can differ from the state carried in the intent.
        Logger.info(BluetoothStateReceiver.class.getSimpleName(), "Bluetooth state changed: " + BluetoothAdapter.getDefaultAdapter().isEnabled());

        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // BluetoothAdapter.ERROR is the fallback when the extra is absent; it ends up in the
            // default branch.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
            case BluetoothAdapter.STATE_OFF:
                Logger.info(BluetoothStateReceiver.class.getSimpleName(), "Bluetooth off");
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Logger.info(BluetoothStateReceiver.class.getSimpleName(), "Turning Bluetooth off...");
                break;
            case BluetoothAdapter.STATE_ON:
                Logger.info(BluetoothStateReceiver.class.getSimpleName(), "Bluetooth on");
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Logger.info(BluetoothStateReceiver.class.getSimpleName(), "Turning Bluetooth on...");
                break;
            default:
                Logger.info(BluetoothStateReceiver.class.getSimpleName(), "Bluetooth state changed to : " + state);
                break;
            }
        }
        // Called for every state, including transitional and unknown ones, and given no state, so
        // the callback must read the adapter itself if it needs the current state.
        mBluetoothStateReceiverCallback.onBluetoothStateChanged();
    }

    /**
     * Returns the IntentFilter that can be used for registering this BroadcastReceiver.
     *
     * @return The IntentFilter to be used when registering this broadcast receiver.
     */
    public static IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
}
