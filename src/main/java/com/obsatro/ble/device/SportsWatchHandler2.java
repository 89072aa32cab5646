/*
 * Runs a sync session with a sports watch as a linear state machine over
 * SportsWatchTransferState2. Most steps issue one request to the watch, its file transfer service
 * or a REST call. The matching completion callback or EventBus event then calls
 * startNextOperation, which advances one step and dispatches the next request. Loops, such as
 * downloading and then deleting files one at a time, set the state to the step before the one
 * wanted and then advance. The state, the workout, step bucket and manifestable-file collections
 * and the ephemeris date are shared by all handlers. Notifications, mock workouts and firmware
 * updates interrupt by cancelling the current transfer.
 */
package com.obsatro.ble.device;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.event.ManifestRetreivedFromDeviceEvent;
import com.obsatro.ble.device.event.TransferFinishedEvent;
import com.obsatro.ble.device.event.ephemeris.EphemerisProgressEvent;
import com.obsatro.ble.device.event.manifest.ManifestableFileProgressEvent;
import com.obsatro.ble.device.event.manifest.ManifestableFileRetrievedEvent;
import com.obsatro.ble.device.event.notification.NotificationShowCommandSentEvent;
import com.obsatro.ble.device.event.workout.StepBucketListEvent;
import com.obsatro.ble.device.event.workout.StepBucketRetrievedEvent;
import com.obsatro.ble.device.event.workout.TransferCancelledEvent;
import com.obsatro.ble.device.event.workout.WorkoutDeletedEvent;
import com.obsatro.ble.device.event.workout.WorkoutDownloadFailedEvent;
import com.obsatro.ble.device.event.workout.WorkoutListEvent;
import com.obsatro.ble.device.event.workout.WorkoutProgressEvent;
import com.obsatro.ble.device.event.workout.WorkoutRetrievedEvent;
import com.obsatro.ble.device.event.workout.WorkoutSentEvent;
import com.obsatro.ble.ephemeris.EphemerisData;
import com.obsatro.ble.ephemeris.EphemerisDataHelper;
import com.obsatro.ble.firmware.FirmwareHandler;
import com.obsatro.ble.firmware.events.BeginUpdateEvent;
import com.obsatro.ble.firmware.events.BridgeheadFailedEvent;
import com.obsatro.ble.firmware.events.BridgeheadSuccessfulRebootEvent;
import com.obsatro.ble.firmware.events.UpdateReadyEvent;
import com.obsatro.ble.model.ManifestableFile;
import com.obsatro.ble.model.StepBucketFile;
import com.obsatro.ble.model.WorkoutFile;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.BatteryLevelObject;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.service.model.FileTransferProgressObject;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.DeviceCapabilitiesUtil;
import com.obsatro.ble.util.FileHandler;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.ble.util.VersionInfo;
import com.obsatro.dogger.DoggerManifest;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.restpackager.events.SyncSettingsEvent;
import com.obsatro.restpackager.exceptions.NoEndpointException;
import com.obsatro.restpackager.requests.ActivityTrackingRequest;
import com.obsatro.restpackager.requests.PatchSettingsRequest;
import com.obsatro.util.DateHelper;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.exceptions.ExternalStorageNotAvailableException;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Besides the GenericWatchHandler callbacks, the public onEvent methods receive EventBus events;
 * the constructor registers this instance and onDisconnected unregisters it. doWork and the three
 * manifestable-queue helpers lock on this instance, while the other handlers read and write the
 * state fields without a lock.
 */
public class SportsWatchHandler2 implements GenericWatchHandler {

    public static final int MILLIS_IN_SECOND = 1000;
    /**
     * Length of the countdown that onEphemerisUpdate runs after asking the watch to apply new
     * ephemeris: 40 * 1000 = 40000 ms. It is also the denominator when elapsed time is turned into
     * a percentage.
     */
    public static final int GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS = 40 * MILLIS_IN_SECOND;

    private static final String TAG = "SportsWatchHandler2";

    /**
     * Created lazily by performNotificationSending and dropped on disconnect; while it exists,
     * notification list, send and progress callbacks are forwarded to it.
     */
    protected NotificationSender mNotificationSender;
    /**
     * Created lazily by performMockFileSending; while it exists, a completed workout upload goes
     * to it instead of posting WorkoutSentEvent.
     */
    protected MockWorkoutSender mMockWorkoutSender;
    /**
     * Set to null by onDisconnected; several handlers test it to stop the chain, and
     * moveToNextState sends the machine to IDLE when it is null.
     */
    private WatchDevice mWatchDevice;

    /**
     * Current step of the sync chain, null until doWork, sendNotification or sendMockWorkout first
     * sets it. Handlers often set it to the step before their target and then call
     * startNextOperation; for example, setting DELETING_WORKOUT and advancing lands in
     * GENERATE_CACHE_STEP_FILES.
     */
    SportsWatchTransferState2 mSportsWatchTransferState;
    /**
     * Workouts on the watch keyed by file number. Each entry moves ON_WATCH, DOWNLOADING,
     * DELETING, ON_PHONE; getWorkout and deleteWorkout each act on the first entry found in their
     * state, so HashMap iteration order, not file number, decides the processing order.
     */
    HashMap<UnsignedInteger, WorkoutFile> mWorkoutMap;
    /**
     * Step buckets keyed by file number, following the same ON_WATCH, DOWNLOADING, DELETING,
     * ON_PHONE path as the workout map.
     */
    HashMap<UnsignedInteger, StepBucketFile> mStepBucketMap;
    /**
     * Queue of manifestable files reported through the DoggerManifest callback; only the head is
     * deleted, uploaded or matched against completions. Null until the first file arrives.
     */
    ArrayList<ManifestableFile> mManifestableFiles;
    /**
     * Identifier lookup used only to drop duplicates when adding; nothing in this class removes
     * entries, so an identifier added once is ignored for the rest of this handler's life, even
     * after its file has left the queue.
     */
    private HashMap<Integer, ManifestableFile> manifestableFileHashMap;
    /**
     * Start date of the ephemeris currently on the watch, parsed from the device information file.
     * It stays null until a read yields a date, and it is compared with the phone's GPS valid-from
     * date.
     */
    Date mEphemerisDate;
    /**
     * Last ephemeris state posted to the event bus; postEphemerisStateUpdate compares against it
     * so that only changes are posted.
     */
    WatchDevice.WatchEphemerisState mSportsWatchEphemerisState;
    /**
     * Running countdown of the ephemeris update; cancelled on disconnect and when a transfer
     * cancel completes.
     */
    CountDownTimer mEphemerisUpdateTimer;
    private WatchDevice.WatchDeviceType mWatchDeviceType;
    /**
     * Path from the latest sendMockWorkout call, kept so performMockFileSending can use it after
     * the current transfer has been cancelled.
     */
    private String mMockFilePath;
    /**
     * Latest notification from sendNotification; each call overwrites it, and
     * performNotificationSending sends whatever is stored at that moment.
     */
    private NotificationWrapper mNotificationMessage;
    /**
     * Main-looper handler and the runnable given to it, kept so onCancelFileTransferComplete can
     * remove the runnable together with cancelling the timer.
     */
    private Handler mEphemerisUpdatingCounterHandler;
    private Runnable mEphemerisUpdatingRunnable;
    /**
     * Set when a notification or mock workout interrupts an unfinished chain whose ephemeris is
     * not up to date. Once the notification queue is empty, the chain restarts from START instead
     * of ending; doWork clears it.
     */
    private boolean mRestartTransfer;
    /**
     * True from a BeginUpdateEvent on an OTA-capable watch until a bridgehead failure or
     * successful reboot event. While set, doWork, sendNotification and ephemeris refresh requests
     * do nothing.
     */
    private boolean isTransferringBridgeHead = false;

    /**
     * Exists only for watches whose hardware revision supports OTA firmware update; created in the
     * constructor and dropped on disconnect.
     */
    private FirmwareHandler mFirmwareHandler;
    /**
     * Receives the manifest file read from the watch; manifestable files come back through the
     * callback given in the constructor.
     */
    private DoggerManifest mDoggerManifest;
    /**
     * Runs the settings sync; its finished and canceled callbacks advance the chain when a state
     * is set.
     */
    private SettingSyncManager mSettingSyncManager;

    /**
     * Declaration order is the sync order, because next() steps by ordinal: firmware cancel, time,
     * settings, workouts, cache step files, step buckets, manifest, ephemeris, manifestable files,
     * time zone, battery, firmware, then IDLE. SEND_NOTIFICATIONS and SEND_MOCK_WORKOUT are only
     * set directly and are never reached by stepping. A new step takes effect by its position in
     * this list.
     */
    public enum SportsWatchTransferState2 {
        START,
        CANCEL_FIRMWARE,
        SET_TIME,
        SYNC_SETTINGS,
        LIST_WORKOUTS,
        GETTING_WORKOUT,
        DELETING_WORKOUT,
        GENERATE_CACHE_STEP_FILES,
        LIST_STEP_BUCKETS,
        GETTING_STEP_BUCKETS,
        DELETING_STEP_BUCKETS,
        GETTING_MANIFEST_FILE,
        GETTING_EPHEMERIS_DATE,
        DELETING_EPHEMERIS,
        SENDING_EPHEMERIS,
        UPDATING_EPHEMERIS,
        GETTING_EPHEMERIS_DATE_AGAIN,
        DELETE_MANIFESTABLE_FILES,
        UPLOAD_MANIFESTABLE_FILES,
        SET_TIME_ZONE,
        FETCH_BATTERY_LEVEL,
        SEND_FIRMWARE,
        SEND_NOTIFICATIONS,
        SEND_MOCK_WORKOUT,

        IDLE;

        /**
         * Ordinal cached at construction and used by next() as the index into values().
         */
        private int value = ordinal();

        /**
         * Returns the value after this one, with two exceptions. A successor equal to
         * SEND_NOTIFICATIONS or SEND_MOCK_WORKOUT becomes IDLE. IDLE, which has no successor, hits
         * the catch and gets the last value, IDLE again. Examples: SET_TIME gives SYNC_SETTINGS,
         * SEND_FIRMWARE gives IDLE instead of SEND_NOTIFICATIONS, and SEND_NOTIFICATIONS gives
         * IDLE instead of SEND_MOCK_WORKOUT.
         */
        public SportsWatchTransferState2 next() {
            SportsWatchTransferState2 state;
            try {
                state = values()[value + 1];
                if (state == SEND_NOTIFICATIONS || state == SEND_MOCK_WORKOUT) {
                    state = IDLE;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                int len = SportsWatchTransferState2.values().length;
                state = SportsWatchTransferState2.values()[len - 1];
            }
            return state;
        }
    }

    /**
     * Builds the per-connection handler. The collections start empty and the state stays null
     * until doWork. The device information object must already be available, because the OTA check
     * reads its hardware revision here.
     */
    public SportsWatchHandler2(WatchDevice watchDevice, WatchDevice.WatchDeviceType watchDeviceType) {
        Logger.debug(TAG, "Creating SportsWatchHandler2 watchDevice: " + watchDevice);
        mWatchDevice = watchDevice;
        mWatchDeviceType = watchDeviceType;
        mWorkoutMap = new HashMap<>();
        mStepBucketMap = new HashMap<>();

        if (DeviceCapabilitiesUtil.supportsOtaFirmwareUpdate(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision())) {
            mFirmwareHandler = new FirmwareHandler(watchDevice.getContext(), watchDevice.getFileTransferService());
        }
        // From here on the onEvent methods receive EventBus events; onDisconnected undoes this.
        EventBusHelper.registerSafe(this);
        // DoggerManifest reports manifestable files back through this callback; course update
        // status changes are ignored.
        mDoggerManifest = new DoggerManifest(watchDevice.getContext(), new WatchDevice.ManifestFileOperation() {
            @Override
            public void onStatusChanged(GolfWatchHandler.GolfWatchCourseUpdateState aGolfWatchCourseUpdateState) {
            }

            @Override
            public void onManifestableFileReceived(ManifestableFile manifestableFile) {
                // Numbers are logged in hex, for example 255 shows as ff.
                Logger.info(TAG, "Received ManifestableFile - number: " + manifestableFile.getFileTransferNumber().toString(16) + ", type: " + manifestableFile.getFileType().toString(16));
                addManifestableFileToList(manifestableFile);
                // A new file starts the manifestable steps at once only when both the watch link
                // and the chain are idle. Otherwise the file waits in the queue until the chain
                // reaches DELETE_MANIFESTABLE_FILES.
                if (mWatchDevice != null
                        && mWatchDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.IDLE
                        && mSportsWatchTransferState == SportsWatchTransferState2.IDLE) {
                    // Setting the step just before DELETE_MANIFESTABLE_FILES lets
                    // startNextOperation advance straight into it, without running the rest of the
                    // chain.
                    mSportsWatchTransferState = SportsWatchTransferState2.GETTING_EPHEMERIS_DATE_AGAIN;
                    startNextOperation();
                }

                if (mWatchDevice == null) {
                    Logger.exception(new Exception("WatchDevice is null!")); // try to find what causes this
                }
            }

            @Override
            public WatchDevice.WatchDeviceType getWatchDeviceType() {
                return mWatchDeviceType;
            }
        });

        mSettingSyncManager = new SettingSyncManager(mWatchDevice,new SettingSyncManager.OnSettingsSyncFinishedListener() {
            @Override
            public void finished() {
                Logger.info(TAG,"SettingSyncManager finished ");

                // if not started, sync settings event came after reboot or after connect
                // then handle everything in doWork, else move to next operation.
                if (mSportsWatchTransferState != null){
                    // Reached from SYNC_SETTINGS, this advances to LIST_WORKOUTS. After
                    // startSettingsSync the state is IDLE, so advancing keeps IDLE and reruns the
                    // IDLE branch, which posts TransferFinishedEvent again. A null state means no
                    // chain has run yet.
                    startNextOperation();
                }
            }

            @Override
            public void canceled() {
                Logger.info(TAG,"SettingSyncManager cancelled ");
                // if not started, sync settings event came after reboot or after connect
                // then handle everything in doWork, else move to next operation.
                if (mSportsWatchTransferState != null
                        && mSportsWatchTransferState != SportsWatchTransferState2.SEND_NOTIFICATIONS) {
                    startNextOperation();
                }

            }
        });
    }

    @Override
    public void onDeviceInformationReceived() {
        // Folders are created once device information is known, because their paths use the watch
        // serial number and device path.
        initSportsWatchFolders();
    }

    /**
     * Tries to continue the active state machine by moving to the next state and calling a method
     * that will handle the state.
     */
    private void startNextOperation() {
        // Always advances first and then dispatches, so callers set the state to the step they
        // have just finished, or to the step before the one they want. Each branch either calls
        // back into this method right away or issues a request whose completion callback does.
        Logger.info(TAG, "StartNextOperation CurrentTransferState : " + mSportsWatchTransferState.name());
        moveToNextState();
        Logger.error(TAG, "StartNextOperation MovingToTransferState : " + mSportsWatchTransferState.name());

        switch (mSportsWatchTransferState) {
            case CANCEL_FIRMWARE:
                cancelFirmware();
                break;
            case SET_TIME:
                setTime();
                break;
            case LIST_WORKOUTS:
                // The map and shared list are rebuilt only when the chain steps in from
                // SYNC_SETTINGS. The download/delete loop sets LIST_WORKOUTS directly and advances
                // to GETTING_WORKOUT, so it keeps the existing map.
                mWorkoutMap = new HashMap<>();
                SportsWatchData.clearWorkoutList();
                listWorkouts();
                break;
            case GETTING_WORKOUT:
                getWorkout();
                break;
            case DELETING_WORKOUT:
                deleteWorkout();
                break;
            case GENERATE_CACHE_STEP_FILES:
                callApiToGenerateCacheStepFiles();
                break;
            case LIST_STEP_BUCKETS:
                // As with workouts, rebuilt only when stepping in from GENERATE_CACHE_STEP_FILES,
                // not by the step-bucket loop.
                mStepBucketMap = new HashMap<>();
                SportsWatchData.clearStepBucketList();
                listStepBuckets();
                break;
            case GETTING_STEP_BUCKETS:
                getStepBuckets();
                break;
            case DELETING_STEP_BUCKETS:
                deleteStepBuckets();
                break;
            case GETTING_MANIFEST_FILE:
                // Reset before each manifest read; onManifestableFileUploadCompleted increments
                // the same counter.
                SportsWatchData.resetManifestableFilesCount();
                getManifestFile();
                break;
            case GETTING_EPHEMERIS_DATE:
                getEphemerisDate();
                break;
            case DELETING_EPHEMERIS:
                deleteEphemeris();
                break;
            case SENDING_EPHEMERIS:
                sendEphemeris();
                break;
            case UPDATING_EPHEMERIS:
                updateEphemeris();
                break;
            // The second date read reuses getEphemerisDate. onEphemerisDateReceiveComplete then
            // leaves the state at GETTING_EPHEMERIS_DATE_AGAIN whatever the result, so the chain
            // goes on to DELETE_MANIFESTABLE_FILES instead of deleting ephemeris again.
            case GETTING_EPHEMERIS_DATE_AGAIN:
                getEphemerisDate();
                break;
            case DELETE_MANIFESTABLE_FILES:
                deleteManifestableFiles();
                break;
            case UPLOAD_MANIFESTABLE_FILES:
                uploadManifestableFiles();
                break;
            case SYNC_SETTINGS:
                syncSettings();
                break;
            case SET_TIME_ZONE:
                setTimeZone();
                break;
            case FETCH_BATTERY_LEVEL:
                fetchBatteryLevel();
                break;
            case SEND_FIRMWARE:
                sendFirmware();
                break;
            // Runs every time startNextOperation is called while IDLE, including handlers that set
            // IDLE first. Each such call records a sync time and posts TransferFinishedEvent.
            case IDLE:
                if (mWatchDevice != null) {
                    mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.IDLE);
                } else {
                    // this can happen if a device is disconnected during the data transfer, which is very unlikely, but we must avoid crashes.
                    Logger.error(TAG, "WatchHandler going IDLE because of a disconnect or Watch disconnected when moved to IDLE");
                }
                BleSharedPreferences.updateLastSyncedTime();
                EventBus.getDefault().post(new TransferFinishedEvent());
                Logger.error(TAG, "THIS IS THE END OF AN AUTO CONNECT SESSION");
                Logger.error(TAG, "Watch State is now IDLE");
                break;
            // moveToNextState never leaves the state at START, SEND_NOTIFICATIONS or
            // SEND_MOCK_WORKOUT, so this branch only logs.
            default:
                Logger.error(TAG, "startNextOperation is in default branch. State " + mSportsWatchTransferState.name());
                break;
        }

    }

    /**
     * On OTA-capable watches the step waits for the BatteryLevelObject event; other watches go
     * straight on to SEND_FIRMWARE.
     */
    private void fetchBatteryLevel() {
        if (DeviceCapabilitiesUtil.supportsOtaFirmwareUpdate(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision())) {
            mWatchDevice.fetchBatteryLevelOverBle();
        } else {
            startNextOperation();
        }
    }

    /**
     * Advances only while the chain waits in FETCH_BATTERY_LEVEL, so a reading at any other time,
     * successful or not, leaves the chain alone. The log pads the percent to two digits, for
     * example 7 as 07%.
     */
    public void onEvent(BatteryLevelObject batteryLevelObject) {
        Logger.info(TAG, "Battery Level event received: " +
                (batteryLevelObject.isSuccessful() ? String.format("%02d%%", batteryLevelObject.getBatteryLevelPercent()) : "unsuccessful"));
        if (mSportsWatchTransferState == SportsWatchTransferState2.FETCH_BATTERY_LEVEL) {
            startNextOperation();
        }
    }

    /**
     * Starts the firmware handler on OTA-capable watches and advances at once, without waiting for
     * anything process() starts. From SEND_FIRMWARE the next state is IDLE, so the session ends
     * here.
     */
    protected void sendFirmware() {
        if (DeviceCapabilitiesUtil.supportsOtaFirmwareUpdate(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision())) {
            mFirmwareHandler.process();
        }
        startNextOperation();
    }

    /**
     * First step after START. An OTA-capable watch waits for the firmware handler to report its
     * cancel before SET_TIME; other watches advance at once.
     */
    protected void cancelFirmware() {
        if (DeviceCapabilitiesUtil.supportsOtaFirmwareUpdate(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision())) {
            mFirmwareHandler.cancel(new FirmwareHandler.CancelCompleteListener() {
                @Override
                public void onCancelComplete() {
                    Logger.info(TAG, "Firmware transfer cancelled before syncing");
                    startNextOperation();
                }
            });
        } else {
            startNextOperation();
        }
    }

    /**
     * Does not advance here; the SettingSyncManager listener from the constructor calls
     * startNextOperation when the sync finishes or is cancelled.
     */
    private void syncSettings() {
        mSettingSyncManager.start();
    }

    /**
     * Manifest and manifestable-file steps are skipped on hardware revisions where this returns
     * false.
     */
    private boolean isManifestableFileSupported() {
        return DeviceCapabilitiesUtil.supportsManifestableFiles(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision());
    }

    /**
     * Depending from the connection and transfer state changes either transfer state,
     * move transfer state to idle or keep it.
     */
    private void moveToNextState() {
        // Every state except IDLE steps to its successor and marks the link COMMUNICATING; IDLE
        // stays put. If the watch has gone, any state drops to IDLE, so the dispatch in
        // startNextOperation ends the session instead of issuing a request to a null device.
        switch (mSportsWatchTransferState) {
            case CANCEL_FIRMWARE:
            case SET_TIME:
            case LIST_WORKOUTS:
            case GETTING_WORKOUT:
            case DELETING_WORKOUT:
            case GENERATE_CACHE_STEP_FILES:
            case LIST_STEP_BUCKETS:
            case GETTING_STEP_BUCKETS:
            case DELETING_STEP_BUCKETS:
            case GETTING_MANIFEST_FILE:
            case GETTING_EPHEMERIS_DATE:
            case DELETING_EPHEMERIS:
            case SENDING_EPHEMERIS:
            case UPDATING_EPHEMERIS:
            case GETTING_EPHEMERIS_DATE_AGAIN:
            case DELETE_MANIFESTABLE_FILES:
            case UPLOAD_MANIFESTABLE_FILES:
            case SYNC_SETTINGS:
            case SET_TIME_ZONE:
            case FETCH_BATTERY_LEVEL:
            case SEND_FIRMWARE:
            case START:
            case SEND_NOTIFICATIONS:
            case SEND_MOCK_WORKOUT:
                if (mWatchDevice != null) {
                    mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.COMMUNICATING);
                    mSportsWatchTransferState = mSportsWatchTransferState.next();
                } else {
                    // WatchDevice is null meaning Watch disconnected during processing of state machine. move it to IDLE as a precaution
                    Logger.info(TAG, "Moving to IDLE because of a disconnect");
                    mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
                }
                break;
            default:
                Logger.info(TAG, "MoveToNextState called on state: " + mSportsWatchTransferState.name());// it means the current was already IDLE
                break;
        }
        // BleLogging receives every resulting state, IDLE included.
        BleLogging.getInstance().setSportsWatchTransferState2(mSportsWatchTransferState);
    }

    /**
     * Method that starts the watch handler. This is called when we connect and the file transfer state is ready.
     */
    @Override
    public synchronized void doWork(boolean preferencesRetrieved) {
        // Refuses to start while a chain is midway (state neither null, START nor IDLE), while the
        // settings sync is busy, or during a bridgehead transfer on an OTA-capable watch; each
        // refusal only logs. mRestartTransfer is cleared first in every case.
        Logger.debug(TAG,"doWork in state "+ mSportsWatchTransferState);
        mRestartTransfer = false;
        if (mSportsWatchTransferState != null &&
                mSportsWatchTransferState != SportsWatchTransferState2.START &&
                mSportsWatchTransferState != SportsWatchTransferState2.IDLE) {
            Logger.info(TAG, "doWork stopped because of unexpected mSportsWatchTransferState " + mSportsWatchTransferState);
        } else if (mSettingSyncManager.getSettingsSyncState() != SettingSyncManager.SettingsSyncState.IDLE) {
            Logger.info(TAG, "doWork stopped because of unexpected mSettingSyncManager state " + mSettingSyncManager.getSettingsSyncState());
        } else if (DeviceCapabilitiesUtil.supportsOtaFirmwareUpdate(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision())
                && isTransferringBridgeHead) {
            Logger.info(TAG, "doWork stopped because of Bridgehead Transfer");
        } else {
            // With preferencesRetrieved true the whole chain runs from START. Otherwise the state
            // becomes DELETING_STEP_BUCKETS, so the first step is GETTING_MANIFEST_FILE, and the
            // firmware cancel, time, settings, workout and step bucket steps are skipped.
            if (preferencesRetrieved){ // if restarted from settings change start as usual
                mSportsWatchTransferState = SportsWatchTransferState2.START;
            } else { // in any other case skip transferring settings right after we connect
                mSportsWatchTransferState = SportsWatchTransferState2.DELETING_STEP_BUCKETS;
            }
            startNextOperation();
        }
    }

    @Override
    public void onDisconnected() {
        // Tears down per-connection state. The transfer state is left as it is; with mWatchDevice
        // null, the next advance drops it to IDLE. DISCONNECTED is posted sticky, so subscribers
        // that register later still receive it.
        Logger.info(TAG, "onDisconnected: " + this);
        mWatchDevice = null;
        EventBusHelper.unregisterSafe(this);

        if (mEphemerisUpdateTimer != null) {
            mEphemerisUpdateTimer.cancel();
            Logger.debug(TAG, "Ephemeris timer cancelled.");
        }
        mSportsWatchEphemerisState = WatchDevice.WatchEphemerisState.DISCONNECTED;
        EventBus.getDefault().postSticky(WatchDevice.WatchEphemerisState.DISCONNECTED);

        if (mNotificationSender != null) {
            mNotificationSender.onDisconnected();
            mNotificationSender = null;
        }

        if (mMockWorkoutSender != null) {
            mMockWorkoutSender.onDisconnected();
            mMockWorkoutSender = null;
        }

        if (mFirmwareHandler != null) {
            EventBusHelper.unregisterSafe(mFirmwareHandler);
            mFirmwareHandler = null;
        }
    }

    @Override
    public void sendNotification(NotificationWrapper notification) {
        // Stores the notification and, unless a bridgehead transfer blocks it, either interrupts
        // the current transfer or sends at once.
        Logger.debug(TAG, "sendNotification while in state " + mSportsWatchTransferState + " and ephemeris state " + mSportsWatchEphemerisState);
        if (DeviceCapabilitiesUtil.supportsOtaFirmwareUpdate(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision())
                && isTransferringBridgeHead) {
            Logger.info(TAG, "sendNotification stopped because of Bridgehead Transfer");
        } else {
            mNotificationMessage = notification;
            // A chain that is not IDLE, with ephemeris not up to date, is flagged to restart from
            // START after the notifications. Otherwise, once the notification queue empties, the
            // chain goes on with SEND_FIRMWARE and then ends.
            if ((mSportsWatchTransferState != null || mSportsWatchEphemerisState != null)
                    && mSportsWatchTransferState != SportsWatchTransferState2.IDLE
                    && mSportsWatchEphemerisState != WatchDevice.WatchEphemerisState.WATCH_UP_TO_DATE) {
                Logger.debug(TAG, "sendNotification setting restartTransfer flag. mSportsWatchTransferState: " + mSportsWatchTransferState + " mSportsWatchEphemerisState: " + mSportsWatchEphemerisState);
                mRestartTransfer = true;
            }

            // Unless the state is already SEND_NOTIFICATIONS, or both states are null, the current
            // transfer is cancelled and onCancelFileTransferComplete later sends the stored
            // notification. In the other cases the notification goes straight to
            // performNotificationSending.
            if ((mSportsWatchTransferState != null || mSportsWatchEphemerisState != null)
                    && mSportsWatchTransferState != SportsWatchTransferState2.SEND_NOTIFICATIONS) {
                Logger.debug(TAG, "sendNotification switching to notifications state");
                mSportsWatchTransferState = SportsWatchTransferState2.SEND_NOTIFICATIONS;
                if (mWatchDevice.getFileTransferService() != null) {
                    mWatchDevice.getFileTransferService().cancelCurrentTransfer();
                }
            } else {
                Logger.debug(TAG, "sendNotification queuing up another notification");
                mSportsWatchTransferState = SportsWatchTransferState2.SEND_NOTIFICATIONS;
                performNotificationSending();
            }
        }
    }

    private void callApiToGenerateCacheStepFiles() {
        // Asks the REST service to build cached step files before step buckets are listed. Missing
        // storage ends the session through IDLE. Every REST outcome except cancel, and a missing
        // endpoint, advance to LIST_STEP_BUCKETS.
        if (!DiskUtils.isCacheAndExternalStorageAvailable(mWatchDevice.getContext())) {
            Logger.error(TAG, "Storage for copying step bucket files is not available, ending state machine");
            mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
            startNextOperation();
        } else {
            try {
                mWatchDevice.doRestRequestIfNotBusy(new ActivityTrackingRequest(), new WatchDevice.GenericRestCallback() {
                    @Override
                    public void onFailure() {
                        Logger.error(TAG, "callApiToGenerateCacheStepFiles: ActivityTrackingRequest onFailure generating step cache files failed");
                        startNextOperation();
                    }

                    @Override
                    public void onRestNotSupported() {
                        Logger.debug(TAG, "callApiToGenerateCacheStepFiles: ActivityTrackingRequest onRestNotSupported generating step cache files failed");
                        startNextOperation();
                    }

                    @Override
                    public void onSuccess(File file) {
                        Logger.debug(TAG, "callApiToGenerateCacheStepFiles: ActivityTrackingRequest onSuccess");
                        startNextOperation();
                    }

                    @Override
                    public void onCancel() {
                        Logger.debug(TAG, "Rest Api call cancelled. Setting state to IDLE.");
                        // A cancelled call sets IDLE without advancing, so the IDLE branch with
                        // its TransferFinishedEvent does not run from here.
                        mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
                    }
                });
            } catch (NoEndpointException e) {
                Logger.error(TAG, "generating step cache files failed " + e.getMessage());
                startNextOperation();
            }
        }
    }

    @Override
    public void sendMockWorkout(String mockFilePath) {
        // Works like sendNotification for a test workout file. It sets mRestartTransfer when an
        // unfinished chain has ephemeris that is not up to date, and switches to
        // SEND_MOCK_WORKOUT. It then either cancels a busy transfer, sending from
        // onCancelFileTransferComplete, or sends at once when the link is idle or there is no file
        // service.
        Logger.debug(TAG, "PerformTest: sendMockWorkout while in state " + mSportsWatchTransferState + " and ephemeris state " + mSportsWatchEphemerisState);
        mMockFilePath = mockFilePath;
        if (mSportsWatchTransferState != SportsWatchTransferState2.IDLE && mSportsWatchEphemerisState != WatchDevice.WatchEphemerisState.WATCH_UP_TO_DATE) {
            mRestartTransfer = true;
            Logger.debug(TAG, "PerformTest: restartTransfer");
        }
        mSportsWatchTransferState = SportsWatchTransferState2.SEND_MOCK_WORKOUT;
        if (mWatchDevice.getFileTransferService() != null && mWatchDevice.getConnectionState() != BleDevice.BleDeviceConnectionState.IDLE) {
            Logger.debug(TAG, "PerformTest: cancelCurrentTransfer");
            mWatchDevice.getFileTransferService().cancelCurrentTransfer();
        } else {
            performMockFileSending();
        }
    }

    /*
    Request workout transfer
    Listen for file list.
    Set up workout objects in map
    Get workout by workout number.
    Upon complete, request next workout.
    If workout fails to transfer (to phone), send event to caller with failure information. Request next workout.
    Complete message when all workouts are downloaded.
     */

    /**
     * Request workout list from device.
     */
    private void listWorkouts() {
        // The reply arrives in onFileListComplete, which runs onListWorkoutsComplete while the
        // state is LIST_WORKOUTS.
        Logger.error(TAG, "Listing workouts");
        listFiles(FileTransferType.WORKOUT);
    }

    private void listStepBuckets() {
        Logger.error(TAG, "Listing step buckets");
        listFiles(FileTransferType.STEP_BUCKET);
    }

    private void listFiles(FileTransferType type) {
        // Only the workout type sets LIST_WORKOUTS again, which startNextOperation has normally
        // already set; the result comes back through onFileListComplete.
        if (type == FileTransferType.WORKOUT) {
            mSportsWatchTransferState = SportsWatchTransferState2.LIST_WORKOUTS;
        }
        // On an error the list phase is skipped, the same way as a failed list result.
        try {
            mWatchDevice.getFileTransferService().listFiles(type.intValue());
        } catch (Exception e) {
            Logger.error(TAG, "ERROR while listing files: " + e.getMessage());
            if (mWatchDevice == null) {
                Logger.error(TAG, "WatchDevice is NULL");
            } else if (mWatchDevice.getFileTransferService() == null) {
                Logger.error(TAG, "WatchDevice.getFileTransferService is NULL. WatchDevice hash code " + mWatchDevice.hashCode());
            }
            e.printStackTrace();
            // Sets the step before the next phase: workouts continue at GENERATE_CACHE_STEP_FILES
            // and step buckets at GETTING_MANIFEST_FILE.
            mSportsWatchTransferState = type == FileTransferType.WORKOUT
                    ? SportsWatchTransferState2.DELETING_WORKOUT : SportsWatchTransferState2.DELETING_STEP_BUCKETS;
            startNextOperation();
        }
    }

    private void onListWorkoutsComplete(FileListObject fileListObject) {
        // Runs before onFileListComplete advances. On success the state stays LIST_WORKOUTS, so
        // the advance reaches GETTING_WORKOUT; an empty list still posts WorkoutListEvent, and
        // getWorkout then finds nothing. On failure, DELETING_WORKOUT makes the advance go to
        // GENERATE_CACHE_STEP_FILES.
        if (fileListObject.isTransferOk()) {
            Logger.error(TAG, "Workout list received. Creating workout map.");
            for (UnsignedInteger fileNumber : fileListObject.getFileList()) {
                // Duplicate file numbers collapse into one map entry, and the initial count is the
                // map size; for example, numbers 3, 5, 5 give a count of 2.
                mWorkoutMap.put(fileNumber, new WorkoutFile(fileNumber));
            }
            if (!mWorkoutMap.isEmpty()) {
                SportsWatchData.setWorkoutListInitialCount(mWorkoutMap.size());
                for (Map.Entry<UnsignedInteger, WorkoutFile> workoutFileEntry : mWorkoutMap.entrySet()) {
                    SportsWatchData.addWorkout(workoutFileEntry.getValue());
                }
            }
            EventBus.getDefault().post(new WorkoutListEvent());
            Logger.info(TAG, "List has " + mWorkoutMap.size() + " workouts.");
        } else {
            Logger.error(TAG, "Error receiving workout list. Moving to getting step buckets.");
            Logger.exception(new Exception("Error getting workout list."));
            mSportsWatchTransferState = SportsWatchTransferState2.DELETING_WORKOUT;
        }
    }

    private void onListStepBucketsComplete(FileListObject fileListObject) {
        // Same pattern as for workouts. Success leads to GETTING_STEP_BUCKETS; failure sets
        // DELETING_STEP_BUCKETS, so the advance goes to GETTING_MANIFEST_FILE.
        if (fileListObject.isTransferOk()) {
            Logger.error(TAG, "Step buckets list received. Creating step bucket map.");
            for (UnsignedInteger fileNumber : fileListObject.getFileList()) {
                mStepBucketMap.put(fileNumber, new StepBucketFile(fileNumber));
            }
            if (!mStepBucketMap.isEmpty()) {
                SportsWatchData.setStepBucketListInitialCount(mStepBucketMap.size());
                for (Map.Entry<UnsignedInteger, StepBucketFile> stepBucketFileEntry : mStepBucketMap.entrySet()) {
                    SportsWatchData.addStepBucket(stepBucketFileEntry.getValue());
                    Logger.error(TAG, "Found step bucket file:" + stepBucketFileEntry.getValue().getFileNumber());
                }
            }
            EventBus.getDefault().post(new StepBucketListEvent());
            Logger.info(TAG, "List has " + mStepBucketMap.size() + " step buckets.");
        } else {
            Logger.error(TAG, "Error receiving step buckets list. Moving to ephemeris.");
            Logger.exception(new Exception("Error getting step buckets list."));
            mSportsWatchTransferState = SportsWatchTransferState2.DELETING_STEP_BUCKETS;
        }
    }

    /**
     * Starts downloading the next workout that is still on the watch.
     */
    protected void getWorkout() {
        // Picks the first workout still ON_WATCH, marks it DOWNLOADING and requests it; the chain
        // then waits for onFileReceiveComplete. Missing storage ends the session. When none is
        // left, DELETING_WORKOUT makes the advance go to GENERATE_CACHE_STEP_FILES.
        Logger.error(TAG, "Getting workout");
        if (!DiskUtils.isCacheAndExternalStorageAvailable(mWatchDevice.getContext())) {
            Logger.error(TAG, "Storage for copying workouts is not available, ending state machine");
            mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
            startNextOperation();
        } else {
            if (!mWorkoutMap.isEmpty()) {
                for (Map.Entry<UnsignedInteger, WorkoutFile> workoutEntry : mWorkoutMap.entrySet()) {
                    WorkoutFile workoutFile = workoutEntry.getValue();
                    Logger.info(TAG, "Workout number: " + workoutFile.getFileNumber().intValue() + " Workout state: " + workoutFile.getWorkoutState().name());
                    if (workoutFile.getWorkoutState() == WorkoutFile.WorkoutState.ON_WATCH) {
                        Logger.info(TAG, "Downloading workout ");
                        workoutFile.setWorkoutState(WorkoutFile.WorkoutState.DOWNLOADING);
                        // If the request could not be made, getWorkout(UnsignedInteger) has
                        // already moved the chain on to GETTING_MANIFEST_FILE. Here the workout is
                        // only dropped from the shared list and reported as failed.
                        if (!getWorkout(workoutFile.getFileNumber())) {
                            SportsWatchData.removeWorkout(workoutFile);
                            EventBus.getDefault().post(new WorkoutDownloadFailedEvent(workoutFile));
                        }
                        return;
                    }
                }
                Logger.info(TAG, "All workouts downloaded. Move to list step buckets.");
                mSportsWatchTransferState = SportsWatchTransferState2.DELETING_WORKOUT;
            } else {
                Logger.error(TAG, "Workout list is empty. Moving to list step buckets");
                mSportsWatchTransferState = SportsWatchTransferState2.DELETING_WORKOUT;
            }
            startNextOperation();
        }
    }

    private void getStepBuckets() {
        // Step bucket counterpart of getWorkout. When no bucket is ON_WATCH, DELETING_STEP_BUCKETS
        // makes the advance go to GETTING_MANIFEST_FILE. A request that cannot be made posts no
        // event and leaves the bucket in DOWNLOADING.
        Logger.error(TAG, "Getting step buckets");
        if (!DiskUtils.isCacheAndExternalStorageAvailable(mWatchDevice.getContext())) {
            Logger.error(TAG, "Storage for copying step bucket files is not available, ending state machine");
            mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
            startNextOperation();
        } else {
            if (!mStepBucketMap.isEmpty()) {
                for (Map.Entry<UnsignedInteger, StepBucketFile> workoutEntry : mStepBucketMap.entrySet()) {
                    StepBucketFile stepBucketFile = workoutEntry.getValue();
                    Logger.info(TAG, "StepBucket number: " + stepBucketFile.getFileNumber().intValue() + " StepBucket state: " + stepBucketFile.getStepBucketState().name());
                    if (stepBucketFile.getStepBucketState() == StepBucketFile.StepBucketState.ON_WATCH) {
                        Logger.info(TAG, "Downloading step bucket ");
                        stepBucketFile.setStepBucketState(StepBucketFile.StepBucketState.DOWNLOADING);
                        getStepBucket(stepBucketFile.getFileNumber());
                        return;
                    }
                }
                Logger.info(TAG, "All step buckets downloaded. Move to ephemeris.");
                mSportsWatchTransferState = SportsWatchTransferState2.DELETING_STEP_BUCKETS;
            } else {
                Logger.error(TAG, "Workout list is empty. Moving to ephemeris");
                mSportsWatchTransferState = SportsWatchTransferState2.DELETING_STEP_BUCKETS;
            }
            startNextOperation();
        }
    }

    private boolean getWorkout(UnsignedInteger fileNumber) {
        // Requests the file into the temporary workout folder when DiskUtils.hasEnoughCacheSpace
        // accepts 4 for this context, and returns true. True means only that the request was
        // issued; the chain continues from onFileReceiveComplete.
        boolean success = false;
        if (DiskUtils.hasEnoughCacheSpace(4, mWatchDevice.getContext())) {
            mWatchDevice.getFile(PathUtil.getTempWorkoutFilePath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()), fileNumber, FileTransferType.WORKOUT.intValue());
            success = true;
        } else {
            Logger.error(TAG, "Not enough space available on internal storage.");
        }

        if (!success) {
            // note that startNextOp is not called when success. if success then file transfer finished event handles it.
            mSportsWatchTransferState = SportsWatchTransferState2.DELETING_STEP_BUCKETS;
            startNextOperation();
        }

        return success;
    }

    private void getStepBucket(UnsignedInteger fileNumber) {
        // Same space check and skip as getWorkout(UnsignedInteger), without returning a result.
        boolean success = false;
        if (DiskUtils.hasEnoughCacheSpace(4, mWatchDevice.getContext())) {
            mWatchDevice.getFile(PathUtil.getTempStepBucketsFilePath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()), fileNumber, FileTransferType.STEP_BUCKET.intValue());
            success = true;
        } else {
            Logger.error(TAG, "Not enough space available on internal storage.");
        }

        if (!success) {
            // note that startNextOp is not called when success. if success then file transfer finished event handles it.
            mSportsWatchTransferState = SportsWatchTransferState2.DELETING_STEP_BUCKETS;
            startNextOperation();
        }
    }

    /**
     * Handle workout content received. On success, copies the workout from the cache to the
     * external storage path, removes the cached copy and marks the workout for deletion from the watch.
     * @param fileTransferObject object containing info on the file transfer.
     */
    private void onWorkoutReceiveComplete(FileTransferObject fileTransferObject) {
        // Runs in GETTING_WORKOUT, so the final advance reaches DELETING_WORKOUT, which deletes
        // the workout marked DELETING here.
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Workout " + fileTransferObject.getFile().getName() + " received");
            try {
                File successfullyDownloadedFile = new File(PathUtil.getWorkoutPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()), fileTransferObject.getFile().getName());
                if (!DiskUtils.copyFile(fileTransferObject.getFile(), successfullyDownloadedFile)) {
                    Logger.error(TAG, "Failed to copy file with workout from cache to storage, ending further transfer");
                    mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
                    startNextOperation();
                    return;
                }
                // The cache copy is removed only after a successful copy, and the event carries
                // the file at its new location.
                fileTransferObject.getFile().delete();
                fileTransferObject.setFile(successfullyDownloadedFile);
                SportsWatchData.incrementCurrentWorkoutCountFromWatch();
                EventBus.getDefault().post(new WorkoutRetrievedEvent(fileTransferObject));
                // Expects the transfer number to be a key in mWorkoutMap, that is, a workout
                // requested by getWorkout.
                mWorkoutMap.get(fileTransferObject.getFileTransferNumber()).setWorkoutState(WorkoutFile.WorkoutState.DELETING);
            } catch (ExternalStorageNotAvailableException e) {
                Logger.error(TAG, "External storage not available");
            }
        } else {
            Logger.error(TAG, "Workout download failed. Status " + fileTransferObject.getFileTransferStatus().name() + "Skipping delete and moving to list step buckets");
            EventBus.getDefault().post(new WorkoutDownloadFailedEvent(new WorkoutFile(fileTransferObject.getFileTransferNumber())));
            // A failed download skips deletion and the remaining workouts: the advance goes to
            // GENERATE_CACHE_STEP_FILES.
            mSportsWatchTransferState = SportsWatchTransferState2.DELETING_WORKOUT;
            // in case there is an incomplete file, remove it.
            if (fileTransferObject.getFile() != null) {
                fileTransferObject.getFile().delete();
            }
        }
        startNextOperation();
    }

    /**
     * Handle step bucket content received. On success, copies the step bucket from the cache to the
     * external storage path, removes the cached copy and marks the step bucket for deletion from the watch.
     * @param fileTransferObject object containing info on the file transfer.
     */
    private void onStepBucketReceiveComplete(FileTransferObject fileTransferObject) {
        // Runs in GETTING_STEP_BUCKETS, so the final advance reaches DELETING_STEP_BUCKETS. A
        // failed download sets DELETING_STEP_BUCKETS instead, so the advance goes to
        // GETTING_MANIFEST_FILE.
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Step bucket " + fileTransferObject.getFile().getName() + " received");
            try {
                File successfullyDownloadedFile = new File(PathUtil.getStepBucketsPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()), fileTransferObject.getFile().getName());
                if (!DiskUtils.copyFile(fileTransferObject.getFile(), successfullyDownloadedFile)) {
                    Logger.error(TAG, "Failed to copy file with step bucket from cache to storage, ending further transfer");
                    mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
                    startNextOperation();
                    return;
                }
                fileTransferObject.getFile().delete();
                fileTransferObject.setFile(successfullyDownloadedFile);
                SportsWatchData.incrementCurrentStepBucketCountFromWatch();
                EventBus.getDefault().post(new StepBucketRetrievedEvent(fileTransferObject));
                // Expects a bucket requested by getStepBuckets, so its number is a key in
                // mStepBucketMap.
                mStepBucketMap.get(fileTransferObject.getFileTransferNumber()).setStepBucketState(StepBucketFile.StepBucketState.DELETING);
            } catch (ExternalStorageNotAvailableException e) {
                Logger.error(TAG, "External storage not available");
            }
        } else {
            Logger.error(TAG, "Step bucket download failed. Status " + fileTransferObject.getFileTransferStatus().name() + "Skipping delete and moving to ephemeris");
            mSportsWatchTransferState = SportsWatchTransferState2.DELETING_STEP_BUCKETS;
            // in case there is an incomplete file, remove it.
            if (fileTransferObject.getFile() != null) {
                fileTransferObject.getFile().delete();
            }
        }
        startNextOperation();
    }

    private void deleteWorkout() {
        // Deletes the first workout marked DELETING and waits for onFileDeleteComplete. With none
        // marked, setting DELETING_WORKOUT makes the advance go to GENERATE_CACHE_STEP_FILES. An
        // empty map advances from DELETING_WORKOUT to the same step.
        Logger.error(TAG, "Deleting workout");
        if (!mWorkoutMap.isEmpty()) {
            for (Map.Entry<UnsignedInteger, WorkoutFile> workoutEntry : mWorkoutMap.entrySet()) {
                WorkoutFile workoutFile = workoutEntry.getValue();
                Logger.info(TAG, "Workout number: " + workoutFile.getFileNumber().intValue() + " Workout state: " + workoutFile.getWorkoutState().name());
                if (workoutFile.getWorkoutState() == WorkoutFile.WorkoutState.DELETING) {
                    Logger.info(TAG, "Deleting workout " + workoutFile.getFileNumber());
                    deleteWorkout(workoutFile.getFileNumber());
                    return;
                }
            }
            Logger.info(TAG, "All workouts are on phone and deleted from watch. Move to next operation.");
            mSportsWatchTransferState = SportsWatchTransferState2.DELETING_WORKOUT;
            startNextOperation();
        } else {
            Logger.error(TAG, "This should never happen since getWorkout should skip delete if map is empty... @#$@#@!#$!@#$!@#$!@#$@!#$%@%");
            startNextOperation();
        }
    }

    private void deleteStepBuckets() {
        // Deletes the first bucket marked DELETING and waits for onFileDeleteComplete. With none
        // marked, or with an empty map, the advance goes to GETTING_MANIFEST_FILE.
        Logger.error(TAG, "Deleting step buckets");
        if (!mStepBucketMap.isEmpty()) {
            for (Map.Entry<UnsignedInteger, StepBucketFile> workoutEntry : mStepBucketMap.entrySet()) {
                StepBucketFile stepBucketFile = workoutEntry.getValue();
                Logger.info(TAG, "Step bucket number: " + stepBucketFile.getFileNumber().intValue() + " Step bucket state: " + stepBucketFile.getStepBucketState().name());
                if (stepBucketFile.getStepBucketState() == StepBucketFile.StepBucketState.DELETING) {
                    Logger.info(TAG, "Deleting step bucket " + stepBucketFile.getFileNumber());
                    deleteStepBucket(stepBucketFile.getFileNumber());
                    return;
                }
            }
            Logger.info(TAG, "All step buckets are on phone and deleted from watch. Move to next operation.");
            mSportsWatchTransferState = SportsWatchTransferState2.DELETING_STEP_BUCKETS;
            startNextOperation();
        } else {
            Logger.error(TAG, "This should never happen since getStepBuckets should skip delete if map is empty... @#$@#@!#$!@#$!@#$!@#$@!#$%@%");
            startNextOperation();
        }
    }

    /**
     * Request delete of a workout file.
     * @param workoutFileNumber Unsigned integer containing the file number for the workout file transfer.
     */
    private void deleteWorkout(UnsignedInteger workoutFileNumber) {
        // The reply comes back through onFileDeleteComplete, routed there by the workout type.
        mWatchDevice.deleteFile(workoutFileNumber, FileTransferType.WORKOUT.uintValue());
    }

    private void deleteStepBucket(UnsignedInteger workoutFileNumber) {
        mWatchDevice.deleteFile(workoutFileNumber, FileTransferType.STEP_BUCKET.uintValue());
    }

    private void onWorkoutFileDeleteComplete(FileTransferObject fileTransferObject) {
        // Whether or not the delete worked, LIST_WORKOUTS makes the advance go to GETTING_WORKOUT,
        // which fetches the next ON_WATCH workout without rebuilding the map. A failed delete
        // leaves the entry in DELETING, so a later DELETING_WORKOUT step can pick it again.
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Workout file deleted");
            // Expects the deleted number to be a key in mWorkoutMap.
            WorkoutFile workout = mWorkoutMap.get(fileTransferObject.getFileTransferNumber());
            workout.setWorkoutState(WorkoutFile.WorkoutState.ON_PHONE);
            SportsWatchData.removeWorkout(workout);
            EventBus.getDefault().post(new WorkoutDeletedEvent(fileTransferObject));
        } else {
            Logger.error(TAG, "Workout deletion failed. File : " + fileTransferObject.getFileTransferNumber().intValue() + " Status: " + fileTransferObject.getFileTransferStatus().name() + " Proceeding further as it's ok...");
        }
        Logger.info(TAG, "Moving to getting workout again");
        mSportsWatchTransferState = SportsWatchTransferState2.LIST_WORKOUTS;
        startNextOperation();
    }

    private void onStepBucketFileDeleteComplete(FileTransferObject fileTransferObject) {
        // Same loop as for workouts, returning to GETTING_STEP_BUCKETS; no deletion event is
        // posted for step buckets.
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Step bucket file deleted");
            StepBucketFile stepBucket = mStepBucketMap.get(fileTransferObject.getFileTransferNumber());
            stepBucket.setStepBucketState(StepBucketFile.StepBucketState.ON_PHONE);
            SportsWatchData.removeStepBucket(stepBucket);
        } else {
            Logger.error(TAG, "Step bucket deletion failed. File : " + fileTransferObject.getFileTransferNumber().intValue() + " Status: " + fileTransferObject.getFileTransferStatus().name() + " Proceeding further as it's ok...");
        }
        Logger.info(TAG, "Moving to getting step buckets again");
        mSportsWatchTransferState = SportsWatchTransferState2.LIST_STEP_BUCKETS;
        startNextOperation();
    }

    /**
     * Requests the manifest file from the watch.
     */
    private void getManifestFile() {
        // Both paths post ManifestRetreivedFromDeviceEvent: unsupported watches at once before
        // advancing to GETTING_EPHEMERIS_DATE, supported ones after the transfer ends in
        // onManifestFileReceiveComplete.
        if (!isManifestableFileSupported()) {
            Logger.info(TAG, "ManifestableFileSupported = false skipping GETTING_MANIFEST_FILE");
            EventBus.getDefault().post(new ManifestRetreivedFromDeviceEvent());
            startNextOperation();
        } else {
            Logger.info(TAG, "ManifestableFileSupported = true proceeding with GETTING_MANIFEST_FILE");
            Logger.warning(TAG, "Getting Manifest file");
            // onFileReceiveComplete recognises the reply by the MANIFEST type together with the
            // MANIFEST_FILE number.
            mWatchDevice.getFile(mWatchDevice.getDevicePath(), FileTransferNumber.MANIFEST_FILE.uintValue(), FileTransferType.MANIFEST.intValue());
        }
    }

    private void onManifestFileReceiveComplete(FileTransferObject fileTransferObject) {
        // DoggerManifest receives the file only on success; either way the chain advances to
        // GETTING_EPHEMERIS_DATE. Manifestable files it reports later arrive through the
        // constructor's callback and wait in the queue.
        if (fileTransferObject.isTransferOk()) {
            Logger.debug(TAG, "Manifest file retrieved from watch, sending it to DoggerManifest");
            mDoggerManifest.uploadManifestFile(fileTransferObject);
        } else {
            Logger.error(TAG, "Error in getting manifest file from watch. FileTransferStatus is: " + fileTransferObject.getFileTransferStatus());
        }
        EventBus.getDefault().post(new ManifestRetreivedFromDeviceEvent());
        startNextOperation();
    }

    private void deleteManifestableFiles() {
        // Deletes the head of the queue from the watch before any upload; onFileDeleteComplete
        // matches the reply by type and number and advances to UPLOAD_MANIFESTABLE_FILES.
        // Unsupported watches and an empty queue advance at once, and UPLOAD_MANIFESTABLE_FILES
        // then finds nothing either.
        if (!isManifestableFileSupported()) {
            Logger.info(TAG, "ManifestableFileSupported = false skipping DELETE_MANIFESTABLE_FILES");
            startNextOperation();
        } else {
            Logger.info(TAG, "ManifestableFileSupported = true proceeding with DELETE_MANIFESTABLE_FILES");
            final ManifestableFile manifestableFile = getFirstItemFromManifestableFileList();
            if (manifestableFile != null) {
                Logger.info(TAG, "Deleting manifestable file " + manifestableFile.getFileTransferNumber().toString(16) + ", " + manifestableFile.getFileType().toString(16));
                // The delete runs on a new thread after a 450 ms pause, so this method returns
                // without blocking. If the watch disconnects meanwhile, no delete is sent and
                // nothing advances the chain from here.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // short delay before deleting the file on the watch
                            Thread.sleep(450);
                        } catch (InterruptedException e) {
                            Logger.exception(e);
                        } finally {
                            if (mWatchDevice != null && !mWatchDevice.isDisconnected()) { // we could have disconnected during the sleep delay
                                mWatchDevice.deleteFile(manifestableFile.getFileTransferNumber(), manifestableFile.getFileType());
                            }
                        }
                    }
                });
                thread.start();
            } else {
                Logger.info(TAG, "Tried to delete manifestable file but the list was empty. Moving on...");
                startNextOperation();
            }
        }
    }

    private void onManifestableFileDeleted(FileTransferObject fileTransferObject) {
        // Any delete status leads to UPLOAD_MANIFESTABLE_FILES; the file stays at the head of the
        // queue.
        Logger.info(TAG, "Delete of manifestable file resulted in: " +
                fileTransferObject.getFileTransferStatus() + ". Move on to next step.");
        startNextOperation();
    }

    private void uploadManifestableFiles() {
        // Uploads the head file when its operation is UPLOAD_FILE and waits for
        // onFileSendComplete. A file with any other operation is removed from the queue, so it is
        // only deleted from the watch, and the chain loops to DELETE_MANIFESTABLE_FILES for the
        // next file. An empty queue advances to SET_TIME_ZONE.
        if (!isManifestableFileSupported()) {
            Logger.info(TAG, "ManifestableFileSupported = false skipping UPLOAD_MANIFESTABLE_FILES");
            startNextOperation();
        } else {
            Logger.info(TAG, "ManifestableFileSupported = true proceeding with UPLOAD_MANIFESTABLE_FILES");
            ManifestableFile manifestableFile = getFirstItemFromManifestableFileList();
            if (manifestableFile != null) {
                if (manifestableFile.getOperation() == ManifestableFile.ManifestableFileOperation.UPLOAD_FILE) {
                    Logger.info(TAG, "Uploading Manifestable file, file transfer number: " + manifestableFile.getFileTransferNumber().toString(16) + ", file transfer type: " + manifestableFile.getFileType().toString(16));
                    mWatchDevice.getFileTransferService().uploadFile(manifestableFile.getFile().getAbsolutePath(), manifestableFile.getFileTransferNumber(), manifestableFile.getFileType());
                } else {
                    Logger.info(TAG, "Manifestable file should not be uploaded. Operation: " + manifestableFile.getOperation());
                    removeFirstItemFromManifestableFileList();
                    mSportsWatchTransferState = SportsWatchTransferState2.GETTING_EPHEMERIS_DATE_AGAIN;
                    startNextOperation();
                }
            } else {
                Logger.info(TAG, "No more files for Manifest syncing, proceed to IDLE");
                startNextOperation();
            }
        }
    }

    /**
     * Handles a finished manifestable file upload; on success the file is removed from the list
     * and the state machine loops back to process the next file.
     */
    public void onManifestableFileUploadCompleted(FileTransferObject fileTransferObject) {
        // The progress event and the counter are updated for every completion, failed or not. A
        // failed upload keeps the file at the head and leaves the state at
        // UPLOAD_MANIFESTABLE_FILES, so the chain goes on to SET_TIME_ZONE with the file still
        // queued.
        EventBus.getDefault().post(new ManifestableFileRetrievedEvent(fileTransferObject));
        SportsWatchData.incrementCurrentManifestableCountFromWatch();
        if (fileTransferObject.isTransferOk()) {
            Logger.info(TAG, "Manifestable file uploaded to watch, type: " + fileTransferObject.getFileTransferType().toString(16) + ", number: " + fileTransferObject.getFileTransferNumber().toString(16));
            // Removing the head also deletes its local file; if the queue was already empty, the
            // state is unchanged and the chain goes on to SET_TIME_ZONE.
            if (removeFirstItemFromManifestableFileList()) {
                mSportsWatchTransferState = SportsWatchTransferState2.GETTING_EPHEMERIS_DATE_AGAIN;
            }
        }
        startNextOperation();
    }

    /**
     * Set time. This is called during connection process. Sets time to current phone time.
     */
    private void setTime() {
        Logger.debug(TAG, "setTime");
        // The reply arrives through onSetTimeCommandCompleted.
        mWatchDevice.setTime();
    }

    @Override
    public void onSetTimeCommandCompleted(boolean success) {
        Logger.debug(TAG, "Set Time completed. Success: " + success + " Starting next operation.");
        // Advances to SYNC_SETTINGS whether or not the time was set.
        startNextOperation();
    }


    private void setTimeZone() {
        // Sends the phone's current UTC offset in seconds, with a timestamp of when it was taken,
        // as a settings patch over REST. Every outcome except cancel advances to
        // FETCH_BATTERY_LEVEL.
        try {
            Settingsprotobufs.SettingsV1 settings = new Settingsprotobufs.SettingsV1();
            settings.system = new Settingsprotobufs.SettingsV1.System();

            TimeZone systemdefaultTimeZone = TimeZone.getDefault();

            // getOffset includes daylight saving at this instant. For example, UTC+2 gives 7200000
            // ms, which becomes 7200 seconds; UTC-5 gives -18000.
            long offset = systemdefaultTimeZone.getOffset(System.currentTimeMillis());
            offset /= 1000; // convert to seconds
            settings.system.secondsOffsetFromUtc = (int) offset;
            settings.system.hasSecondsOffsetFromUtc = true;
            settings.system.secondsOffsetFromUtcTs = DateHelper.getCurrentSystemTimeInSeconds();

            mWatchDevice.doRestRequestIfNotBusy(new PatchSettingsRequest(settings), new WatchDevice.GenericRestCallback() {
                @Override
                public void onFailure() {
                    Logger.error(TAG, "Setting timezone failure");
                    startNextOperation();
                }

                @Override
                public void onRestNotSupported() {
                    startNextOperation();
                }

                @Override
                public void onSuccess(File file) {
                    Logger.debug(TAG, "Timezone set");
                    startNextOperation();
                }

                @Override
                public void onCancel() {
                    Logger.debug(TAG, "Rest Api call cancelled. Setting state to IDLE.");
                    // As in callApiToGenerateCacheStepFiles, a cancel sets IDLE without advancing.
                    mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
                }
            });
        } catch (Exception e) {
            // An exception while building or sending the request still advances, so it does not
            // stall the chain.
            Logger.exception(new Throwable("Unexpected error during setting time zone: " + e.toString()));
            startNextOperation();
        }
    }

    /**
     * Requests the ephemeris date from the watch, or skips the ephemeris steps if unsupported.
     */
    private void getEphemerisDate() {
        // Reads the device information file for its ephemeris date; onFileReceiveComplete
        // recognises it by the DEVICE_INFORMATION type and number. Watches without ephemeris
        // support get GETTING_EPHEMERIS_DATE_AGAIN, so the advance skips every ephemeris step and
        // goes to DELETE_MANIFESTABLE_FILES.
        if (DeviceCapabilitiesUtil.supportsEphemeris(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision(), new VersionInfo(mWatchDevice.getWatchDeviceInformationObject().getSoftwareRevision()))) {
            if (mWatchDevice != null) {
                Logger.warning(TAG, "Getting ephemeris date from watch");
                mWatchDevice.getFile(mWatchDevice.getDevicePath(), FileTransferNumber.DEVICE_INFORMATION.uintValue(), FileTransferType.DEVICE_INFORMATION.intValue());
            } else {
                Logger.exception(new Exception("Watch device is null when tried to get ephemeris date"));
            }
        } else {
            Logger.debug(TAG,"debugLog: skipping ephemeris");
            mSportsWatchTransferState = SportsWatchTransferState2.GETTING_EPHEMERIS_DATE_AGAIN;
            startNextOperation();
        }
    }

    private void onEphemerisDateReceiveComplete(FileTransferObject fileTransferObject) {
        // An up-to-date watch, or missing phone data to compare with, sets
        // GETTING_EPHEMERIS_DATE_AGAIN, so the chain goes to DELETE_MANIFESTABLE_FILES. Expired
        // data, an unreadable date or a failed read leave the state alone. From
        // GETTING_EPHEMERIS_DATE that continues to DELETING_EPHEMERIS, SENDING_EPHEMERIS and
        // UPDATING_EPHEMERIS; from GETTING_EPHEMERIS_DATE_AGAIN it leads to
        // DELETE_MANIFESTABLE_FILES.
        if (fileTransferObject.isTransferOk()) {
            FileHandler fileReader = FileHandler.createFileReader(fileTransferObject.getFile());
            byte[] bytes = fileReader.getFileBytes();
            Date watchEphemerisDate = EphemerisDataHelper.getWatchStartDate(bytes);
            if (watchEphemerisDate != null) {
                mEphemerisDate = watchEphemerisDate;
                Logger.error(TAG, "Start date for watch ephemeris is : " + mEphemerisDate.toString());
                if (EphemerisData.getInstance().getGpsValidFromDate() != null) {
                    // Phone valid-from time minus watch start time, in milliseconds. Below the
                    // threshold counts as up to date, and a watch date later than the phone's
                    // gives a negative difference, which also counts.
                    long timeDifferenceOnPhoneAndWatch = EphemerisData.getInstance().getGpsValidFromDate().getTime() - mEphemerisDate.getTime();
                    if (timeDifferenceOnPhoneAndWatch < EphemerisData.DEFAULT_HOURS_THRESHOLD_FOR_WATCH_EPHEMERIS) {
                        Logger.info(TAG, "Ephemeris data from watch is up to date");

                        Logger.info(TAG, "Moving to update");
                        mSportsWatchTransferState = SportsWatchTransferState2.GETTING_EPHEMERIS_DATE_AGAIN;
                    } else {
                        Logger.info(TAG, "Watch ephemeris expired. Delete and upload new.");
                    }
                } else {
                    Logger.warning(TAG, "EphemerisData not downloaded, move to idle.");

                    mSportsWatchTransferState = SportsWatchTransferState2.GETTING_EPHEMERIS_DATE_AGAIN;
                }
            } else {
                Logger.error(TAG, "Can't create date from watch ephemeris. Deleting and uploading new.");
            }
        } else {
            Logger.error(TAG, "Error downloading ephemeris from watch");
        }
        // The posted state is derived from the step still current, before advancing.
        postEphemerisStateUpdate();
        startNextOperation();
    }

    private void deleteEphemeris() {
        // Deletes the old ephemeris first; onEphemerisFileDeleteComplete advances to
        // SENDING_EPHEMERIS whatever the delete result.
        Logger.warning(TAG, "Deleting ephemeris");
        mWatchDevice.deleteFile(FileTransferNumber.EPHEMERIS.uintValue(), FileTransferType.EPHEMERIS.uintValue());
    }

    private void onEphemerisFileDeleteComplete(FileTransferObject fileTransferObject) {
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Ephemeris file deleted");
        } else {
            Logger.error(TAG, "Ephemeris deletion failed. File : " + fileTransferObject.getFileTransferNumber().intValue() + " Status: " + fileTransferObject.getFileTransferStatus().name());
            Logger.error(TAG, "Proceeding further as it's ok...");
        }
        startNextOperation();
    }

    private void sendEphemeris() {
        // Uploads the phone's GPS file, then posts the ephemeris state while still in
        // SENDING_EPHEMERIS, which can report SENDING_TO_WATCH. Without a file, the advance goes
        // straight to UPDATING_EPHEMERIS.
        Logger.info(TAG, "Uploading ephemeris");
        if (EphemerisData.getInstance().getEphemerisDataFile() != null && EphemerisData.getInstance().getEphemerisDataFile().exists()) {
            mWatchDevice.getFileTransferService().uploadFile(EphemerisData.getInstance().getGpsFilePath(), FileTransferNumber.EPHEMERIS.uintValue(), FileTransferType.EPHEMERIS.uintValue());
            postEphemerisStateUpdate();
        } else {
            Logger.error(TAG, "EPHEMERIS IS NULL!!!");

            startNextOperation();
        }
    }

    private void onEphemerisFileSendComplete(FileTransferObject fileTransferObject) {
        // Advances to UPDATING_EPHEMERIS even after a failed upload.
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Ephemeris sent to watch");
        } else {
            Logger.error(TAG, "Ephemeris sending failed. File : " + fileTransferObject.getFileTransferNumber().intValue() + " Status: " + fileTransferObject.getFileTransferStatus().name() + " Proceeding further as it's ok...");
        }
        startNextOperation();
    }

    private void updateEphemeris() {
        // Tells the watch to apply the ephemeris, posts the state for UPDATING_EPHEMERIS, and
        // starts the 40 second countdown whose finish advances to GETTING_EPHEMERIS_DATE_AGAIN to
        // read the new date.
        mWatchDevice.getFileTransferService().updateEphemeris();
        postEphemerisStateUpdate();
        onEphemerisUpdate();
    }

    /**
     * Post the current ephemeris state to UI.
     */
    private void postEphemerisStateUpdate() {
        // Checks in order. A pending GPS download wins. With no watch date, the current step
        // chooses between sending, updating and not up to date. Missing phone data then means
        // DOWNLOAD_REQUIRED, and a difference below the threshold means up to date; otherwise the
        // step chooses as before. For example, a known watch date within the threshold gives
        // WATCH_UP_TO_DATE even during SENDING_EPHEMERIS.
        Logger.error(TAG, "SportsWatchTransferState: " + mSportsWatchTransferState);

        WatchDevice.WatchEphemerisState newState;
        if (EphemerisData.getInstance().isGpsDownloadPending()) {
            newState = WatchDevice.WatchEphemerisState.DOWNLOAD_REQUIRED;
        } else if (mEphemerisDate == null) {
            if (mSportsWatchTransferState == SportsWatchTransferState2.SENDING_EPHEMERIS) {
                newState = WatchDevice.WatchEphemerisState.SENDING_TO_WATCH;
            } else if (mSportsWatchTransferState == SportsWatchTransferState2.UPDATING_EPHEMERIS) {
                newState = WatchDevice.WatchEphemerisState.UPDATING;
            } else {
                newState = WatchDevice.WatchEphemerisState.WATCH_NOT_UP_TO_DATE;
            }
        } else if (EphemerisData.getInstance().getGpsValidFromDate() == null) {
            newState = WatchDevice.WatchEphemerisState.DOWNLOAD_REQUIRED;
        } else if ((EphemerisData.getInstance().getGpsValidFromDate().getTime() - mEphemerisDate.getTime()) < EphemerisData.DEFAULT_HOURS_THRESHOLD_FOR_WATCH_EPHEMERIS) {
            newState = WatchDevice.WatchEphemerisState.WATCH_UP_TO_DATE;
        } else if (mSportsWatchTransferState == SportsWatchTransferState2.SENDING_EPHEMERIS) {
            newState = WatchDevice.WatchEphemerisState.SENDING_TO_WATCH;
        } else if (mSportsWatchTransferState == SportsWatchTransferState2.UPDATING_EPHEMERIS) {
            newState = WatchDevice.WatchEphemerisState.UPDATING;
        } else {
            newState = WatchDevice.WatchEphemerisState.WATCH_NOT_UP_TO_DATE;
        }
        // post State event only if state has changed
        if (mSportsWatchEphemerisState != newState) {
            mSportsWatchEphemerisState = newState;
            Logger.info(TAG, "SportsWatch EphemerisState is now: " + mSportsWatchEphemerisState.name());
            EventBus.getDefault().postSticky(mSportsWatchEphemerisState);
        }
    }

    /**
     * Inits necessary directories for a sports watch.
     */
    private void initSportsWatchFolders() {
        File f = new File(mWatchDevice.getDevicePath());

        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // tells the two apart and only a real failure is logged.
        if (!f.mkdirs() && !f.isDirectory()) {
            Logger.error(TAG, "Error creating device folder!!!");
        } else {
            Logger.info(TAG, "Device folder initialised.");
        }

        // The external folders share one try: if PathUtil throws
        // ExternalStorageNotAvailableException, the remaining external folders are skipped, but
        // the temporary folders below are still created.
        try {
            f = new File(PathUtil.getWorkoutPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
            if (!f.mkdirs() && !f.isDirectory()) {
                Logger.error(TAG, "Error creating workouts folder!!!");
            } else {
                Logger.info(TAG, "Workouts folder initialised.");
            }
            f = new File(PathUtil.getStepBucketsPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
            if (!f.mkdirs() && !f.isDirectory()) {
                Logger.error(TAG, "Error creating step buckets folder!!!");
            } else {
                Logger.info(TAG, "Step buckets folder initialised.");
            }
            f = new File(PathUtil.getUploadedWorkoutPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
            if (!f.mkdirs() && !f.isDirectory()) {
                Logger.error(TAG, "Error creating uploaded workouts folder!!!");
            } else {
                Logger.info(TAG, "Uploaded workouts folder initialised.");
            }

            f = new File(PathUtil.getFailedUploadWorkoutPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
            if (!f.mkdirs() && !f.isDirectory()) {
                Logger.error(TAG, "Error creating failed workouts folder!!!");
            } else {
                Logger.info(TAG, "Failed workouts folder initialised.");
            }

            f = new File(PathUtil.getUploadedStepBucketPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
            if (!f.mkdirs() && !f.isDirectory()) {
                Logger.error(TAG, "Error creating uploaded step buckets folder!!!");
            } else {
                Logger.info(TAG, "Uploaded step buckets folder initialised.");
            }

            f = new File(PathUtil.getFailedUploadStepBucketPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
            if (!f.mkdirs() && !f.isDirectory()) {
                Logger.error(TAG, "Error creating failed stepbucket folder!!!");
            } else {
                Logger.info(TAG, "Failed stepbucket folder initialised.");
            }
        } catch (ExternalStorageNotAvailableException e) {
            Logger.error(TAG, "External storage not available.");
        }

        f = new File(PathUtil.getTempWorkoutFilePath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
        if (!f.mkdirs() && !f.isDirectory()) {
            Logger.error(TAG, "Error creating temp workouts folder");
        } else {
            Logger.info(TAG, "Temp workouts folder initialized");
        }

        f = new File(PathUtil.getTempStepBucketsFilePath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
        if (!f.mkdirs() && !f.isDirectory()) {
            Logger.error(TAG, "Error creating temp step buckets folder");
        } else {
            Logger.info(TAG, "Temp step buckets folder initialized");
        }
    }

    /**
     * Start processing file list
     * @param fileListObject File list information
     */
    @Override
    public void onFileListComplete(FileListObject fileListObject) {
        Logger.info(TAG,"onFileListComplete File Type = "+fileListObject.getFileType().toString(16));
        // Notification lists go to the notification sender. While a mock workout send is running,
        // every workout list goes to the mock sender instead of the state machine. Neither path
        // advances the state.
        if (fileListObject.getFileType().equals(FileTransferType.NOTIFICATION.uintValue()) && mNotificationSender != null) {
            Logger.debug(TAG, "sendNotification: onFileListComplete");
            mNotificationSender.onFileListComplete(fileListObject);
        } else if (fileListObject.getFileType().equals(FileTransferType.WORKOUT.uintValue()) && mMockWorkoutSender != null
                && mSportsWatchTransferState == SportsWatchTransferState2.SEND_MOCK_WORKOUT) {
            Logger.debug(TAG, "PerformTest: onFileListComplete");
            mMockWorkoutSender.onFileListComplete(fileListObject);
        } else {
            // A firmware chunk list goes to the firmware handler but, unlike the two paths above,
            // still advances the chain. A list arriving in any state other than LIST_WORKOUTS or
            // LIST_STEP_BUCKETS is only logged, and the chain advances as well.
            if (fileListObject.getFileType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue())
                    && mFirmwareHandler != null) {
                mFirmwareHandler.onFileListComplete(fileListObject);
            } else {
                switch (mSportsWatchTransferState) {
                    case LIST_WORKOUTS:
                        onListWorkoutsComplete(fileListObject);
                        break;
                    case LIST_STEP_BUCKETS:
                        onListStepBucketsComplete(fileListObject);
                        break;
                    default:
                        Logger.error(TAG, "Unexpected file list complete in state " + mSportsWatchTransferState.name());
                        break;
                }
            }
            startNextOperation();
        }
    }

    /**
     * Post progress to event bus. Used for getting and sending file progress.
     */
    @Override
    public void notifyProgress(UnsignedInteger fileTransferNumber, UnsignedInteger fileTransferType, int downloadedBytes, int length,
                               AbstractFileTransferGattService.FileTransferProgressType progressType) {
        // The notification sender gets every progress report. UI events are built only while the
        // watch is connected and a current watch address is stored.
        if (mNotificationSender != null) {
            // handle progress
            mNotificationSender.notifyProgress(downloadedBytes, length);
        }

        if (mWatchDevice != null && mWatchDevice.getWatchTransferState() != WatchDevice.WatchDeviceTransferState.DISCONNECTED && mWatchDevice.getWatchTransferState() != WatchDevice.WatchDeviceTransferState.DISCONNECTING && BleSharedPreferences.getCurrentWatchAddress() != null) {
            FileTransferProgressObject fileTransferProgressObject = new FileTransferProgressObject();
            fileTransferProgressObject.setDownloadedBytes(downloadedBytes);
            fileTransferProgressObject.setLength(length);

            // Progress goes to whatever the current step concerns; for workouts, the first entry
            // found in DOWNLOADING receives the value.
            if (mSportsWatchTransferState == SportsWatchTransferState2.GETTING_WORKOUT) {
                fileTransferProgressObject.setFileType(FileTransferProgressObject.FileType.WORKOUT);
                EventBus.getDefault().post(new WorkoutProgressEvent(fileTransferProgressObject));
                for (WorkoutFile wf : mWorkoutMap.values()) {
                    if (wf.getWorkoutState() == WorkoutFile.WorkoutState.DOWNLOADING) {
                        wf.setProgress(fileTransferProgressObject.getProgress());
                        break;
                    }
                }
            } else if (mSportsWatchTransferState == SportsWatchTransferState2.SENDING_EPHEMERIS) {
                // Ephemeris upload bytes are halved against an unchanged length before progress is
                // computed, while the update countdown in onEphemerisUpdate reports 50 to 100.
                fileTransferProgressObject.setDownloadedBytes(downloadedBytes / 2);
                fileTransferProgressObject.setFileType(FileTransferProgressObject.FileType.EPHEMERIS_UPLOAD);
                EventBus.getDefault().postSticky(new EphemerisProgressEvent(fileTransferProgressObject.getProgress()));
            } else if (mSportsWatchTransferState == SportsWatchTransferState2.UPLOAD_MANIFESTABLE_FILES) {
                fileTransferProgressObject.setFileType(FileTransferProgressObject.FileType.MANIFESTABLE_FILE_UPLOAD);
                EventBus.getDefault().post(new ManifestableFileProgressEvent(fileTransferProgressObject));
            }

            // Firmware and bridgehead progress is forwarded, except for delete progress.
            if (mFirmwareHandler != null && !progressType.equals(AbstractFileTransferGattService.FileTransferProgressType.FILE_DELETE_PROGRESS) &&
                    (fileTransferType.equals(FileTransferType.FIRMWARE_CHUNK.uintValue()) || fileTransferType.equals(FileTransferType.BRIDGEHEAD.uintValue()))) {
                mFirmwareHandler.notifyProgress(fileTransferNumber, fileTransferType, downloadedBytes, length);
            }
        } else {
            Logger.warning(TAG, "Notifying while disconnected. Ignore...");
        }
    }

    /**
     * Start processing received file
     * @param fileTransferObject File information for receive operation
     */
    @Override
    public void onFileReceiveComplete(FileTransferObject fileTransferObject) {
        // Routes by type, and for device information and manifest by number as well. The workout,
        // step bucket, ephemeris date and manifest handlers each advance the chain. A firmware
        // chunk goes to the firmware handler, and any other file is ignored, leaving the chain
        // waiting.
        Logger.error(TAG, "File received with status " + fileTransferObject.getFileTransferStatus().name());
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.WORKOUT.uintValue())) {
            onWorkoutReceiveComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.STEP_BUCKET.uintValue())) {
            onStepBucketReceiveComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.DEVICE_INFORMATION.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.DEVICE_INFORMATION.uintValue())) {
            //Ephemeris update handling
            onEphemerisDateReceiveComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.MANIFEST.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.MANIFEST_FILE.uintValue())) {
            //Manifest update handling
            onManifestFileReceiveComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue()) && mFirmwareHandler != null) {
            mFirmwareHandler.onFileReceiveComplete(fileTransferObject);
        }
    }

    /**
     * Start processing send file status
     * @param fileTransferObject File information for send operation
     */
    @Override
    public void onFileSendComplete(FileTransferObject fileTransferObject) {
        // Ephemeris uploads advance the chain, while notification, firmware and bridgehead results
        // go to their owners. A workout upload ends a mock send by setting IDLE without advancing;
        // with no mock sender, it posts WorkoutSentEvent.
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.EPHEMERIS.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.EPHEMERIS.uintValue())) {
            onEphemerisFileSendComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.NOTIFICATION.uintValue()) && mNotificationSender != null) {
            mNotificationSender.onFileSendComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.WORKOUT.uintValue())) {
            if (mMockWorkoutSender != null) {
                mMockWorkoutSender.onFileSendComplete(fileTransferObject);
                mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
            } else {
                EventBus.getDefault().post(new WorkoutSentEvent(fileTransferObject));
            }
        } else if ((fileTransferObject.getFileTransferType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue()) ||
                fileTransferObject.getFileTransferType().equals(FileTransferType.BRIDGEHEAD.uintValue())) &&
                mFirmwareHandler != null) {
            mFirmwareHandler.onFileSendComplete(fileTransferObject);
        } else {
            // match the completed transfer against the first pending manifestable file by type and number
            ManifestableFile manifestableFile = getFirstItemFromManifestableFileList();
            if (manifestableFile != null) {
                if (fileTransferObject.getFileTransferType().equals(manifestableFile.getFileType())
                        && fileTransferObject.getFileTransferNumber().equals(manifestableFile.getFileTransferNumber())) {
                    onManifestableFileUploadCompleted(fileTransferObject);
                }
            }
        }
    }

    /**
     * Start processing received delete status
     * @param fileTransferObject File information for delete operation
     */
    @Override
    public void onFileDeleteComplete(FileTransferObject fileTransferObject) {
        // Workout, step bucket and ephemeris deletions advance the chain through their handlers,
        // and firmware and bridgehead deletions go to the firmware handler. Any other type counts
        // only if it matches the head of the manifestable queue; a reply that does not match is
        // dropped.
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.WORKOUT.uintValue())) {
            onWorkoutFileDeleteComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.STEP_BUCKET.uintValue())) {
            onStepBucketFileDeleteComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.EPHEMERIS.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.EPHEMERIS.uintValue())) {
            onEphemerisFileDeleteComplete(fileTransferObject); //Ephemeris handling
        } else if ((fileTransferObject.getFileTransferType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue()) ||
                fileTransferObject.getFileTransferType().equals(FileTransferType.BRIDGEHEAD.uintValue())) &&
                mFirmwareHandler != null) {
            mFirmwareHandler.onFileDeleteComplete(fileTransferObject);
        } else {
            ManifestableFile manifestableFile = getFirstItemFromManifestableFileList();
            if (manifestableFile != null) {
                if (fileTransferObject.getFileTransferType().equals(manifestableFile.getFileType())
                        && fileTransferObject.getFileTransferNumber().equals(manifestableFile.getFileTransferNumber())) {
                    onManifestableFileDeleted(fileTransferObject);
                }
            }
        }
    }

    /**
     * Starts a countdown for the ephemeris update in the watch, posting progress while it runs
     * and moving to the next operation when it finishes.
     */
    @Override
    public void onEphemerisUpdate() {
        Logger.error(TAG, "onEphemerisUpdate");

        // The timer is built inside a runnable posted to the main looper, so it is created on the
        // main thread and its callbacks run there, whichever thread calls this.
        mEphemerisUpdatingCounterHandler = new Handler(Looper.getMainLooper());
        mEphemerisUpdatingRunnable = new Runnable() {
            @Override
            public void run() {
                mEphemerisUpdateTimer = new CountDownTimer(GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS, 250) {

                    private int progress;

                    public void onTick(long millisUntilFinished) {
                        // After a disconnect the timer is cancelled, which also stops onFinish, so
                        // the chain is not advanced.
                        if (mWatchDevice == null || mWatchDevice.isDisconnected()) cancel();

                        // Maps 40000 ms onto a progress of 50 to 100. For example, 20000 ms left
                        // gives 50 percent elapsed, halved to 25, plus 50 gives 75.
                        float num = (GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS - millisUntilFinished);
                        //Computing percentage
                        float countTime = (num / GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS) * 100;
                        int receivedProgress = Math.round(countTime);
                        //To skip repeating values
                        if (((receivedProgress / 2) + 50) == progress) {
                            Logger.warning(TAG, "Ephemeris progress same as before, not sending update");
                        } else {
                            progress = (int) (((receivedProgress / 2) + 50));
                            Logger.warning(TAG, "Ephemeris progress : " + progress + "Sending ephemeris progress update.");
                            EventBus.getDefault().postSticky(new EphemerisProgressEvent(progress));
                        }
                    }

                    public void onFinish() {
                        if (mWatchDevice != null && !mWatchDevice.isDisconnected()) {
                            Logger.error(TAG, "40 seconds of ephemeris update passed.");
                            // Advances from UPDATING_EPHEMERIS to GETTING_EPHEMERIS_DATE_AGAIN,
                            // which reads the date the watch now holds.
                            startNextOperation();
                        }
                    }
                }.start();
            }
        };
        mEphemerisUpdatingCounterHandler.post(mEphemerisUpdatingRunnable);
    }

    /**
     * Depending on what was the last active state, restart it or move to next step.
     */
    @Override
    public void onCancelFileTransferComplete() {
        // Called after a cancelCurrentTransfer request completes. With a state set, it stops the
        // ephemeris countdown and resumes whatever asked for the cancel: notifications after a 100
        // ms sleep on the calling thread, the mock workout, or the firmware handler. Any other
        // state ends the session through IDLE.
        Logger.debug(TAG, "onCancelFileTransferComplete while in state: " + mSportsWatchTransferState);
        if (mSportsWatchTransferState != null) {
            EventBus.getDefault().post(new TransferCancelledEvent());
            if (mEphemerisUpdatingCounterHandler != null && mEphemerisUpdateTimer != null) {
                mEphemerisUpdateTimer.cancel();
                mEphemerisUpdatingCounterHandler.removeCallbacks(mEphemerisUpdatingRunnable);
            }
            Logger.debug(TAG, "onCancelFileTransferComplete mSportsWatchTransferState: " + mSportsWatchTransferState);
            if (mSportsWatchTransferState == SportsWatchTransferState2.SEND_NOTIFICATIONS) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                performNotificationSending();
            } else if (mSportsWatchTransferState == SportsWatchTransferState2.SEND_MOCK_WORKOUT) {
                performMockFileSending();
            } else if (mSportsWatchTransferState == SportsWatchTransferState2.CANCEL_FIRMWARE) {
                mFirmwareHandler.onCancelFileTransferComplete();
            } else {
                Logger.debug(TAG, "onCancelFileTransferComplete nothing to do, switching to IDLE");
                mSportsWatchTransferState = SportsWatchTransferState2.IDLE;
                startNextOperation();
            }
        }
    }

    private void performNotificationSending() {
        // The sender is created on first use and reused until disconnect; with no stored
        // notification, nothing is sent.
        if (mNotificationSender == null) {
            Logger.debug(TAG, "performNotificationSending creating NotificationSender obj");
            mNotificationSender = new NotificationSender(mWatchDevice);
        }

        if (mNotificationMessage != null) {
            Logger.debug(TAG, "performNotificationSending NotificationSender sending notif");
            mNotificationSender.sendNotification(mNotificationMessage);
        }
    }

    private void performMockFileSending() {
        // The mock sender is created on first use and reused until disconnect; with no stored
        // path, nothing is sent.
        if (mMockWorkoutSender == null) {
            Logger.debug(TAG, "PerformTest: creating workout sender");
            mMockWorkoutSender = new MockWorkoutSender(mWatchDevice);
        }

        if (mMockFilePath != null) {
            Logger.debug(TAG, "PerformTest: calling send mock file");
            mMockWorkoutSender.sendMockFile(mMockFilePath);
        }
    }

    private void addManifestableFileToList(ManifestableFile manifestableFile) {
        // Shares this instance's lock with doWork and the other queue helpers. Both collections
        // are created together on first use, so manifestableFileHashMap is non-null whenever
        // mManifestableFiles is.
        synchronized (this) {
            if (mManifestableFiles == null) {
                mManifestableFiles = new ArrayList<>();
                manifestableFileHashMap = new HashMap<>();
            }
            // Add file to list if it does not already exist there
            ManifestableFile existingManifestableFile = manifestableFileHashMap.get(manifestableFile.getIdentifier());
            if (existingManifestableFile == null) {
                mManifestableFiles.add(manifestableFile);
                manifestableFileHashMap.put(manifestableFile.getIdentifier(), manifestableFile);
            }
        }
    }

    private boolean removeFirstItemFromManifestableFileList() {
        // Drops the head and, for UPLOAD_FILE entries, deletes its local file. Returns false only
        // when the queue is null or empty, and leaves the identifier map unchanged.
        synchronized (this) {
            boolean result = false;
            if (mManifestableFiles != null && mManifestableFiles.size() > 0) {
                ManifestableFile manifestableFile = mManifestableFiles.get(0);
                if (manifestableFile.getOperation() == ManifestableFile.ManifestableFileOperation.UPLOAD_FILE) {
                    manifestableFile.getFile().delete();
                }
                mManifestableFiles.remove(0);
                result = true;
            }
            return result;
        }
    }

    private ManifestableFile getFirstItemFromManifestableFileList() {
        // Returns the head without removing it, or null for a missing or empty queue.
        synchronized (this) {
            ManifestableFile manifestableFile = null;
            if (mManifestableFiles != null && mManifestableFiles.size() > 0) {
                manifestableFile = mManifestableFiles.get(0);
            }
            return manifestableFile;
        }
    }

    /**
     * Requests the ephemeris date from the watch when new ephemeris data is available and the
     * watch is connected and idle.
     */
    public void onEvent(EphemerisData.EphemerisDataUpdateState ephemerisDataUpdateState) {
        // New phone-side ephemeris triggers a date read only when no bridgehead transfer runs, the
        // watch is connected and the chain is IDLE. getEphemerisDate is called directly with
        // GETTING_EPHEMERIS_DATE set, so the reply handler can choose the delete, send and update
        // path. A null state means no sync has run, and nothing happens.
        if (!isTransferringBridgeHead && DeviceCapabilitiesUtil.supportsEphemeris(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision(), new VersionInfo(mWatchDevice.getWatchDeviceInformationObject().getSoftwareRevision()))) {
            if (ephemerisDataUpdateState == EphemerisData.EphemerisDataUpdateState.UPDATED) {
                if (mWatchDevice != null && !mWatchDevice.isDisconnected() && mSportsWatchTransferState != null) {
                    if (mSportsWatchTransferState == SportsWatchTransferState2.IDLE) {
                        Logger.info(TAG, "Watch device exists and it's connected, transfer state is IDLE, try to get ephemeris date");
                        mSportsWatchTransferState = SportsWatchTransferState2.GETTING_EPHEMERIS_DATE;

                        getEphemerisDate();
                    }
                }
            }
        }
    }

    /**
     * Listening to as to when the message has been sent and acts accordingly.
     *
     * @param notificationShowCommandSentEvent Event which includes isDone and isSuccessful status.
     */
    public void onEvent(NotificationShowCommandSentEvent notificationShowCommandSentEvent) {
        // Acts only once the notification queue is empty; the success flag is only logged. A
        // pending restart reruns the whole chain from START. Otherwise the state becomes
        // SEND_FIRMWARE, and sendFirmware advances straight to IDLE after starting the firmware
        // handler on OTA-capable watches.
        Logger.debug(TAG, "NotificationShowCommandSentEvent received restartTransfer " + mRestartTransfer);
        boolean success;
        boolean isDone;
        isDone = notificationShowCommandSentEvent.isQueueEmpty();
        success = notificationShowCommandSentEvent.isSuccessful();
        Logger.debug(TAG, "NotificationShowCommandSentEvent DONE: " + isDone + " SUCCESS: " + success);

        if (isDone) {
            if (mRestartTransfer) {
                Logger.debug(TAG, "Restarting transfer");
                mRestartTransfer = false;
                mSportsWatchTransferState = SportsWatchTransferState2.START;
                startNextOperation();
            } else {
                mSportsWatchTransferState = SportsWatchTransferState2.SEND_FIRMWARE;
                sendFirmware();
            }
        }
    }

    /**
     * Forwards BLE connection changes to the notification sender.
     */
    public void onEvent(BleDevice.BleDeviceConnectionStateChanged connectionStateChanged) {
        // Only DISCONNECTED and CONNECTED are forwarded, and only when a notification sender
        // exists.
        if (mNotificationSender != null) {
            if (connectionStateChanged.newState == BleDevice.BleDeviceConnectionState.DISCONNECTED) {
                mNotificationSender.onBleDisconnected();
            } else if (connectionStateChanged.newState == BleDevice.BleDeviceConnectionState.CONNECTED) {
                mNotificationSender.onBleConnected();
            }
        }
    }

    @Override
    public WatchDevice.WatchDeviceType getWatchDeviceType() {
        return mWatchDeviceType;
    }

    public void onEvent(SyncSettingsEvent event) {
        startSettingsSync();
    }

    private void startSettingsSync(){
        Logger.debug(TAG,"SettingSync: SyncSettingsEvent watch connection state : " + mWatchDevice.getConnectionState()
                + " mSportsWatchTransferState " + mSportsWatchTransferState
                + " mSettingSyncManager state " + mSettingSyncManager.getSettingsSyncState());
        // Settings sync requests start the manager only when no chain runs and the watch link is
        // idle; otherwise the request is dropped.
        if (mSportsWatchTransferState == null
                || mSportsWatchTransferState == SportsWatchTransferState2.IDLE) {
            if (mWatchDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.IDLE) {
                Logger.debug(TAG, "SettingSync: SyncSettingsEvent starting mSettingSyncManager");
                mSettingSyncManager.start();
            }
        }
    }

    public void onEvent(BeginUpdateEvent event) {
        // On OTA-capable watches, starting an update marks a bridgehead transfer, which blocks
        // doWork, sendNotification and ephemeris refreshes until a failure or reboot event clears
        // it.
        if (DeviceCapabilitiesUtil.supportsOtaFirmwareUpdate(mWatchDevice.getWatchDeviceInformationObject().getHardwareRevision())
                && !isTransferringBridgeHead) {
            isTransferringBridgeHead = true;
        }
    }

    public void onEvent(BridgeheadFailedEvent event) {
        isTransferringBridgeHead = false;
    }

    public void onEvent(BridgeheadSuccessfulRebootEvent event) {
        isTransferringBridgeHead = false;
    }

    public void onEvent(UpdateReadyEvent event) {
        // Posts a BeginUpdateEvent again; this handler is itself a subscriber, so it also receives
        // that event and sets isTransferringBridgeHead.
        EventBus.getDefault().post(new BeginUpdateEvent());
    }
}
