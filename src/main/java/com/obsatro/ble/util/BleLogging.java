package com.obsatro.ble.util;

import android.bluetooth.BluetoothDevice;

import com.obsatro.ble.device.GolfWatchHandler;
import com.obsatro.ble.device.SportsWatchHandler;
import com.obsatro.ble.device.SportsWatchHandler2;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.util.Logger;

import java.text.SimpleDateFormat;

/**
 * Utility class to collect and log crucial state information upon disconnection events.
 */
public class BleLogging {
    private static BleLogging sInstance = null;
    private ConnectActionState mConnectActionState = null;
    private BlePairingState mBlePairingState = null;
    private BlePreferencesState mBlePreferencesState = null;
    private WatchDevice.WatchDeviceTransferState mWatchDeviceTransferState = null;
    private SportsWatchHandler.SportsWatchTransferState mSportsWatchTransferState = null;
    private SportsWatchHandler2.SportsWatchTransferState2 mSportsWatchTransferState2 = null;
    private GolfWatchHandler.GolfWatchTransferState mGolfWatchTransferState = null;
    /**
     * Stays null until clearAllStates or the first appendHistory call; until then log messages
     * show the text "null" as history.
     */
    private String mHistory;

    /**
     * Holds the connection action state.
     */
    public enum ConnectActionState {
        MANUAL_CONNECT, AUTO_CONNECT, MANUAL_DISCONNECT
    }

    /**
     * Holds the state of the pairing between phone and watch.
     */
    public enum BlePairingState {
        BONDING,
        BONDED,
        NOT_BONDED,
        AUTH_PIN_PRESENTED,
        AUTH_PIN_CONFIRMED,
        AUTH_PIN_REJECTED,
        SERVICE_DISCOVERY_STARTED,
        SERVICES_DISCOVERED,
        CONNECTED
    }

    /**
     * Holds the latest status for writing preferences to the watch.
     */
    public enum BlePreferencesState {
        DELETING_PREFERENCES,
        WRITING_PREFERENCES,
        PREFERENCES_WRITTEN,
        PREFERENCES_WRITE_FAILED,
        SKIPPING_WRITE_PREFERENCES
    }

    /**
     * This class is a singleton so needs to block the constructor.
     */
    protected BleLogging() {
        // Blocking constructor to create only one instance
    }

    /**
     * Gives access to the instance of this class.
     *
     * @return The instance of this class.
     */
    public static BleLogging getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        // Created lazily on first use and then reused, so recorded states carry over between
        // connections until clearAllStates is called.
        sInstance = new BleLogging();
        return sInstance;
    }

    /**
     * Removes all states.
     */
    public void clearAllStates() {
        mConnectActionState = null;
        mBlePairingState = null;
        mBlePreferencesState = null;
        mWatchDeviceTransferState = null;
        mSportsWatchTransferState = null;
        mSportsWatchTransferState2 = null;
        mGolfWatchTransferState = null;
        // History is reset to empty rather than null, so the next entry is written without a
        // leading separator.
        mHistory = "";
    }

    /**
     * Sets the connection action state.
     *
     * @param connectActionState The connect action state.
     */
    public void setConnectActionState(ConnectActionState connectActionState) {
        // A stored MANUAL_CONNECT is kept when AUTO_CONNECT arrives; any other value, including
        // null, replaces the current one. Unlike the other setters, this one adds nothing to the
        // history.
        if (!(mConnectActionState == ConnectActionState.MANUAL_CONNECT
                && connectActionState == ConnectActionState.AUTO_CONNECT)) {
            // Lowering the state is not allowed!
            mConnectActionState = connectActionState;
        }
    }

    /**
     * Sets the connection pairing state.
     *
     * @param blePairingState The pairing state.
     */
    public void setBlePairingState(BlePairingState blePairingState) {
        // Each pairing, preferences and transfer setter also appends the new value to the history,
        // so repeated values appear once per call.
        mBlePairingState = blePairingState;
        appendHistory(mBlePairingState);
    }

    /**
     * Sets the connection preferences state.
     *
     * @param blePreferencesState The preference state.
     */
    public void setBlePreferencesState(BlePreferencesState blePreferencesState) {
        mBlePreferencesState = blePreferencesState;
        appendHistory(mBlePreferencesState);
    }

    /**
     * Builds entries of the form "yyyy-MM-dd HH:mm:ss.SSS - STATE" joined by ", ", for example
     * "... - BONDING, ... - BONDED". The string keeps growing with every call until
     * clearAllStates.
     */
    private void appendHistory(Object state) {
        if (mHistory == null) mHistory = "";
        String format = "yyyy-MM-dd HH:mm:ss.SSS";
        // A new formatter is built on each call; it uses the device's default time zone and
        // locale.
        String time = new SimpleDateFormat(format).format(System.currentTimeMillis());
        // Only the first entry is written without the ", " separator.
        if (mHistory.equals("")) {
            mHistory += time + " - " + state;
        } else {
            mHistory += ", " + time + " - " + state;
        }
    }

    /**
     * Sets the connection pairing state.
     *
     * @param bleDeviceBondState The bonding status as provided by the Android API.
     */
    public void setBlePairingState(final int bleDeviceBondState) {
        // Maps the Android bond-state constants onto the enum. Any other value clears the pairing
        // state, and the history records "null".
        switch (bleDeviceBondState) {
            case BluetoothDevice.BOND_BONDING:
                mBlePairingState = BlePairingState.BONDING;
                break;
            case BluetoothDevice.BOND_BONDED:
                mBlePairingState = BlePairingState.BONDED;
                break;
            case BluetoothDevice.BOND_NONE:
                mBlePairingState = BlePairingState.NOT_BONDED;
                break;
            default:
                mBlePairingState = null;
                break;
        }
        appendHistory(mBlePairingState);
    }

    /**
     * Sets the connection watch device transfer state.
     *
     * @param watchDeviceTransferState The watch device transfer state.
     */
    public void setWatchDeviceTransferState(WatchDevice.WatchDeviceTransferState watchDeviceTransferState) {
        mWatchDeviceTransferState = watchDeviceTransferState;
        appendHistory(mWatchDeviceTransferState);
    }

    /**
     * Sets the connection sports watch device transfer state.
     *
     * @param sportsWatchTransferState The sports watch device transfer state.
     */
    public void setSportsWatchTransferState(SportsWatchHandler.SportsWatchTransferState sportsWatchTransferState) {
        mSportsWatchTransferState = sportsWatchTransferState;
        appendHistory(mSportsWatchTransferState);
    }

    /**
     * Sets the connection sports watch device transfer state.
     *
     * @param sportsWatchTransferState2 The sports watch device transfer state 2.
     */
    public void setSportsWatchTransferState2(SportsWatchHandler2.SportsWatchTransferState2 sportsWatchTransferState2) {
        mSportsWatchTransferState2 = sportsWatchTransferState2;
        appendHistory(mSportsWatchTransferState2);
    }

    /**
     * Sets the connection golf watch device transfer state.
     *
     * @param golfWatchTransferState The golf watch device transfer state.
     */
    public void setGolfWatchTransferState(GolfWatchHandler.GolfWatchTransferState golfWatchTransferState) {
        mGolfWatchTransferState = golfWatchTransferState;
        appendHistory(mGolfWatchTransferState);
    }

    /**
     * If connection was lost, inspects the states and logs them.
     *
     * @param disconnectStatus        The disconnection status as provided by the Android API.
     */
    public void logStatesOnDisconnected(int disconnectStatus) {

        // Connect action, pairing and watch state are always included, and print as "null" when
        // unset.
        String errorMsg = "Watch disconnected on connect action " + mConnectActionState
                + ", pairing state " + mBlePairingState
                + ", watch state " + mWatchDeviceTransferState;
        // Only one handler state is added, checked in the order sports, sports 2, golf. A later
        // non-null state is left out when an earlier one is set.
        if (mSportsWatchTransferState != null) {
            errorMsg += ", sports watch handler state " + mSportsWatchTransferState;
        } else if (mSportsWatchTransferState2 != null) {
            errorMsg += ", sports watch handler state 2 " + mSportsWatchTransferState2;
        } else if (mGolfWatchTransferState != null) {
            errorMsg += ", golf watch handler state " + mGolfWatchTransferState;
        }
        errorMsg += " disconnect status = " + disconnectStatus;
        errorMsg += " history = " + mHistory;
        // The "Expected on IDLE" prefix marks disconnects where any handler was idle, so reports
        // can tell them apart from the others. Both branches report through Logger.exception.
        if (mGolfWatchTransferState == GolfWatchHandler.GolfWatchTransferState.IDLE
                || mSportsWatchTransferState == SportsWatchHandler.SportsWatchTransferState.IDLE
                || mSportsWatchTransferState2 == SportsWatchHandler2.SportsWatchTransferState2.IDLE) {
            Logger.exception(new Exception("Expected on IDLE " + errorMsg));
        } else {
            Logger.exception(new Exception(errorMsg));
        }
    }

    /**
     * On RSSI value received, logs the values.
     *
     * @param status The RSSI status as provided by the Android API.
     * @param rssi   The RSSI value.
     */
    public void logStatesOnRssi(int status, int rssi) {
        // Every RSSI reading is reported through the exception channel, whether or not anything
        // failed. The same IDLE prefix rule as for disconnects applies.
        String errorMsg = "Log on rssi received - status " + status + " rssi " + rssi;
        errorMsg += " history = " + mHistory;
        if (mGolfWatchTransferState == GolfWatchHandler.GolfWatchTransferState.IDLE
                || mSportsWatchTransferState == SportsWatchHandler.SportsWatchTransferState.IDLE
                || mSportsWatchTransferState2 == SportsWatchHandler2.SportsWatchTransferState2.IDLE) {
            Logger.exception(new Exception("Expected on IDLE " + errorMsg));
        } else {
            Logger.exception(new Exception(errorMsg));
        }
    }
}
