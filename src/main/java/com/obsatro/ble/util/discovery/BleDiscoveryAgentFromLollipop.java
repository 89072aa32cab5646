/*
 * Finds Bluetooth LE devices with the platform LE scanner (API 21 and up) and reports those that
 * pass a filter to a listener. The constructor takes the adapter from the system Bluetooth
 * service. startDiscovery and stopDiscovery pass the same callback instance, which is how the
 * scanner knows which scan to stop. Each result's raw scan record is decoded, checked by the
 * decoder's device test and the pairing rule in BleDiscoveryUtil, and turned into a BleScanResult.
 */
package com.obsatro.ble.util.discovery;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.obsatro.ble.BleScanResult;
import com.obsatro.ble.util.ScanRecordDecoder;
import com.obsatro.util.Logger;

/**
 * @Description: This class is Lollipop implementation for a Bluetooth LE discovery agent.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleDiscoveryAgentFromLollipop implements BleDiscoveryAgent {
    private static final String TAG = BleDiscoveryAgentFromLollipop.class.getSimpleName();

    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    /**
     * Records start and stop calls, not whether the scanner actually runs; it is set true even
     * when no scan can start.
     */
    private boolean mIsScanning;

    private OnDeviceDiscoveredListener mOnDeviceDiscoveredListener;

    /**
     * The Bluetooth LE scan callback.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            ScanRecordDecoder scanRecordDecoder = new ScanRecordDecoder(result.getScanRecord().getBytes());
            // V1 and UNKNOWN types always pass the pairing rule, while V2 passes only if the
            // decoder reports it is pairing.
            if (scanRecordDecoder.isTomTomDevice() && BleDiscoveryUtil.isPairingBasedOnVersion(scanRecordDecoder)) {

                String watchName = result.getDevice().getName();
                // A device can advertise without a name, so a fixed fallback name is used and the
                // gap is logged instead of dropping the result.
                if (watchName == null) {
                    watchName = "TomTom SportsWatch";
                    Logger.exception(new Exception("Watch name from scan result is null!"));
                }
                // The Bluetooth type passed here is the same value the pairing rule switched on.
                BleScanResult bleScanResult = new BleScanResult(watchName,
                        result.getDevice().getAddress(), true, scanRecordDecoder.getTomTomDeviceBluetoothType());

                // A null listener is accepted by the constructor, and matching results are then
                // silently dropped.
                if (mOnDeviceDiscoveredListener != null) {
                    mOnDeviceDiscoveredListener.discovered(bleScanResult);
                }
            }
        }
    };

    /**
     * Instantiates a new BleDiscoveryAgentFromLollipop instance.
     * @param context           The application context.
     * @param onDeviceDiscoveredListener                    The onDeviceDiscoveredListener when device is discovered.
     */
    public BleDiscoveryAgentFromLollipop(final Context context, OnDeviceDiscoveredListener onDeviceDiscoveredListener) {
        mContext = context;
        mOnDeviceDiscoveredListener = onDeviceDiscoveredListener;

        final BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
    }

    @Override
    public void startDiscovery() {
        mIsScanning = true;
        // getBluetoothLeScanner returns null while Bluetooth is off, and the scan is then skipped.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            // A delay of 0 delivers each result at once through onScanResult instead of batching.
            builder.setReportDelay(0L);
            // No filters are passed, so every advertisement reaches the callback and all filtering
            // happens in onScanResult.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(null, builder.build(), mScanCallback);
        }
    }

    @Override
    public void stopDiscovery() {
        mIsScanning = false;
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            // Must be the same callback object that startScan received, or the running scan is not
            // stopped.
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
    }

    @Override
    public boolean isScanning() {
        return mIsScanning;
    }
}
