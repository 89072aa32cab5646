/*
 * Finds Bluetooth LE devices through the BleManager and BleAdapter wrappers with the older
 * LeScanCallback API. It applies the same device and pairing filter as the API 21 agent and
 * delivers BleScanResult objects to the listener. The constructor builds the manager from the
 * system Bluetooth service and takes its adapter, only logging when either is unavailable. Without
 * an adapter, start and stop change just the scanning flag.
 */
package com.obsatro.ble.util.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.obsatro.ble.BleAdapter;
import com.obsatro.ble.BleManager;
import com.obsatro.ble.BleScanResult;
import com.obsatro.ble.util.ScanRecordDecoder;
import com.obsatro.util.Logger;

/**
 * @Description: This class is a pre Lollipop implementation for a Bluetooth LE discovery agent.
 */
public class BleDiscoveryAgentPreLollipop implements BleDiscoveryAgent {
    private static final String TAG = BleDiscoveryAgentPreLollipop.class.getSimpleName();

    private BleManager mBleManager;
    private BleAdapter mBleAdapter;
    private Context mContext;
    private OnDeviceDiscoveredListener mOnDeviceDiscoveredListener;
    private boolean mIsScanning;

    /**
     * The Bluetooth LE scan callback.
     */
    public BluetoothAdapter.LeScanCallback mBleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // The raw advertisement bytes are decoded directly; the rssi argument is not used.
            ScanRecordDecoder scanRecordDecoder = new ScanRecordDecoder(scanRecord);

            // V1 and UNKNOWN devices always pass, while V2 devices pass only when the decoder
            // reports pairing.
            if (scanRecordDecoder.isTomTomDevice() && BleDiscoveryUtil.isPairingBasedOnVersion(scanRecordDecoder)) {
                String watchName = device.getName();
                // Unnamed devices get a fixed fallback name and the gap is logged, so they are
                // still reported.
                if (watchName == null) {
                    watchName = "TomTom SportsWatch";
                    Logger.exception(new Exception("Watch name from scan result is null!"));
                }
                BleScanResult bleScanResult = new BleScanResult(watchName,
                        device.getAddress(), true, scanRecordDecoder.getTomTomDeviceBluetoothType());

                // The constructor accepts a null listener, in which case results are dropped.
                if (mOnDeviceDiscoveredListener != null) {
                    mOnDeviceDiscoveredListener.discovered(bleScanResult);
                }
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context                       The application context.
     * @param listener                      The onDeviceDiscoveredListener when device is discovered.
     */
    public BleDiscoveryAgentPreLollipop(final Context context, OnDeviceDiscoveredListener listener) {
        mContext = context;
        mOnDeviceDiscoveredListener = listener;

        // On a new instance mBleManager is still null, so this branch always runs here.
        if (mBleManager == null || !mBleManager.exists()) {
            final BluetoothManager btMan = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBleManager = new BleManager(btMan);
            // Failure is only logged; construction goes on and getAdapter is still called on the
            // new manager.
            if (!mBleManager.exists()) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");
            }
        }

        mBleAdapter = mBleManager.getAdapter();
        // A missing adapter leaves the agent built but unable to scan, so startDiscovery logs and
        // returns.
        if (mBleAdapter == null || !mBleAdapter.exists()) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
        }
    }

    @Override
    public boolean isScanning() {
        return mIsScanning;
    }

    @Override
    public void startDiscovery() {
        // The flag is set before the adapter check, so isScanning reports true even when the early
        // return skips the scan.
        mIsScanning = true;
        if (mBleAdapter == null || !mBleAdapter.exists()) {
            Logger.error(TAG, "Unable to start discovery without a BluetoothAdapter.");
            return;
        }
        mBleAdapter.startLeScan(mBleScanCallback);
    }

    @Override
    public void stopDiscovery() {
        mIsScanning = false;
        // With no adapter there is no scan to stop, but the flag has already been cleared.
        if (mBleAdapter == null || !mBleAdapter.exists()) {
            return;
        }
        mBleAdapter.stopLeScan(mBleScanCallback);
    }
}
