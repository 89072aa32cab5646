/*
 * Runs a sync session with a sports watch as a linear state machine over a BLE file-transfer
 * service: list workouts, download each one and delete it from the watch, fetch the manifest,
 * check the watch's GPS ephemeris date and replace it when stale, then delete and upload
 * manifestable files before going idle. Each step sends one asynchronous request. The service's
 * completion callbacks route on file type and number to a handler, which may set
 * mSportsWatchTransferState and then calls startNextOperation; that method advances the enum by
 * one and runs the new step, so setting state X before the call runs the step after X. Progress,
 * ephemeris state and finished sessions are published on the EventBus, and while in
 * SEND_MOCK_WORKOUT the workout callbacks go to a mock sender instead.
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
import com.obsatro.ble.device.event.workout.WorkoutDeletedEvent;
import com.obsatro.ble.device.event.workout.WorkoutDownloadFailedEvent;
import com.obsatro.ble.device.event.workout.WorkoutListEvent;
import com.obsatro.ble.device.event.workout.WorkoutProgressEvent;
import com.obsatro.ble.device.event.workout.WorkoutRetrievedEvent;
import com.obsatro.ble.device.event.workout.WorkoutSentEvent;
import com.obsatro.ble.ephemeris.EphemerisData;
import com.obsatro.ble.ephemeris.EphemerisDataHelper;
import com.obsatro.ble.model.ManifestableFile;
import com.obsatro.ble.model.WorkoutFile;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.service.model.FileTransferProgressObject;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.FileHandler;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.dogger.DoggerManifest;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.exceptions.ExternalStorageNotAvailableException;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registers on the EventBus in the constructor and unregisters in onDisconnected, so onEvent only
 * receives ephemeris data updates until the watch disconnects.
 */
public class SportsWatchHandler implements GenericWatchHandler {

    private static final String TAG = "SportsWatchHandler";

    /**
     * Length of the countdown started by onEphemerisUpdate; its ticks fill the 50 to 100 part of
     * the ephemeris progress, and its end advances the chain past UPDATING_EPHEMERIS.
     */
    public static final int GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS = 40000;

    public static final int[] SUPPORTED_FROM_VERSION = new int[] { 1, 7, 29 };

    /**
     * Created lazily by performMockFileSending and cleared on disconnect; while it exists and the
     * state is SEND_MOCK_WORKOUT, workout listings and workout send completions go to it instead
     * of the sync steps.
     */
    protected MockWorkoutSender mMockWorkoutSender;
    /**
     * Identifier-keyed index of every manifestable file ever queued, used by
     * addManifestableFileToList to skip duplicates; entries are not removed when the list head is
     * removed, so each identifier is accepted only once for this handler's lifetime.
     */
    private HashMap<Integer, ManifestableFile> manifestableFileHashMap;
    /**
     * Mock workout path recorded by sendMockWorkout and read once any running transfer has been
     * cancelled.
     */
    private String mMockFilePath;

    /**
     * Receives the downloaded manifest and reports manifestable files back through the operation
     * object built in the constructor.
     */
    private DoggerManifest mDoggerManifest;

    public SportsWatchHandler(WatchDevice watchDevice) {
        mWatchDevice = watchDevice;
        mWorkoutMap = new HashMap<UnsignedInteger, WorkoutFile>();
        // This registration lets onEvent start an ephemeris check when new ephemeris data is
        // ready.
        EventBusHelper.registerSafe(this);
        mDoggerManifest = new DoggerManifest(watchDevice.getContext(),
                new WatchDevice.ManifestFileOperation() {
                    @Override
                    public WatchDevice.WatchDeviceType getWatchDeviceType() {
                        return WatchDevice.WatchDeviceType.SPORTS_WATCH;
                    }

                    @Override
                    public void onManifestableFileReceived(ManifestableFile file) {
                        Logger.info(TAG, "Received ManifestableFile - number: "
                                + file.getFileTransferNumber().toString(16)
                                + ", type: " + file.getFileType().toString(16));

                        // Files are queued even while a session is running; they are handled when
                        // that session reaches DELETE_MANIFESTABLE_FILES.
                        addManifestableFileToList(file);
                        if (mWatchDevice != null && mWatchDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.IDLE) {
                            // With the watch connected and no session running, a short session
                            // starts: setting GETTING_EPHEMERIS_DATE_AGAIN and advancing runs
                            // DELETE_MANIFESTABLE_FILES, the step after it, so only the
                            // manifestable steps and then IDLE follow.
                            if (mSportsWatchTransferState == SportsWatchTransferState.IDLE) {
                                mSportsWatchTransferState = SportsWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                                startNextOperation();
                            }
                        }

                        // A null device is only reported, after the file has already been queued.
                        if (mWatchDevice == null) {
                            Logger.exception(new Exception("WatchDevice is null!"));
                        }
                    }

                    @Override
                    public void onStatusChanged(GolfWatchHandler.GolfWatchCourseUpdateState newUpdateState) {
                    }
                });
    }

	/*
     * Other methods
	 * ******************************************************************
	 */

    @Override
    public void onDeviceInformationReceived() {
        // The folder paths need the device path and the watch serial number, which become
        // available with the device information.
        initSportsWatchFolders();
    }

    /**
     * Sole step runner: it advances the state by one and issues the request for the new state, so
     * every completion handler calls it last. For example, from DELETING_WORKOUT it moves to
     * GETTING_MANIFEST_FILE and requests the manifest. moveToNextState leaves IDLE and
     * SEND_MOCK_WORKOUT unchanged, so a call in IDLE repeats the idle bookkeeping, and a call in
     * SEND_MOCK_WORKOUT reaches the default branch and sends nothing.
     */
    private void startNextOperation() {
        Logger.info(TAG,"StartNextOperation CurrentTransferState : " + mSportsWatchTransferState.name());
        moveToNextState();
        Logger.error(TAG, "StartNextOperation MovingToTransferState : " + mSportsWatchTransferState.name());
        switch (mSportsWatchTransferState) {
            case LIST_WORKOUTS: {
                // A new map and a cleared shared list make the listing that follows the only
                // source of workouts for this session.
                mWorkoutMap = new HashMap<UnsignedInteger, WorkoutFile>();
                SportsWatchData.clearWorkoutList();
                listWorkouts();
            }
            break;
            case GETTING_WORKOUT: {
                getWorkout();
            }
            break;
            case DELETING_WORKOUT:
                deleteWorkout();
                break;
            case GETTING_MANIFEST_FILE:
                // Resets the count that onManifestableFileUploadCompleted increments, so each
                // session counts from zero.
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
            case GETTING_EPHEMERIS_DATE_AGAIN:
                getEphemerisDate();
                break;
            case DELETE_MANIFESTABLE_FILES:
                deleteManifestableFiles();
                break;
            case UPLOAD_MANIFESTABLE_FILES:
                uploadManifestableFiles();
                break;
            // Reaching IDLE ends the session. The device connection state returns to IDLE, which
            // lets onManifestableFileReceived start a new short session; the last sync time is
            // stored and TransferFinishedEvent is posted.
            case IDLE:
                if (mWatchDevice != null) {
                    mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.IDLE);
                } else {
                    Logger.error(TAG, "WatchHandler going IDLE because of a disconnect or Watch disconnected when moved to IDLE");
                }
                BleSharedPreferences.updateLastSyncedTime();
                EventBus.getDefault().post(new TransferFinishedEvent());
                Logger.error(TAG,"THIS IS THE END OF AN AUTO CONNECT SESSION");
                Logger.error(TAG,"Watch State is now IDLE");
                break;
            default:
                Logger.error(TAG, "startNextOperation is in default branch. State " + mSportsWatchTransferState.name());
                break;
        }
    }

    /**
     * START and every working state move to their enum successor through next() and mark the
     * device COMMUNICATING. Once onDisconnected has cleared mWatchDevice, the state jumps to IDLE
     * instead and the chain ends. IDLE and SEND_MOCK_WORKOUT fall to the default branch and keep
     * their state.
     */
    private void moveToNextState() {
        switch (mSportsWatchTransferState) {
            case LIST_WORKOUTS:
            case GETTING_WORKOUT:
            case DELETING_WORKOUT:
            case GETTING_MANIFEST_FILE:
            case GETTING_EPHEMERIS_DATE:
            case DELETING_EPHEMERIS:
            case SENDING_EPHEMERIS:
            case UPDATING_EPHEMERIS:
            case GETTING_EPHEMERIS_DATE_AGAIN:
            case DELETE_MANIFESTABLE_FILES:
            case UPLOAD_MANIFESTABLE_FILES:
            case START:
                if (mWatchDevice != null) {
                    mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.COMMUNICATING);
                    mSportsWatchTransferState = mSportsWatchTransferState.next();
                } else {
                    Logger.info(TAG, "Moving to IDLE because of a disconnect");
                    mSportsWatchTransferState = SportsWatchTransferState.IDLE;
                }
                break;
            default:
                Logger.info(TAG, "MoveToNextState called on state: " + mSportsWatchTransferState.name());
                break;
        }
        // BleLogging gets the resulting state on every call, including when it is unchanged.
        BleLogging.getInstance().setSportsWatchTransferState(
                mSportsWatchTransferState);
    }

    /**
     * Starts a session only when none is running, that is when the state is null, START or IDLE;
     * any other state is logged and ignored. With checkManifest true, START advances to
     * LIST_WORKOUTS and the full sync runs; with false, DELETING_WORKOUT advances to
     * GETTING_MANIFEST_FILE and the workout steps are skipped. It locks this, the same lock the
     * manifestable list methods use.
     */
    @Override
    public synchronized void doWork(boolean checkManifest) {
        if(mSportsWatchTransferState == null
                || mSportsWatchTransferState == SportsWatchTransferState.START
                || mSportsWatchTransferState == SportsWatchTransferState.IDLE) {
            if (checkManifest) {
                mSportsWatchTransferState = SportsWatchTransferState.START;
            } else {
                mSportsWatchTransferState = SportsWatchTransferState.DELETING_WORKOUT;
            }
            startNextOperation();
        } else {
            Logger.debug(TAG, "doWork stopped because of unexpected mSportsWatchTransferState " + mSportsWatchTransferState);
        }
    }

    @Override
    public void onDisconnected() {
        Logger.debug(TAG, "onDisconnected:" + this);

        // With the device cleared, moveToNextState sends any later callback to IDLE, and the
        // countdown and the delete thread stop short of sending requests.
        mWatchDevice = null;
        EventBusHelper.unregisterSafe(this);
        // Cancelling the 40 s ephemeris countdown keeps its onFinish from advancing the chain
        // after the disconnect.
        if (mEphemerisUpdateTimer != null) {
            mEphemerisUpdateTimer.cancel();
            Logger.debug(TAG, "Ephemeris timer cancelled.");
        }

        if (mMockWorkoutSender != null) {
            mMockWorkoutSender.onDisconnected();
            mMockWorkoutSender = null;
        }
        // The sticky post lets subscribers that register later still see the disconnect;
        // postEphemerisStateUpdate compares against this field, so the first connected state
        // afterwards is posted as a change.
        mSportsWatchEphemerisState = WatchDevice.WatchEphemerisState.DISCONNECTED;
        EventBus.getDefault().postSticky(WatchDevice.WatchEphemerisState.DISCONNECTED);
    }

    @Override
    public void sendNotification(NotificationWrapper notification) {
        // not supported for SportsWatch
    }

    /**
     * Switching to SEND_MOCK_WORKOUT stops the sync chain, because moveToNextState does not
     * advance that state and startNextOperation has no step for it. If the device has no transfer
     * service or is idle, the file is sent at once; otherwise the running transfer is cancelled
     * and onCancelFileTransferComplete starts the send. mWatchDevice must be non-null here.
     */
    @Override
    public void sendMockWorkout(String path) {
        Logger.debug(TAG, "PerformTest: sendMockWorkout while in state " + mSportsWatchTransferState + " and ephemeris state " + mSportsWatchEphemerisState);
        mMockFilePath = path;
        mSportsWatchTransferState = SportsWatchTransferState.SEND_MOCK_WORKOUT;
        if (mWatchDevice.getFileTransferService() == null
                || mWatchDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.IDLE) {
            performMockFileSending();
        } else {
            Logger.debug(TAG, "PerformTest: cancelCurrentTransfer");
            mWatchDevice.getFileTransferService().cancelCurrentTransfer();
        }
    }

    /**
     * An existing sender is reused across calls, and nothing is sent until a path has been
     * recorded.
     */
    private void performMockFileSending() {
        if (mMockWorkoutSender == null) {
            Logger.debug(TAG, "PerformTest: creating workout sender");
            mMockWorkoutSender = new MockWorkoutSender(mWatchDevice);
        }
        if (mMockFilePath != null) {
            Logger.debug(TAG, "PerformTest: calling send mock file");
            mMockWorkoutSender.sendMockFile(mMockFilePath);
        }
    }

	/*
     * Listing methods
	 * ******************************************************************
	 */

    // region Listing methods

    public void listWorkouts() {
        // The listing result arrives through onFileListComplete, which passes it to
        // onListWorkoutsComplete only while the state is LIST_WORKOUTS.
        Logger.error(TAG, "Listing workouts");
        listFiles(FileTransferType.WORKOUT);
    }

    private void listFiles(FileTransferType fileTransferType) {

        // Only workout listings set the state here, which keeps onFileListComplete routing the
        // result to the workout handler.
        if (fileTransferType == FileTransferType.WORKOUT) {
            mSportsWatchTransferState = SportsWatchTransferState.LIST_WORKOUTS;

        }

        mWatchDevice.getFileTransferService().listFiles(
                fileTransferType.intValue());
    }

    /**
     * Runs in LIST_WORKOUTS and leaves that state on success, so the startNextOperation in
     * onFileListComplete moves on to GETTING_WORKOUT and downloads begin. On failure the state
     * becomes DELETING_WORKOUT, whose successor is GETTING_MANIFEST_FILE, so the download and
     * delete steps are skipped for this session.
     */
    private void onListWorkoutsComplete(FileListObject listObject) {
        if (listObject.isTransferOk()) {

            Logger.error(TAG, "Workout list received. Creating workout map.");

            // The map is keyed by file number, so a number listed twice yields one entry.
            for (UnsignedInteger fileNumber : listObject.getFileList()) {
                mWorkoutMap.put(fileNumber, new WorkoutFile(fileNumber));
            }

            if (!mWorkoutMap.isEmpty()) {
                Iterator<Map.Entry<UnsignedInteger, WorkoutFile>> iterator = mWorkoutMap
                        .entrySet().iterator();
                // The count of workouts found is recorded before any download starts; the shared
                // list then gets one entry per workout.
                SportsWatchData.setWorkoutListInitialCount(mWorkoutMap.size());
                while (iterator.hasNext()) {
                    Map.Entry<UnsignedInteger, WorkoutFile> entry = iterator
                            .next();
                    WorkoutFile workoutFile = entry.getValue();
                    SportsWatchData.addWorkout(workoutFile);
                }
            }

            EventBus.getDefault().post(new WorkoutListEvent());
            Logger.info(TAG, "List has " + mWorkoutMap.size() + " workouts.");

        } else {
            Logger.error(TAG,
                    "Error receiving workout list. Moving to getting ephemeris.");
            Logger.exception(new Exception("Error getting workout list."));
            mSportsWatchTransferState = SportsWatchTransferState.DELETING_WORKOUT;
        }

    }

    // endregion

	/*
     * Get Methods
	 * ******************************************************************
	 */

    // region Get Methods

    public void getWorkout() {
        // Downloads at most one workout per call. The first map entry in ON_WATCH is marked
        // DOWNLOADING and requested, and the chain continues from onWorkoutReceiveComplete. The
        // cycle of GETTING_WORKOUT, DELETING_WORKOUT and back to GETTING_WORKOUT repeats until no
        // ON_WATCH entry is left; then DELETING_WORKOUT is set so the next step is
        // GETTING_MANIFEST_FILE. HashMap iteration order is unspecified, so workouts are not
        // fetched in file-number order.
        Logger.error(TAG, "Getting workout");

        // Without storage the session ends at once: moveToNextState keeps IDLE, and the idle
        // bookkeeping runs.
        if (!DiskUtils.isCacheAndExternalStorageAvailable(mWatchDevice
                .getContext())) {
            Logger.error(
                    TAG,
                    "Storage for copying workouts files is not available, ending state machine");
            mSportsWatchTransferState = SportsWatchTransferState.IDLE;
            startNextOperation();
            return;
        }

        if (!mWorkoutMap.isEmpty()) {

            Iterator<Map.Entry<UnsignedInteger, WorkoutFile>> iterator = mWorkoutMap
                    .entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<UnsignedInteger, WorkoutFile> entry = iterator.next();
                WorkoutFile workoutFile = entry.getValue();

                Logger.info(
                        TAG,
                        "Workout number: " + workoutFile.getFileNumber().intValue()
                                + " Workout state: "
                                + workoutFile.getWorkoutState().name());

                if (workoutFile.getWorkoutState() == WorkoutFile.WorkoutState.ON_WATCH) {
                    Logger.info(TAG, "Downloading workout ");
                    workoutFile.setWorkoutState(WorkoutFile.WorkoutState.DOWNLOADING);
                    // When the request was not started, getWorkout(fileNumber) has already moved
                    // the chain on to GETTING_MANIFEST_FILE, so this branch only updates the
                    // shared list and reports the failure.
                    if (!getWorkout(workoutFile.getFileNumber())) {
                        // File transfer was not started, will not get following
                        // session notification; has to be deleted:
                        SportsWatchData.removeWorkout(workoutFile);
                        EventBus.getDefault().post(new WorkoutDownloadFailedEvent((workoutFile)));
                    }
                    // Only one file is transferred in a session, next one is
                    // downloaded after delete finished successfully
                    return;
                }

            }

            Logger.info(TAG, "All workouts downloaded. Move to ephemeris.");
            mSportsWatchTransferState = SportsWatchTransferState.DELETING_WORKOUT;

        } else {
            Logger.error(TAG,
                    "Workout list is empty. Moving to getting ephemeris");
            mSportsWatchTransferState = SportsWatchTransferState.DELETING_WORKOUT;
        }
        startNextOperation();
    }

    /**
     * Requests the workout into the per-watch temp path when DiskUtils.hasEnoughCacheSpace(4, ...)
     * passes; the result arrives through onFileReceiveComplete. When it returns false it has
     * already set DELETING_WORKOUT and called startNextOperation, so the caller must not advance
     * the state again.
     */
    public boolean getWorkout(UnsignedInteger fileNumber) {
        boolean getWorkoutStarted = false;

        if (DiskUtils.hasEnoughCacheSpace(4, mWatchDevice.getContext())) {

            mWatchDevice.getFile(
                    PathUtil.getTempWorkoutFilePath(mWatchDevice.getContext(),
                            mWatchDevice.getWatchSerialNumber()),
                    fileNumber,
                    FileTransferType.WORKOUT.intValue());
            getWorkoutStarted = true;
        } else {
            Logger.error(TAG, "Not enough space available on internal storage.");
        }
        if (!getWorkoutStarted) {
            mSportsWatchTransferState = SportsWatchTransferState.DELETING_WORKOUT;
            startNextOperation();
        }
        return getWorkoutStarted;
    }

    /**
     * Runs in GETTING_WORKOUT. On success the temp file is copied into the workout folder, the
     * temp file is deleted, and the transfer object is pointed at the copy before
     * WorkoutRetrievedEvent is posted. The entry becomes DELETING, so the DELETING_WORKOUT step
     * that follows removes it from the watch. A failed copy ends the session in IDLE. A failed
     * download sets DELETING_WORKOUT, so the next step is the manifest fetch.
     */
    public void onWorkoutReceiveComplete(FileTransferObject transferObject) {
        if (transferObject.isTransferOk()) {
            Logger.error(TAG, "Workout " + transferObject.getFile().getName() + " received");
            try {
                File successfullyDownloadedWorkoutFile = new File(PathUtil.getWorkoutPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()), transferObject.getFile().getName());

                // The temp file is deleted only after a successful copy, so a failed copy leaves
                // it on disk.
                if (DiskUtils.copyFile(transferObject.getFile(), successfullyDownloadedWorkoutFile)) {
                    transferObject.getFile().delete();
                    transferObject.setFile(successfullyDownloadedWorkoutFile);
                } else {
                    Logger.error(TAG, "Failed to copy file with workout from cache to storage, ending further transfer");
                    mSportsWatchTransferState = SportsWatchTransferState.IDLE;
                    startNextOperation();
                    return;
                }
                // The map is keyed by the number the download was requested with, so this finds
                // the entry that getWorkout marked DOWNLOADING.
                mWorkoutMap.get(transferObject.getFileTransferNumber()).setWorkoutState(WorkoutFile.WorkoutState.DELETING);
                SportsWatchData.incrementCurrentWorkoutCountFromWatch();
                EventBus.getDefault().post(new WorkoutRetrievedEvent(transferObject));

            } catch (ExternalStorageNotAvailableException e) {
                Logger.error(TAG, "Exteranl storage not available");
            }
        } else {
            Logger.error(TAG, "Workout download failed. Status " + transferObject.getFileTransferStatus().name() + "Skipping delete and moving to getting ephemeris");
            mSportsWatchTransferState = SportsWatchTransferState.DELETING_WORKOUT;
            if (transferObject.getFile() != null) {
                transferObject.getFile().delete();
            }
        }

        // From GETTING_WORKOUT this runs DELETING_WORKOUT; after a failed download it runs
        // GETTING_MANIFEST_FILE.
        startNextOperation();
    }

    /**
     * Sends one delete, for the first entry marked DELETING; onFileDeleteComplete continues the
     * chain. If no entry is marked or the map is empty, the state stays DELETING_WORKOUT, so the
     * next step is GETTING_MANIFEST_FILE.
     */
    public void deleteWorkout() {
        Logger.error(TAG, "Deleting workout");
        if (!mWorkoutMap.isEmpty()) {

            Iterator<Map.Entry<UnsignedInteger, WorkoutFile>> iterator = mWorkoutMap
                    .entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<UnsignedInteger, WorkoutFile> entry = iterator.next();
                WorkoutFile workoutFile = entry.getValue();

                Logger.info(
                        TAG,
                        "Workout number: " + workoutFile.getFileNumber().intValue()
                                + " Workout state: "
                                + workoutFile.getWorkoutState().name());

                if (workoutFile.getWorkoutState() == WorkoutFile.WorkoutState.DELETING) {
                    Logger.info(TAG,
                            "Deleting workout " + workoutFile.getFileNumber());
                    deleteWorkout(workoutFile.getFileNumber());
                    // Only one file is deleted in a session,
                    // next one is deleted after delete finished successfully
                    return;
                }
            }
            Logger.info(TAG,
                    "All workouts are on phone and deleted from watch. Move to next operation.");
            mSportsWatchTransferState = SportsWatchTransferState.DELETING_WORKOUT;
            startNextOperation();

        } else {

            Logger.error(
                    TAG,
                    "This should never happen since getWorkout should skip delete if map is empty... @#$@#@!#$!@#$!@#$!@#$@!#$%@%");
            startNextOperation();
        }

    }

    private void deleteWorkout(UnsignedInteger fileNumber) {
        mWatchDevice.deleteFile(fileNumber, FileTransferType.WORKOUT.uintValue());
    }

    /**
     * Whether or not the delete succeeded, the state becomes LIST_WORKOUTS, so the next step is
     * GETTING_WORKOUT, which takes the next ON_WATCH entry without listing again. On success the
     * entry becomes ON_PHONE and leaves the shared list. On failure it stays DELETING and may be
     * deleted by a later DELETING_WORKOUT step.
     */
    private void onWorkoutFileDeleteComplete(FileTransferObject transferObject) {
        if (transferObject.isTransferOk()) {
            Logger.error(TAG, "Workout file deleted");
            WorkoutFile workoutFile = mWorkoutMap
                    .get(transferObject.getFileTransferNumber());
            workoutFile.setWorkoutState(WorkoutFile.WorkoutState.ON_PHONE);
            SportsWatchData.removeWorkout(workoutFile);
            EventBus.getDefault().post(new WorkoutDeletedEvent(transferObject));
        } else {
            Logger.error(TAG, "Workout deletion failed. File : "
                    + transferObject.getFileTransferNumber().intValue()
                    + " Status: " + transferObject.getFileTransferStatus().name()
                    + " Proceeding further as it's ok...");
        }
        Logger.info(TAG, "Moving to getting workout again");
        mSportsWatchTransferState = SportsWatchTransferState.LIST_WORKOUTS;
        startNextOperation();
    }

    /**
     * Requests the manifest into the device folder; onFileReceiveComplete routes it by type and
     * number to onManifestFileReceiveComplete.
     */
    public void getManifestFile() {
        Logger.warning(TAG, "Getting Manifest file");
        mWatchDevice.getFile(mWatchDevice.getDevicePath(), FileTransferNumber.MANIFEST_FILE.uintValue(), FileTransferType.MANIFEST.intValue());
    }

    /**
     * Runs in GETTING_MANIFEST_FILE. Whatever the outcome, it posts
     * ManifestRetreivedFromDeviceEvent and advances to GETTING_EPHEMERIS_DATE. Manifestable files
     * that DoggerManifest derives from the upload arrive through onManifestableFileReceived and
     * wait in the list for DELETE_MANIFESTABLE_FILES.
     */
    public void onManifestFileReceiveComplete(FileTransferObject transferObject) {
        if (transferObject.isTransferOk()) {
            Logger.error(TAG, "Manifest file retrieved from watch, sending it to DoggerManifest");
            // Only a successful transfer reaches DoggerManifest, so a failed fetch queues no
            // manifestable files.
            mDoggerManifest.uploadManifestFile(transferObject);
        } else {
            Logger.error(TAG, "Error in getting manifest file from watch. FileTransferStatus is: " + transferObject.getFileTransferStatus());
        }
        EventBus.getDefault().post(new ManifestRetreivedFromDeviceEvent());
        startNextOperation();
    }

    /**
     * Deletes the head of the manifestable list on the watch before it is uploaded; the head is
     * not removed here, so uploadManifestableFiles works on the same file. The request is sent
     * from a new thread after a 450 ms sleep. It is skipped if the watch disconnects in the
     * meantime, and then no completion arrives. An empty list advances to
     * UPLOAD_MANIFESTABLE_FILES, which finds nothing and goes idle.
     */
    public void deleteManifestableFiles() {
        final ManifestableFile manifestableFile = getFirstItemFromManifestableFileList();
        if (manifestableFile != null) {
            Logger.info(TAG, "Deleting manifestable file " + manifestableFile.getFileTransferNumber().toString(16) + ", " + manifestableFile.getFileType().toString(16));
            Thread deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Short delay before the delete request is sent to the watch
                        Thread.sleep(450);
                    } catch (InterruptedException e) {
                        Logger.exception(e);
                    } finally {
                        // The finally block still sends the delete when the sleep is interrupted.
                        if (mWatchDevice != null && !mWatchDevice.isDisconnected()) {
                            mWatchDevice.deleteFile(manifestableFile.getFileTransferNumber(), manifestableFile.getFileType());
                        }
                    }
                }
            });
            deleteThread.start();
        } else {
            Logger.info(TAG, "Tried to delete manifestable file but the list was empty. Moving on...");
            startNextOperation();
        }
    }

    /**
     * onFileDeleteComplete calls this only after matching the completion against the list head.
     * The status is only logged, so a failed delete still advances to UPLOAD_MANIFESTABLE_FILES.
     */
    private void onManifestableFileDeleted(FileTransferObject transferObject) {
        Logger.info(TAG, "Delete of manifestable file resulted in: " + transferObject.getFileTransferStatus() + ". Move on to next step.");
        startNextOperation();
    }

    /**
     * Uploads the list head when its operation is UPLOAD_FILE, then waits for onFileSendComplete.
     * A head with any other operation has already had its delete step, so it is removed and
     * GETTING_EPHEMERIS_DATE_AGAIN is set, which makes the next step DELETE_MANIFESTABLE_FILES for
     * the following file. An empty list advances to IDLE.
     */
    private void uploadManifestableFiles() {
        ManifestableFile manifestableFile = getFirstItemFromManifestableFileList();
        if (manifestableFile != null) {
            if (manifestableFile.getOperation() == ManifestableFile.ManifestableFileOperation.UPLOAD_FILE) {
                Logger.info(TAG, "Uploading Manifestable file, file transfer number: "
                        + manifestableFile.getFileTransferNumber().toString(16)
                        + ", file transfer type: " + manifestableFile.getFileType().toString(16));
                mWatchDevice.getFileTransferService()
                        .uploadFile(manifestableFile.getFile().getAbsolutePath(),
                                manifestableFile.getFileTransferNumber(), manifestableFile.getFileType());

            } else {
                Logger.info(TAG, "Manifestable file should not be uploaded. Operation: " + manifestableFile.getOperation());
                removeFirstItemFromManifestableFileList();
                mSportsWatchTransferState = SportsWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                startNextOperation();
            }
        } else {
            Logger.info(TAG, "No more files for Manifest syncing, proceed to IDLE");
            startNextOperation();
        }
    }

    /**
     * The count and ManifestableFileRetrievedEvent are posted for every matched completion, failed
     * or not. On success the head is removed, which deletes its local file, and the state is set
     * back so the next step deletes the next file. On failure, or if the list is already empty,
     * the state stays UPLOAD_MANIFESTABLE_FILES, the next step is IDLE, and the file stays at the
     * head for a later session.
     */
    public void onManifestableFileUploadCompleted(FileTransferObject transferObject) {
        SportsWatchData.incrementCurrentManifestableCountFromWatch();
        EventBus.getDefault().post(new ManifestableFileRetrievedEvent(transferObject));
        if (transferObject.isTransferOk()) {
            Logger.info(TAG, "Manifestable file uploaded to watch, type: " + transferObject.getFileTransferType().toString(16)
                    + ", number: " + transferObject.getFileTransferNumber().toString(16));
            if (removeFirstItemFromManifestableFileList()) {
                mSportsWatchTransferState = SportsWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
            }
        }
        startNextOperation();
    }

    // endregion

    /*
     * Ephemeris Methods
     * ******************************************************************
     */

    // region Ephemeris Methods

    public void getEphemerisDate() {
        // The watch's device information file is requested; onFileReceiveComplete matches its type
        // and number and passes it to onEphemerisDateReceiveComplete, which reads the ephemeris
        // start date from it.
        if (mWatchDevice != null) {
            Logger.warning(TAG, "Getting ephemeris date from watch");
            mWatchDevice.getFile(mWatchDevice.getDevicePath(),
                    FileTransferNumber.DEVICE_INFORMATION.uintValue(),
                    FileTransferType.DEVICE_INFORMATION.intValue());
        } else {
            Logger.exception(new Exception("Watch device is null when tried to get ephemeris date"));
        }
    }

    /**
     * Decides whether the watch ephemeris is replaced. If the phone has no valid-from date, or the
     * watch is within the threshold, the state becomes GETTING_EPHEMERIS_DATE_AGAIN, so the next
     * step is DELETE_MANIFESTABLE_FILES. Otherwise, when the date is stale or unreadable or the
     * transfer failed, the state is left as it was. From GETTING_EPHEMERIS_DATE the next step is
     * then DELETING_EPHEMERIS, which starts the delete, send and update cycle; from
     * GETTING_EPHEMERIS_DATE_AGAIN it is DELETE_MANIFESTABLE_FILES either way.
     */
    public void onEphemerisDateReceiveComplete(FileTransferObject transferObject) {
        if (transferObject.isTransferOk()) {
            FileHandler fh = FileHandler.createFileReader(transferObject.getFile());
            byte[] fileBytes = fh.getFileBytes();

            Date watchEphemerisDate = EphemerisDataHelper.getWatchStartDate(fileBytes);

            if (watchEphemerisDate != null) {
                // mEphemerisDate changes only when a date is read, so after an unreadable file
                // postEphemerisStateUpdate still uses the earlier date.
                mEphemerisDate = watchEphemerisDate;
                Logger.error(TAG, "Start date for watch ephemeris is : "
                        + watchEphemerisDate.toString());

                // Without a phone-side valid-from date there is nothing newer to send, so the
                // ephemeris steps are skipped.
                if (EphemerisData.getInstance().getGpsValidFromDate() == null) {
                    Logger.warning(TAG, "EphemerisData not downloaded, move to idle.");
                    mSportsWatchTransferState = SportsWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                } else {
                    // The difference is taken in milliseconds, valid-from minus watch date. A
                    // watch date equal to or later than valid-from gives zero or a negative value,
                    // so it always counts as up to date.
                    if (EphemerisData.getInstance().getGpsValidFromDate().getTime() - mEphemerisDate.getTime() < EphemerisData.DEFAULT_HOURS_THRESHOLD_FOR_WATCH_EPHEMERIS) {
                        Logger.info(TAG, "Ephemeris data from watch is up to date");
                        Logger.info(TAG, "Moving to update");
                        mSportsWatchTransferState = SportsWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                    } else {
                        Logger.info(TAG, "Watch ephemeris expired. Delete and upload new.");
                    }
                }
            } else {
                Logger.error(TAG, "Can't create date from watch ephemeris. Deleting and uploading new.");
            }
        } else {
            Logger.error(TAG, "Error downloading ephemeris from watch");
        }

        // Posted before advancing, so the state used is still the date-check state; with no send
        // or update running, the result is WATCH_UP_TO_DATE, WATCH_NOT_UP_TO_DATE or
        // DOWNLOAD_REQUIRED.
        postEphemerisStateUpdate();
        startNextOperation();
    }

    /**
     * Removes the watch's ephemeris file. onFileDeleteComplete matches it by type and number, and
     * the handler advances to SENDING_EPHEMERIS whatever the status.
     */
    public void deleteEphemeris() {
        Logger.warning(TAG, "Deleting ephemeris");
        mWatchDevice.deleteFile(FileTransferNumber.EPHEMERIS.uintValue(), FileTransferType.EPHEMERIS.uintValue());
    }

    private void onEphemerisFileDeleteComplete(FileTransferObject transferObject) {
        if (transferObject.isTransferOk()) {
            Logger.error(TAG, "Ephemeris file deleted");
        } else {
            Logger.error(TAG, "Ephemeris deletion failed. File : " + transferObject.getFileTransferNumber().intValue() + " Status: " + transferObject.getFileTransferStatus().name());
            Logger.error(TAG, "Proceeding further as it's ok...");
        }
        startNextOperation();
    }

    /**
     * Runs in SENDING_EPHEMERIS. When a local ephemeris file exists, it is uploaded and the
     * ephemeris state is posted while this state is current; the completion comes through
     * onFileSendComplete. Without a file the chain advances straight to UPDATING_EPHEMERIS.
     */
    public void sendEphemeris() {
        Logger.info(TAG, "Uploading ephemeris");
        if (EphemerisData.getInstance().getEphemerisDataFile() != null
                && EphemerisData.getInstance().getEphemerisDataFile().exists()) {
            mWatchDevice.getFileTransferService().uploadFile(EphemerisData.getInstance().getGpsFilePath(),
                    FileTransferNumber.EPHEMERIS.uintValue(),
                    FileTransferType.EPHEMERIS.uintValue());
            postEphemerisStateUpdate();
        } else {
            Logger.error(TAG, "EPHEMERIS IS NULL!!!");
            startNextOperation();
        }

    }

    /**
     * A failure is only logged; the next step, UPDATING_EPHEMERIS, runs either way.
     */
    private void onEphemerisFileSendComplete(FileTransferObject transferObject) {
        if (transferObject.isTransferOk()) {
            Logger.error(TAG, "Ephemeris sent to watch");
        } else {
            Logger.error(TAG, "Ephemeris sending failed. File : " + transferObject.getFileTransferNumber().intValue() + " Status: " + transferObject.getFileTransferStatus().name()
                    + " Proceeding further as it's ok...");
        }
        startNextOperation();
    }

    /**
     * Asks the service to apply the ephemeris, then starts the fixed 40 s countdown. Only the
     * countdown's onFinish advances the chain, to GETTING_EPHEMERIS_DATE_AGAIN, which reads the
     * watch date again and then moves on to the manifestable files.
     */
    private void updateEphemeris() {
        mWatchDevice.getFileTransferService().updateEphemeris();
        postEphemerisStateUpdate();
        onEphemerisUpdate();
    }

    /**
     * Works out the ephemeris state shown to the user and posts it sticky only when it differs
     * from the last one posted. A disconnect comes first, then a pending GPS download gives
     * DOWNLOAD_REQUIRED. A known watch date with no phone valid-from date also gives
     * DOWNLOAD_REQUIRED. A watch within the threshold is WATCH_UP_TO_DATE. When the watch date is
     * unknown or stale, SENDING_EPHEMERIS gives SENDING_TO_WATCH, UPDATING_EPHEMERIS gives
     * UPDATING, and any other state gives WATCH_NOT_UP_TO_DATE.
     */
    private void postEphemerisStateUpdate() {
        WatchDevice.WatchEphemerisState newState = WatchDevice.WatchEphemerisState.DISCONNECTED;

        Logger.error(TAG, "SportsWatchTransferState: " + mSportsWatchTransferState);
        boolean disconnected = mWatchDevice == null
                || mWatchDevice.getWatchTransferState() == WatchDevice.WatchDeviceTransferState.DISCONNECTED;
        if (disconnected) {
            newState = WatchDevice.WatchEphemerisState.DISCONNECTED;
        } else if (mSportsWatchTransferState == SportsWatchTransferState.SENDING_EPHEMERIS) {
            newState = WatchDevice.WatchEphemerisState.SENDING_TO_WATCH;
        } else if (mSportsWatchTransferState == SportsWatchTransferState.UPDATING_EPHEMERIS) {
            newState = WatchDevice.WatchEphemerisState.UPDATING;
        }

        // Based on EphemerisData data update state post connect state
        if (disconnected) {
            newState = WatchDevice.WatchEphemerisState.DISCONNECTED;
        } else if (EphemerisData.getInstance().isGpsDownloadPending()) {
            newState = WatchDevice.WatchEphemerisState.DOWNLOAD_REQUIRED;
        } else {
            if (mEphemerisDate == null) {
                if (mSportsWatchTransferState == SportsWatchTransferState.SENDING_EPHEMERIS) {
                    newState = WatchDevice.WatchEphemerisState.SENDING_TO_WATCH;
                } else if (mSportsWatchTransferState == SportsWatchTransferState.UPDATING_EPHEMERIS) {
                    newState = WatchDevice.WatchEphemerisState.UPDATING;
                } else {
                    newState = WatchDevice.WatchEphemerisState.WATCH_NOT_UP_TO_DATE;
                }
            } else {
                if (EphemerisData.getInstance().getGpsValidFromDate() == null) {
                    newState = WatchDevice.WatchEphemerisState.DOWNLOAD_REQUIRED; // Error
                } else {
                    if (EphemerisData.getInstance().getGpsValidFromDate().getTime() - mEphemerisDate.getTime() < EphemerisData.DEFAULT_HOURS_THRESHOLD_FOR_WATCH_EPHEMERIS) {
                        newState = WatchDevice.WatchEphemerisState.WATCH_UP_TO_DATE;
                    } else {
                        if (mSportsWatchTransferState == SportsWatchTransferState.SENDING_EPHEMERIS) {
                            newState = WatchDevice.WatchEphemerisState.SENDING_TO_WATCH;
                        } else if (mSportsWatchTransferState == SportsWatchTransferState.UPDATING_EPHEMERIS) {
                            newState = WatchDevice.WatchEphemerisState.UPDATING;
                        } else {
                            newState = WatchDevice.WatchEphemerisState.WATCH_NOT_UP_TO_DATE;
                        }
                    }
                }
            }
        }

        // Checking against the last posted value keeps the same sticky state from being posted
        // again at every step; onDisconnected also writes this field.
        if (mSportsWatchEphemerisState != newState) {
            mSportsWatchEphemerisState = newState;
            Logger.info(TAG, "SportsWatch EphemerisState is now: " + mSportsWatchEphemerisState.name());
            EventBus.getDefault().postSticky(mSportsWatchEphemerisState);
        }
    }

    // endregion

    private void initSportsWatchFolders() {
        // Creates the per-device folder, the workout, uploaded-workout and failed-upload folders,
        // and the temp workout folder. mkdirs() returns false for a folder that already exists, so
        // the isDirectory() check makes an existing folder count as success. The three workout
        // folders need external storage and are skipped when it is unavailable, while the temp
        // folder that getWorkout(fileNumber) downloads into is still created.
        File f = new File(mWatchDevice.getDevicePath());
        if (f.mkdirs() || f.isDirectory()) {
            Logger.info(TAG, "Device folder initialised.");
        } else {
            Logger.error(TAG, "Error creating device folder!!!");
        }

        try {
            f = new File(PathUtil.getWorkoutPath(mWatchDevice.getContext(),
                    mWatchDevice.getWatchSerialNumber()));
            if (f.mkdirs() || f.isDirectory()) {
                Logger.info(TAG, "Workouts folder initialised.");
            } else {
                Logger.error(TAG, "Error creating workouts folder!!!");
            }

            f = new File(PathUtil.getUploadedWorkoutPath(
                    mWatchDevice.getContext(),
                    mWatchDevice.getWatchSerialNumber()));
            if (f.mkdirs() || f.isDirectory()) {
                Logger.info(TAG, "Uploaded workouts folder initialised.");
            } else {
                Logger.error(TAG, "Error creating uploaded workouts folder!!!");
            }

            f = new File(PathUtil.getFailedUploadWorkoutPath(mWatchDevice.getContext(), mWatchDevice.getWatchSerialNumber()));
            if (f.mkdirs() || f.isDirectory()) {
                Logger.info(TAG, "Failed workouts folder initialised.");
            } else {
                Logger.error(TAG, "Error creating failed workouts folder!!!");
            }
        } catch (ExternalStorageNotAvailableException e) {
            Logger.error(TAG, "External storage not available.");
        }

        f = new File(PathUtil.getTempWorkoutFilePath(
                mWatchDevice.getContext(),
                mWatchDevice.getWatchSerialNumber()));
        if (f.mkdirs() || f.isDirectory()) {
            Logger.info(TAG, "Temp workouts folder initialized");
        } else {
            Logger.error(TAG, "Error creating temp workouts folder");
        }
    }

    @Override
    public void onFileListComplete(FileListObject listObject) {
        // Transfer types are UnsignedInteger objects, so they are compared with equals.
        boolean isWorkoutListObject =
                listObject.getFileType().equals(FileTransferType.WORKOUT.uintValue());
        // While a mock send is running, workout listings go to the mock sender and the state
        // machine is not advanced.
        if (isWorkoutListObject && mMockWorkoutSender != null
                && mSportsWatchTransferState == SportsWatchTransferState.SEND_MOCK_WORKOUT) {
            // The mock sender gets the listing, and the state machine is left where it is.
            Logger.debug(TAG, "PerformTest: onFileListComplete");
            mMockWorkoutSender.onFileListComplete(listObject);
        } else {
            // Outside mock sending only LIST_WORKOUTS handles a listing; in any other state it is
            // logged, yet startNextOperation below still advances one step.
            switch (mSportsWatchTransferState) {
                case LIST_WORKOUTS:
                    onListWorkoutsComplete(listObject);
                    break;
                default:
                    Logger.error(TAG, "Unexpected file list complete in state " + mSportsWatchTransferState.name());
                    break;
            }
            startNextOperation();
        }
    }

    /**
     * Turns service progress into one event chosen by the current state: workout download
     * progress, which is also stored on a downloading workout; ephemeris upload progress; or
     * manifestable upload progress. Any other state drops it. Nothing is posted while the watch is
     * disconnected or disconnecting, or when no current watch address is stored.
     */
    @Override
    public void notifyProgress(UnsignedInteger stream, UnsignedInteger type, int downloaded,
            int length, AbstractFileTransferGattService.FileTransferProgressType progressType) {

        if (mWatchDevice != null && mWatchDevice.getWatchTransferState() != WatchDevice.WatchDeviceTransferState.DISCONNECTED
                && mWatchDevice.getWatchTransferState() != WatchDevice.WatchDeviceTransferState.DISCONNECTING
                 && BleSharedPreferences.getCurrentWatchAddress() != null) {
            FileTransferProgressObject progress = new FileTransferProgressObject();
            progress.setDownloadedBytes(downloaded);
            progress.setLength(length);

            if (mSportsWatchTransferState == SportsWatchTransferState.GETTING_WORKOUT) {
                progress.setFileType(FileTransferProgressObject.FileType.WORKOUT);
                EventBus.getDefault().post(new WorkoutProgressEvent(progress));

                // Update workout state with progress :
                Iterator<WorkoutFile> i = mWorkoutMap.values().iterator();

                // Only one entry receives the value; the loop stops at the first DOWNLOADING entry
                // it meets.
                while (i.hasNext()) {
                    WorkoutFile wf = i.next();
                    if (wf.getWorkoutState() == WorkoutFile.WorkoutState.DOWNLOADING) {
                        wf.setProgress(progress.getProgress());
                        break;
                    }
                }

            } else if (mSportsWatchTransferState == SportsWatchTransferState.SENDING_EPHEMERIS) {
                // Halving the byte count keeps the upload in the lower half of the bar, and the
                // update countdown in onEphemerisUpdate fills the upper half from 50. For example,
                // 800 of 1000 bytes sent is reported as 400 of 1000.
                progress.setDownloadedBytes(downloaded / 2);
                progress.setFileType(FileTransferProgressObject.FileType.EPHEMERIS_UPLOAD);
                // The sticky post lets a screen opened mid-upload show the latest value straight
                // away.
                EventBus.getDefault().postSticky(new EphemerisProgressEvent(progress.getProgress()));
            } else if (mSportsWatchTransferState == SportsWatchTransferState.UPLOAD_MANIFESTABLE_FILES) {
                progress.setFileType(FileTransferProgressObject.FileType.MANIFESTABLE_FILE_UPLOAD);
                EventBus.getDefault().post(new ManifestableFileProgressEvent(progress));
            }

        } else {
            Logger.warning(TAG, "Notifying while disconnected. Ignore...");
        }
    }

    /**
     * Dispatches on transfer type, and for device information and the manifest on transfer number
     * as well. A received file that matches none of these is only logged, and the chain waits.
     */
    @Override
    public void onFileReceiveComplete(FileTransferObject transferObject) {
        Logger.error(TAG, "File received with status "
                + transferObject.getFileTransferStatus().name());
        if (transferObject.getFileTransferType().equals(
                FileTransferType.WORKOUT.uintValue())) {
            onWorkoutReceiveComplete(transferObject);
        } else if (transferObject.getFileTransferType().equals(
                FileTransferType.DEVICE_INFORMATION.uintValue()) && transferObject
                .getFileTransferNumber()
                .equals(FileTransferNumber.DEVICE_INFORMATION.uintValue())) {
            onEphemerisDateReceiveComplete(transferObject);
        } else if (transferObject.getFileTransferType().equals(
                FileTransferType.MANIFEST.uintValue())
                && transferObject.getFileTransferNumber().equals(FileTransferNumber.MANIFEST_FILE.uintValue())) {
            onManifestFileReceiveComplete(transferObject);
        }
    }

    /**
     * Ephemeris uploads are matched on type and number. Any other completion counts for the
     * manifestable list only when both type and number equal the list head, so an unrelated
     * completion does not advance the chain. Workout sends are checked separately: a mock sender
     * gets the result and the state is set to IDLE directly, without the idle bookkeeping of
     * startNextOperation; otherwise WorkoutSentEvent is posted.
     */
    @Override
    public void onFileSendComplete(FileTransferObject transferObject) {
        if (transferObject.getFileTransferType().equals(FileTransferType.EPHEMERIS.uintValue())
                &&
                transferObject.getFileTransferNumber().equals(FileTransferNumber.EPHEMERIS.uintValue())) {
            onEphemerisFileSendComplete(transferObject);
        } else {
            // Check if it is a manifestable file that was uploaded
            ManifestableFile manifestableFile = getFirstItemFromManifestableFileList();
            boolean isManifestableFileCompleted = manifestableFile != null
                    && transferObject.getFileTransferType().equals(manifestableFile.getFileType())
                    && transferObject.getFileTransferNumber().equals(manifestableFile.getFileTransferNumber());

            if (isManifestableFileCompleted) {
                onManifestableFileUploadCompleted(transferObject);
            }
        }

        if (transferObject.getFileTransferType().equals(
                FileTransferType.WORKOUT.uintValue())) {
            if (mMockWorkoutSender != null) {
                mMockWorkoutSender.onFileSendComplete(transferObject);
                mSportsWatchTransferState = SportsWatchTransferState.IDLE;
            } else {
                EventBus.getDefault().post(new WorkoutSentEvent(transferObject));
            }
        }
    }

    /**
     * Workout deletes are matched on type alone, ephemeris deletes on type and number, and
     * manifestable deletes only when both match the list head; any other delete completion is
     * ignored.
     */
    @Override
    public void onFileDeleteComplete(FileTransferObject transferObject) {
        if (transferObject.getFileTransferType().equals(
                FileTransferType.WORKOUT.uintValue())) {
            onWorkoutFileDeleteComplete(transferObject);
        } else if (transferObject.getFileTransferType().equals(
                FileTransferType.EPHEMERIS.uintValue())
                && transferObject.getFileTransferNumber().equals(FileTransferNumber.EPHEMERIS.uintValue())) {
            onEphemerisFileDeleteComplete(transferObject);
        } else {
            // Check if it is a manifestable file that was deleted
            ManifestableFile manifestableFile = getFirstItemFromManifestableFileList();
            boolean isManifestableFileCompleted = manifestableFile != null
                    && transferObject.getFileTransferType().equals(manifestableFile.getFileType())
                    && transferObject.getFileTransferNumber().equals(manifestableFile.getFileTransferNumber());

            if (isManifestableFileCompleted) {
                onManifestableFileDeleted(transferObject);
            }
        }
    }

    // Update of ephemeris data progress bar.
    private Handler mEphemerisUpdatingCounterHandler;
    private Runnable mEphemerisUpdatingRunnable;
    /**
     * Kept so onDisconnected can cancel it; each onEphemerisUpdate replaces it.
     */
    CountDownTimer mEphemerisUpdateTimer;

    /**
     * Builds the countdown inside a runnable posted to the main looper. CountDownTimer schedules
     * its ticks with a Handler on the thread that creates it, so this works whatever thread calls
     * onEphemerisUpdate.
     */
    @Override
    public void onEphemerisUpdate() {
        Logger.error(TAG, "onEphemerisUpdate");
        mEphemerisUpdatingCounterHandler = new Handler(Looper.getMainLooper());
        mEphemerisUpdatingRunnable = new Runnable() {

            @Override
            public void run() {

                mEphemerisUpdateTimer = new CountDownTimer(
                        GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS, 250) {
                    int progress;

                    @Override
                    public void onTick(long millisUntilFinished) {

                        if (mWatchDevice == null || mWatchDevice.isDisconnected()) {
                            cancel();
                        }
                        // Maps elapsed time onto 50 to 100. With 30000 ms left, elapsed is 10000,
                        // percent is 25, and 50 + 25 / 2 in integer division gives 62. Only a
                        // changed value is posted, so the 250 ms ticks produce at most one event
                        // per new value.
                        float elapsed = (GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS - millisUntilFinished);

                        float percent = (100f
                                * elapsed / GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS);
                        int percentRounded = Math.round(percent);
                        /* Update dialog when integer value changes */
                        if (50 + (percentRounded / 2) != progress) {
                            progress = 50 + (percentRounded / 2);
                            Logger.warning(TAG, "Ephemeris progress : " + progress
                                    + "Sending ephemeris progress update.");
                            EventBus.getDefault().postSticky(new EphemerisProgressEvent(progress));

                        } else {
                            Logger.warning(TAG, "Ephemeris progress same as before, not sending update");
                        }
                    }

                    @Override
                    public void onFinish() {
                        // After a disconnect onFinish returns without resuming the chain;
                        // otherwise it advances from UPDATING_EPHEMERIS to
                        // GETTING_EPHEMERIS_DATE_AGAIN.
                        if (mWatchDevice == null || mWatchDevice.isDisconnected()) {
                            return;
                        }
                        Logger.error(TAG, "40 seconds of ephemeris update passed.");
                        startNextOperation();
                    }

                }.start();
            }
        };
        mEphemerisUpdatingCounterHandler.post(mEphemerisUpdatingRunnable);
    }

    /*
     * BleDevice Members implementation
     * ******************************************************************
     */

    // region BleDevice Members implementation

    @Override
    public void onSetTimeCommandCompleted(boolean status) {
        // Not supported on SportsWatch
    }

    @Override
    public void onCancelFileTransferComplete() {
        // The mock send waits for this callback when sendMockWorkout had to cancel a running
        // transfer; in any other state a cancel completion does nothing.
        Logger.debug(TAG, "onCancelFileTransferComplete");
        if (mSportsWatchTransferState == SportsWatchTransferState.SEND_MOCK_WORKOUT) {
            performMockFileSending();
        }
    }
    // endregion

    /**
     * BleDeviceType related methods
     * *****************************************************************
     */

    // region BleDeviceType related methods

    @Override
    public WatchDevice.WatchDeviceType getWatchDeviceType() {
        // Reports the same type as the operation object given to DoggerManifest in the
        // constructor.
        return WatchDevice.WatchDeviceType.SPORTS_WATCH;
    }

    // endregion

    /**
     * Manifestable file methods: fileTransferNumber
     * ********************************************************
     */

    // region Manifestable file methods: fileTransferNumber

    ArrayList<ManifestableFile> mManifestableFiles;

    /**
     * Appends to the FIFO queue unless a file with the same identifier was queued before. The list
     * and the duplicate map are created together on first use. The three list methods and doWork
     * all lock this, so queueing never interleaves with reading or removing the head.
     */
    private void addManifestableFileToList(ManifestableFile manifestableFile) {
        synchronized (this) {
            if (mManifestableFiles == null) {
                mManifestableFiles = new ArrayList<>();
                manifestableFileHashMap = new HashMap<Integer, ManifestableFile>();
            }
            if (manifestableFileHashMap.get(manifestableFile.getIdentifier()) == null) {
                mManifestableFiles.add(manifestableFile);
                manifestableFileHashMap.put(manifestableFile.getIdentifier(), manifestableFile);
            }
        }
    }

    /**
     * Removes the head and, for UPLOAD_FILE operations, deletes its local file, which has been
     * sent by the time this runs. It returns false when the list is missing or empty. The
     * identifier stays in the duplicate map.
     */
    private boolean removeFirstItemFromManifestableFileList() {
        synchronized (this) {
            boolean removed = false;
            if (mManifestableFiles != null && mManifestableFiles.size() > 0) {
                ManifestableFile manifestableFile = mManifestableFiles.get(0);
                if (manifestableFile.getOperation() == ManifestableFile.ManifestableFileOperation.UPLOAD_FILE) {
                    manifestableFile.getFile().delete();
                }
                mManifestableFiles.remove(0);
                removed = true;
            }
            return removed;
        }
    }

    /**
     * Returns the head without removing it, or null when nothing is queued. The delete, the upload
     * and the completion matching all use this same head until it is removed.
     */
    private ManifestableFile getFirstItemFromManifestableFileList() {
        synchronized (this) {
            if (mManifestableFiles != null && mManifestableFiles.size() > 0) {
                return mManifestableFiles.get(0);
            } else {
                return null;
            }
        }
    }

    // endregion

    public void onEvent(EphemerisData.EphemerisDataUpdateState newState) {
        // When new ephemeris data arrives while the watch is connected and idle, the date check
        // starts directly in GETTING_EPHEMERIS_DATE rather than through startNextOperation. A
        // stale watch then continues into delete, send and update, and the session runs the
        // manifestable steps and ends in IDLE. The device connection state is not set to
        // COMMUNICATING for this first request.
        if (newState == EphemerisData.EphemerisDataUpdateState.UPDATED) {
            // Check for state etc
            if (mWatchDevice != null && !mWatchDevice.isDisconnected()
                    && mSportsWatchTransferState != null
                    && mSportsWatchTransferState == SportsWatchTransferState.IDLE) {
                Logger.info(TAG, "Watch device exists and it's connected, transfer state is IDLE, try to get ephemeris date");
                mSportsWatchTransferState = SportsWatchTransferState.GETTING_EPHEMERIS_DATE;
                getEphemerisDate();
            }
        }
    }

    // region SportsWatch specific members

    WatchDevice mWatchDevice;
    /**
     * Keyed by watch file number. It is replaced at LIST_WORKOUTS and read by every workout step
     * and by notifyProgress.
     */
    HashMap<UnsignedInteger, WorkoutFile> mWorkoutMap;
    /**
     * Last ephemeris state posted, compared against by postEphemerisStateUpdate.
     */
    WatchDevice.WatchEphemerisState mSportsWatchEphemerisState;
    /**
     * Current step. It is null until the first doWork and is written both by the chain and by the
     * completion callbacks.
     */
    SportsWatchTransferState mSportsWatchTransferState;
    /**
     * Watch ephemeris start date from the last readable device information file; null until one
     * has been read.
     */
    Date mEphemerisDate;

    /**
     * Declaration order is the session order, because next() moves by ordinal; inserting or
     * reordering constants changes which step follows which. IDLE and SEND_MOCK_WORKOUT come last,
     * and moveToNextState never advances them.
     */
    public enum SportsWatchTransferState {
        START, LIST_WORKOUTS, GETTING_WORKOUT, DELETING_WORKOUT, GETTING_MANIFEST_FILE, GETTING_EPHEMERIS_DATE, DELETING_EPHEMERIS, SENDING_EPHEMERIS, UPDATING_EPHEMERIS, GETTING_EPHEMERIS_DATE_AGAIN, DELETE_MANIFESTABLE_FILES, UPLOAD_MANIFESTABLE_FILES, IDLE, SEND_MOCK_WORKOUT;

        private int value;

        SportsWatchTransferState() {
            // value always equals the ordinal, so next() indexes values() directly.
            this.value = this.ordinal();
        }

        /**
         * Returns the following constant. For the last constant, SEND_MOCK_WORKOUT, the index is
         * out of range and the catch returns the last constant again, so it maps to itself.
         */
        public SportsWatchTransferState next() {
            SportsWatchTransferState instance;
            try {
                instance = SportsWatchTransferState.values()[this.value + 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                int len = SportsWatchTransferState.values().length;
                instance = SportsWatchTransferState.values()[len - 1];
            }
            return instance;
        }

    }

    // endregion
}
