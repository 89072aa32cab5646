/*
 * Runs as a foreground Android service that owns the link to one Bluetooth LE sports watch. It
 * scans for the stored watch address and connects to it, forwards phone call and SMS alerts and
 * mock test files to it, and keeps a single ongoing notification in step with the connection and
 * transfer state. Control comes in three ways: bound clients through LocalBinder, system
 * broadcasts (bond state, discovery, Bluetooth on/off, kill requests), and EventBus events handled
 * by the onEvent methods. Connection state events drive most of the work: DISCONNECTED restarts
 * the scan loop, while READY, COMMUNICATING and IDLE drain one queued alert and any pending mock
 * file. Shared fields such as mWatchDevice, mIsScanning, mServiceRunningNotification and
 * mNotificationProgressTimer are touched from main-looper handlers, the scan callback, a Timer
 * thread and a worker thread. initialize() supplies mBleAdapter, and connecting or scanning needs
 * it first.
 */
package com.obsatro.mysports;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.obsatro.ble.BleAdapter;
import com.obsatro.ble.BleDevice.BleDeviceConnectionState;
import com.obsatro.ble.BleDevice.BleDeviceConnectionStateChanged;
import com.obsatro.ble.BleDevice.WatchBluetoothType;
import com.obsatro.ble.BleManager;
import com.obsatro.ble.device.BluetoothStateReceiver;
import com.obsatro.ble.device.NotificationWrapper;
import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.WatchDevice.WatchDeviceType;
import com.obsatro.ble.device.callback.BluetoothStateReceiverCallback;
import com.obsatro.ble.device.event.AuthToken;
import com.obsatro.ble.device.event.ephemeris.EphemerisProgressEvent;
import com.obsatro.ble.device.event.preferences.PreferencesRetrievedEvent;
import com.obsatro.ble.device.event.workout.WorkoutDeletedEvent;
import com.obsatro.ble.device.event.workout.WorkoutDownloadFailedEvent;
import com.obsatro.ble.device.event.workout.WorkoutListEvent;
import com.obsatro.ble.device.event.workout.WorkoutProgressEvent;
import com.obsatro.ble.device.event.workout.WorkoutRetrievedEvent;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.ScanRecordDecoder;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.mysports.notifications.AbstractNotification;
import com.obsatro.mysports.notifications.NotificationCall;
import com.obsatro.mysports.notifications.NotificationFactory;
import com.obsatro.mysports.notifications.NotificationGeneral;
import com.obsatro.mysports.notifications.NotificationVoicemail;
import com.obsatro.mysports.notifications.events.IncomingCallEvent;
import com.obsatro.mysports.notifications.events.IncomingSMSEvent;
import com.obsatro.mysports.util.ActivityPausedEvent;
import com.obsatro.mysports.util.ClearServiceDuringMigrationEvent;
import com.obsatro.mysports.util.EnableLocationSettingsEvent;
import com.obsatro.mysports.util.MySportsNotificationBuilder;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.util.PhoneContact;
import com.obsatro.restpackager.exceptions.NoEndpointException;
import com.obsatro.restpackager.requests.GetAllSettingsRequest;
import com.obsatro.restpackager.requests.PatchSettingsRequest;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.SystemUtils;

///CLOVER:OFF This class connects to a external device
public class SportsWatchService extends Service implements BluetoothStateReceiverCallback {

    /**
     * Broadcast action caught by KillServiceReceiver. A sender can add the
     * FORCE_DISCONNECT_ON_KILL boolean extra to stop the service even while a watch is connected.
     */
    public static final String ACTION_KILL_SERVICE = "com.obsatro.mysports.kill_service";
    public static final String FORCE_DISCONNECT_ON_KILL = "forceDisconnectOnKill";

    private static final String TAG = "SportsWatchService";
    /**
     * One id is shared by startForeground, postNotification and removeNotification. Each post
     * therefore replaces the single service notification instead of adding another.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1337;
    /**
     * Pause between scan bursts when no bound client is visible. FIVE_SECONDS is used instead
     * while a client is bound.
     */
    private static final int ONE_MINUTE = 60000;
    private static final int FIVE_SECONDS = 5000;

    KillServiceReceiver mKillServiceReceiver = new KillServiceReceiver();

    MySportsNotificationBuilder mNotificationBuilder;
    private Notification mServiceRunningNotification;

    BluetoothStateReceiver mBluetoothStateReceiver;

    /**
     * One-shot flag consumed with compareAndSet when a discovery-started broadcast arrives. It
     * makes at most one connect attempt per time the flag is set to true.
     */
    private final AtomicBoolean mDoConnection = new AtomicBoolean(false);

    /**
     * Mock file requested while no usable watch device existed. It is sent and cleared on the next
     * READY, COMMUNICATING or IDLE state change.
     */
    private boolean mSendMockFile = false;
    private String mMockFilePath = null;

    /**
     * Set by onBind and cleared by onUnbind. It chooses how long the auto-connect loop waits
     * between scans.
     */
    private boolean mApplicationVisible = false; // Start with application not Visible

    // AutoConnect hooks
    private Handler mAutoConnectHandler = new Handler(Looper.getMainLooper());
    /**
     * True while an auto-connect LE scan is active. stopScanning only stops the adapter when this
     * is set, and Bluetooth-off paths reset it because the scan no longer runs.
     */
    private boolean mIsScanning;
    private BleAdapter mBleAdapter;
    private BluetoothAdapter.LeScanCallback mAutoConnectLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {
            // Called for each LE advertisement during an auto-connect scan. It connects only to
            // the stored watch address, and only when that watch is not advertising pairing mode
            // and no live connection exists. In every other case it stops the scan or lets it run
            // on.
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // A connection may have formed while the scan was running, so the scan is stopped
                // here. The rest of the method still runs afterwards.
                if (mWatchDevice != null && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTED
                    && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTING) {
                    Logger.info(TAG,
                        "Device with address: " + BleSharedPreferences.getCurrentWatchAddress() + " got connected in the meantime. Current state: "
                            + mWatchDevice.getConnectionState() + " Aborting scan.");
                    // Inside the callback, this refers to mAutoConnectLeScanCallback itself, so
                    // the same callback that started the scan is the one removed.
                    stopScanning(this);
                }

                Logger.info(TAG, "Scanning for address " + BleSharedPreferences.getCurrentWatchAddress());


                // The watch can become invalid mid-scan, for example when its address is cleared
                // or a V2 auth token is missing. Scanning stops rather than looking for a device
                // it would refuse to use.
                if (!isCurrentWatchValid()) {
                    Logger.warning(TAG, "Stopping scan for device since current watch is invalid");
                    stopScanning(this);
                } else if (device.getAddress().equals(BleSharedPreferences.getCurrentWatchAddress())) {
                    Logger.info(TAG, "Found current watch. Connecting...");

                    // The raw advertisement bytes are parsed to learn whether the watch is in
                    // pairing mode and which Bluetooth type (V1 or V2) it reports.
                    ScanRecordDecoder scanRecordDecoder = new ScanRecordDecoder(scanRecord);

                    // A watch in pairing mode is ignored
                    if (!scanRecordDecoder.isPairing()) {
                        if (mWatchDevice != null
                            && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTED
                            && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTING) {
                            Logger.error(TAG, "TRYING TO CONNECT WHILE CONNECTION EXISTS!!!! connection state "
                                + mWatchDevice.getConnectionState());
                        } else {
                            // determine the watch type V1 or V2
                            final WatchBluetoothType watchBluetoothType = scanRecordDecoder.getTomTomDeviceBluetoothType();
                            // The scan is stopped before connecting so that mIsScanning is false
                            // when the delayed stop runnable checks it. That runnable then does
                            // not schedule another scan.
                            stopScanning(this);

                            // connect is posted to the main looper rather than called from the
                            // scan callback. The V1/V2 type read from this advertisement is passed
                            // along so the right device kind is built.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.error(TAG, "THIS IS THE BEGINNING OF AN AUTO CONNECT");
                                    connect(BleSharedPreferences.getCurrentWatchAddress(), false, watchBluetoothType);
                                }
                            });
                        }
                        Logger.error(TAG, "Trying to stop!");
                        stopScanning(this);
                    }
                }
            }
        };

    /**
     * One auto-connect cycle. It scans for five seconds, then, if still scanning and not
     * connected, stops and reposts itself after FIVE_SECONDS (bound client) or ONE_MINUTE. For
     * example, with the app bound a new scan starts about every 10 s (5 s scan plus 5 s pause);
     * unbound, the cycle is 5 s plus 60 s.
     */
    private Runnable mAutoConnectRunnable = new Runnable() {
        public void run() {
            if (mBleAdapter == null) {
                Logger.error(TAG, "mBleAdapter is null on autoconnect!!!");
                Logger.exception(new Exception("mBleAdapter is null on autoconnect!!!"));
                // initialize() rebuilds mBleAdapter and then calls autoConnect, which posts this
                // runnable again if the watch state allows it.
                initialize(); // Sets up the adapter again.
            } else {
                if (!isCurrentWatchValid()) {
                    Logger.warning(TAG, "Stopping scan runnable since current watch is invalid");
                } else {
                    mIsScanning = true;
                    Logger.info(TAG, "Starting auto connect scan for 5 seconds period");
                    LocationManager locMan = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

                    // On API 23 and above, LE scanning without location enabled returns no
                    // results. An EnableLocationSettingsEvent is posted when the GPS provider is
                    // off, and the scan is started anyway.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                        && !locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        EventBus.getDefault().post(new EnableLocationSettingsEvent());
                    }
                    mBleAdapter.startLeScan(mAutoConnectLeScanCallback);
                    Handler stopHandler = new Handler(Looper.getMainLooper());
                    // The delayed stop ends this burst. Nothing is rescheduled when a connection
                    // now exists or when mIsScanning is already false because the scan callback
                    // stopped it after finding the watch. A later DISCONNECTED event restarts the
                    // loop through autoConnect.
                    stopHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (mWatchDevice != null
                                && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTED
                                && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTING) {
                                Logger.debug(TAG, "Exiting stop and reschedule due to established connection. State: " + mWatchDevice
                                    .getConnectionState());
                            } else {
                                if (mIsScanning) {
                                    int scanningPeriod;
                                    if (isApplicationVisible()) {
                                        // scan more often if app visible
                                        scanningPeriod = FIVE_SECONDS;
                                    } else {
                                        scanningPeriod = ONE_MINUTE;
                                    }

                                    Logger.info(TAG, "Stopping scan and starting another in " + scanningPeriod + " msecs");
                                    stopScanning(mAutoConnectLeScanCallback);
                                    // The same runnable object is reposted, so
                                    // mAutoConnectHandler.removeCallbacks(mAutoConnectRunnable) in
                                    // safeKillService can cancel the pending cycle.
                                    mAutoConnectHandler.postDelayed(mAutoConnectRunnable, scanningPeriod);

                                }
                            }
                        }
                    }, 5000);
                }
            }
        }
    };
    // End AutoConnect hooks

    private WatchDevice.WatchDeviceType mWatchDeviceType;

    /// Service is started on the main thread.
    private AtomicBoolean mIsBound = new AtomicBoolean(false);
    private BleManager mBleManager;

    private WatchDevice mWatchDevice;
    /**
     * Alerts that arrived while no watch device could take them. The queue is created lazily on
     * the first such alert, so readers check for null first.
     */
    private ConcurrentLinkedQueue<AbstractNotification> mNotifications;
    private final IBinder mBinder = new LocalBinder();

    // GPS Indicator related fields
    Timer mNotificationProgressTimer;

    /**
     * Workout count last taken from a non-empty workout list. The workout notifications built in
     * later events reuse it.
     */
    int mWatchWorkoutListSize;

    /**
     * Taken from ActivityPausedEvent and passed to addRestartFlagToNotification each time a
     * notification is posted.
     */
    private boolean mIsPaused; // Indicator if the app is running in the foreground or background

    // broadcast receiver to catch device notifications from the Bluetooth Manager
    private BroadcastReceiver mBtEventReceiver = new BroadcastReceiver() {
        // Bond state changes are forwarded to the current watch device only when the broadcast's
        // device equals it. A discovery start consumes a pending mDoConnection request by
        // cancelling discovery and connecting.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (mWatchDevice != null && btDev.equals(mWatchDevice.getBluetoothDevice())) {
                    // -100 and -200 are fallbacks used only if the extras are missing. They are
                    // passed on to BleLogging and onBondStateChanged as they are.
                    final int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -100);
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -200);
                    BleLogging.getInstance().setBlePairingState(bondState);

                    Logger.warning(TAG, "Bond state changed for " + btDev.getName() + " Previous: " + prevBondState + " New: " + bondState);

                    mWatchDevice.onBondStateChanged(bondState);
                } else {
                    // The appended boolean is true when the broadcast carried no device.
                    Logger.error(TAG, "SportsWatch instance null " + (btDev != null ? false : true));
                }
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Logger.debug(TAG, "ACTION_DISCOVERY_STARTED");

                // compareAndSet(true, false) clears the flag atomically. If several discovery
                // broadcasts arrive, only the first one that sees true makes the connect call.
                if (mDoConnection.compareAndSet(true, false)) {
                    mBleAdapter.cancelDiscovery();
                    mWatchDevice.connect(getBaseContext(), false);
                    Logger.info(TAG, "Trying to create a new connection.");
                }
            }
        }
    };

    /**
     * greenrobot EventBus runs onEventMainThread handlers on the main thread. Updating mIsPaused
     * here changes the restart flag that postNotification adds, and the notification is reposted
     * only when a watch address is stored.
     */
    public void onEventMainThread(ActivityPausedEvent activityPausedEvent) {
        mIsPaused = activityPausedEvent.isPaused();

        // Only show notification when paired
        if (BleSharedPreferences.getCurrentWatchAddress() != null) {
            postNotification();
        }

    }

    /**
     * Decides whether the stored watch can be auto-connected. No address returns false. A V1 watch
     * that is not bonded returns false. A V2 watch that is not bonded is accepted with a logged
     * exception, but any V2 watch needs a nonzero auth token. For example, V2 bonded with token 0
     * gives false, and V2 not bonded with token 5 gives true; UNKNOWN and bonded V1 give true.
     */
    private boolean isCurrentWatchValid() {
        boolean match = false;
        String watchAddr = BleSharedPreferences.getCurrentWatchAddress();

        if (watchAddr != null) {
            // Bonding is checked against the system's bonded device list by address string
            // comparison.
            Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice bondedDevice : bondedDevices) {
                if (bondedDevice.getAddress().equals(watchAddr)) {
                    match = true;
                    break;
                }
            }

            if (!match) {
                if (BleSharedPreferences.getCurrentWatchType() == WatchBluetoothType.V1) {
                    Logger.exception(new Exception(
                        "Current v1 watch isn't bonded!!!! Autopair not possible unless external pair/bond or update of the watch!"));
                    return false;
                } else if (BleSharedPreferences.getCurrentWatchType() == WatchBluetoothType.V2) {
                    Logger.exception(new Exception("Current v2 watch isn't bonded but proceeding..."));
                    // continue anyway
                }
            }

            WatchBluetoothType watchBluetoothType = BleSharedPreferences.getCurrentWatchType();
            int authToken = BleSharedPreferences.getCurrentWatchAuthToken();

            if (watchBluetoothType == WatchBluetoothType.V2 && authToken == 0) {
                return false;
            } else {
                return true;
            }
        } else { // watchAddr == null
            Logger.error(TAG, "Current watch is null!");
            return false;
        }
    }

    /**
     * Service setup. It registers with EventBus, creates the notification builder, and registers
     * the three broadcast receivers that onDestroy later unregisters.
     */
    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate");
        super.onCreate();

        // Registration happens before mNotificationBuilder exists, which is why
        // onEvent(WatchDeviceType) checks for a null builder. Any device type stored by then is
        // handed to the builder on the next line.
        EventBusHelper.registerStickySafe(this);

        mNotificationBuilder = new MySportsNotificationBuilder(getApplicationContext());
        mNotificationBuilder.setDeviceType(mWatchDeviceType);

        mBluetoothStateReceiver = new BluetoothStateReceiver(this);

        registerReceiver(mKillServiceReceiver, new IntentFilter(ACTION_KILL_SERVICE));
        registerReceiver(mBluetoothStateReceiver, BluetoothStateReceiver.getIntentFilter());
        registerReceiver(mBtEventReceiver, getBtIntentFilter());

    }

    /**
     * Undoes onCreate in reverse. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so each of the three must still be registered at this
     * point.
     */
    @Override
    public void onDestroy() {
        // Cancel notification
        stopForeground(true);
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        EventBusHelper.unregisterSafe(this);

        unregisterReceiver(mBluetoothStateReceiver);
        unregisterReceiver(mKillServiceReceiver);
        unregisterReceiver(mBtEventReceiver);
    }

    /**
     * Synchronized because it is reached from the scan callback, main-looper runnables and
     * safeKillService. The mIsScanning guard means a second call for the same scan only logs.
     */
    private synchronized void stopScanning(BluetoothAdapter.LeScanCallback callback) {
        if (mIsScanning) {
            Logger.debug(TAG, "Stopping scan...");
            mBleAdapter.stopLeScan(callback);
            mIsScanning = false;
        } else {
            Logger.error(TAG, "Trying to stop scan while no scan is in effect.");
        }
    }

    /**
     * Each start keeps the service in the foreground with the existing notification. The
     * notification is built only on the first start: it is the state-based one, or the
     * not-connected one when checkAndSetServiceRunningNotification declines because a progress
     * timer is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Logger.info(TAG, "onStartCommand. Intent action : " + intent.getAction());
        }

        super.onStartCommand(intent, flags, startId);

        if (mServiceRunningNotification == null) {
            if (!checkAndSetServiceRunningNotification()) {
                mServiceRunningNotification = mNotificationBuilder.buildNotConnectedNotification();
            }
        }

        startForeground(SERVICE_NOTIFICATION_ID, mServiceRunningNotification);

        // With START_STICKY the system may restart the service with a null intent, which is why
        // the intent is checked for null before logging.
        return START_STICKY;    // Restarted by the system if killed
    }

    /**
     * A bound client counts as visible. That shortens the scan pause to five seconds and lets the
     * state-based notification be posted right away.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            Logger.info(TAG, "OnBind. Intent action : " + intent.getAction());
        }

        setApplicationVisible(true);

        mIsBound.set(true);

        if (checkAndSetServiceRunningNotification()) {
            postNotification();
        }

        return mBinder;
    }

    /**
     * Android calls onRebind for later binds only because onUnbind returns true. Delegating keeps
     * the visibility flag and the notification refresh the same as on a first bind.
     */
    @Override
    public void onRebind(Intent intent) {
        onBind(intent);
    }

    /**
     * The notification is removed only when the unbind intent is not null. Visibility is always
     * cleared, so the scan pause goes back to one minute.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mIsBound.set(false);

        if (intent != null) {
            Logger.info(TAG, "OnUnbind. Intent action : " + intent.getAction());
            removeNotification();
        }

        setApplicationVisible(false);

        return true;
    }

    /**
     * Builds a BleManager only when none usable exists, but takes a fresh adapter from it on every
     * call. It then starts auto-connect. It returns false, without scanning, when either the
     * manager or the adapter is unavailable.
     */
    public boolean initialize() {
        Logger.error(TAG, "Initializing...");
        if (mBleManager == null || !mBleManager.exists()) {
            BluetoothManager btMan = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            mBleManager = new BleManager(btMan);

            if (!mBleManager.exists()) {
                Logger.error(TAG, "Unable to initialize BluetoothManager.");

                return false;
            }
        }

        mBleAdapter = mBleManager.getAdapter();
        if (!mBleAdapter.exists()) {
            Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        autoConnect();
        return true;
    }

    /**
     * Returns true once a watch device object is obtained for the address, not when the link is
     * up; the actual connect runs 200 ms later on the main looper. mWatchDevice is replaced before
     * the state check. A device not in DISCONNECTED state is only logged and still returns true.
     */
    public boolean connect(final String address, boolean needsCreateBond, WatchBluetoothType watchBluetoothType) {
        boolean connected = false;

        // Previously connected device.  Try to reconnect.
        if (mBleAdapter == null || address == null) {
            Logger.warning(TAG, "BluetoothAdapter not initialized or unspecified address.");
            connected = false;
        } else {
            mWatchDevice = mBleAdapter.getWatchDevice(getBaseContext(), address, watchBluetoothType, needsCreateBond);
            if (mWatchDevice == null) {
                Logger.warning(TAG, "Device not found.  Unable to connect.");
                connected = false;
            } else {
                if (mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTED) {
                    Logger.exception(new Exception("Watch already connected!"));
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWatchDevice.connect(getBaseContext(), false);
                        }
                    }, 200);
                }
                Logger.info(TAG, "Notification set for trying to create a new connection.");
                connected = true;
            }
        }

        return connected;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.info(TAG, "onTaskRemoved Action: " + rootIntent.getAction());
    }

    /**
     * With forceDisconnect false, a watch in any state other than DISCONNECTED keeps the service
     * alive. The order matters: stopping the scan and removing the pending auto-connect runnable
     * keeps a new scan from starting while the service shuts down.
     */
    private void safeKillService(boolean forceDisconnect) {
        if ((mWatchDevice != null && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTED) && !forceDisconnect) {
            Logger.info(TAG, "Ignoring since connection exists");
        } else {
            Logger.info(TAG, "Stopping service...");
            stopScanning(mAutoConnectLeScanCallback);
            mAutoConnectHandler.removeCallbacks(mAutoConnectRunnable);
            disconnect();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     */
    public void disconnect() {
        // With no adapter, device or GATT there is nothing to close. The method returns after
        // logging which part is missing.
        if (mBleAdapter == null || mWatchDevice == null || mWatchDevice.getBtGatt() == null) {
            Logger.warning(TAG, "BluetoothAdapter not initialized");
            if (mBleAdapter == null) {
                Logger.warning(TAG, "BleAdapter null");
            }

            if (mWatchDevice == null) {
                Logger.warning(TAG, "Watch and gatt null");
            } else if (mWatchDevice.getBtGatt() == null) {
                Logger.warning(TAG, "Gatt null");
            }
            return;
        }

        // The progress timer is cancelled so its delayed post does not bring back a progress
        // notification after disconnecting.
        if (mNotificationProgressTimer != null) {
            mNotificationProgressTimer.cancel();
            mNotificationProgressTimer = null;
        }

        Handler CloseHandler = new Handler(Looper.getMainLooper());
        // disconnectClose runs on the main looper. It reads mWatchDevice when the runnable runs,
        // not when it was posted.
        CloseHandler.post(new Runnable() {
            @Override
            public void run() {
                mWatchDevice.disconnectClose();
            }
        });
    }

    /**
     * The auth code is applied only to a device with an open GATT. Otherwise it is dropped with a
     * warning.
     */
    public void setAuthenticationDetails(int directCode) {
        if (mBleAdapter == null || mWatchDevice == null || mWatchDevice.getBtGatt() == null) {
            Logger.warning(TAG, "BluetoothAdapter not initialized");
        } else {
            mWatchDevice.setAuthToken(directCode);
        }
    }

    /**
     * Builds the workout notification with progress 100 and the stored list size.
     */
    public void onEvent(WorkoutRetrievedEvent workoutRetrievedEvent) {
        mServiceRunningNotification = mNotificationBuilder.buildWorkoutNotification(mWatchWorkoutListSize, 100);
        postNotification();
    }

    /**
     * An empty list leaves the stored count and the notification unchanged.
     */
    public void onEvent(WorkoutListEvent workoutListEvent) {
        if (SportsWatchData.getWorkoutList().size() > 0) {
            mWatchWorkoutListSize = SportsWatchData.getWorkoutList().size();
            postWorkoutNotification();
        }
    }

    /**
     * Reposts using the count stored by the last non-empty WorkoutListEvent, not the current list
     * size.
     */
    public void onEvent(WorkoutDeletedEvent workoutDeletedEvent) {
        if (SportsWatchData.getWorkoutList().size() > 0) {
            postWorkoutNotification();
        }
    }

    public void onEvent(WorkoutDownloadFailedEvent workoutDownloadFailedEvent) {
        if (SportsWatchData.getWorkoutList().size() > 0) {
            postWorkoutNotification();
        }
    }

    /**
     * disconnect is called directly and again inside safeKillService(true). The forced kill stops
     * the service whatever the connection state.
     */
    public void onEvent(ClearServiceDuringMigrationEvent event) {
        Logger.info(TAG, "Migration cleaup service event recieved.");
        disconnect();
        safeKillService(true);

    }

    /**
     * -1 is the progress value passed for list-level workout notifications, unlike the 0..100
     * progress values passed elsewhere.
     */
    private void postWorkoutNotification() {
        mServiceRunningNotification = mNotificationBuilder.buildWorkoutNotification(mWatchWorkoutListSize, -1);
        postNotification();
    }

    /**
     * Called if an SMS is detected
     *
     * @param incomingSMSEvent
     */
    public void onEvent(IncomingSMSEvent incomingSMSEvent) {
        Logger.debug(TAG, "PhoneNotification - IncomingSMSEvent : " + incomingSMSEvent.getPhoneNumber());
        // The number is resolved to a caller id through PhoneContact before it goes into the alert
        // payload.
        String callerId = new PhoneContact(getApplicationContext(), incomingSMSEvent.getPhoneNumber()).getCallerId();
        sendNotification(AbstractNotification.NotificationCategory.MESSAGE,
            new Object[] {callerId, incomingSMSEvent.getTextMessage()});
        // Removing the sticky copy stops EventBus from delivering the same SMS again to a later
        // sticky registration.
        EventBus.getDefault().removeStickyEvent(incomingSMSEvent);
    }

    /**
     * Called if an incoming call is detected
     *
     * @param incomingCallEvent
     */
    public void onEvent(IncomingCallEvent incomingCallEvent) {
        Logger.debug(TAG, "PhoneNotification - IncomingCallEvent : " + incomingCallEvent.getPhoneNumber());
        String callerId = new PhoneContact(getApplicationContext(), incomingCallEvent.getPhoneNumber()).getCallerId();
        sendNotification(AbstractNotification.NotificationCategory.ACTIVE_CALL_STATUS,
            new Object[] {callerId});
        EventBus.getDefault().removeStickyEvent(incomingCallEvent);
    }

    /**
     * Called when the watch device type changes
     *
     * @param watchDeviceType
     */
    public void onEvent(WatchDeviceType watchDeviceType) {
        // Stored even while the builder does not exist yet, so onCreate can pass it on later.
        mWatchDeviceType = watchDeviceType;
        if (mNotificationBuilder != null) {
            mNotificationBuilder.setDeviceType(watchDeviceType);
        }
    }

    /**
     * Builds an alert of the given category, serializes it to a file in the application directory,
     * then either queues it or sends it. initialize() runs first, and it may start an auto-connect
     * scan. When connected, at most one queued alert goes out before the new one. For example,
     * with A and B queued, new alert C sends A then C, and B waits for the next READY,
     * COMMUNICATING or IDLE event.
     */
    private void sendNotification(AbstractNotification.NotificationCategory phoneNotificationType, Object[] objects) {
        Logger.debug(TAG, "PhoneNotification - sendNotification : " + phoneNotificationType);
        initialize(); // Sets up the adapter again.
        AbstractNotification notification = NotificationFactory.createNotification(phoneNotificationType);
        notification.setData(objects);
        String binFilePath = DiskUtils.getApplicationPath(getApplicationContext())
            + SystemUtils.FILE_SEPARATOR + notification.getFileName();
        notification.serializeToFile(binFilePath);

        if (mWatchDevice == null || mWatchDevice.getContext() == null) {
            if (mNotifications == null) {
                mNotifications = new ConcurrentLinkedQueue<>();
            }
            mNotifications.add(notification);
        } else {
            if (mNotifications != null && !mNotifications.isEmpty()) {
                AbstractNotification prevNotification = mNotifications.poll();
                mWatchDevice.sendNotification(new NotificationWrapper(prevNotification.getSerializedPath(), prevNotification.getTimeStamp(),
                    getNotificationType(prevNotification)));
            }
            mWatchDevice.sendNotification(new NotificationWrapper(
                notification.getSerializedPath(),
                notification.getTimeStamp(),
                getNotificationType(notification)));
        }
    }

    /**
     * Maps the alert class to the numeric type sent in NotificationWrapper: 1 call, 2 general, 3
     * voicemail, 4 anything else. The first matching instanceof wins.
     */
    private int getNotificationType(AbstractNotification notification) {
        return notification instanceof NotificationCall ? 1
            : notification instanceof NotificationGeneral ? 2
            : notification instanceof NotificationVoicemail ? 3
            : 4; // any other notification type
    }

    /**
     * Sends right away when a watch device with a context exists. Otherwise it remembers only the
     * latest path, which the next READY, COMMUNICATING or IDLE event sends.
     */
    public void sendMockFile(String mockFilePath) {
        if (mWatchDevice == null || mWatchDevice.getContext() == null) {
            Logger.debug(TAG, "PerformTest: mock file scheduled for sending through watch device...");
            mSendMockFile = true;
            mMockFilePath = mockFilePath;
        } else {
            Logger.debug(TAG, "PerformTest: mock file is about to be sent through watch device...");
            mWatchDevice.sendMockFile(mockFilePath);
        }
    }

    /**
     * Counts CONNECTING and every other state except DISCONNECTED and DISCONNECTING as available.
     */
    public boolean isWatchDeviceAvailable() {
        if (mWatchDevice != null) {
            BleDeviceConnectionState state = mWatchDevice.getConnectionState();
            return state != BleDeviceConnectionState.DISCONNECTED && state != BleDeviceConnectionState.DISCONNECTING;
        }
        return false;
    }

    /**
     * Dereferences mWatchDevice without a check. Callers must make sure a device exists, for
     * example with isWatchDeviceAvailable, or they get a NullPointerException.
     */
    public void getDeviceInformation() {
        mWatchDevice.fetchDeviceInformationOverBle();
    }

    public void getBatteryLevel() {
        if (mWatchDevice != null) {
            mWatchDevice.fetchBatteryLevelOverBle();
        }
    }

    /**
     * Same precondition as getDeviceInformation: mWatchDevice must be set.
     */
    public String getDeviceAddress() {
        return mWatchDevice.getAddress();
    }

    private IntentFilter getBtIntentFilter() {
        final IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        return intFilter;
    }

    // Connectivity Events
    public void onEvent(BleDeviceConnectionStateChanged connectionStateChanged) {
        // Handles every connection change. Usable states (READY, COMMUNICATING, IDLE) send one
        // queued alert and the pending mock file, and then the notification is rebuilt for the new
        // state. DISCONNECTED also restarts auto-connect.
        if (mWatchDevice != null) {
            Logger.warning(TAG, "Connection state " + connectionStateChanged.previousState.name() + " changed to " + connectionStateChanged.newState.name() + " WatchDevice hash code " + mWatchDevice.hashCode());
            if (connectionStateChanged.newState == BleDeviceConnectionState.READY
                || connectionStateChanged.newState == BleDeviceConnectionState.COMMUNICATING
                || connectionStateChanged.newState == BleDeviceConnectionState.IDLE) {
                if (mNotifications != null && !mNotifications.isEmpty()) {
                    AbstractNotification notification = mNotifications.poll();
                    mWatchDevice.sendNotification(new NotificationWrapper(notification.getSerializedPath(), notification.getTimeStamp(),
                        getNotificationType(notification)));
                }
                if (mSendMockFile && mMockFilePath != null) {
                    mWatchDevice.sendMockFile(mMockFilePath);
                    mSendMockFile = false;
                    mMockFilePath = null;
                }
            }

            // autoConnect reads the sticky BleDeviceConnectionStateChanged. When this event is the
            // sticky one with DISCONNECTED, the scan is allowed to start.
            if (connectionStateChanged.newState == BleDeviceConnectionState.DISCONNECTED) {
                mServiceRunningNotification = mNotificationBuilder.buildNotConnectedNotification();
                postNotification();
                autoConnect();
                Logger.info(TAG, "debugLog: disconnect hasRunAtom = false");
            } else if (connectionStateChanged.newState == BleDeviceConnectionState.CONNECTED) {
                mServiceRunningNotification = mNotificationBuilder.buildConnectedNotification();
                postNotification();
            } else if (connectionStateChanged.newState == BleDeviceConnectionState.IDLE) {
                // Reaching IDLE ends a transfer, so a pending progress post is cancelled and the
                // connected notification takes its place.
                if (mNotificationProgressTimer != null) {
                    mNotificationProgressTimer.cancel();
                    mNotificationProgressTimer = null;
                }

                mServiceRunningNotification = mNotificationBuilder.buildConnectedNotification();
                postNotification();
            } else if (connectionStateChanged.newState == BleDeviceConnectionState.DISCONNECTING
                || connectionStateChanged.newState == BleDeviceConnectionState.NOT_PAIRED
                || connectionStateChanged.newState == BleDeviceConnectionState.RECONNECT
                || connectionStateChanged.newState == BleDeviceConnectionState.WAITING_FOR_BONDED) {
                // Only show notification when paired, enabled and if Bluetooth is on.
                if (MySportsSharedPreferences.arePhoneNotificationsEnabled()
                    && BleSharedPreferences.getCurrentWatchAddress() != null
                    && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    mServiceRunningNotification = mNotificationBuilder.buildNotConnectedNotification();
                    postNotification();
                }
            }
        } else {
            // The sticky state is removed before autoConnect. With no sticky event, autoConnect
            // treats the watch as DISCONNECTED and can start scanning.
            EventBus.getDefault().removeStickyEvent(BleDeviceConnectionStateChanged.class);
            Logger.exception(new Exception(
                "Got connection state changed event while watch is null. Starting autoconnect."));
            mServiceRunningNotification = mNotificationBuilder.buildNotConnectedNotification();
            postNotification();
            autoConnect();

        }
    }

    /**
     * Starts the scan loop only when Bluetooth is on, no scan is running, the last known state is
     * DISCONNECTED or DISCONNECTING (no sticky event counts as DISCONNECTED), and a watch address
     * is stored. For example, V2 with token 0 does not scan, V2 with token 42 scans, and V1 or
     * UNKNOWN always scan.
     */
    private void autoConnect() {
        BleLogging.getInstance().setConnectActionState(BleLogging.ConnectActionState.AUTO_CONNECT);

        boolean startScan = false;
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BleDeviceConnectionStateChanged stickyEvent = EventBus.getDefault()
                .getStickyEvent(BleDeviceConnectionStateChanged.class);

            BleDeviceConnectionState watchConnectionState = stickyEvent != null ? stickyEvent.newState :
                BleDeviceConnectionState.DISCONNECTED;

            if (!mIsScanning && (watchConnectionState == BleDeviceConnectionState.DISCONNECTED
                || watchConnectionState == BleDeviceConnectionState.DISCONNECTING)) {

                Logger.info(TAG, "Autoconnect called while no watch is connected or phone scanning already. Phone scan is " + mIsScanning);

                String currentWatchAddress = BleSharedPreferences.getCurrentWatchAddress();
                if (currentWatchAddress != null) {
                    final WatchBluetoothType bluetoothType = BleSharedPreferences.getCurrentWatchType();
                    final int watchAuthToken = BleSharedPreferences.getCurrentWatchAuthToken();
                    switch (bluetoothType) {
                        case V2:
                            if (watchAuthToken != 0) {
                                startScan = true;
                            }
                            break;
                        case V1:
                        case UNKNOWN:
                            startScan = true;
                            break;
                        default:
                            // Any watch type besides V2, V1 and UNKNOWN stops auto-connect with an
                            // exception.
                            throw new IllegalStateException("Invalid Watch type.");
                    }

                    if (startScan) {
                        Logger.error(TAG, "Current watch address exists and we have valid connection data, start scanning and connect to device:" +
                            BleSharedPreferences.getCurrentWatchAddress());
                        mAutoConnectHandler.post(mAutoConnectRunnable);
                    }

                } else {
                    // No current Watch
                    Logger.warning(TAG, "No current watch stored, keep calm and carry on.");
                }
            } else {
                Logger.warning(TAG, "Auto connect disabled. Watch connection state : " + watchConnectionState.name() + " Scanning flag : " + mIsScanning);
            }
        } else {
            // With Bluetooth off no scan can be running, so the flag is reset. A later autoConnect
            // is then not blocked by a stale true value.
            mIsScanning = false;
            Logger.info(TAG, "BluetoothAdapter isn't enabled. Skipping autoconnect and setting scanning flag to false...");
        }
    }

    /**
     * Any retrieved preferences are taken to mean a working link, so the connected notification is
     * posted.
     */
    public void onEvent(PreferencesRetrievedEvent prefsRetrievedEvent) {
        mServiceRunningNotification = mNotificationBuilder.buildConnectedNotification();
        postNotification();
    }

    /**
     * Throttles progress updates. A new notification is built only while no progress timer is
     * pending. For example, progress 10 at 0 s arms a 2 s timer, progress 20 at 1 s is dropped,
     * and at 2 s the notification built for 10 is posted.
     */
    public void onEvent(WorkoutProgressEvent workoutProgressEvent) {

        if (workoutProgressEvent != null && workoutProgressEvent.getProgressObject() != null) {
            int progress = workoutProgressEvent.getProgressObject().getProgress();

            if (mNotificationProgressTimer == null) {
                mServiceRunningNotification = mNotificationBuilder.buildWorkoutNotification(mWatchWorkoutListSize, progress);
                postProgressNotification(progress);
            }
        }
    }

    /**
     * Progress 0 is posted at once without arming the throttle. Any other value posts after 2 s on
     * the Timer's own thread, and only if the watch is not DISCONNECTED by then.
     */
    private void postProgressNotification(int progress) {
        // Post quick notification if progress is 0
        if (progress == 0) {
            postNotification();
        } else {
            mNotificationProgressTimer = new Timer();
            mNotificationProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mWatchDevice != null && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTED) {
                        postNotification();
                    }
                    // Clearing the field lets the next progress event build and schedule a fresh
                    // notification.
                    if (mNotificationProgressTimer != null) {
                        mNotificationProgressTimer.cancel();
                        mNotificationProgressTimer = null;
                    }
                }
            }, 2000);
        }
    }

    /**
     * Uses the same two-second throttle as workout progress, but with the quick GPS update
     * notification.
     */
    public void onEvent(EphemerisProgressEvent ephemerisProgressEvent) {
        if (mNotificationProgressTimer == null) {
            mServiceRunningNotification = mNotificationBuilder.buildUpdateQuickGpsNotification(ephemerisProgressEvent.getProgress());
            postProgressNotification(ephemerisProgressEvent.getProgress());
        }
    }

    /**
     * Forwards the PIN as the auth token. It is dropped if no GATT connection exists yet.
     */
    public void onEvent(AuthToken directCodeEvent) {
        setAuthenticationDetails(directCodeEvent.getPin());
    }

    // Notification related methods

    /**
     * Method to set the appropriate notification in case the service is running.
     *
     * @return boolean indicator if the notification needs to be posted.
     */
    private boolean checkAndSetServiceRunningNotification() {
        // Without a device, not-connected is chosen. With one: CONNECTED, READY, IDLE and
        // COMMUNICATING choose connected, CONNECTING chooses connecting, and other states choose
        // not-connected. Whenever not-connected would be chosen while a progress timer is pending,
        // the current notification is kept and false is returned.
        boolean needsNotification = true;
        if (mWatchDevice == null) {
            if (mNotificationProgressTimer == null) {
                mServiceRunningNotification = mNotificationBuilder.buildNotConnectedNotification();
            } else {
                needsNotification = false;
            }
        } else if (mWatchDevice.getConnectionState() == BleDeviceConnectionState.CONNECTED
            || mWatchDevice.getConnectionState() == BleDeviceConnectionState.READY
            || mWatchDevice.getConnectionState() == BleDeviceConnectionState.IDLE
            || mWatchDevice.getConnectionState() == BleDeviceConnectionState.COMMUNICATING) {
            mServiceRunningNotification = mNotificationBuilder.buildConnectedNotification();
        } else if (mWatchDevice.getConnectionState() == BleDeviceConnectionState.CONNECTING) {
            mServiceRunningNotification = mNotificationBuilder.buildConnectingNotification();
        } else if (mNotificationProgressTimer == null) {
            mServiceRunningNotification = mNotificationBuilder.buildNotConnectedNotification();
        } else {
            needsNotification = false;
        }

        return needsNotification;
    }

    /**
     * This method posts notifications.
     *
     */
    private void postNotification() {
        // The restart flag is refreshed from mIsPaused before each post. Notifying with the
        // foreground id replaces the foreground notification in place.
        Logger.debug(TAG, "Post notification");
        if (mNotificationBuilder != null && mServiceRunningNotification != null) {
            mServiceRunningNotification = mNotificationBuilder.addRestartFlagToNotification(mServiceRunningNotification, mIsPaused);
        }

        if (mServiceRunningNotification != null) {
            final NotificationManager notMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notMan.notify(SERVICE_NOTIFICATION_ID, mServiceRunningNotification);
        }
    }

    /**
     * Nothing is cancelled unless a notification was built, so the call is harmless before the
     * first one exists.
     */
    private void removeNotification() {
        if (mServiceRunningNotification != null) {
            Logger.debug(TAG, "Removing notification");
            final NotificationManager notMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notMan.cancel(SERVICE_NOTIFICATION_ID);
        }
    }

    // BluetoothStateReceiver events
    @Override
    public void onBluetoothStateChanged() {
        // With Bluetooth off, scanning is marked stopped and the notification removed. With it on,
        // an existing device gets the not-connected notification, and without one the state-based
        // choice decides. In both on cases auto-connect then restarts when a watch address is
        // stored.
        Logger.info(TAG, "BluetoothAdapter is " + (BluetoothAdapter.getDefaultAdapter().isEnabled() ? "Enabled" : "Disabled"));

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Logger.info(TAG, "Bluetooth's been turned off. Scanning flag now false.");
            mIsScanning = false;
            removeNotification();
        } else {
            boolean post = true;
            if (mWatchDevice != null) {
                mServiceRunningNotification = mNotificationBuilder.buildNotConnectedNotification();
            } else {
                post = checkAndSetServiceRunningNotification();
            }

            if (post) {
                postNotification();
            }
        }

        if (BluetoothAdapter.getDefaultAdapter().isEnabled() && BleSharedPreferences.getCurrentWatchAddress() != null) {
            Logger.info(TAG, "Bluetooth adapter enabled, current watch exists. Starting auto connect...");
            autoConnect();
        }
    }

    /**
     * Helper method to set the application visibility
     *
     */
    private void setApplicationVisible(boolean applicationVisible) {
        this.mApplicationVisible = applicationVisible;
    }

    /**
     * Returns the application visibility status. This can be used to decide when to do autoconnect
     *
     * return boolean indicating whether or not the application is visible on the screen
     */
    public boolean isApplicationVisible() {
        return mApplicationVisible;
    }

    /**
     * With no live connection the preference upload is not done; auto-connect is started instead.
     */
    public void uploadPreferenceFile() {
        if (mWatchDevice != null && mWatchDevice.getConnectionState() != BleDeviceConnectionState.DISCONNECTED) {
            mWatchDevice.uploadNewPreferenceFile();
        } else {
            autoConnect();
        }
    }

    /**
     * Returns true as soon as the worker thread is started, not when the handler has run.
     * connectionEstablished runs before startWatchHandler on that thread.
     */
    public synchronized boolean startWatchHandler() {

        boolean result = false;
        Logger.info(TAG, "debugLog: startWatchHandler mWatchDevice is null " + (mWatchDevice == null));

        if (mWatchDevice != null) {
            Logger.info(TAG, "debugLog: startWatchHandler scheduling");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "debugLog: startWatchHandler called");
                    Logger.info(TAG, "WatchHandler: started from SportsWatchService.startWatchHandler");
                    mWatchDevice.connectionEstablished();
                    mWatchDevice.startWatchHandler();
                }
            }).start();
            result = true;
        }
        return result;
    }

    //CLOVER:OFF
    private class KillServiceReceiver extends BroadcastReceiver {

        /**
         * Without the extra, the kill only goes through when the watch is disconnected.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldForceDisconnect = intent.getBooleanExtra(FORCE_DISCONNECT_ON_KILL, false);
            Logger.info(TAG, "Kill service broadcast recieved.");
            safeKillService(shouldForceDisconnect);

        }
    }
    //CLOVER:ON

    public void sendGetFtuMessage(WatchDevice.GenericRestCallback callback) {

        // Requires mWatchDevice to be set. A missing REST endpoint closes the watch connection
        // instead of reporting to the callback.
        try {
            mWatchDevice.doRestRequestIfNotBusy(new GetAllSettingsRequest(), callback);
        } catch (NoEndpointException e) {
            mWatchDevice.disconnectClose();
        }
    }

    public void sendPatchFtuMessage(Settingsprotobufs.SettingsV1 settingsV1, WatchDevice.GenericRestCallback callback) {

        // Both a missing endpoint and a protobuf error are reported through callback.onFailure,
        // with the connection left open.
        try {
            mWatchDevice.doRestRequestIfNotBusy(new PatchSettingsRequest(settingsV1), callback);
        } catch (NoEndpointException | InvalidProtocolBufferNanoException e) {
            callback.onFailure();
        }

    }

    /**
     * Binder for clients in the same process. It hands them the running service instance directly.
     */
    public class LocalBinder extends Binder {
        public SportsWatchService getService() {
            Logger.info(TAG, "getService()");
            return SportsWatchService.this;
        }
    }
}
//CLOVER:ON
