/*
 * Takes one BLE watch from a live link to READY and then carries file, setting and REST traffic
 * for it. Link events arrive through the shared TTGattCallback, are filtered to this device's GATT
 * and deduplicated, and start a delayed service discovery. The services found choose V1 or V2. The
 * steps then run as a chain of callbacks: service init flags, PIN authentication for V2,
 * capabilities, device information (which picks the watch handler), REST api version, and the
 * preferences file. Each step is guarded by mWatchTransferState, so answers that come late or
 * outside their step are ignored or passed on. File transfer results for preferences and REST
 * protobuf files are handled here, and all others go to mWatchHandler. A REST request holds the
 * single mRestCallback slot from upload, through the process command and state reports, to the
 * response download.
 */
package com.obsatro.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.callback.TTGattCallback;
import com.obsatro.ble.device.callback.WatchDeviceGattCallback2;
import com.obsatro.ble.device.event.AuthTokenRequest;
import com.obsatro.ble.device.event.AuthTokenResponse;
import com.obsatro.ble.device.event.DeviceInformationObjectEvent;
import com.obsatro.ble.device.event.DeviceSettingChangeRequestEvent;
import com.obsatro.ble.device.event.DeviceSettingChangeResponseEvent;
import com.obsatro.ble.device.event.PreferencesFileSentEvent;
import com.obsatro.ble.device.event.ToggleSyncNotification;
import com.obsatro.ble.device.event.WatchDeviceTransferFinishedEvent;
import com.obsatro.ble.device.event.preferences.PreferencesRetrievalErrorEvent;
import com.obsatro.ble.device.event.preferences.PreferencesRetrievedEvent;
import com.obsatro.ble.model.ManifestableFile;
import com.obsatro.ble.model.RemoteUiData;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.BatteryLevelGattService;
import com.obsatro.ble.service.CommsSetupGattService;
import com.obsatro.ble.service.DeviceInformationGattService;
import com.obsatro.ble.service.FileTransferGattServiceV1;
import com.obsatro.ble.service.FileTransferGattServiceV2;
import com.obsatro.ble.service.UIProdMessageCreator;
import com.obsatro.ble.service.callback.BatteryLevelServiceCallback;
import com.obsatro.ble.service.callback.CommsSetupServiceCallback;
import com.obsatro.ble.service.callback.DeviceInformationServiceCallback;
import com.obsatro.ble.service.callback.FileTransferServiceCallback;
import com.obsatro.ble.service.callback.SetTimeCommandCallback;
import com.obsatro.ble.service.model.BatteryLevelObject;
import com.obsatro.ble.service.model.DeviceCapabilitiesObject;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.service.model.UIResponseMessage;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.DeviceCapabilitiesUtil;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.ble.util.PreferencesFileUtil;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.ble.util.VersionInfo;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.restpackager.GenericRestResponse;
import com.obsatro.restpackager.RequestPackager;
import com.obsatro.restpackager.RestHandler;
import com.obsatro.restpackager.events.ApiVersionReceivedEvent;
import com.obsatro.restpackager.requests.ApiVersionRequest;
import com.obsatro.restpackager.requests.PatchSettingsRequest;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * A watch or band over BLE. After bonding and connecting (BleDevice) it discovers the services,
 * sets them up for its Bluetooth type, authenticates (V2), reads capabilities, device information,
 * the REST api version and the watch preferences, and then reports READY. A watch-type handler
 * (chosen from the device information) runs the syncs on top of the file transfer service.
 */
public class WatchDevice extends BleDevice {

    private static final String TAG = "WatchDevice";

    /**
     * Service discovery waits a little after the link is up, longer for a watch that is already
     * bonded.
     */
    private static final int DISCOVERY_DELAY_PAIRING_MS = 2000;
    private static final int DISCOVERY_DELAY_MS = 6000;
    /**
     * The wait before retrying after onServicesDiscovered reports GATT_INTERNAL_ERROR. When
     * discoverServices() returns false, the retry happens at once instead, without this delay.
     */
    private static final int DISCOVERY_RETRY_DELAY_MS = 1000;
    /**
     * The limit on extra discovery attempts per connection. The counter is reset only by
     * scheduleServiceDiscovery, so each connected event gets a fresh allowance.
     */
    private static final int MAX_DISCOVERY_RETRIES = 1;
    /**
     * The only failed discovery status that is retried. Every other non-success status disconnects
     * at once.
     */
    private static final int GATT_INTERNAL_ERROR = 129;

    /**
     * The preferences file is always addressed as number zero of type PREFERENCES, for reading,
     * deleting and writing alike. isFile matches transfer callbacks against this exact pair.
     */
    private static final UnsignedInteger PREFERENCES_FILE_NUMBER = UnsignedInteger.ZERO;

    /**
     * Sent with the PIN in the comms setup app version characteristic.
     */
    private static final byte OS_TYPE_ANDROID = 1;
    private static final byte APP_TYPE = 1;

    /**
     * The type reported by the scan. Here it is only logged in initServices, while
     * mWatchBluetoothType follows the services the watch actually offers.
     */
    private final BleDevice.WatchBluetoothType mScannedBluetoothType;
    private BleDevice.WatchBluetoothType mWatchBluetoothType;
    /**
     * Picks the shorter discovery delay, forces a PIN prompt on V2, and lets a V1 watch be stored
     * as paired once its device information is read.
     */
    private final boolean mIsPairing;
    /**
     * Delayed discovery and retries are posted to the main looper, so they run later from there
     * and not inside the GATT callback that triggered them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read from GATT callbacks, the event subscriber and public callers. Each connection step
     * checks it, so answers that arrive outside their step do not restart or skip the sequence.
     */
    private volatile WatchDeviceTransferState mWatchTransferState = WatchDeviceTransferState.DISCONNECTED;
    /**
     * Starts as a handler that does nothing, so routed callbacks always have a target before
     * device information picks the real one. onDisconnected resets it to an empty handler again.
     */
    private volatile GenericWatchHandler mWatchHandler = new EmptyHandler();

    /**
     * All four service fields are created in initServices and set to null in killServices. The
     * battery field stays null when the watch has no battery service, and the comms setup field
     * stays null on V1.
     */
    private AbstractFileTransferGattService mFileTransferService;
    private CommsSetupGattService mCommsSetupGattService;
    private DeviceInformationGattService mDeviceInformationService;
    private BatteryLevelGattService mBatteryLevelGattService;
    /**
     * Set only by a successful read in this connection. Until then the serial number and device
     * path fall back to the values stored for the current watch.
     */
    private DeviceInformationObject mDeviceInformationObject;
    /**
     * Attached to the comms setup service on V2. It raises onBleNeedsSync when the watch asks for
     * a sync and hands REST processing states to the listener set in onRestRequestSent.
     */
    private final BleSyncManager mBleSyncManager = new BleSyncManager();

    /**
     * Set by the two service init callbacks. onServiceInitialised goes on only when the flags
     * needed for the Bluetooth type are all true, whichever callback comes last.
     */
    private boolean mFileTransferInitialised;
    private boolean mCommsSetupInitialised;
    private int mDiscoveryRetries;
    /**
     * MIN_VALUE means no event has been seen yet, so the first real status and state pair is never
     * mistaken for a repeat. connect resets both fields for each new link.
     */
    private int mLastGattState = Integer.MIN_VALUE;
    private int mLastGattStatus = Integer.MIN_VALUE;
    /**
     * The PIN last sent. It is stored with the paired watch only after the watch answers that it
     * is valid.
     */
    private int mAuthToken;
    /**
     * Whether the PIN came from the user or from storage decides how an invalid answer or a
     * reconnect answer is handled in onAuthTokenAnswer.
     */
    private boolean mAuthTokenFromUser;
    /**
     * True after preferences with credentials have been read, or after a preferences upload has
     * succeeded. The value is passed to the handler's doWork.
     */
    private boolean mPreferencesRetrieved;

    /**
     * Only the latest item of each kind waits here. setReady sends both and clears them.
     */
    private NotificationWrapper mPendingNotification;
    private String mPendingMockFilePath;

    /**
     * mRestCallback also serves as the busy flag for REST over BLE. Both fields are claimed in
     * doRestRequestIfNotBusy and released together in takeRestCallback, under the instance lock.
     */
    private GenericRestCallback mRestCallback;
    private File mRestRequestFile;

    /**
     * Registered in onConnecting and unregistered in onDisconnected, so setting and sync-toggle
     * events reach this device only while a connection is under way.
     */
    private final DeviceEventSubscriber mEventSubscriber = new DeviceEventSubscriber();

    /**
     * Held here because TTGattCallback keeps its subscribers only weakly.
     */
    private final WatchDeviceGattCallback2 mGattCallback = new WatchDeviceGattCallback2() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Without this check, every WatchDevice registered with the shared callback would
            // react to another device's link events.
            if (isForeignGatt(gatt)) {
                return;
            }
            Logger.info(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            // One physical change may be reported twice; only the first is handled.
            if (status == mLastGattStatus && newState == mLastGattState) {
                return;
            }
            // Only an exact repeat of the status and state pair is dropped; a different status
            // with the same state still gets through.
            mLastGattStatus = status;
            mLastGattState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(BleDeviceConnectionState.CONNECTED);
                // Scheduling also resets the discovery retry counter, so every connected event
                // starts with a full retry allowance.
                scheduleServiceDiscovery(mIsPairing ? DISCOVERY_DELAY_PAIRING_MS : DISCOVERY_DELAY_MS);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // States are logged together with the disconnect status before they are cleared,
                // so the log shows where the connection was when it dropped.
                BleLogging.getInstance().logStatesOnDisconnected(status);
                BleLogging.getInstance().clearAllStates();
                // A reconnect closes the link itself and opens a new one on this instance.
                if (getConnectionState() != BleDeviceConnectionState.RECONNECT) {
                    setConnectionState(BleDeviceConnectionState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (isForeignGatt(gatt)) {
                return;
            }
            BleLogging.getInstance().setBlePairingState(BleLogging.BlePairingState.SERVICES_DISCOVERED);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServicesDiscoveredOk();
            } else if (status == GATT_INTERNAL_ERROR) {
                Logger.warning(TAG, "Service discovery failed with status " + status + ", retrying");
                // The delayed retry goes through retryServiceDiscovery, so it counts against
                // MAX_DISCOVERY_RETRIES like an immediate retry.
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryServiceDiscovery();
                    }
                }, DISCOVERY_RETRY_DELAY_MS);
            } else {
                // Statuses other than success and GATT_INTERNAL_ERROR end the connection with no
                // retry.
                Logger.exception(new Exception("Service discovery failed with status " + status));
                disconnectClose();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // An unencrypted link to a bonded watch cannot work, so it is dropped.
            if (!isForeignGatt(gatt) && status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                    && gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.error(TAG, "Descriptor write without encryption on a bonded watch, disconnecting");
                disconnectClose();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BleLogging.getInstance().logStatesOnRssi(status, rssi);
        }
    };

    /**
     * Both Bluetooth type fields start at the scanned type. mWatchBluetoothType is replaced once
     * the discovered services show the real one. The sync listener lets a sync the watch asks for
     * run the handler, but startWatchHandler allows this only in READY.
     */
    public WatchDevice(Context context, BluetoothDevice btDevice, BleDevice.WatchBluetoothType watchBluetoothType, boolean isPairing) {
        super(context, btDevice);
        mScannedBluetoothType = watchBluetoothType;
        mWatchBluetoothType = watchBluetoothType;
        mIsPairing = isPairing;
        RestHandler.INSTANCE.initialize();
        mBleSyncManager.setOnBleNotificationsListener(new BleSyncManager.OnBleNotificationsListener() {
            @Override
            public void onBleNeedsSync() {
                Logger.info(TAG, "Watch asks for a sync");
                startWatchHandler();
            }
        });
    }

    // region Connection

    @Override
    public void connect(Context context, boolean autoConnect) {
        // Registered before the GATT exists, so its first connection event is not missed.
        TTGattCallback.INSTANCE.register(mGattCallback);
        // Reset so that the first event of the new link is never dropped as a repeat of the
        // previous link's last event.
        mLastGattState = Integer.MIN_VALUE;
        mLastGattStatus = Integer.MIN_VALUE;
        super.connect(context, autoConnect);
    }

    @Override
    public BluetoothGattCallback getBluetoothGattCallback() {
        // The shared callback dispatches to every registered subscriber, including mGattCallback
        // registered in connect and the message proxy callback registered in onConnecting.
        return TTGattCallback.INSTANCE.getBluetoothGattCallback();
    }

    /**
     * TTGattCallback serves every GATT; events of another instance's GATT are not ours.
     */
    private boolean isForeignGatt(BluetoothGatt gatt) {
        // A null on either side counts as this device's own event, so events that arrive before
        // mBtGatt is set still get through.
        return gatt != null && mBtGatt != null && gatt != mBtGatt;
    }

    @Override
    protected void onConnecting() {
        super.onConnecting();
        setWatchTransferState(WatchDeviceTransferState.CONNECTING);
        EventBusHelper.registerSafe(mEventSubscriber);
        // When a message proxy exists, its GATT callback is registered too, so it receives the
        // events of the same shared callback.
        if (getMessageProxy() != null) {
            TTGattCallback.INSTANCE.register(getMessageProxy().getMessageProxyGattCallback());
        }
    }

    private void scheduleServiceDiscovery(int delayMillis) {
        // Each scheduled discovery starts from zero retries, regardless of earlier connections.
        mDiscoveryRetries = 0;
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startServiceDiscovery();
            }
        }, delayMillis);
    }

    public void startServiceDiscovery() {
        // The delayed run may fire after the link has dropped. In that case nothing starts and the
        // state stays as it is.
        if (mBtGatt == null || mIsDisconnected) {
            Logger.warning(TAG, "Not discovering services in state " + getConnectionState());
            return;
        }
        setWatchTransferState(WatchDeviceTransferState.DISCOVERING_SERVICES);
        BleLogging.getInstance().setBlePairingState(BleLogging.BlePairingState.SERVICE_DISCOVERY_STARTED);
        // A false return means the request was never issued, so it is retried at once instead of
        // waiting for a callback that will not come.
        if (!mBtGatt.discoverServices()) {
            Logger.error(TAG, "Service discovery could not start");
            retryServiceDiscovery();
        }
    }

    public void retryServiceDiscovery() {
        // The post-increment compares the old count. With a maximum of 1, the first call sees 0
        // and starts discovery again; the second call sees 1, which is not below 1, and
        // disconnects.
        if (mDiscoveryRetries++ < MAX_DISCOVERY_RETRIES) {
            startServiceDiscovery();
        } else {
            Logger.exception(new Exception("Service discovery failed, disconnecting"));
            disconnectClose();
        }
    }

    private void onServicesDiscoveredOk() {
        // The link may have closed between the discovery callback and this call.
        if (mBtGatt == null) {
            return;
        }
        boolean deviceInformation = mBtGatt.getService(DeviceInformationGattService.UUID_SERVICE_DEVICE_INFORMATION) != null;
        boolean fileTransfer1 = mBtGatt.getService(FileTransferGattServiceV1.UUID_SERVICE_FILE_TRANSFER_V1) != null;
        boolean fileTransfer2 = mBtGatt.getService(FileTransferGattServiceV2.UUID_SERVICE_FILE_TRANSFER_V2) != null;
        boolean commsSetup = mBtGatt.getService(CommsSetupGattService.UUID_SERVICE_COMMUNICATIONS_SETUP) != null;
        // The type comes from the services offered, not from the scan. Device information plus
        // file transfer V1 alone gives V1. Device information, comms setup and file transfer V2
        // alone give V2. Both file transfer services, neither of them, or V2 without comms setup
        // all disconnect.
        if (deviceInformation && fileTransfer1 && !fileTransfer2) {
            initServices(WatchBluetoothType.V1);
        } else if (deviceInformation && fileTransfer2 && commsSetup && !fileTransfer1) {
            initServices(WatchBluetoothType.V2);
        } else {
            Logger.exception(new Exception("Unexpected services. DeviceInformation:" + deviceInformation + " FileTransferV1:"
                    + fileTransfer1 + " FileTransferV2:" + fileTransfer2 + " CommsSetup:" + commsSetup));
            disconnectClose();
        }
    }

    /**
     * Sets up the GATT services of the given type. The connection goes on once their
     * notifications are enabled.
     */
    public void initServices(WatchBluetoothType watchBluetoothType) {
        Logger.info(TAG, "Initialising " + watchBluetoothType + " services, scanned as " + mScannedBluetoothType);
        // The old service objects are killed first, so a repeated call never leaves two sets of
        // services on one GATT.
        killServices();
        mWatchBluetoothType = watchBluetoothType;
        // The flags are cleared so that onServiceInitialised waits for the callbacks of the new
        // service objects, not the old ones.
        mFileTransferInitialised = false;
        mCommsSetupInitialised = false;
        setWatchTransferState(WatchDeviceTransferState.INITIALISING_SERVICES);

        mDeviceInformationService = new DeviceInformationGattService(this, mDeviceInformationServiceCallback);
        // The battery service is optional. Without it, fetchBatteryLevelOverBle posts an empty
        // BatteryLevelObject instead.
        if (mBtGatt.getService(BatteryLevelGattService.UUID_SERVICE_BATTERY) != null) {
            mBatteryLevelGattService = new BatteryLevelGattService(this, mBatteryLevelServiceCallback);
        }
        if (watchBluetoothType == WatchBluetoothType.V2) {
            mCommsSetupGattService = new CommsSetupGattService(this, mCommsSetupServiceCallback);
            // Comms setup characteristic changes are fed into BleSyncManager, which turns them
            // into sync requests and REST processing states.
            mCommsSetupGattService.setOnCharacteristicChangedListener(mBleSyncManager);
            mFileTransferService = new FileTransferGattServiceV2(this, mFileTransferServiceCallback, mSetTimeCommandCallback);
        } else {
            mFileTransferService = new FileTransferGattServiceV1(this, mFileTransferServiceCallback, mSetTimeCommandCallback);
        }
    }

    private void killServices() {
        if (mFileTransferService != null) {
            mFileTransferService.killService();
        }
        if (mCommsSetupGattService != null) {
            mCommsSetupGattService.killService();
        }
        if (mDeviceInformationService != null) {
            mDeviceInformationService.killService();
        }
        if (mBatteryLevelGattService != null) {
            mBatteryLevelGattService.killService();
        }
        mFileTransferService = null;
        mCommsSetupGattService = null;
        mDeviceInformationService = null;
        mBatteryLevelGattService = null;
    }

    /**
     * Called from both init callbacks. It is synchronized and gated on INITIALISING_SERVICES, and
     * the state changes as soon as it proceeds, so it proceeds at most once per init. For example,
     * on V2 the file transfer callback comes first and returns early; the comms setup callback
     * then finds both flags true and moves on to AUTHENTICATING.
     */
    private synchronized void onServiceInitialised() {
        if (mWatchTransferState != WatchDeviceTransferState.INITIALISING_SERVICES || !mFileTransferInitialised
                || (mWatchBluetoothType == WatchBluetoothType.V2 && !mCommsSetupInitialised)) {
            return;
        }
        if (mWatchBluetoothType == WatchBluetoothType.V2) {
            setWatchTransferState(WatchDeviceTransferState.AUTHENTICATING);
            int storedToken = BleSharedPreferences.getCurrentWatchAuthToken();
            // The user is asked for a PIN when pairing, when the stored token is 0, or when the
            // stored token belongs to another address. Otherwise the stored PIN is sent without a
            // prompt.
            if (mIsPairing || storedToken == 0
                    || !getAddress().equals(BleSharedPreferences.getCurrentWatchAddress())) {
                requestAuthTokenFromUser();
            } else {
                sendAuthToken(storedToken, false);
            }
        } else {
            readCapabilities();
        }
    }

    private void requestAuthTokenFromUser() {
        Logger.info(TAG, "Asking the user for the watch PIN");
        // The old sticky answer is removed before the request is posted, so a PIN screen does not
        // read a result from an earlier attempt.
        setConnectionState(BleDeviceConnectionState.PAIRING);
        EventBus.getDefault().removeStickyEvent(AuthTokenResponse.class);
        EventBus.getDefault().post(new AuthTokenRequest());
    }

    /**
     * Sends the PIN the user typed in. The watch answers through the comms setup service.
     */
    public void setAuthToken(int authToken) {
        // A PIN is accepted only while AUTHENTICATING with a comms setup service, so one that
        // arrives after a failure or a disconnect is dropped.
        if (mCommsSetupGattService == null || mWatchTransferState != WatchDeviceTransferState.AUTHENTICATING) {
            Logger.error(TAG, "PIN received while not authenticating, state " + mWatchTransferState);
            return;
        }
        sendAuthToken(authToken, true);
    }

    private void sendAuthToken(int authToken, boolean fromUser) {
        // Kept for the answer: a valid answer stores this token, and the fromUser flag decides how
        // an invalid or reconnect answer is handled.
        mAuthToken = authToken;
        mAuthTokenFromUser = fromUser;
        // Along with the PIN, the watch receives the OS type, the Android SDK level, the app type
        // and the app major version, each as one byte.
        mCommsSetupGattService.sendAuthTokenAndAppVersion(authToken, OS_TYPE_ANDROID, (byte) Build.VERSION.SDK_INT,
                APP_TYPE, getAppMajorVersion());
    }

    private static byte getAppMajorVersion() {
        String version = BleSharedPreferences.getApplicationVersionString();
        if (version != null) {
            // Keeps the first run of digits that follows any leading non-digits. For example,
            // "v12.3.4" becomes "12" and gives 12. A string with no digits does not match and
            // stays as it is, so parsing throws and 0 is returned.
            String major = version.replaceAll("^\\D*(\\d+).*$", "$1");
            try {
                return (byte) Integer.parseInt(major);
            } catch (NumberFormatException e) {
                Logger.warning(TAG, "No major version in " + version);
            }
        }
        return 0;
    }

    private void onAuthTokenAnswer(AuthTokenResponse response) {
        Logger.info(TAG, "Watch answered the PIN with " + response);
        // Posted sticky so that a screen which opens later still sees the latest answer.
        EventBus.getDefault().postSticky(response);
        switch (response) {
            case AUTH_TOKEN_VALID:
                // Pairing is saved with the PIN only after the watch confirms it, so a wrong PIN
                // is never stored.
                BleSharedPreferences.addPairedWatch(getAddress(), WatchBluetoothType.V2, mAuthToken);
                setConnectionState(BleDeviceConnectionState.PAIRED);
                readCapabilities();
                break;
            case AUTH_TOKEN_INVALID:
                // A user can type again; a stored PIN that no longer works needs a new pairing.
                if (!mAuthTokenFromUser) {
                    // Token 0 is stored, so the next connection will ask the user for a PIN in
                    // onServiceInitialised.
                    BleSharedPreferences.addPairedWatch(getAddress(), WatchBluetoothType.V2, 0);
                    setConnectionState(BleDeviceConnectionState.NOT_PAIRED);
                    disconnectClose();
                }
                break;
            case AUTH_TOKEN_RECONNECT:
                // While pairing the screen drops the connection; otherwise the link is rebuilt.
                if (!mAuthTokenFromUser) {
                    // With RECONNECT set, onConnectionStateChange keeps that state on the coming
                    // disconnect instead of switching to DISCONNECTED.
                    setConnectionState(BleDeviceConnectionState.RECONNECT);
                }
                break;
        }
    }

    private void readCapabilities() {
        setWatchTransferState(WatchDeviceTransferState.READING_CAPABILITIES);
        // Only V2 has a comms setup service; V2 continues in onDeviceCapabilitiesReceived. V1
        // clears the capabilities and goes straight on to device information.
        if (mCommsSetupGattService != null) {
            mCommsSetupGattService.requestDeviceCapabilities();
        } else {
            DeviceCapabilitiesUtil.setCapabilities(null);
            readDeviceInformation();
        }
    }

    private void readDeviceInformation() {
        setWatchTransferState(WatchDeviceTransferState.READING_DEVICE_INFORMATION);
        mDeviceInformationService.requestInformation();
    }

    private void onDeviceInformation(DeviceInformationObject dio) {
        // The same callback also serves later reads from fetchDeviceInformationOverBle. Only a
        // read made during the connection steps creates the handler, moves on, or disconnects on
        // failure.
        boolean connecting = mWatchTransferState == WatchDeviceTransferState.READING_DEVICE_INFORMATION;
        if (!dio.isSuccessful()) {
            Logger.error(TAG, "Reading the device information failed");
            // The failed object replaces the sticky one, so listeners see the failure rather than
            // an older success.
            EventBus.getDefault().removeStickyEvent(DeviceInformationObject.class);
            EventBus.getDefault().postSticky(dio);
            if (connecting) {
                disconnectClose();
            }
            return;
        }
        mDeviceInformationObject = dio;
        // V1 has no PIN, so a V1 watch that is pairing is stored with token 0 once its information
        // has been read.
        if (connecting && mIsPairing && mWatchBluetoothType == WatchBluetoothType.V1) {
            BleSharedPreferences.addPairedWatch(getAddress(), WatchBluetoothType.V1, 0);
        }
        // The serial number and information are stored only when this device is the current watch;
        // getWatchSerialNumber and getWatchDeviceInformationObject fall back to these values.
        if (getAddress().equals(BleSharedPreferences.getCurrentWatchAddress())) {
            BleSharedPreferences.setCurrentWatchSerialNumber(dio.getSerialNumber());
            BleSharedPreferences.setCurrentWatchDeviceInformation(dio);
        }
        EventBus.getDefault().removeStickyEvent(DeviceInformationObject.class);
        EventBus.getDefault().postSticky(dio);
        EventBus.getDefault().post(new DeviceInformationObjectEvent(dio));
        // The device type is also posted sticky on its own, for listeners that only need the
        // WatchDeviceType.
        EventBus.getDefault().postSticky(dio.getWatchDeviceType());

        if (connecting) {
            // The handler chosen here stays in place until onDisconnected swaps it for an empty
            // one.
            mWatchHandler = createWatchHandler(dio.getWatchDeviceType());
            mWatchHandler.onDeviceInformationReceived();
            readApiVersion();
        }
    }

    private GenericWatchHandler createWatchHandler(WatchDeviceType watchDeviceType) {
        Logger.info(TAG, "Starting handler for " + watchDeviceType);
        // NONE and any type not listed get a handler that does nothing.
        switch (watchDeviceType) {
            case SPORTS_WATCH:
                return new SportsWatchHandler(this);
            case GOLF_WATCH:
            case GOLF_WATCH_2:
            case GOLF_WATCH_3:
                return new GolfWatchHandler(this, watchDeviceType);
            case SPORTS_WATCH_2:
            case SPORTS_WATCH_3:
            case SPORTS_WATCH_4:
            case ACTIVITY_BAND:
            case ACTIVITY_BAND_2:
            case ACTIVITY_BAND_3:
                return new SportsWatchHandler2(this, watchDeviceType);
            default:
                return new EmptyHandler();
        }
    }

    /**
     * The endpoints the watch serves over REST; a cached answer stands in when reading fails.
     */
    private void readApiVersion() {
        setWatchTransferState(WatchDeviceTransferState.READING_API_VERSION);
        // Without REST support this step is skipped and the sequence moves straight to
        // preferences.
        if (!checkIfProtobuffSupported()) {
            readPreferences();
            return;
        }
        doRestRequestIfNotBusy(new ApiVersionRequest(), new GenericRestCallback() {
            @Override
            public void onSuccess(File file) {
                boolean received = false;
                try {
                    // Only a 200 response is saved under this serial number and posted. Any other
                    // code, or an exception while parsing, falls back to the cached file.
                    if (new GenericRestResponse(Files.toByteArray(file)).getResponseCode() == 200) {
                        ApiVersionReceivedEvent event = new ApiVersionReceivedEvent(file);
                        RestHandler.INSTANCE.saveApiVersionResponseFile(getContext(), getWatchSerialNumber(), file);
                        EventBus.getDefault().post(event);
                        received = true;
                    }
                } catch (Exception e) {
                    Logger.exception(e);
                }
                if (!received) {
                    useCachedApiVersion();
                }
                // Success, failure and lack of support all go on to preferences, while onCancel
                // only logs.
                readPreferences();
            }

            @Override
            public void onFailure() {
                useCachedApiVersion();
                readPreferences();
            }

            @Override
            public void onRestNotSupported() {
                readPreferences();
            }

            @Override
            public void onCancel() {
                Logger.warning(TAG, "Api version request cancelled");
            }
        });
    }

    private void useCachedApiVersion() {
        // The cached file may not exist; in that case no api version event is posted.
        File cached = RestHandler.INSTANCE.getCachedApiVersionResponseFile(getContext(), getWatchSerialNumber());
        if (cached != null) {
            try {
                EventBus.getDefault().post(new ApiVersionReceivedEvent(cached));
            } catch (Exception e) {
                Logger.exception(e);
            }
        }
    }

    private void readPreferences() {
        setWatchTransferState(WatchDeviceTransferState.READING_PREFERENCES);
        // The file is read into the device path folder. onFileReceiveComplete routes the result
        // here only while the state is READING_PREFERENCES.
        getFile(getDevicePath(), PREFERENCES_FILE_NUMBER, FileTransferType.PREFERENCES.intValue());
    }

    private void onPreferencesReceived(FileTransferObject fileTransferObject) {
        String preferencesXml = null;
        if (fileTransferObject.isTransferOk() && fileTransferObject.getFile() != null) {
            try {
                preferencesXml = Files.asCharSource(fileTransferObject.getFile(), Charsets.UTF_8).read();
            } catch (IOException e) {
                Logger.exception(e);
            }
        }
        // The downloaded copy is deleted whether or not it could be read. The XML content lives on
        // in shared preferences.
        if (fileTransferObject.getFile() != null) {
            fileTransferObject.getFile().delete();
        }
        // Preferences without credentials count as not retrieved, but the device still becomes
        // ready. Only the posted event and mPreferencesRetrieved differ between the two branches.
        if (preferencesXml != null && SportsWatchPreferencesHelper.containsMySportsCredentials(preferencesXml)) {
            BleSharedPreferences.setCurrentWatchPreferences(preferencesXml);
            mPreferencesRetrieved = true;
            SportsWatchData.setPreferenceFinished(true);
            setReady();
            EventBus.getDefault().post(new PreferencesRetrievedEvent(fileTransferObject));
        } else {
            Logger.warning(TAG, "No usable preferences on the watch, status " + fileTransferObject.getFileTransferStatus());
            setReady();
            EventBus.getDefault().post(new PreferencesRetrievalErrorEvent());
        }
    }

    /**
     * The state becomes READY first, so the sendNotification and sendMockFile calls below go
     * straight to the handler instead of queuing the items again.
     */
    private void setReady() {
        setWatchTransferState(WatchDeviceTransferState.READY);
        setConnectionState(BleDeviceConnectionState.READY);
        EventBus.getDefault().post(new WatchDeviceTransferFinishedEvent());
        NotificationWrapper notification = mPendingNotification;
        String mockFilePath = mPendingMockFilePath;
        mPendingNotification = null;
        mPendingMockFilePath = null;
        if (notification != null) {
            sendNotification(notification);
        }
        if (mockFilePath != null) {
            sendMockFile(mockFilePath);
        }
    }

    @Override
    protected void onDisconnecting() {
        // The state changes before the base class runs its disconnect, so callbacks fired during
        // the teardown already see DISCONNECTING.
        setWatchTransferState(WatchDeviceTransferState.DISCONNECTING);
        super.onDisconnecting();
    }

    @Override
    protected void onDisconnected() {
        // The handler is swapped for an empty one before the old one is notified. A pending REST
        // request is cancelled, and its request file deleted, before the services are killed.
        super.onDisconnected();
        setWatchTransferState(WatchDeviceTransferState.DISCONNECTED);
        EventBusHelper.unregisterSafe(mEventSubscriber);
        GenericWatchHandler handler = mWatchHandler;
        mWatchHandler = new EmptyHandler();
        handler.onDisconnected();
        GenericRestCallback restCallback = takeRestCallback();
        if (restCallback != null) {
            restCallback.onCancel();
        }
        killServices();
    }

    // endregion

    // region Operations for callers

    public boolean isPairing() {
        return mIsPairing;
    }

    public WatchDeviceTransferState getWatchTransferState() {
        return mWatchTransferState;
    }

    private void setWatchTransferState(WatchDeviceTransferState watchTransferState) {
        // Only real changes are logged and passed on to BleLogging.
        if (mWatchTransferState != watchTransferState) {
            Logger.info(TAG, "Transfer state " + mWatchTransferState + " -> " + watchTransferState);
            mWatchTransferState = watchTransferState;
            BleLogging.getInstance().setWatchDeviceTransferState(watchTransferState);
        }
    }

    public AbstractFileTransferGattService getFileTransferService() {
        return mFileTransferService;
    }

    public CommsSetupGattService getCommsSetupGattService() {
        return mCommsSetupGattService;
    }

    public DeviceInformationGattService getDeviceInformationService() {
        return mDeviceInformationService;
    }

    public BatteryLevelGattService getBatteryLevelGattService() {
        return mBatteryLevelGattService;
    }

    /**
     * The device information read in this connection, else the one stored for the current watch.
     */
    public DeviceInformationObject getWatchDeviceInformationObject() {
        return mDeviceInformationObject != null ? mDeviceInformationObject
                : BleSharedPreferences.getCurrentWatchDeviceInformation();
    }

    public String getWatchSerialNumber() {
        return mDeviceInformationObject != null ? mDeviceInformationObject.getSerialNumber()
                : BleSharedPreferences.getCurrentWatchSerialNumber();
    }

    /**
     * Files read from this watch land here, in one folder per serial number.
     */
    @Override
    public String getDevicePath() {
        // Joins the application path, the separator and the serial number. For example, path A and
        // serial S give A, then the separator, then S.
        return StringHelper.join(DiskUtils.getApplicationPath(getContext()), File.separator, getWatchSerialNumber());
    }

    public static boolean isDeviceBand(WatchDeviceType watchDeviceType) {
        // Only the three activity band types count as bands.
        return watchDeviceType == WatchDeviceType.ACTIVITY_BAND
                || watchDeviceType == WatchDeviceType.ACTIVITY_BAND_2
                || watchDeviceType == WatchDeviceType.ACTIVITY_BAND_3;
    }

    /**
     * REST over BLE needs a V2 watch whose hardware and software revision support it.
     */
    public boolean checkIfProtobuffSupported() {
        DeviceInformationObject dio = getWatchDeviceInformationObject();
        // A V1 watch, a missing comms setup service or unknown device information always mean no
        // REST.
        if (mWatchBluetoothType != WatchBluetoothType.V2 || mCommsSetupGattService == null || dio == null) {
            return false;
        }
        try {
            // A revision that cannot be parsed or checked throws a RuntimeException and is treated
            // as unsupported.
            return DeviceCapabilitiesUtil.supportsRestAPI(dio.getHardwareRevision(), new VersionInfo(dio.getSoftwareRevision()));
        } catch (RuntimeException e) {
            Logger.warning(TAG, "Cannot tell REST support: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unblocks the watch's own sync requests.
     */
    public void connectionEstablished() {
        mBleSyncManager.connectionEstablished();
    }

    public void startWatchHandler() {
        // Sync work waits for READY, so a sync the watch asks for during the connection steps is
        // dropped, not queued.
        if (mWatchTransferState != WatchDeviceTransferState.READY) {
            Logger.warning(TAG, "Not starting the watch handler in state " + mWatchTransferState);
            return;
        }
        // The handler is told whether usable preferences are present.
        mWatchHandler.doWork(mPreferencesRetrieved);
    }

    /**
     * This call and the two below pass straight to the file transfer service, so initServices must
     * have run before them.
     */
    public void getFile(String path, UnsignedInteger fileNumber, int fileType) {
        mFileTransferService.receiveFile(path, fileNumber, fileType);
    }

    public void listFiles(UnsignedInteger fileType) {
        mFileTransferService.listFiles(fileType.intValue());
    }

    public void deleteFile(UnsignedInteger fileNumber, UnsignedInteger fileType) {
        mFileTransferService.deleteFile(fileNumber, fileType);
    }

    public void setTime() {
        // Without a file transfer service the handler is told at once that the time was not set,
        // so it does not wait for an answer.
        if (mFileTransferService != null) {
            mFileTransferService.setTime();
        } else {
            mWatchHandler.onSetTimeCommandCompleted(false);
        }
    }

    public void fetchBatteryLevelOverBle() {
        if (mBatteryLevelGattService != null) {
            mBatteryLevelGattService.requestBatteryLevel();
        } else {
            // Without a battery service an empty BatteryLevelObject is posted through the same
            // callback, so listeners always get an answer.
            mBatteryLevelServiceCallback.onBatteryLevelReceived(new BatteryLevelObject());
        }
    }

    public void fetchDeviceInformationOverBle() {
        // The result arrives in onDeviceInformation. Outside the connection steps, it only updates
        // the stored and posted data.
        if (mDeviceInformationService != null) {
            mDeviceInformationService.requestInformation();
        }
    }

    /**
     * Until the watch is ready the latest notification waits here.
     */
    public void sendNotification(NotificationWrapper notification) {
        if (mWatchTransferState == WatchDeviceTransferState.READY) {
            mWatchHandler.sendNotification(notification);
        } else {
            // A newer notification overwrites an older pending one.
            mPendingNotification = notification;
        }
    }

    public void sendMockFile(String mockFilePath) {
        if (mWatchTransferState == WatchDeviceTransferState.READY) {
            mWatchHandler.sendMockWorkout(mockFilePath);
        } else {
            // Queued like notifications: one pending path, which setReady sends.
            mPendingMockFilePath = mockFilePath;
        }
    }

    /**
     * Replaces the watch preferences with the file PreferencesFileUtil saved: the old file is
     * deleted first, then the new one is written. PreferencesFileSentEvent tells the outcome.
     */
    public void uploadNewPreferenceFile() {
        File preferences = PreferencesFileUtil.getPreferencesFile(DiskUtils.getApplicationPath(getContext()));
        // When the file or the service is missing, a DOES_NOT_EXIST result is posted at once, so
        // anyone waiting finishes without a transfer.
        if (!preferences.exists() || mFileTransferService == null) {
            BleLogging.getInstance().setBlePreferencesState(BleLogging.BlePreferencesState.SKIPPING_WRITE_PREFERENCES);
            FileTransferObject skipped = new FileTransferObject();
            skipped.setFileTransferType(FileTransferType.PREFERENCES.uintValue());
            skipped.setFileTransferNumber(PREFERENCES_FILE_NUMBER);
            skipped.setFileTransferStatus(AbstractFileTransferGattService.FileTransferStatus.DOES_NOT_EXIST);
            EventBus.getDefault().postSticky(new PreferencesFileSentEvent(skipped));
            return;
        }
        BleLogging.getInstance().setBlePreferencesState(BleLogging.BlePreferencesState.DELETING_PREFERENCES);
        // The old file is deleted first. onFileDeleteComplete then starts the upload in
        // onPreferencesDeleted.
        mFileTransferService.deleteFile(PREFERENCES_FILE_NUMBER, FileTransferType.PREFERENCES.uintValue());
    }

    private void onPreferencesDeleted(FileTransferObject fileTransferObject) {
        // The upload follows whatever the delete status was, so a watch with no old file still
        // gets the new one.
        Logger.info(TAG, "Old preferences deleted with status " + fileTransferObject.getFileTransferStatus());
        BleLogging.getInstance().setBlePreferencesState(BleLogging.BlePreferencesState.WRITING_PREFERENCES);
        mFileTransferService.uploadFile(PreferencesFileUtil.getPreferencesFilePath(DiskUtils.getApplicationPath(getContext())),
                PREFERENCES_FILE_NUMBER, FileTransferType.PREFERENCES.uintValue());
    }

    private void onPreferencesSent(FileTransferObject fileTransferObject) {
        if (fileTransferObject.isTransferOk()) {
            BleLogging.getInstance().setBlePreferencesState(BleLogging.BlePreferencesState.PREFERENCES_WRITTEN);
            // The local file is removed only after a successful write, so a failed write can be
            // retried with the same file.
            PreferencesFileUtil.deletePreferencesFile(DiskUtils.getApplicationPath(getContext()));
            mPreferencesRetrieved = true;
            SportsWatchData.setPreferenceFinished(true);
        } else {
            BleLogging.getInstance().setBlePreferencesState(BleLogging.BlePreferencesState.PREFERENCES_WRITE_FAILED);
        }
        // Posted sticky so a listener that subscribes after the transfer still gets the outcome.
        EventBus.getDefault().postSticky(new PreferencesFileSentEvent(fileTransferObject));
    }

    // endregion

    // region REST over BLE

    /**
     * Sends the request file to the watch, asks it to process the request, and reads back the
     * response file. One request runs at a time; another one meanwhile fails at once.
     */
    public void doRestRequestIfNotBusy(RequestPackager requestPackager, GenericRestCallback callback) {
        // A missing REST support is reported through onRestNotSupported before the busy slot is
        // claimed.
        if (!checkIfProtobuffSupported()) {
            callback.onRestNotSupported();
            return;
        }
        File requestFile;
        // The check and the claim happen under one lock, so two callers can never both become the
        // pending request. Callbacks run outside the lock.
        synchronized (this) {
            if (mRestCallback != null) {
                Logger.warning(TAG, "RestApi: busy with another request");
                requestFile = null;
            } else {
                mRestCallback = callback;
                requestFile = new File(PathUtil.getRestPackagerPath(getContext(), getWatchSerialNumber()),
                        requestPackager.getFileName());
                mRestRequestFile = requestFile;
            }
        }
        if (requestFile == null) {
            // The second caller fails; the running request is left untouched.
            callback.onFailure();
            return;
        }
        try {
            Files.createParentDirs(requestFile);
            Files.touch(requestFile);
            // The packager writes its protobuf into the file created above.
            requestPackager.getProtoFile(requestFile.getPath());
        } catch (IOException e) {
            Logger.exception(e);
            // Releases the slot, deletes the request file and calls onFailure.
            finishRestRequest(null);
            return;
        }
        Logger.debug(TAG, "RestApi: sending request " + requestPackager.getRequestUrl());
        // The upload goes to the fixed request number. While a request is pending,
        // onFileSendComplete routes its result to onRestRequestSent.
        mFileTransferService.uploadFile(requestFile.getPath(), FileTransferNumber.REQUEST_PROTO_FILE.uintValue(),
                FileTransferType.PROTOBUF.uintValue());
    }

    private synchronized boolean isRestRequestPending() {
        return mRestCallback != null;
    }

    /**
     * Hands back the pending callback and clears it in one step, so whoever gets a non-null value
     * owns finishing it. The request file is deleted at the same time.
     */
    private synchronized GenericRestCallback takeRestCallback() {
        GenericRestCallback callback = mRestCallback;
        mRestCallback = null;
        if (mRestRequestFile != null) {
            mRestRequestFile.delete();
            mRestRequestFile = null;
        }
        return callback;
    }

    private void onRestRequestSent(FileTransferObject fileTransferObject) {
        if (!fileTransferObject.isTransferOk()) {
            finishRestRequest(null);
            return;
        }
        // The listener is set before the command goes out, so a quick state report from the watch
        // is not missed.
        mBleSyncManager.setOnRestApiResponseReceivedListener(new BleSyncManager.OnRestApiResponseReceivedListener() {
            @Override
            public void onRestApiResponseReceived(UIResponseMessage response) {
                onRestProcessingState(response);
            }
        });
        // The process command names the uploaded file by its request number and protobuf type,
        // each narrowed to a short.
        byte[] command = new UIProdMessageCreator().createProcessRestRequest(
                FileTransferNumber.REQUEST_PROTO_FILE.uintValue().shortValue(),
                FileTransferType.PROTOBUF.uintValue().shortValue()).toByteArray();
        mFileTransferService.executeUIProdCommand(command, new AbstractFileTransferGattService.OnCommandFinishedListener() {
            @Override
            public void onCommandSucceeded() {
                Logger.debug(TAG, "RestApi: process command sent");
            }

            @Override
            public void onCommandFailed() {
                // If the command fails, the state listener is removed and the request ends as a
                // failure.
                mBleSyncManager.setOnRestApiResponseReceivedListener(null);
                finishRestRequest(null);
            }
        });
    }

    private void onRestProcessingState(UIResponseMessage response) {
        UIResponseMessage.UIResponseState state = response.getState();
        Logger.debug(TAG, "RestApi: watch reports " + state);
        // COMPLETED starts the download of the response file. FAILED, BUSY, NOT_HANDLED or a null
        // state end the request. Any other state leaves it pending and waits for the next report.
        if (state == UIResponseMessage.UIResponseState.UIRESPONSE_STATUS_COMPLETED) {
            getFile(PathUtil.getRestPackagerPath(getContext(), getWatchSerialNumber()),
                    FileTransferNumber.RESPONSE_PROTO_FILE.uintValue(), FileTransferType.PROTOBUF.intValue());
        } else if (state == null || state == UIResponseMessage.UIResponseState.UIRESPONSE_STATUS_FAILED
                || state == UIResponseMessage.UIResponseState.UIRESPONSE_STATUS_BUSY
                || state == UIResponseMessage.UIResponseState.UIRESPONSE_STATUS_NOT_HANDLED) {
            // The listener only clears itself on COMPLETED and FAILED.
            mBleSyncManager.setOnRestApiResponseReceivedListener(null);
            finishRestRequest(null);
        }
    }

    private void onRestResponseReceived(FileTransferObject fileTransferObject) {
        // A failed transfer reports failure. The callback runs before the delete below, so it must
        // read or copy the file before it returns.
        finishRestRequest(fileTransferObject.isTransferOk() ? fileTransferObject.getFile() : null);
        if (fileTransferObject.getFile() != null) {
            fileTransferObject.getFile().delete();
        }
    }

    /**
     * A null response file reports a failure.
     */
    private void finishRestRequest(File responseFile) {
        // If cancel or disconnect has already taken the slot, nothing is called, so each claimed
        // callback is finished at most once.
        GenericRestCallback callback = takeRestCallback();
        if (callback == null) {
            return;
        }
        if (responseFile != null) {
            callback.onSuccess(responseFile);
        } else {
            callback.onFailure();
        }
    }

    private void changeDeviceSetting(final DeviceSettingChangeRequestEvent request) {
        // Only the system block is filled, with the one requested field and its has-flag set, so
        // the patch changes just that setting.
        Settingsprotobufs.SettingsV1 settings = new Settingsprotobufs.SettingsV1();
        settings.system = new Settingsprotobufs.SettingsV1.System();
        switch (request.getType()) {
            case ALL_DAY_HEART_RATE:
                settings.system.allDayHrEnabled = request.isEnabled();
                settings.system.hasAllDayHrEnabled = true;
                break;
            case SLEEP_TRACKING:
                settings.system.sleepTrackingEnabled = request.isEnabled();
                settings.system.hasSleepTrackingEnabled = true;
                break;
            case PHONE_NOTIFICATIONS:
                settings.system.phoneNotificationsEnabled = request.isEnabled();
                settings.system.hasPhoneNotificationsEnabled = true;
                break;
            case GESTURE_DETECTION:
                settings.system.gestureDetectionEnabled = request.isEnabled();
                settings.system.hasGestureDetectionEnabled = true;
                break;
            case WRIST_SIDE:
                settings.system.wristSide = request.getIntValue();
                settings.system.hasWristSide = true;
                break;
        }
        try {
            // Each outcome posts a DeviceSettingChangeResponseEvent for the request type, and only
            // a successful patch also stores the setting.
            doRestRequestIfNotBusy(new PatchSettingsRequest(settings), new GenericRestCallback() {
                @Override
                public void onSuccess(File file) {
                    boolean success = false;
                    try {
                        // Success needs response code 200; a parse error counts as failure.
                        success = new GenericRestResponse(Files.toByteArray(file)).getResponseCode() == 200;
                    } catch (Exception e) {
                        Logger.exception(e);
                    }
                    if (success) {
                        storeRemoteSetting(request);
                    }
                    EventBus.getDefault().post(new DeviceSettingChangeResponseEvent(success, request.getType()));
                }

                @Override
                public void onFailure() {
                    EventBus.getDefault().post(new DeviceSettingChangeResponseEvent(false, request.getType()));
                }

                @Override
                public void onRestNotSupported() {
                    EventBus.getDefault().post(new DeviceSettingChangeResponseEvent(false, request.getType()));
                }

                @Override
                public void onCancel() {
                    EventBus.getDefault().post(new DeviceSettingChangeResponseEvent(false, request.getType()));
                }
            });
        } catch (Exception e) {
            Logger.exception(e);
            EventBus.getDefault().post(new DeviceSettingChangeResponseEvent(false, request.getType()));
        }
    }

    private static void storeRemoteSetting(DeviceSettingChangeRequestEvent request) {
        // The stored data is updated in place, so other remote settings keep their values. A new
        // object is used when none is stored.
        RemoteUiData data = BleSharedPreferences.getLatestRemoteUIData();
        if (data == null) {
            data = new RemoteUiData();
        }
        switch (request.getType()) {
            case ALL_DAY_HEART_RATE:
                data.allDayHeartRate = request.isEnabled();
                data.hasAllDayHeartRate = true;
                break;
            case SLEEP_TRACKING:
                data.sleepTracking = request.isEnabled();
                data.hasSleepTracking = true;
                break;
            case PHONE_NOTIFICATIONS:
                data.phoneNotifications = request.isEnabled();
                data.hasPhoneNotifications = true;
                break;
            case GESTURE_DETECTION:
                data.gestureDetection = request.isEnabled();
                data.hasGestureDetection = true;
                break;
            case WRIST_SIDE:
                data.wristSide = request.getIntValue();
                data.hasWristSide = true;
                break;
        }
        BleSharedPreferences.setLatestRemoteUIData(data);
        // Posted sticky so views that open later show the new setting.
        EventBus.getDefault().postSticky(data);
    }

    // endregion

    // region Service callbacks

    private final DeviceInformationServiceCallback mDeviceInformationServiceCallback = new DeviceInformationServiceCallback() {
        @Override
        public void onDeviceInformationInitialised(boolean success) {
            Logger.debug(TAG, "Device information service initialised: " + success);
        }

        @Override
        public void onDeviceInformationReceived(DeviceInformationObject deviceInformationObject) {
            onDeviceInformation(deviceInformationObject);
        }
    };

    private final BatteryLevelServiceCallback mBatteryLevelServiceCallback = new BatteryLevelServiceCallback() {
        @Override
        public void onBatteryLevelReceived(BatteryLevelObject batteryLevelObject) {
            // Posted sticky, including the empty object sent when the watch has no battery
            // service.
            EventBus.getDefault().postSticky(batteryLevelObject);
        }
    };

    private final CommsSetupServiceCallback mCommsSetupServiceCallback = new CommsSetupServiceCallback() {
        @Override
        public void onCommsSetupInitialised(boolean success) {
            // A failed comms setup ends the connection, because V2 needs it for the PIN and
            // capabilities.
            if (success) {
                mCommsSetupInitialised = true;
                onServiceInitialised();
            } else {
                disconnectClose();
            }
        }

        @Override
        public void onCommsSetupReleased(boolean success) {
            Logger.debug(TAG, "Comms setup released: " + success);
        }

        @Override
        public void onDeviceCapabilitiesReceived(DeviceCapabilitiesObject deviceCapabilitiesObject) {
            DeviceCapabilitiesUtil.setCapabilities(deviceCapabilitiesObject);
            // Capabilities that arrive outside the connection steps are stored but do not restart
            // the sequence.
            if (mWatchTransferState == WatchDeviceTransferState.READING_CAPABILITIES) {
                readDeviceInformation();
            }
        }

        @Override
        public void receivedValidAuthTokenExchange() {
            onAuthTokenAnswer(AuthTokenResponse.AUTH_TOKEN_VALID);
        }

        @Override
        public void receivedInvalidAuthTokenExchange() {
            onAuthTokenAnswer(AuthTokenResponse.AUTH_TOKEN_INVALID);
        }

        @Override
        public void receivedReconnectAuthTokenExchange() {
            onAuthTokenAnswer(AuthTokenResponse.AUTH_TOKEN_RECONNECT);
        }
    };

    private final SetTimeCommandCallback mSetTimeCommandCallback = new SetTimeCommandCallback() {
        @Override
        public void onTimeSetCommandCompleted(boolean success) {
            // Forwarded to whichever handler is current; before device information this is the
            // empty one.
            mWatchHandler.onSetTimeCommandCompleted(success);
        }
    };

    private static boolean isFile(FileTransferObject fileTransferObject, FileTransferType type, UnsignedInteger number) {
        // Both the type and the number must match. Guava's UnsignedInteger compares by value, so
        // separate instances still match.
        return type.uintValue().equals(fileTransferObject.getFileTransferType())
                && number.equals(fileTransferObject.getFileTransferNumber());
    }

    /**
     * Files the watch device moves itself are handled here; all others go to the watch handler.
     */
    private final FileTransferServiceCallback mFileTransferServiceCallback = new FileTransferServiceCallback() {
        @Override
        public void onFileTransferServiceInitialised(boolean success) {
            if (success) {
                mFileTransferInitialised = true;
                onServiceInitialised();
            } else {
                disconnectClose();
            }
        }

        @Override
        public void onFileListComplete(FileListObject fileListObject) {
            mWatchHandler.onFileListComplete(fileListObject);
        }

        @Override
        public void onFileReceiveComplete(FileTransferObject fileTransferObject) {
            // A preferences file received outside READING_PREFERENCES goes to the handler, and a
            // response file is taken here only while a REST request is pending.
            if (isFile(fileTransferObject, FileTransferType.PREFERENCES, PREFERENCES_FILE_NUMBER)
                    && mWatchTransferState == WatchDeviceTransferState.READING_PREFERENCES) {
                onPreferencesReceived(fileTransferObject);
            } else if (isFile(fileTransferObject, FileTransferType.PROTOBUF, FileTransferNumber.RESPONSE_PROTO_FILE.uintValue())
                    && isRestRequestPending()) {
                onRestResponseReceived(fileTransferObject);
            } else {
                mWatchHandler.onFileReceiveComplete(fileTransferObject);
            }
        }

        @Override
        public void onFileSendComplete(FileTransferObject fileTransferObject) {
            // Preferences sends are always handled here, unlike receives, which depend on the
            // state.
            if (isFile(fileTransferObject, FileTransferType.PREFERENCES, PREFERENCES_FILE_NUMBER)) {
                onPreferencesSent(fileTransferObject);
            } else if (isFile(fileTransferObject, FileTransferType.PROTOBUF, FileTransferNumber.REQUEST_PROTO_FILE.uintValue())
                    && isRestRequestPending()) {
                onRestRequestSent(fileTransferObject);
            } else {
                mWatchHandler.onFileSendComplete(fileTransferObject);
            }
        }

        @Override
        public void onFileDeleteComplete(FileTransferObject fileTransferObject) {
            if (isFile(fileTransferObject, FileTransferType.PREFERENCES, PREFERENCES_FILE_NUMBER)) {
                onPreferencesDeleted(fileTransferObject);
            } else {
                mWatchHandler.onFileDeleteComplete(fileTransferObject);
            }
        }

        @Override
        public void onCancelFileTransferComplete() {
            // A cancel ends any pending REST request with onCancel before the handler hears about
            // it.
            GenericRestCallback restCallback = takeRestCallback();
            if (restCallback != null) {
                mBleSyncManager.setOnRestApiResponseReceivedListener(null);
                restCallback.onCancel();
            }
            mWatchHandler.onCancelFileTransferComplete();
        }

        @Override
        public void notifyProgress(UnsignedInteger fileTransferNumber, UnsignedInteger fileTransferType, int progress,
                                   int length, AbstractFileTransferGattService.FileTransferProgressType progressType) {
            mWatchHandler.notifyProgress(fileTransferNumber, fileTransferType, progress, length, progressType);
        }

        @Override
        public void notifyTransferSpeed(double bytesPerSecond) {
            Logger.verbose(TAG, "Transfer speed " + bytesPerSecond + " bytes/s");
        }
    };

    /**
     * A separate subscriber, because BleDevice's hashCode changes with the GATT and EventBus keys
     * subscribers by it.
     */
    public class DeviceEventSubscriber {

        /**
         * Setting changes go through REST over BLE, so they fail at once while another REST
         * request is running.
         */
        public void onEvent(DeviceSettingChangeRequestEvent request) {
            Logger.info(TAG, "Setting change requested: " + request);
            changeDeviceSetting(request);
        }

        public void onEvent(ToggleSyncNotification toggle) {
            // Ignored on V1 or before the services exist.
            if (mCommsSetupGattService != null) {
                if (toggle.shouldEnable()) {
                    mCommsSetupGattService.enableSyncNotification();
                } else {
                    mCommsSetupGattService.disableSyncNotification();
                }
            }
        }
    }

    // endregion

    // region Nested types

    public enum WatchDeviceType {
        NONE(false),
        SPORTS_WATCH(false),
        SPORTS_WATCH_2(true),
        SPORTS_WATCH_3(true),
        SPORTS_WATCH_4(true),
        GOLF_WATCH(false),
        GOLF_WATCH_2(false),
        GOLF_WATCH_3(false),
        ACTIVITY_BAND(true),
        ACTIVITY_BAND_2(true),
        ACTIVITY_BAND_3(true);

        private final boolean mSupportsTracking;

        WatchDeviceType(boolean supportsTracking) {
            mSupportsTracking = supportsTracking;
        }

        /**
         * Whether the device counts steps into step bucket files.
         */
        public boolean supportsTracking() {
            return mSupportsTracking;
        }
    }

    /**
     * Where the watch device is in its connection steps.
     */
    public enum WatchDeviceTransferState {
        /**
         * Listed in the order the connection passes through them. V1 skips AUTHENTICATING, and
         * READING_API_VERSION is left at once when REST is not supported.
         */
        DISCONNECTED,
        CONNECTING,
        DISCOVERING_SERVICES,
        INITIALISING_SERVICES,
        AUTHENTICATING,
        READING_CAPABILITIES,
        READING_DEVICE_INFORMATION,
        READING_API_VERSION,
        READING_PREFERENCES,
        READY,
        DISCONNECTING
    }

    public enum WatchEphemerisState {
        DISCONNECTED,
        DOWNLOAD_REQUIRED,
        WATCH_NOT_UP_TO_DATE,
        SENDING_TO_WATCH,
        UPDATING,
        WATCH_UP_TO_DATE
    }

    /**
     * onSuccess gets the response file only after a completed download. onFailure covers busy,
     * I/O, transfer and watch errors. onRestNotSupported comes before any transfer. onCancel comes
     * from a cancelled transfer or a disconnect.
     */
    public interface GenericRestCallback {

        /**
         * onRestResponseReceived deletes the file right after this returns.
         */
        void onSuccess(File responseFile);

        void onFailure();

        void onRestNotSupported();

        void onCancel();
    }

    public interface ManifestFileOperation {

        WatchDeviceType getWatchDeviceType();

        void onManifestableFileReceived(ManifestableFile manifestableFile);

        void onStatusChanged(GolfWatchHandler.GolfWatchCourseUpdateState golfWatchCourseUpdateState);
    }

    public interface OnCharacteristicChangedListener {

        void onSyncResponseReceived(byte[] value);
    }

    // endregion
}
