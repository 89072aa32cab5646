/*
 * Runs a golf watch's sync as one state machine: the GolfWatchTransferState order gives the steps,
 * and startNextOperation advances one step and issues that step's watch request. Each request
 * finishes asynchronously in onFileReceiveComplete, onFileSendComplete, onFileDeleteComplete or
 * onFileListComplete. These dispatch by file type and number to a per-step handler, which may move
 * the current state to skip ahead before calling startNextOperation again. A run goes manifest,
 * scorecards, rounds (fetch, then delete), ephemeris (check date, delete, upload, update,
 * re-check), manifestable files (delete, upload, apply) and ends at IDLE. Manifestable files
 * reported by DoggerManifest queue in a list guarded by this object's monitor and start their own
 * pass once the handler is idle.
 */
package com.obsatro.ble.device;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.BleDevice.BleDeviceConnectionState;
import com.obsatro.ble.device.WatchDevice.ManifestFileOperation;
import com.obsatro.ble.device.WatchDevice.WatchDeviceTransferState;
import com.obsatro.ble.device.WatchDevice.WatchDeviceType;
import com.obsatro.ble.device.WatchDevice.WatchEphemerisState;
import com.obsatro.ble.device.event.TransferFinishedEvent;
import com.obsatro.ble.device.event.ephemeris.EphemerisProgressEvent;
import com.obsatro.ble.device.event.manifest.ManifestableFileProgressEvent;
import com.obsatro.ble.device.event.rounds.AllRoundsRetrievedEvent;
import com.obsatro.ble.device.event.rounds.RoundGettingEvent;
import com.obsatro.ble.device.event.rounds.RoundListGettingEvent;
import com.obsatro.ble.device.event.rounds.RoundRetrievedEvent;
import com.obsatro.ble.device.event.scorecards.RoundListEvent;
import com.obsatro.ble.device.event.scorecards.RoundProgressEvent;
import com.obsatro.ble.device.event.scorecards.RoundsRetrievedEvent;
import com.obsatro.ble.device.event.scorecards.ScorecardsGettingEvent;
import com.obsatro.ble.device.event.scorecards.ScorecardsRetrievedEvent;
import com.obsatro.ble.ephemeris.EphemerisData;
import com.obsatro.ble.ephemeris.EphemerisData.EphemerisDataUpdateState;
import com.obsatro.ble.ephemeris.EphemerisDataHelper;
import com.obsatro.ble.model.ManifestableFile;
import com.obsatro.ble.model.ManifestableFile.ManifestableFileOperation;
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

/**
 * Handles file transfer and sync operations with a golf watch
 *
 */
@SuppressWarnings("PMD.ExcessiveClassLength, PMD.GodClass")
public class GolfWatchHandler implements GenericWatchHandler {

    private static final String TAG = "GolfWatchHandler";

    /*
     * Time we are waiting after the ephemeris update command is sent to the watch.
     */
    public static final int GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS = 40000;

    /**
     * All information about the current state message transfer. This handler will use this message and manage the state.
     *
     */
    public enum GolfWatchTransferState {
        /**
         * The constant order is the run order: next() returns the following constant, and handlers
         * skip steps by setting the state to the constant just before their target, so reordering
         * constants changes every skip.
         */
        START,
        GETTING_MANIFEST_FILE,
        GETTING_SCORECARDS_FILE,
        GETTING_ROUND_FILE_LIST,
        GETTING_NEXT_ROUND_FILE,
        DELETING_NEXT_ROUND_FILE,
        GETTING_EPHEMERIS_DATE,
        DELETING_EPHEMERIS,
        SENDING_EPHEMERIS,
        UPDATING_EPHEMERIS,
        GETTING_EPHEMERIS_DATE_AGAIN,
        DELETE_MANIFESTABLE_FILES,
        UPLOAD_MANIFESTABLE_FILES,
        APPLY_MANIFESTABLE_FILE,
        IDLE;

        /**
         * Holds the ordinal, so next() can index values() directly.
         */
        private int value;

        GolfWatchTransferState() {
            value = this.ordinal();
        }

        /**
         * Returns the constant after this one; for IDLE the index is out of range, the exception
         * is swallowed, and IDLE is returned again, so IDLE never advances.
         */
        public GolfWatchTransferState next() {
            try {
                return values()[value + 1];
            } catch (ArrayIndexOutOfBoundsException e) { /* During last state return last */
            }
            return values()[values().length - 1];
        }
    };

    // the current GOLF watch transfer state
    GolfWatchTransferState mGolfWatchTransferState;
    // reference to the watch which this handler manages
    private WatchDevice mWatchDevice;
    private WatchDeviceType mGolfWatchDeviceType;

    /**
     * Start date read from the watch's device information file; it persists across runs and feeds
     * the up-to-date comparison in postEphemerisStateUpdate.
     */
    Date mEphemerisDate;
    private DoggerManifest mDoggerManifest;

    /**
     * Queue of manifestable files; only the head is deleted, uploaded or matched against
     * completions, and every access goes through the synchronized helpers below.
     */
    private ArrayList<ManifestableFile> mManifestableFiles;
    /** Set when a manifestable file arrives during a run; DELETE_MANIFESTABLE_FILES clears it. */
    private volatile boolean mManifestableFileWaiting;
    /**
     * Round numbers still to fetch; getNextRoundFile consumes it from the head, and
     * onFileListComplete replaces it on each listing.
     */
    private ArrayList<UnsignedInteger> mRemoteRoundFiles;
    /**
     * Starts equal to the fetch list; a round whose download or storage fails is removed here so
     * it stays on the watch, and the rest are deleted after fetching.
     */
    private ArrayList<UnsignedInteger> mRemoteRoundFilesToDelete;
    /**
     * Local copies of rounds stored during this listing, handed to AllRoundsRetrievedEvent once
     * fetching ends.
     */
    private ArrayList<File> mLocalRoundFiles;
    /**
     * Last ephemeris state posted; compared before posting so the same sticky state is not posted
     * twice.
     */
    WatchEphemerisState mWatchEphemerisState;

    /**
     * Counts down the wait after the ephemeris update command; onDisconnected cancels it when set.
     */
    CountDownTimer mEphemerisUpdateTimer;
    private Runnable mEphemerisUpdatingRunnable;
    private Handler mEphemerisUpdatingCounterHandler;

    /**
     * Registers on the event bus so onEvent receives ephemeris data updates, and wires
     * DoggerManifest so manifestable files it produces enter this handler's queue.
     */
    public GolfWatchHandler(final WatchDevice watchDevice, final WatchDeviceType golfWatchDeviceType) {

        mWatchDevice = watchDevice;
        mGolfWatchDeviceType = golfWatchDeviceType;
        EventBusHelper.registerSafe(this);

        mDoggerManifest = new DoggerManifest(watchDevice.getContext(), new ManifestFileOperation() {
            @Override
            public void onManifestableFileReceived(ManifestableFile file) {
                Logger.info(TAG, "Received ManifestableFile - number: " + file.getFileTransferNumber().toString(16) + ", type: " + file.getFileType().toString(16));
                addManifestableFileToList(file);

                Logger.info(TAG, "GolfWatchTransferState: " + mGolfWatchTransferState);
                // A new file starts the manifest steps only when both the device and this handler
                // are idle. During a run the file waits in the list and is reached at
                // DELETE_MANIFESTABLE_FILES, or in one more pass at IDLE when it came after that step.
                if (mWatchDevice != null && mWatchDevice.getConnectionState() == BleDeviceConnectionState.IDLE
                        && mGolfWatchTransferState == GolfWatchTransferState.IDLE) {
                    // GETTING_EPHEMERIS_DATE_AGAIN is one step before DELETE_MANIFESTABLE_FILES,
                    // so startNextOperation begins the manifest steps without re-running the sync.
                    mGolfWatchTransferState = GolfWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                    startNextOperation();
                } else {
                    mManifestableFileWaiting = true;
                }

                if (mWatchDevice == null) {
                    Logger.exception(new Exception("WatchDevice is null!"));
                }
            }

            @Override
            public WatchDeviceType getWatchDeviceType() {
                return mGolfWatchDeviceType;
            }

            @Override
            public void onStatusChanged(GolfWatchCourseUpdateState status) {
                postStickyManifestOperationStatus(status);
            }
        });
    }

    /**
     * Request the next operation
     */
    private void startNextOperation() {
        // Advances first and then acts on the new state, so callers that want step X set the state
        // to the step before X.
        Logger.info(TAG, "StartNextOperation CurrentTransferState : " + mGolfWatchTransferState.name());
        moveToNextState();
        Logger.error(TAG, "StartNextOperation MovingToTransferState : " + mGolfWatchTransferState.name());

        switch (mGolfWatchTransferState) {
            case GETTING_MANIFEST_FILE:
                getManifestFile();
                break;
            case GETTING_SCORECARDS_FILE:
                getScorecardsFile();
                break;
            case GETTING_ROUND_FILE_LIST:
                // Cleared before listing, so the counts GolfWatchData keeps start fresh for this
                // run's rounds.
                GolfWatchData.clear();
                getRoundFileList();
                break;
            case GETTING_NEXT_ROUND_FILE:
                getNextRoundFile();
                break;
            case DELETING_NEXT_ROUND_FILE:
                deleteNextRoundFile();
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
            case APPLY_MANIFESTABLE_FILE:
                applyManifestableFile();
                break;
            case IDLE:
                // Reached after APPLY_MANIFESTABLE_FILE, on any call while already IDLE
                // (moveToNextState leaves IDLE unchanged), or when the device is gone.
                if (mWatchDevice != null) {
                    mWatchDevice.setConnectionState(BleDeviceConnectionState.IDLE);
                } else {
                    Logger.error(TAG, "WatchHandler going IDLE because of a disconnect or Watch disconnected when moved to IDLE");
                }
                // The last synced time and TransferFinishedEvent are posted on every arrival at
                // IDLE, including runs cut short by a copy failure or disconnect.
                BleSharedPreferences.updateLastSyncedTime();
                EventBus.getDefault().post(new TransferFinishedEvent());
                Logger.error(TAG, "Watch State is now IDLE");
                // Starts the extra manifest pass for a file that arrived after
                // DELETE_MANIFESTABLE_FILES had already run; deleteManifestableFiles clears the
                // flag, so the pass runs once per arrival.
                if (mManifestableFileWaiting && mWatchDevice != null
                        && mGolfWatchTransferState == GolfWatchTransferState.IDLE) {
                    mGolfWatchTransferState = GolfWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                    startNextOperation();
                }
                break;
            default:
                Logger.error(TAG, "startNextOperation is in default branch. State " + mGolfWatchTransferState.name());
                break;
        }
    }

    /**
     * Moves handler to next state if possible. Also takes into account what is type of connection.
     */
    private void moveToNextState() {
        // Every working state and START advance by one; IDLE falls to default and stays IDLE.
        switch (mGolfWatchTransferState) {
            case GETTING_MANIFEST_FILE:
            case GETTING_SCORECARDS_FILE:
            case GETTING_ROUND_FILE_LIST:
            case GETTING_NEXT_ROUND_FILE:
            case DELETING_NEXT_ROUND_FILE:
            case GETTING_EPHEMERIS_DATE:
            case DELETING_EPHEMERIS:
            case SENDING_EPHEMERIS:
            case UPDATING_EPHEMERIS:
            case GETTING_EPHEMERIS_DATE_AGAIN:
            case DELETE_MANIFESTABLE_FILES:
            case UPLOAD_MANIFESTABLE_FILES:
            case APPLY_MANIFESTABLE_FILE:
            case START:
                // Each step marks the device COMMUNICATING; only the IDLE branch of
                // startNextOperation sets it back to IDLE.
                if (mWatchDevice != null) {
                    mWatchDevice.setConnectionState(BleDeviceConnectionState.COMMUNICATING);
                    mGolfWatchTransferState = mGolfWatchTransferState.next();
                } else {
                    Logger.info(TAG, "Moving to IDLE because of a disconnect");
                    // After onDisconnected clears the device, any pending completion collapses the
                    // run straight to IDLE instead of issuing requests on a null device.
                    mGolfWatchTransferState = GolfWatchTransferState.IDLE;
                }
                break;
            default:
                Logger.info(TAG, "MoveToNextState called on state: " + mGolfWatchTransferState.name());
                break;
        }

        // Mirrors the new state into BleLogging on every call, including when it stays IDLE.
        BleLogging.getInstance().setGolfWatchTransferState(mGolfWatchTransferState);
    }

    @Override
    public void onDeviceInformationReceived() {
        // Folders must exist before round files are copied into the rounds path.
        initGolfWatchFolders();
    }

    public void getManifestFile() {
        Logger.warning(TAG, "Getting Manifest file");

        // The result arrives in onFileReceiveComplete, which matches this type and number and
        // calls onManifestFileReceiveComplete.
        mWatchDevice.getFile(mWatchDevice.getDevicePath(), FileTransferNumber.GOLF_MANIFEST_FILE.uintValue(), FileTransferType.GOLF_MANIFEST.intValue());

        // Sticky, so a screen that subscribes later still sees that an update is in progress.
        postStickyManifestOperationStatus(GolfWatchCourseUpdateState.UPDATING);
    }

    /**
     * Runs whether or not the transfer succeeded; a failed manifest is only logged and the run
     * still advances.
     */
    public void onManifestFileReceiveComplete(final FileTransferObject fileTransferObject) {
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Manifest file retrieved from watch, sending it to DoggerManifest");
            mDoggerManifest.uploadManifestFile(fileTransferObject);
        } else {
            Logger.error(TAG, "Error in getting manifest file from watch. FileTransferStatus is: " + fileTransferObject.getFileTransferStatus());
        }

        // Setting GETTING_SCORECARDS_FILE makes the next step GETTING_ROUND_FILE_LIST, so these
        // models skip the scorecards file; other types stay in GETTING_MANIFEST_FILE and fetch
        // scorecards next.
        if (mGolfWatchDeviceType == WatchDeviceType.GOLF_WATCH_2 || mGolfWatchDeviceType == WatchDeviceType.GOLF_WATCH_3) {
            mGolfWatchTransferState = GolfWatchTransferState.GETTING_SCORECARDS_FILE;
        }

        startNextOperation();
    }

    /**
     * First manifest step; deletes the queue head on the watch before it is uploaded, and
     * onManifestableFileDeleted then advances to UPLOAD_MANIFESTABLE_FILES.
     */
    public void deleteManifestableFiles() {
        // Cleared at the start of the step, so a file added after this point sets it again and
        // triggers the extra pass at IDLE.
        mManifestableFileWaiting = false;
        ManifestableFile file = getFirstItemFromManifestableFileList();

        if (file != null) {
            Logger.info(TAG, "Deleting manifestable file " + file.getFileTransferNumber().toString(16) + ", " + file.getFileType().toString(16));

            mWatchDevice.deleteFile(file.getFileTransferNumber(), file.getFileType());
        } else {
            Logger.info(TAG, "Tried to delete manifestable file but the list was empty. Moving on...");
            // With an empty queue the run moves to UPLOAD_MANIFESTABLE_FILES, which also finds it
            // empty and moves on to APPLY_MANIFESTABLE_FILE.
            startNextOperation();
        }
    }

    /**
     * Advances whatever the delete status, so a file missing on the watch does not stall the
     * upload.
     */
    private void onManifestableFileDeleted(FileTransferObject fileTransferObject) {
        Logger.info(TAG, "Delete of manifestable file resulted in: " + fileTransferObject.getFileTransferStatus() + ". Move on to next step.");
        startNextOperation();
    }

    private void uploadManifestableFiles() {
        ManifestableFile file = getFirstItemFromManifestableFileList();
        if (file != null) {
            // Only UPLOAD_FILE sends data; completion is routed by onFileSendComplete to
            // onManifestableFileUploadCompleted when type and number match the head.
            if (file.getOperation() == ManifestableFileOperation.UPLOAD_FILE) {
                Logger.info(TAG, "Uploading Manifestable file, file transfer number: " + file.getFileTransferNumber().toString(16) + ", file transfer type: "
                        + file.getFileType().toString(16));
                mWatchDevice.getFileTransferService().uploadFile(file.getFile().getAbsolutePath(), file.getFileTransferNumber(), file.getFileType());
            } else {
                // Not uploading this file and skipping to next state
                Logger.info(TAG, "Manifestable file should not be uploaded. Operation: " + file.getOperation());

                // RETAIN_FILE means no change: setting APPLY_MANIFESTABLE_FILE makes the next step
                // IDLE, so the apply command is skipped.
                if (file.getOperation() == ManifestableFileOperation.RETAIN_FILE) {
                    postStickyManifestOperationStatus(GolfWatchCourseUpdateState.NO_UPDATES);

                    mGolfWatchTransferState = GolfWatchTransferState.APPLY_MANIFESTABLE_FILE;
                } else {
                    // Any other operation loops back to DELETE_MANIFESTABLE_FILES to handle the
                    // next queued file.
                    mGolfWatchTransferState = GolfWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                }

                // Removes the head before advancing, so the looped DELETE step sees the next file;
                // the local file is only deleted for UPLOAD_FILE entries.
                removeFirstItemFromManifestableFileList();
                startNextOperation();
            }

        } else {
            Logger.info(TAG, "No more files for Manifest syncing, proceed to IDLE");
            // From UPLOAD_MANIFESTABLE_FILES the next step is APPLY_MANIFESTABLE_FILE.
            startNextOperation();
        }
    }

    /**
     * On success the uploaded head is removed and the run loops to DELETE_MANIFESTABLE_FILES for
     * the next file; on failure the head stays queued and the run moves on to
     * APPLY_MANIFESTABLE_FILE.
     */
    public void onManifestableFileUploadCompleted(final FileTransferObject fileTransferObject) {
        if (fileTransferObject.isTransferOk()) {
            Logger.info(TAG, "Manifestable file uploaded to watch, type: " + fileTransferObject.getFileTransferType().toString(16) + ", number: "
                    + fileTransferObject.getFileTransferNumber().toString(16));

            // Removal also deletes the local copy, since an uploaded entry has operation
            // UPLOAD_FILE.
            if (removeFirstItemFromManifestableFileList()) {
                mGolfWatchTransferState = GolfWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
            }
        }

        startNextOperation();
    }

    /**
     * Called right after the apply command is issued, without waiting for any reply, so
     * UPDATE_COMPLETED is posted as soon as the command is sent.
     */
    private void onManifestableFileUpdated() {
        Logger.info(TAG, "Manifestable file apply command sent");
        postStickyManifestOperationStatus(GolfWatchCourseUpdateState.UPDATE_COMPLETED);
        startNextOperation();
    }

    private void getScorecardsFile() {
        Logger.warning(TAG, "Getting Scorecards file");

        // Completion is matched in onFileReceiveComplete by scorecards type and number and handled
        // by onScorecardsFileReceived.
        mWatchDevice.getFile(mWatchDevice.getDevicePath(), FileTransferNumber.GOLF_SCORECARDS_FILE.uintValue(), FileTransferType.GOLF_SCORECARDS.intValue());

        EventBus.getDefault().post(new ScorecardsGettingEvent());
    }

    private void getRoundFileList() {
        // The first golf watch model has no round listing; jumping to DELETING_NEXT_ROUND_FILE
        // makes the next step GETTING_EPHEMERIS_DATE.
        if (mGolfWatchDeviceType == WatchDeviceType.GOLF_WATCH) {
            Logger.exception(new Throwable("Entered getting round list files for old golf watch!"));
            mGolfWatchTransferState = GolfWatchTransferState.DELETING_NEXT_ROUND_FILE;
            startNextOperation();
            return;
        }

        Logger.warning(TAG, "Getting Rounds file list");

        // Lists files of the rounds type; the result comes back through onFileListComplete, which
        // rebuilds the round lists.
        mWatchDevice.listFiles(FileTransferType.GOLF_ROUNDS.uintValue());

        EventBus.getDefault().post(new RoundListGettingEvent());
    }

    /**
     * Loops without changing state: onRoundFileReceived calls back here, so the state stays
     * GETTING_NEXT_ROUND_FILE, which notifyProgress needs to post round progress.
     */
    private void getNextRoundFile() {
        // An empty list, also the case after a failed listing, reports the local copies gathered
        // so far and moves to DELETING_NEXT_ROUND_FILE.
        if (mRemoteRoundFiles.isEmpty()) {
            EventBus.getDefault().post(new AllRoundsRetrievedEvent(mLocalRoundFiles));
            startNextOperation();
        } else {
            mWatchDevice.getFile(mWatchDevice.getDevicePath(), mRemoteRoundFiles.get(0), FileTransferType.GOLF_ROUNDS.intValue());
            // The head is removed right after the request, so each round is requested once even if
            // its download fails.
            mRemoteRoundFiles.remove(0);

            EventBus.getDefault().post(new RoundGettingEvent());
        }
    }

    /**
     * Same self-loop as fetching: onRoundFileDeleteComplete calls back here until the list
     * empties, then the run moves to GETTING_EPHEMERIS_DATE.
     */
    private void deleteNextRoundFile() {
        if (mRemoteRoundFilesToDelete.isEmpty()) {
            startNextOperation();
        } else {
            mWatchDevice.deleteFile(mRemoteRoundFilesToDelete.get(0), FileTransferType.GOLF_ROUNDS.uintValue());
            mRemoteRoundFilesToDelete.remove(0);
        }
    }

    @Override
    public void sendNotification(NotificationWrapper notification) {
        // not used
    }

    @Override
    public void sendMockWorkout(String mockWorkoutPath) {
        // not used
    }

    @Override
    public void onSetTimeCommandCompleted(boolean success) {
        // not used
    }

    /**
     * Posts the received scorecards and moves on to the next state.
     *
     * @param fileTransferObject contains information about the received file.
     */
    private void onScorecardsFileReceived(FileTransferObject fileTransferObject) {
        EventBus.getDefault().post(new ScorecardsRetrievedEvent(fileTransferObject));

        // For the first golf watch model, DELETING_NEXT_ROUND_FILE makes the next step
        // GETTING_EPHEMERIS_DATE, skipping the round listing.
        if (mGolfWatchDeviceType == WatchDeviceType.GOLF_WATCH) {
            mGolfWatchTransferState = GolfWatchTransferState.DELETING_NEXT_ROUND_FILE;
        }

        startNextOperation();
    }

    /**
     * Copies a received round file to storage and requests the next one.
     *
     * @param fileTransferObject contains information about the received file.
     */
    private void onRoundFileReceived(FileTransferObject fileTransferObject) {
        if (fileTransferObject.isTransferOk()) {

            try {
                // Stores the round under the serial number's rounds folder with its cache file
                // name.
                File scorecard = new File(PathUtil.getGolferRoundPath(mWatchDevice.getWatchSerialNumber()), fileTransferObject.getFile().getName());

                // A failed copy ends the whole run: setting IDLE makes startNextOperation take the
                // IDLE branch, and rounds not yet fetched are neither fetched nor deleted.
                boolean copied = DiskUtils.copyFile(fileTransferObject.getFile(), scorecard);
                if (!copied) {
                    Logger.error(TAG, "Failed to copy file with workout from cache to storage, ending further transfer");
                    mGolfWatchTransferState = GolfWatchTransferState.IDLE;
                    startNextOperation();
                    return;
                } else {
                    // The cache copy is removed and the transfer object is repointed at the stored
                    // file before it is posted, so listeners read the stored copy.
                    fileTransferObject.getFile().delete();
                    fileTransferObject.setFile(scorecard);
                    mLocalRoundFiles.add(fileTransferObject.getFile());
                    GolfWatchData.incrementCurrentScorecardCountFromWatch();

                    EventBus.getDefault().post(new RoundRetrievedEvent(fileTransferObject));
                }
            } catch (ExternalStorageNotAvailableException e) {
                // Without storage this round stays on the watch, and the loop continues with the
                // next one.
                Logger.error(TAG, "External storage not available");
                // UnsignedInteger is an object, so this is ArrayList.remove(Object), removing the
                // matching round number rather than an index.
                mRemoteRoundFilesToDelete.remove(fileTransferObject.getFileTransferNumber());
            }
        } else {
            // A failed download keeps the round on the watch by dropping it from the delete list.
            mRemoteRoundFilesToDelete.remove(fileTransferObject.getFileTransferNumber());
        }

        // Continues the fetch loop directly, keeping the current state.
        getNextRoundFile();
    }

    /**
     * Continues deleting the remaining round files.
     *
     * @param fileTransferObject contains information about the deleted file.
     */
    private void onRoundFileDeleteComplete(FileTransferObject fileTransferObject) {
        deleteNextRoundFile();
    }

    /**
     * Reads the last sticky course update status to decide whether the maps are applied; a missing
     * sticky value counts as no error.
     */
    public void applyManifestableFile() {
        GolfWatchCourseUpdateState currentCourseUpdateState = EventBus.getDefault().getStickyEvent(GolfWatchCourseUpdateState.class);

        /*
         * If any of the below explicit errors happened on the golf maps update, applying the maps is skipped.
         */
        if (currentCourseUpdateState == GolfWatchCourseUpdateState.UNAUTHORIZED ||
                currentCourseUpdateState == GolfWatchCourseUpdateState.GENERAL_NETWORK_ERROR ||
                currentCourseUpdateState == GolfWatchCourseUpdateState.WAITING_FOR_CONNECTION) {
            // Skips the apply command; from APPLY_MANIFESTABLE_FILE the next step is IDLE.
            startNextOperation();
        } else {
            mWatchDevice.getFileTransferService().updateGolfMaps();
            onManifestableFileUpdated();
        }
    }

    public void sendEphemeris() {
        Logger.info(TAG, "Uploading ephemeris");
        // Without a local ephemeris file nothing is uploaded and the run moves straight to
        // UPDATING_EPHEMERIS.
        if (EphemerisData.getInstance().getEphemerisDataFile() == null || !EphemerisData.getInstance().getEphemerisDataFile().exists()) {
            Logger.error(TAG, "EPHEMERIS IS NULL!!!");
            startNextOperation();
        } else {
            // Completion arrives in onFileSendComplete, which matches the ephemeris type and
            // number.
            mWatchDevice.getFileTransferService().uploadFile(EphemerisData.getInstance().getGpsFilePath(), FileTransferNumber.EPHEMERIS.uintValue(), FileTransferType.EPHEMERIS.uintValue());

            postEphemerisStateUpdate();
        }
    }

    /**
     * Called when the ephemeris upload finished; moves on regardless of the result.
     *
     * @param fileTransferObject contains information about the sent file.
     */
    private void onEphemerisFileSendComplete(FileTransferObject fileTransferObject) {
        // Advances to UPDATING_EPHEMERIS whether or not the upload succeeded.
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Ephemeris sent to watch");
        } else {
            Logger.error(TAG, "Ephemeris sending failed. File : " + fileTransferObject.getFileTransferNumber().intValue() + " Status: "
                    + fileTransferObject.getFileTransferStatus().name() + " Proceeding further as it's ok...");
        }
        startNextOperation();
    }

    /**
     * Requests the device information file from the watch, which carries the ephemeris date.
     */
    public void getEphemerisDate() {
        Logger.warning(TAG, "Getting ephemeris date from watch");

        // Posted on every call, both ephemeris date passes and the one started by onEvent.
        EventBus.getDefault().post(new RoundsRetrievedEvent());

        // Device information is fetched each time; onFileReceiveComplete routes it to
        // onEphemerisDateReceiveComplete by type and number.
        mWatchDevice.getFile(mWatchDevice.getDevicePath(), FileTransferNumber.DEVICE_INFORMATION.uintValue(), FileTransferType.DEVICE_INFORMATION.intValue());
    }

    /**
     * We are reading the date of the GPS ephemeris file from the watch. If the ephemeris we are currently carrying
     * is not more than two hours newer, the watch is up to date and the delete and upload steps are skipped.
     * <p/>
     * This method will set the new target state
     *
     * @param fileTransferObject contains information about the received file.
     */
    public void onEphemerisDateReceiveComplete(FileTransferObject fileTransferObject) {
        // When entered from GETTING_EPHEMERIS_DATE_AGAIN, every outcome leads to
        // DELETE_MANIFESTABLE_FILES, so the second pass only refreshes the date and the posted
        // state; only the first pass can choose the delete and upload path.
        if (fileTransferObject.isTransferOk()) {
            FileHandler fileHandler = FileHandler.createFileReader(fileTransferObject.getFile());

            byte[] bytes = fileHandler.getFileBytes();
            // The date is parsed from the device information bytes; a null result keeps the
            // previous mEphemerisDate.
            Date watchEphemerisDate = EphemerisDataHelper.getWatchStartDate(bytes);

            if (watchEphemerisDate != null) {
                mEphemerisDate = watchEphemerisDate;

                Logger.error(TAG, "Start date for watch ephemeris is : " + watchEphemerisDate.toString());

                if (EphemerisData.getInstance().getGpsValidFromDate() != null) {
                    // This is the ms by which our ephemeris start is newer than the watch's.
                    // The threshold is two hours (7,200,000 ms). A watch copy newer than ours gives
                    // a negative value and also counts as current.
                    if (
                            EphemerisData.getInstance().getGpsValidFromDate().getTime() - mEphemerisDate.getTime() < EphemerisData.DEFAULT_HOURS_THRESHOLD_FOR_WATCH_EPHEMERIS) {
                        Logger.info(TAG, "Ephemeris data from watch is up to date");
                        Logger.info(TAG, "Moving to update");
                        // GETTING_EPHEMERIS_DATE_AGAIN makes the next step
                        // DELETE_MANIFESTABLE_FILES, skipping delete, send and update.
                        mGolfWatchTransferState = GolfWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                    } else {
                        Logger.info(TAG, "Watch ephemeris expired. Delete and upload new.");
                    }
                } else {
                    Logger.warning(TAG, "EphemerisData not downloaded, move to idle.");
                    // With no local ephemeris there is nothing to send, so the ephemeris steps are
                    // skipped the same way.
                    mGolfWatchTransferState = GolfWatchTransferState.GETTING_EPHEMERIS_DATE_AGAIN;
                }
            } else {
                // An unreadable date leaves the state unchanged, so the run continues to
                // DELETING_EPHEMERIS.
                Logger.error(TAG, "Can't create date from watch ephemeris. Deleting and uploading new.");
            }
        } else {
            // A failed fetch also leaves the state unchanged and continues to DELETING_EPHEMERIS.
            Logger.error(TAG, "Error downloading ephemeris from watch");
        }
        // Posts the ephemeris state before advancing, while the state still reflects the date
        // step.
        postEphemerisStateUpdate();
        startNextOperation();
    }

    /**
     * Command Golf Watch to delete its ephemeris file
     */
    public void deleteEphemeris() {
        Logger.warning(TAG, "Deleting ephemeris");

        // The result comes back in onFileDeleteComplete, matched by ephemeris type and number.
        mWatchDevice.deleteFile(FileTransferNumber.EPHEMERIS.uintValue(), FileTransferType.EPHEMERIS.uintValue());
    }

    /**
     * A failed delete does not stop the upload; the run advances to SENDING_EPHEMERIS either way.
     */
    private void onEphemerisFileDeleteComplete(FileTransferObject fileTransferObject) {
        if (fileTransferObject.isTransferOk()) {
            Logger.error(TAG, "Ephemeris file deleted");
        } else {
            Logger.error(TAG, "Ephemeris deletion failed. File : " + fileTransferObject.getFileTransferNumber().intValue() + " Status: "
                    + fileTransferObject.getFileTransferStatus().name());
            Logger.error(TAG, "Proceeding further as it's ok...");
        }

        startNextOperation();
    }

    @Override
    public void onFileReceiveComplete(FileTransferObject fileTransferObject) {
        // Device information, manifest and scorecards match on both type and number; rounds match
        // on type alone, since their numbers vary.
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.DEVICE_INFORMATION.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.DEVICE_INFORMATION.uintValue())) {
            onEphemerisDateReceiveComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.GOLF_MANIFEST.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.GOLF_MANIFEST_FILE.uintValue())) {
            onManifestFileReceiveComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.GOLF_SCORECARDS.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.GOLF_SCORECARDS_FILE.uintValue())) {
            onScorecardsFileReceived(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.GOLF_ROUNDS.uintValue())) {
            // A received file matching none of these types is ignored and the run does not
            // advance.
            onRoundFileReceived(fileTransferObject);
        }
    }

    @Override
    public void onFileSendComplete(FileTransferObject fileTransferObject) {
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.EPHEMERIS.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.EPHEMERIS.uintValue())) {
            onEphemerisFileSendComplete(fileTransferObject);
        } else {
            // it has to be manifestable file otherwise we ignore
            ManifestableFile firstItem = getFirstItemFromManifestableFileList();
            // Any other send completes a manifestable upload only if it matches the queue head; a
            // send that matches nothing is dropped and the run waits.
            if (firstItem != null && fileTransferObject.getFileTransferType().equals(firstItem.getFileType())
                    && fileTransferObject.getFileTransferNumber().equals(firstItem.getFileTransferNumber())) {
                onManifestableFileUploadCompleted(fileTransferObject);
            }
        }
    }

    @Override
    public void onFileDeleteComplete(FileTransferObject fileTransferObject) {
        // Round deletes match by type alone and continue the delete loop.
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.GOLF_ROUNDS.uintValue())) {
            onRoundFileDeleteComplete(fileTransferObject);
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.EPHEMERIS.uintValue())
                && fileTransferObject.getFileTransferNumber().equals(FileTransferNumber.EPHEMERIS.uintValue())) {
            onEphemerisFileDeleteComplete(fileTransferObject);
        } else {
            // it has to be manifestable file otherwise we ignore
            ManifestableFile firstItem = getFirstItemFromManifestableFileList();
            // Manifestable deletes match the queue head, as for uploads.
            if (firstItem != null && fileTransferObject.getFileTransferType().equals(firstItem.getFileType())
                    && fileTransferObject.getFileTransferNumber().equals(firstItem.getFileTransferNumber())) {
                onManifestableFileDeleted(fileTransferObject);
            }
        }
    }

    /**
     * Runs after the GETTING_ROUND_FILE_LIST request; startNextOperation then moves to
     * GETTING_NEXT_ROUND_FILE.
     */
    @Override
    public void onFileListComplete(FileListObject fileListObject) {
        // The lists are rebuilt for each listing. On failure they stay empty and the run still
        // advances to GETTING_NEXT_ROUND_FILE.
        mRemoteRoundFiles = new ArrayList<>(0);
        mRemoteRoundFilesToDelete = new ArrayList<>(0);
        mLocalRoundFiles = new ArrayList<>(0);

        if (fileListObject.isTransferOk()) {
            ArrayList<UnsignedInteger> remoteEntries = fileListObject.getFileList();

            if (remoteEntries != null) {
                for (UnsignedInteger item : remoteEntries) {
                    // Only entries whose value is at least 16 are treated as rounds: a listing of
                    // 3, 16 and 17 keeps 16 and 17, and the initial count becomes 2.
                    if (item.intValue() >= 16) {
                        mRemoteRoundFiles.add(item);
                        mRemoteRoundFilesToDelete.add(item);
                    }
                }
            }

            // The count is taken from the filtered list, before any fetch consumes it.
            GolfWatchData.setScorecardListInitialCount(mRemoteRoundFiles.size());

            EventBus.getDefault().post(new RoundListEvent());

            Logger.info(TAG, "List has " + mRemoteRoundFiles.size() + " scorecards.");
        }

        startNextOperation();
    }

    @Override
    public void notifyProgress(UnsignedInteger fileTransferNumber, UnsignedInteger fileTransferType, int downloadedBytes, int length,
            AbstractFileTransferGattService.FileTransferProgressType progressType) {
        // Progress is dropped once the device is gone, disconnecting or no watch address is
        // stored.
        if (mWatchDevice != null && mWatchDevice.getWatchTransferState() != WatchDeviceTransferState.DISCONNECTED
                && mWatchDevice.getWatchTransferState() != WatchDeviceTransferState.DISCONNECTING && BleSharedPreferences.getCurrentWatchAddress() != null) {
            FileTransferProgressObject fileTransferProgress = new FileTransferProgressObject();
            fileTransferProgress.setDownloadedBytes(downloadedBytes);
            fileTransferProgress.setLength(length);

            if (mGolfWatchTransferState == GolfWatchTransferState.GETTING_NEXT_ROUND_FILE) {
                EventBus.getDefault().post(new RoundProgressEvent(fileTransferProgress));
            }

            if (mGolfWatchTransferState == GolfWatchTransferState.SENDING_EPHEMERIS) {
                // Halving the downloaded bytes keeps the upload in the lower half of the scale,
                // since the update countdown afterwards reports 50 to 100.
                fileTransferProgress.setDownloadedBytes(downloadedBytes / 2);
                fileTransferProgress.setFileType(FileTransferProgressObject.FileType.EPHEMERIS_UPLOAD);
                EventBus.getDefault().postSticky(new EphemerisProgressEvent(fileTransferProgress.getProgress()));
            } else if (mGolfWatchTransferState == GolfWatchTransferState.UPLOAD_MANIFESTABLE_FILES) {
                // Course update progress is also stored in SportsWatchData before the event is
                // posted.
                SportsWatchData.setGolfCourseUpdateProgress(fileTransferProgress.getProgress());
                fileTransferProgress.setFileType(FileTransferProgressObject.FileType.MANIFESTABLE_FILE_UPLOAD);
                EventBus.getDefault().post(new ManifestableFileProgressEvent(fileTransferProgress));
            }
        } else {
            Logger.warning(TAG, "Notifying while disconnected. Ignore...");
        }
    }

    @Override
    public void onDisconnected() {
        Logger.debug(TAG, "onDisconnected:" + this);

        // Clearing the device makes any later completion drop into IDLE through moveToNextState
        // instead of issuing requests.
        mWatchDevice = null;
        EventBusHelper.unregisterSafe(this);

        // Stops the update countdown so its onFinish does not advance a run on a disconnected
        // watch.
        if (mEphemerisUpdateTimer != null) {
            mEphemerisUpdateTimer.cancel();
            Logger.debug(TAG, "Ephemeris timer cancelled.");
        }

        // Set and posted directly, bypassing the change check in postEphemerisStateUpdate.
        mWatchEphemerisState = WatchEphemerisState.DISCONNECTED;
        EventBus.getDefault().postSticky(WatchEphemerisState.DISCONNECTED);
    }

    @Override
    public void onCancelFileTransferComplete() {
        // do nothing currently
    }

    @Override
    public WatchDeviceType getWatchDeviceType() {
        return mGolfWatchDeviceType;
    }

    /**
     * Synchronized on this, the same monitor as the manifestable list helpers.
     */
    @Override
    public synchronized void doWork(boolean preferencesRetrieved) {
        // A run starts only from no state, START or IDLE; a call while a run is in a working state
        // is logged and ignored.
        if (mGolfWatchTransferState == null || mGolfWatchTransferState == GolfWatchTransferState.START
                || mGolfWatchTransferState == GolfWatchTransferState.IDLE) {
            mGolfWatchTransferState = GolfWatchTransferState.START;
            startNextOperation();
        } else {
            Logger.debug(TAG, "doWork stopped because of unexpected mGolfWatchTransferState " + mGolfWatchTransferState);
        }
    }

    /**
     * Creating of folders for Golf watch
     */
    private void initGolfWatchFolders() {
        File deviceFolder = new File(mWatchDevice.getDevicePath());

        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // tells them apart.
        if (!deviceFolder.mkdirs() && !deviceFolder.isDirectory()) {
            Logger.error(TAG, "Error creating device folder!!!");
        } else {
            Logger.info(TAG, "Device folder initialised.");
        }
        try {
            File roundsFolder = new File(PathUtil.getGolferRoundPath(mWatchDevice.getWatchSerialNumber()));

            if (!roundsFolder.mkdirs() && !roundsFolder.isDirectory()) {
                Logger.error(TAG, "Error creating workouts folder!!!");
            } else {
                Logger.info(TAG, "Workouts folder initialised.");
            }
        } catch (ExternalStorageNotAvailableException e) {
            Logger.error(TAG, "External storage not available.");
        }
    }

    /**
     * Safely adds a ManifestableFile item to the list
     *
     * @param file File to add to the list
     */
    private void addManifestableFileToList(ManifestableFile file) {
        synchronized (this) {
            // The list is created lazily on the first file, so the readers below check for null.
            if (mManifestableFiles == null) {
                mManifestableFiles = new ArrayList<>();
            }

            mManifestableFiles.add(file);
        }
    }

    /**
     * Safely removes the first element in the ManifestableFile list
     *
     * @return True if file was removed, false if not
     */
    private boolean removeFirstItemFromManifestableFileList() {
        synchronized (this) {
            boolean removed = false;

            if (mManifestableFiles != null && mManifestableFiles.size() > 0) {
                ManifestableFile file = mManifestableFiles.get(0);

                // Only UPLOAD_FILE entries own a local file to delete; other operations leave
                // their file untouched.
                if (file.getOperation() == ManifestableFileOperation.UPLOAD_FILE) {
                    file.getFile().delete();
                }

                mManifestableFiles.remove(0);
                removed = true;
            }

            // False when the list is null or empty, which onManifestableFileUploadCompleted uses
            // to decide whether to loop back.
            return removed;
        }
    }

    /**
     * Safely gets the first element in the ManifestableFile list
     *
     * @return The first ManifestableFile in the list, null if empty
     */
    private ManifestableFile getFirstItemFromManifestableFileList() {
        // Returns the head without removing it; completion handlers use it to match type and
        // number.
        synchronized (this) {
            ManifestableFile file = null;

            if (mManifestableFiles != null && mManifestableFiles.size() > 0) {
                file = mManifestableFiles.get(0);
            }

            return file;
        }
    }

    /**
     * Sends a command to the watch that tells it to update the golf ephemeris.
     */
    private void updateEphemeris() {
        mWatchDevice.getFileTransferService().updateEphemeris();
        postEphemerisStateUpdate();
        // Starts the wait right after the command; the wait, not a watch reply, decides when
        // UPDATING_EPHEMERIS ends.
        onEphemerisUpdate();
    }

    /**
     * Waits 40 seconds on the main looper, posting progress, before moving on to the next operation.
     * Don't call Thread.sleep(SOMETHING) ever... or you will block updating events from BLE Layer.
     */
    @Override
    public void onEphemerisUpdate() {
        Logger.error(TAG, "onEphemerisUpdate");

        // The timer is created inside a runnable posted to the main looper, so it is built on the
        // main thread and its ticks are delivered there.
        mEphemerisUpdatingCounterHandler = new Handler(Looper.getMainLooper());
        mEphemerisUpdatingRunnable = new Runnable() {
            @Override
            public void run() {
                // Ticks every 250 ms over 40,000 ms, so about 160 ticks in total.
                mEphemerisUpdateTimer = new CountDownTimer(GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS, 250) {
                    int previousMillisUntilFinishedPercentage = 0;

                    public void onTick(long millisUntilFinished) {
                        final float diff = GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS - millisUntilFinished;
                        // Elapsed share of the wait: with 30,000 ms left, 10,000 ms have passed,
                        // which is 25 percent.
                        final float percentageLeft = (diff / GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS) * 100;

                        int percentage = Math.round(percentageLeft);
                        // Maps 0 to 100 onto 50 to 100 with integer halving: 25 percent gives 12 +
                        // 50 = 62. The value moves only every 2 percent (800 ms), so most ticks
                        // repeat it and are not posted.
                        if ((percentage / 2) + 50 == previousMillisUntilFinishedPercentage) {
                            Logger.warning(TAG, "Ephemeris progress same as before, not sending update");
                        } else {
                            // Normalize percentage to 50-100%
                            previousMillisUntilFinishedPercentage = (percentage / 2) + 50;
                            Logger.warning(TAG, "Ephemeris progress : " + previousMillisUntilFinishedPercentage + "Sending ephemeris progress update.");
                            EventBus.getDefault().postSticky(new EphemerisProgressEvent(previousMillisUntilFinishedPercentage));
                        }
                    }

                    public void onFinish() {
                        Logger.error(TAG, GPS_EPHEMERIS_UPDATE_TIME_MILLISECONDS / 1000 + " seconds of ephemeris update passed.");
                        // From UPDATING_EPHEMERIS the next step is GETTING_EPHEMERIS_DATE_AGAIN,
                        // which re-reads the watch's ephemeris date.
                        startNextOperation();
                    }
                }.start();
            }
        };

        mEphemerisUpdatingCounterHandler.post(mEphemerisUpdatingRunnable);
    }

    /**
     * Works out the ephemeris state from the connection, the current step, any pending GPS
     * download and a comparison of the two start dates, then posts it sticky only if it changed.
     */
    private void postEphemerisStateUpdate() {
        WatchEphemerisState watchEphemerisStateToSet = null;
        // A missing device or a DISCONNECTED transfer state wins over every other result.
        if (mWatchDevice == null || mWatchDevice.getWatchTransferState() == WatchDeviceTransferState.DISCONNECTED) {
            watchEphemerisStateToSet = WatchEphemerisState.DISCONNECTED;
        } else if (mGolfWatchTransferState == GolfWatchTransferState.SENDING_EPHEMERIS) {
            watchEphemerisStateToSet = WatchEphemerisState.SENDING_TO_WATCH;
        } else if (mGolfWatchTransferState == GolfWatchTransferState.UPDATING_EPHEMERIS) {
            watchEphemerisStateToSet = WatchEphemerisState.UPDATING;
        }

        // A pending GPS download overrides every other ephemeris state except a disconnect.
        if (watchEphemerisStateToSet == WatchEphemerisState.DISCONNECTED) {
            // A pending GPS download wins next; otherwise each remaining branch assigns a state,
            // so the value posted below is never null.
            Logger.info(TAG, "Watch disconnected, keeping ephemeris state DISCONNECTED");
        } else if (EphemerisData.getInstance().isGpsDownloadPending()) {
            watchEphemerisStateToSet = WatchEphemerisState.DOWNLOAD_REQUIRED;
        } else {
            if (mEphemerisDate == null) {
                if (mGolfWatchTransferState == GolfWatchTransferState.SENDING_EPHEMERIS) {
                    watchEphemerisStateToSet = WatchEphemerisState.SENDING_TO_WATCH;
                } else if (mGolfWatchTransferState == GolfWatchTransferState.UPDATING_EPHEMERIS) {
                    watchEphemerisStateToSet = WatchEphemerisState.UPDATING;
                } else {
                    watchEphemerisStateToSet = WatchEphemerisState.WATCH_NOT_UP_TO_DATE;
                }
            } else {
                if (EphemerisData.getInstance().getGpsValidFromDate() == null) {
                    watchEphemerisStateToSet = WatchEphemerisState.DOWNLOAD_REQUIRED;
                } else {
                    // Same test as onEphemerisDateReceiveComplete: ours starting 10:00 against the
                    // watch's 09:00 differs by 3,600,000 ms, which is below the two-hour
                    // threshold, giving WATCH_UP_TO_DATE.
                    if (EphemerisData.getInstance().getGpsValidFromDate().getTime() - mEphemerisDate.getTime() < EphemerisData.DEFAULT_HOURS_THRESHOLD_FOR_WATCH_EPHEMERIS) {
                        watchEphemerisStateToSet = WatchEphemerisState.WATCH_UP_TO_DATE;
                    } else {
                        if (mGolfWatchTransferState == GolfWatchTransferState.SENDING_EPHEMERIS) {
                            watchEphemerisStateToSet = WatchEphemerisState.SENDING_TO_WATCH;
                        } else if (mGolfWatchTransferState == GolfWatchTransferState.UPDATING_EPHEMERIS) {
                            watchEphemerisStateToSet = WatchEphemerisState.UPDATING;
                        } else {
                            watchEphemerisStateToSet = WatchEphemerisState.WATCH_NOT_UP_TO_DATE;
                        }
                    }
                }
            }
        }

        // mWatchEphemerisState starts null, so the first call always posts.
        if (mWatchEphemerisState != watchEphemerisStateToSet) {
            mWatchEphemerisState = watchEphemerisStateToSet;
            Logger.info(TAG, "SportsWatch EphemerisState is now: " + mWatchEphemerisState.name());
            EventBus.getDefault().postSticky(mWatchEphemerisState);
        }
    }

    /**
     * Course update status is posted sticky, so applyManifestableFile can read the latest value
     * back from the bus.
     */
    private void postStickyManifestOperationStatus(GolfWatchCourseUpdateState status) {
        EventBus.getDefault().postSticky(status);
    }

    /**
     * EventBus delivers EphemerisDataUpdateState posts here while this handler is registered, so
     * freshly downloaded ephemeris is pushed to an idle watch.
     */
    public void onEvent(EphemerisDataUpdateState state) {
        if (state == EphemerisDataUpdateState.UPDATED && mWatchDevice.getConnectionState() == BleDeviceConnectionState.IDLE) {
            if (mGolfWatchTransferState != null && mGolfWatchTransferState == GolfWatchTransferState.IDLE) {

                // Sets the state and calls getEphemerisDate directly, without moveToNextState, so
                // the run continues from the ephemeris date step through the normal completions.
                mGolfWatchTransferState = GolfWatchTransferState.GETTING_EPHEMERIS_DATE;
                getEphemerisDate();
            }
        }
    }

    /**
     * Manifest status from golf watch
     */
    public enum GolfWatchCourseUpdateState {
        /**
         * Posted sticky by the manifest steps and DoggerManifest; UNAUTHORIZED,
         * GENERAL_NETWORK_ERROR and WAITING_FOR_CONNECTION make applyManifestableFile skip the
         * apply command.
         */
        UPDATING, UPDATE_COMPLETED, NO_UPDATES, WAITING_FOR_CONNECTION, UNAUTHORIZED, GENERAL_NETWORK_ERROR, DISCONNECTED
    }
}
