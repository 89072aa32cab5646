package com.obsatro.ble.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.BleScanResult;
import com.obsatro.ble.R;
import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.model.RemoteUiData;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.service.model.PreferencesObject;
import com.obsatro.util.Logger;
import com.obsatro.util.exceptions.ExternalStorageNotAvailableException;
import com.obsatro.util.security.SecureSharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Contains a number of stored values that relate to Bluetooth.
 */
public class BleSharedPreferences {
    private static final String TAG = "BleSharedPreferences";

    private static final String CURRENT_WATCH_SERIAL_NUMBER = "currentWatchSerialNo";
    private static final String CURRENT_WATCH_ADDRESS = "currentWatchAddress";
    private static final String CURRENT_WATCH_AUTH_TOKEN = "currentWatchPin";
    private static final String CURRENT_WATCH_TYPE = "currentWatchType";
    private static final String LAST_SYNCED_TIME = "lastSyncedTime";
    /**
     * Per-watch keys are the serial number followed by a suffix; for example, serial "ABC" with
     * PREFERENCES_SUFIX gives the key "ABC_prefs".
     */
    private static final String PREFERENCES_SUFIX = "_prefs";
    /**
     * This is used as a whole key, not appended to a serial, so one chunk number is shared by all
     * watches.
     */
    private static final String RECENT_CHUNK_NUMBER = "_recentChunkNumber";
    private static final String DEVICE_INFO_SUFIX = "_devInfo";
    private static final String CLEANUP_SUFIX = "_cleanup";
    private static final String CONFIGURL_SUFIX = "_cfgurl";
    private static final String PAIRED_WATCHES = "pairedWatches";
    private static final String APP_VERSION = "app_version";
    public static final String UPLOADING_FIRMWARE = "uploading_firmware";
    private static final String DISCONNECTED_TIME = "disconnected_time";
    private static final String LATEST_REMOTE_UI_DATA = "latestRemoteUIData";

    // Do not allow to construct instances of this class.
    private BleSharedPreferences() {
    }

    /**
     * Gets the watch preferences for a given serial number from the preferences store
     *
     * @param currentWatchSerialNumber The serial number of the watch to get preferences for
     * @return The preferences for the given serial number (null if none found)
     */
    public static String getWatchPreferences(String currentWatchSerialNumber) {
        // Read with getDecryptedString, so the value must have been written with
        // putEncryptedString. Returns null when nothing is stored under the key.
        return SecureSharedPreferences.getInstance().getDecryptedString(currentWatchSerialNumber + PREFERENCES_SUFIX, null);
    }

    /**
     * Gets the current watch preferences from the preferences store.
     *
     * @return The current watch preferences (if any)
     */
    public static String getCurrentWatchPreferences() {
        String serialNumber = getCurrentWatchSerialNumber();
        // Returns null when no watch is current, without reading any per-watch key.
        return serialNumber != null ? getWatchPreferences(serialNumber) : null;
    }

    /**
     * Gets the config url from the preferences store
     *
     * @param currentWatchSerialNumber The serial number of the watch to get config url for
     * @return The config url for the given serial number (null if none found)
     */
    public static String getWatchConfigUrlJson(String currentWatchSerialNumber) {
        return SecureSharedPreferences.getInstance().getDecryptedString(currentWatchSerialNumber + CONFIGURL_SUFIX, null);
    }

    /**
     * Gets the current config url json from the preferences store.
     *
     * @return The current config url json (if any)
     */
    public static String getCurrentWatchConfigUrlJson() {
        String serialNumber = getCurrentWatchSerialNumber();
        return serialNumber != null ? getWatchConfigUrlJson(serialNumber) : null;
    }

    /**
     * Store a current config url to the preferences store.
     *
     * @param currentWatchConfigUrlJson The current config url to store
     * @return True if the given config url was successfully stored; false otherwise.
     */
    public static boolean setCurrentWatchConfigUrlJson(String currentWatchConfigUrlJson) {
        String watchSerial = getCurrentWatchSerialNumber();
        // With no current serial nothing is written and false is returned.
        return watchSerial != null ?
                SecureSharedPreferences.getInstance().edit().putEncryptedString(watchSerial + CONFIGURL_SUFIX,
                        currentWatchConfigUrlJson).commit() : false;
    }

    /**
     * Gets a {@link PreferencesObject} object of current watch.
     *
     * @param context to get string
     * @return PreferencesObject, the current watch preferences, null if watch serial number is null.
     */
    public static PreferencesObject getCurrentWatchPreferencesObject(Context context) {
        PreferencesObject preferencesObject;
        String serialNumber = getCurrentWatchSerialNumber();
        // Reports a Throwable and returns null when no watch is current.
        if (serialNumber != null) {
            preferencesObject = getWatchPreferencesObject(serialNumber, context);
        } else {
            Logger.exception(new Throwable("Watch serial number is NULL while getting PreferencesObject"));
            preferencesObject = null;
        }
        return preferencesObject;
    }

    /**
     * Gets a {@link PreferencesObject} object of watch with serialNumber.
     *
     * @param serialNumber to get {@link PreferencesObject}
     * @param context to get string
     * @return PreferencesObject, the current watch preferences
     */
    private static PreferencesObject getWatchPreferencesObject(String serialNumber, Context context) {
        // Returns null, after reporting a Throwable, when no preferences are stored for this
        // serial.
        String preferencesXml = SecureSharedPreferences.getInstance().getDecryptedString(serialNumber + PREFERENCES_SUFIX, null);
        PreferencesObject preferencesObject = null;
        if (preferencesXml != null) {
            SportsWatchPreferencesHelper preferencesHelper = new SportsWatchPreferencesHelper(preferencesXml, serialNumber);
            String authToken = preferencesHelper.getAuthToken();
            String tokenSecret = preferencesHelper.getTokenSecret();
            String deviceName = preferencesHelper.getWatchName();
            // Name fallback order: the name stored in the preferences, then a default chosen from
            // the device type, then a generic default.
            if (deviceName == null) {
                // The sticky DeviceInformationObject on the EventBus is tried first, and the
                // stored device information only when no sticky event exists.
                DeviceInformationObject deviceInformationObject = EventBus.getDefault().getStickyEvent(DeviceInformationObject.class);
                if (deviceInformationObject == null) {
                    deviceInformationObject = getWatchDeviceInformation(serialNumber);
                }
                if (deviceInformationObject != null) {
                    WatchDevice.WatchDeviceType watchDeviceType = deviceInformationObject.getWatchDeviceType();
                    // Bands and watches get different default names; the generic name is used only
                    // when no device information is found at all.
                    if (WatchDevice.isDeviceBand(watchDeviceType)) {
                        deviceName = context.getString(R.string.default_band_name);
                    } else {
                        deviceName = context.getString(R.string.default_watch_name);
                    }
                } else {
                    deviceName = context.getString(R.string.default_device_name);
                }
            }
            preferencesObject = PreferencesObject.buildObject(authToken, tokenSecret, deviceName);
        } else {
            Logger.exception(new Throwable("Preferences xml is NULL in getWatchPreferencesObject"));
        }
        return preferencesObject;
    }

    /**
     * Store a current watch's preferences to the preferences store.
     *
     * @param currentWatchPreferences The current watch preferences object to store
     * @return True if the given watch preferences object was successfully stored; false otherwise.
     */
    public static boolean setCurrentWatchPreferences(String currentWatchPreferences) {
        String watchSerial = getCurrentWatchSerialNumber();
        return watchSerial != null ?
                SecureSharedPreferences.getInstance().edit().putEncryptedString(watchSerial + PREFERENCES_SUFIX,
                        currentWatchPreferences).commit() : false;
    }

    /**
     * Get the current watch's device information from the preferences store.
     *
     * @return The current watch device information, or null if none found.
     */
    public static DeviceInformationObject getCurrentWatchDeviceInformation() {
        DeviceInformationObject deviceInformationObject = null;
        String watchSerial = getCurrentWatchSerialNumber();
        if (watchSerial != null) {
            deviceInformationObject = getWatchDeviceInformation(watchSerial);
        }
        return deviceInformationObject;
    }

    /**
     * Get the watch's device information for current watch from the preferences store.
     *
     * @param serial The serial number of the watch to get the device information for.
     * @return The serial number's device information, or null if none found.
     */
    public static DeviceInformationObject getWatchDeviceInformation(String serial) {
        // Device information is stored with plain putString, unlike preferences and config URL, so
        // it must be read with getString. An absent key means none found.
        String devInfoObjectJson = SecureSharedPreferences.getInstance().getString(serial + DEVICE_INFO_SUFIX, null);
        return devInfoObjectJson != null ? DeviceInformationObject.fromJson(devInfoObjectJson) : null;
    }

    /**
     * Store the current watch's device information to the preferences store.
     *
     * @param devInfoObject The current watch device information object to store
     * @return True if the given watch device information was successfully stored; false otherwise.
     */
    public static boolean setCurrentWatchDeviceInformation(DeviceInformationObject devInfoObject) {
        String watchSerial = getCurrentWatchSerialNumber();
        // devInfoObject must be non-null whenever a serial is stored, because toJsonString is
        // called on it unchecked.
        return getCurrentWatchSerialNumber() != null ?
                SecureSharedPreferences.getInstance().edit().putString(watchSerial + DEVICE_INFO_SUFIX,
                        devInfoObject.toJsonString()).commit() : false;
    }

    /**
     * Get the path for the workout files for the current watch.
     *
     * @return The path to the workout files associated to the current watch.
     */
    public static String getCurrentWatchWorkoutPath(Context con) throws ExternalStorageNotAvailableException {
        // Returns null when no watch is current. The serial is read twice, once for the check and
        // once for the path.
        return getCurrentWatchSerialNumber() != null ? PathUtil.getWorkoutPath(con, getCurrentWatchSerialNumber()) : null;
    }

    /**
     * Get the path for the step bucket files for the current watch.
     *
     * @return The path to the step bucket files associated to the current watch.
     */
    public static String getCurrentWatchStepBucketPath(Context con) throws ExternalStorageNotAvailableException {
        return getCurrentWatchSerialNumber() != null ? PathUtil.getStepBucketsPath(con, getCurrentWatchSerialNumber()) : null;

    }

    /**
     * Get the path for the golfer round files for the current watch.
     *
     * @return The path to the golfer round files associated to the current watch.
     */
    public static String getCurrentWatchGolferRoundPath(Context con) throws ExternalStorageNotAvailableException {
        // Returns null when no watch is current; the context is not passed on for golfer rounds.
        return getCurrentWatchSerialNumber() != null ? PathUtil.getGolferRoundPath(getCurrentWatchSerialNumber()) : null;
    }

    /**
     * Stores the given serial number.
     *
     * @param serial The serial number of the current sports watch to store.
     * @return True if stored; otherwise false
     */
    public static boolean setCurrentWatchSerialNumber(String serial) {
        // Writes only the serial; address, type and token are stored separately by addPairedWatch.
        return SecureSharedPreferences.getInstance().edit().putString(CURRENT_WATCH_SERIAL_NUMBER, serial).commit();
    }

    /**
     * Stores the given address.
     *
     * @param address The address of the watch.
     * @return True if stored; otherwise false
     */
    private static boolean setCurrentWatchAddress(String address) {
        return SecureSharedPreferences.getInstance().edit().putString(CURRENT_WATCH_ADDRESS, address).commit();
    }

    /**
     * Gets the address of the current watch.
     *
     * @return The address of the current watch.
     */
    public static String getCurrentWatchAddress() {
        return SecureSharedPreferences.getInstance().getString(CURRENT_WATCH_ADDRESS, null);
    }

    /**
     * Removes the current watch address.
     *
     * @return True if successfully removed, otherwise false.
     */
    private static boolean removeCurrentWatchAddress() {
        String watchAddress = getCurrentWatchAddress();
        // Having nothing to remove counts as success, so unpairing with no stored address still
        // returns true.
        return watchAddress != null ?
                SecureSharedPreferences.getInstance().edit().remove(CURRENT_WATCH_ADDRESS).commit() : true;
    }

    /**
     * Stores the given pin.
     *
     * @param pin The pin of the current sports watch to store.
     * @return True if stored; otherwise false
     */
    private static boolean setCurrentWatchAuthToken(int pin) {
        return SecureSharedPreferences.getInstance().edit().putInt(CURRENT_WATCH_AUTH_TOKEN, pin).commit();
    }

    /**
     * Gets the pin of the current watch.
     *
     * @return The pin of the current watch.
     */
    public static int getCurrentWatchAuthToken() {
        // Returns 0 both when nothing was ever set and after unpairCurrentWatch stores 0.
        return SecureSharedPreferences.getInstance().getInt(CURRENT_WATCH_AUTH_TOKEN, 0);
    }

    private static boolean setCurrentWatchType(BleDevice.WatchBluetoothType watchBluetoothType) {
        return SecureSharedPreferences.getInstance().edit().putString(CURRENT_WATCH_TYPE, watchBluetoothType.name()).commit();
    }

    public static BleDevice.WatchBluetoothType getCurrentWatchType() {
        // Defaults to V1 when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored text is not a constant name. After unpairing, UNKNOWN is returned, not V1.
        String watchTypeString = SecureSharedPreferences.getInstance().getString(CURRENT_WATCH_TYPE, BleDevice.WatchBluetoothType.V1.name());
        return BleDevice.WatchBluetoothType.valueOf(watchTypeString);
    }

    /**
     * Unpairs the current sports watch by removing all preferences from storage that relate to
     * the current watch.
     *
     * @return True if the current watch was successfully unpaired; false otherwise.
     */
    public static boolean unpairCurrentWatch() {
        // Every step runs before the results are combined, so one failing write does not stop the
        // later removals.
        SportsWatchData.setPreferenceFinished(false);
        // This must run while the serial is still stored; without a serial it writes nothing.
        setCleanupForCurrentWatch(true);
        EventBus.getDefault().removeStickyEvent(WatchDevice.WatchDeviceType.class);
        EventBus.getDefault().removeStickyEvent(DeviceInformationObject.class);
        // Preferences and config URL are keyed by the serial, so both are handled before the
        // serial is removed. Afterwards they would return false without writing anything.
        boolean removePreferences = removeCurrentWatchPreferences();
        // The config URL is overwritten with an empty string rather than removed.
        boolean setConfig = setCurrentWatchConfigUrlJson("");
        boolean removeSerial = removeCurrentWatchSerialNumber();
        boolean removeAddress = removeCurrentWatchAddress();
        // The token is reset to 0 and the type to UNKNOWN, rather than having their keys removed.
        boolean setAuthToken = setCurrentWatchAuthToken(0);
        boolean setWatchType = setCurrentWatchType(BleDevice.WatchBluetoothType.UNKNOWN);
        // Returns true only if all six writes reported success.
        return (setConfig && removeSerial && removeAddress && setAuthToken &&
                setWatchType & removePreferences);
    }

    /**
     * Stores the current configuration for ephemeris data transfers.
     *
     * @param value The configuration to store.
     */
    public static void setEphemerisDataNetworkSettings(int value) {
        SecureSharedPreferences.getInstance().edit().putInt("UpdateQuickGPS", value).commit();
    }

    /**
     * Gets the current configuration for ephemeris data transfers.
     *
     * @return The current configuration for ephemeris data transfers.
     */
    public static int getEphemerisDataNetworkSettings() {
        // Returns 1 when nothing was ever set.
        return SecureSharedPreferences.getInstance().getInt("UpdateQuickGPS", 1);
    }

    /**
     * Gets the current configuration for uploading activities.
     *
     * @return The network setting to use for uploading (1 by default).
     */
    public static int getUploadActivitiesNetworkSettings() {
        return SecureSharedPreferences.getInstance().getInt("UploadActivities", 1);
    }

    private static boolean removeCurrentWatchSerialNumber() {
        return SecureSharedPreferences.getInstance().edit().remove(CURRENT_WATCH_SERIAL_NUMBER).commit();
    }

    /**
     * Removal of the preferences from storage that relate to the current watch.
     *
     * @return True if the current watch preferences were successfully removed; false otherwise.
     */
    public static boolean removeCurrentWatchPreferences() {
        String watchSerial = getCurrentWatchSerialNumber();
        // Returns false when no watch is current, even though no per-watch preferences key can
        // then be addressed.
        return watchSerial != null ?
                SecureSharedPreferences.getInstance().edit().remove(watchSerial + PREFERENCES_SUFIX).commit() : false;
    }

    /**
     * Gets the serial number of the current sports watch.
     *
     * @return The serial number of the current sports watch.
     */
    public static String getCurrentWatchSerialNumber() {

        return SecureSharedPreferences.getInstance().getString(CURRENT_WATCH_SERIAL_NUMBER, null);

    }

    /**
     * @return a set with all the addresses of paired sports watches.
     */
    private static HashSet<String> getAllPairedWatchAddresses() {
        // Addresses no longer bonded in the system are pruned from storage before reading.
        syncPairedWatchesWithSystem();
        Set<String> watchAddresses = SecureSharedPreferences.getInstance().getStringSet(PAIRED_WATCHES, null);
        // Never returns null; the result is a mutable copy, and is empty when nothing is stored.
        return watchAddresses != null ? new HashSet<String>(watchAddresses) : new HashSet<String>();
    }

    /**
     * @return a set with all the paired watches.
     */
    public static HashSet<BleScanResult> getAllPairedWatches() {
        // Neither prunes nor writes. It returns only stored addresses that are also bonded in the
        // system, each with UNKNOWN type, and an empty set when nothing is stored or no Bluetooth
        // adapter exists.
        Set<String> watchAddresses = SecureSharedPreferences.getInstance().getStringSet(PAIRED_WATCHES, null);
        HashSet<BleScanResult> pairedWatches = new HashSet<>();
        if (watchAddresses != null) {
            HashSet<String> pairedAppSet = new HashSet<>(watchAddresses);
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null) {
                Set<BluetoothDevice> bluetoothDeviceSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                Iterator<BluetoothDevice> iter = bluetoothDeviceSet.iterator();
                while (iter.hasNext()) {
                    BluetoothDevice dev = iter.next();
                    if (pairedAppSet.contains(dev.getAddress())) {
                        BleScanResult blr = new BleScanResult(dev.getName(), dev.getAddress(), false, BleDevice.WatchBluetoothType.UNKNOWN);
                        pairedWatches.add(blr);
                    }
                }
            }
        }
        return pairedWatches;
    }

    /**
     * Adds the address of a new watch as paired to the internal set, so it can later be set either as current or removed.
     *
     * @param address The address of the new watch.
     * @param type    The type of the new watch.
     * @param pin     The pin of the new watch.
     * @return True if stored, otherwise false.
     */
    public static boolean addPairedWatch(String address, BleDevice.WatchBluetoothType type, int pin) {
        // Already synced with the system's bonded devices, so stale addresses are dropped here and
        // written back only when a new address is added.
        HashSet<String> watchAddresses = getAllPairedWatchAddresses();
        Iterator<String> iterator = watchAddresses.iterator();
        while (iterator.hasNext()) {
            String add = iterator.next();
            // For a known address only the current-watch entries are overwritten; the stored set
            // is left unchanged.
            if (add.equals(address)) {
                // Found an existing entry for that address, we will just mark it as selected
                boolean addedCurrentWatchAddress = setCurrentWatchAddress(address);
                boolean addedType = setCurrentWatchType(type);
                boolean addedPin = setCurrentWatchAuthToken(pin);
                return addedCurrentWatchAddress && addedType && addedPin;
            }
        }

        // It's a new one! Add it to the set and mark it as current
        watchAddresses.add(address);
        boolean addedCurrentWatchAddress = setCurrentWatchAddress(address);
        boolean addedType = setCurrentWatchType(type);
        boolean addedPin = setCurrentWatchAuthToken(pin);
        // The set is committed only if the three earlier writes succeeded, since && stops at the
        // first false. Those earlier writes are not undone when a later one fails.
        return addedCurrentWatchAddress && addedType && addedPin && SecureSharedPreferences.getInstance().edit().putStringSet(
                PAIRED_WATCHES, watchAddresses).commit();
    }

    /**
     * Compares the list of paired watches from our preferences with the one on the system, and removes all records that don't have an associated system device.
     */
    private static void syncPairedWatchesWithSystem() {
        Logger.info(TAG, "Syncing paired watches with system...");
        Set<String> watchAddresses = SecureSharedPreferences.getInstance().getStringSet(PAIRED_WATCHES, null);
        // With nothing stored, or no Bluetooth adapter, the stored set is left as it is rather
        // than being emptied.
        if (watchAddresses != null) {
            HashSet<String> pairedAppSet = new HashSet<>(watchAddresses);
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null) {
                Set<BluetoothDevice> bluetoothDeviceSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                Iterator<BluetoothDevice> iter = bluetoothDeviceSet.iterator();
                HashSet<String> systemBtDevices = new HashSet<>();
                // Extract all system devices into an internal set that we can compare easier with our local data
                while (iter.hasNext()) {
                    BluetoothDevice dev = iter.next();
                    String address = dev.getAddress();
                    systemBtDevices.add(address);
                }
                // For each device in the local data, see if it's been unpaired from the system
                // If it's the case, remove it from the local data to keep it in sync

                boolean hasChanged = false;
                // Iterator.remove is used because removing from the set directly inside the loop
                // would throw ConcurrentModificationException.
                Iterator<String> iterator = pairedAppSet.iterator();
                while (iterator.hasNext()) {
                    String address = iterator.next();
                    if (!systemBtDevices.contains(address)) {
                        iterator.remove();
                        hasChanged = true;
                    }
                }
                // If something has changed, update the preferences
                if (hasChanged) {
                    SecureSharedPreferences.getInstance().edit().putStringSet(PAIRED_WATCHES, pairedAppSet).commit();
                }
            }
        }
    }

    /**
     * Set the last synced time to now.
     */
    public static void updateLastSyncedTime() {
        // Stored as epoch milliseconds from Joda-Time's current instant.
        SecureSharedPreferences.getInstance().edit().putLong(LAST_SYNCED_TIME, DateTime.now().getMillis()).commit();
    }

    /**
     * Get the last synced time
     *
     * @return long Last synced time in milliseconds or 0 if never sync-ed before
     */
    public static long getLastSyncedTime() {
        return SecureSharedPreferences.getInstance().getLong(LAST_SYNCED_TIME, 0);
    }

    public static void setCleanupForCurrentWatch(boolean cleanup) {
        // Without a current serial nothing is written.
        if (getCurrentWatchSerialNumber() != null) {
            Logger.info(TAG, "setting cleanup = " + cleanup);
            SecureSharedPreferences.getInstance().edit().putBoolean(getCurrentWatchSerialNumber() + CLEANUP_SUFIX, cleanup).commit();
        }
    }

    public static boolean getCleanupForCurrentWatch() {
        // Defaults to true when no value was stored for the current serial.
        return SecureSharedPreferences.getInstance().getBoolean(getCurrentWatchSerialNumber() + CLEANUP_SUFIX, true);
    }

    /**
     * Loads the latest remote UI data from the preferences.
     *
     * @return The latest remote UI data from the preferences or null if no data is saved in the preferences.
     */
    public static RemoteUiData getLatestRemoteUIData() {
        String remoteUiDataJson = SecureSharedPreferences.getInstance().getString(LATEST_REMOTE_UI_DATA, null);
        return RemoteUiData.fromJson(remoteUiDataJson);
    }

    /**
     * Saves the remote UI data as JSON to the preferences.
     *
     * @param remoteUiData The remote UI data which needs to be saved in the preferences.
     * @return True if the given remote UI data was successfully stored; false otherwise.
     */
    public static boolean setLatestRemoteUIData(RemoteUiData remoteUiData) {
        // remoteUiData must be non-null, because toJsonString is called on it unchecked.
        return SecureSharedPreferences.getInstance().edit().putString(LATEST_REMOTE_UI_DATA,
                remoteUiData.toJsonString()).commit();
    }

    /**
     * Save the chunk number of the recently transferred activity data in the preference.
     *
     * @param chunkNumber The chunk number to store.
     */
    public static void setRecentlyTransferredChunkNumber(int chunkNumber) {
        SecureSharedPreferences.getInstance().edit().putInt(RECENT_CHUNK_NUMBER, chunkNumber).commit();
    }

    /**
     * Loads the chunk number of the recently transferred activity data from preferences.
     *
     * @return the chunk number
     */
    public static int getRecentlyTransferredChunkNumber() {
        // Returns -1 when no chunk number was ever stored.
        return SecureSharedPreferences.getInstance().getInt(RECENT_CHUNK_NUMBER, -1);
    }

    /**
     * Set the application version provided as an argument in the application preferences.
     *
     * @param versionString the application version string
     * @return True if stored; otherwise false
     */
    public static boolean setApplicationVersionString(String versionString) {
        return SecureSharedPreferences.getInstance().edit().putString(APP_VERSION, versionString).commit();
    }

    /**
     * Get the saved application version string from preferences
     *
     * @return the application version string
     */
    public static String getApplicationVersionString() {
        // Returns an empty string, not null, when no version was stored.
        return SecureSharedPreferences.getInstance().getString(APP_VERSION, "");
    }

    /**
     * Set the last disconnection date.
     *
     * @param disconnectedDate the date of the last disconnection
     */
    public static void setDisconnectedDate(Date disconnectedDate) {
        // disconnectedDate must be non-null; it is stored as epoch milliseconds.
        SecureSharedPreferences.getInstance().edit().putLong(DISCONNECTED_TIME, disconnectedDate.getTime()).commit();
    }

    /**
     * Get the date mark of last disconnection.
     *
     * @return the date mark of last disconnection.
     */
    public static Date getDisconnectedDate() {
        long millis = SecureSharedPreferences.getInstance().getLong(BleSharedPreferences.DISCONNECTED_TIME, -1);
        // -1 marks "no value stored", so a stored time of exactly -1 ms also reads back as null.
        return millis != -1 ? new Date(millis) : null;
    }
}
