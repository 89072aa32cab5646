/*
 * Uploads mock workout files to a connected watch through a short state machine: START, then
 * listing the watch's workout files, then uploading, then IDLE. sendMockFile(String) starts at
 * once when idle and otherwise queues the path. Each step is advanced by startNextOperation,
 * driven by onFileListComplete and onFileSendComplete. The list step picks a file number one above
 * the highest found, and reaching IDLE starts the next queued path. A static callback shared by
 * every instance receives results, and while it is null no step runs.
 */
package com.obsatro.ble.device;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.event.workout.WorkoutListEvent;
import com.obsatro.ble.device.event.workout.WorkoutSentEvent;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is used when sending a mock workout file to the watch.
 *
 * While sending it goes from one state to another:
 * Start -> List_Workouts -> Sending_Mock_File -> Idle
 */
public class MockWorkoutSender {

    /**
     * Tag used for logging.
     */
    private static final String TAG = MockWorkoutSender.class.getSimpleName();
    /**
     * Error codes passed to fileTestError; in this class only ERROR_LISTING_FILES and
     * ERROR_SENDING_FILE_FAILED are reported.
     */
    public static final int ERROR_NO_CONNECTIVITY_NET = 1;
    public static final int ERROR_NO_CONNECTIVITY_BLE = 2;
    public static final int ERROR_TIMEOUT_LIST_FILES = 3;
    public static final int ERROR_TIMEOUT_FILE_SENT = 4;
    public static final int ERROR_SENDING_FILE_FAILED = 5;
    public static final int ERROR_DOWNLOADING_FILE_FAILED = 6;
    public static final int ERROR_LISTING_FILES = 7;
    public static final int ERROR_TEST_QUEUED = 8;
    public static final int ERROR_UNKNOWN = 9;

    WatchDevice mWatchDevice;

    /**
     * Paths waiting while a send is in progress, taken first in first out by setIdleState.
     */
    private Queue<String> mMockFilesQueue;

    public enum MockWorkoutTransferState {
        START,LIST_WORKOUTS, SENDING_MOCK_FILE, IDLE;

        // cached the enum ordinal
        private int value = ordinal();

        /**
         * Steps by ordinal, so the declared order sets the sequence; IDLE, the last constant, runs
         * past the array, and the catch keeps it at IDLE.
         */
        public MockWorkoutTransferState next() {
            MockWorkoutTransferState nextState;
            try {
                nextState = values()[value + 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                // went past the end, stay on the last state
                nextState = values()[values().length - 1];
            }
            return nextState;
        }
    }

    /**
     * Current sending state
     */
    MockWorkoutTransferState mMockFileTransferState;

    public interface  IProductionTestCallback {

        void fileReady(String filePath);

        void fileUploadedToWatch();

        void fileTestError(int errorCode, String errorMessage);
    }

    /**
     * Static, so one callback is shared by all senders; while it is null, startNextOperation
     * returns at once and the state machine stays where it is.
     */
    private static IProductionTestCallback mTestCallback;

    public static void setProductionTestCallback(IProductionTestCallback callback) {
        mTestCallback = callback;
    }

    /**
     * Constructor of {@link MockWorkoutSender}.
     *
     * @param watchDevice The watch device this sender is used for
     */
    public MockWorkoutSender(WatchDevice watchDevice) {
        this.mWatchDevice = watchDevice;
        mMockFilesQueue = new ConcurrentLinkedQueue<String>();
        // Starting in IDLE lets the first sendMockFile call begin sending at once.
        mMockFileTransferState = MockWorkoutTransferState.IDLE;
    }

    /**
     * Perform production test.
     */
    private void startNextOperation() {

        // With no callback the state is left unchanged, for example at START, so later
        // sendMockFile calls only queue their paths.
        if (mTestCallback == null) {
            return;
        }

        Logger.debug(TAG, "PerformTest: StartNextOperation CurrentTransferState : " + this.mMockFileTransferState.name());
        // Advancing first means the switch runs the step for the new state: START becomes
        // LIST_WORKOUTS and lists files, LIST_WORKOUTS becomes SENDING_MOCK_FILE and uploads, and
        // SENDING_MOCK_FILE becomes IDLE.
        moveToNextState();
        Logger.debug(TAG, "PerformTest: StartNextOperation MovingToTransferState : " + this.mMockFileTransferState.name());

        switch (mMockFileTransferState) {
            case LIST_WORKOUTS:
                listWorkouts();
                break;
            case SENDING_MOCK_FILE:
                sendMockFile();
                break;
            // Also reached when called in IDLE, since moveToNextState leaves IDLE unchanged; that
            // dequeues another path if one is waiting.
            case IDLE:
                setIdleState();
                break;
            default:
                Logger.error(TAG, "PerformTest: startNextOperation is in default state " + this.mMockFileTransferState.name());
                break;
        }
    }

    private void setIdleState() {
        //Indicate the state of the watch device as IDLE after sending the file
        mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.IDLE);
        // Each finished send pulls at most one queued path, which restarts the cycle at START, so
        // queued files go out one at a time.
        if (!mMockFilesQueue.isEmpty()) {
            String mockFilePath = mMockFilesQueue.peek();
            mMockFilesQueue.remove();
            startMockFileSending(mockFilePath);
        }
    }

    /**
     * Moves the sending state to the next state based on the current state.
     *
     * This method should be called before starting the next operation
     */
    private void moveToNextState() {
        switch (mMockFileTransferState) {
            case START:
            case LIST_WORKOUTS:
            case SENDING_MOCK_FILE:
                // The watch is marked COMMUNICATING on every step before IDLE and is set back to
                // IDLE in setIdleState.
                mWatchDevice.setConnectionState(BleDevice.BleDeviceConnectionState.COMMUNICATING);
                mMockFileTransferState = mMockFileTransferState.next();
                break;
            case IDLE:
            default:
                Logger.info(TAG, "PerformTest: MoveToNextState called on state: " + this.mMockFileTransferState.name());
                break;
        }
    }

    /**
     * Entry method for the MockWorkoutSender class.
     *
     * Sends a mock file to the watch, or queues it while another one is being sent
     */
    public void sendMockFile(String mockFilePath) {
        if (mMockFileTransferState == MockWorkoutTransferState.IDLE) {
            startMockFileSending(mockFilePath);
        } else {
            mMockFilesQueue.add(mockFilePath);
        }
    }

    private void startMockFileSending(String mockFilePath) {
        //The process of going through this state is: LIST files -> Send file -> Idle

        mMockFileTransferState = MockWorkoutTransferState.START;
        // Stored for the later upload step, which reads it after the list reply.
        mMockFilePath = mockFilePath;
        startNextOperation();
    }

    public void onDisconnected() {
        Logger.debug(TAG, "PerformTest: onDisconnected:" + this);
        mWatchDevice = null;
        // Posted sticky, so subscribers that register later still receive the DISCONNECTED
        // ephemeris state.
        EventBus.getDefault().postSticky(WatchDevice.WatchEphemerisState.DISCONNECTED);
    }

    private void listWorkouts() {
        Logger.debug(TAG, "PerformTest: Listing workouts");
        listFiles(FileTransferType.WORKOUT);
    }

    private void listFiles(FileTransferType fileTransferType) {
        // The state machine waits in LIST_WORKOUTS until onFileListComplete is called with the
        // result.
        mWatchDevice.getFileTransferService().listFiles(fileTransferType.intValue());
    }

    private void onListWorkoutsComplete(FileListObject fileListObject) {
        if (fileListObject.isTransferOk()) {
            if (fileListObject.getFileType().equals(FileTransferType.WORKOUT.uintValue())) {
                Logger.debug(TAG, "PerformTest: Workouts list received. Found: " + fileListObject.getFileList().size());

                // Finds the highest number by comparing intValue; for example, files 3, 7 and 5
                // give 7, so the upload uses 8.
                UnsignedInteger largestFileNumber = UnsignedInteger.ZERO;
                for (UnsignedInteger fileNumber : fileListObject.getFileList()) {
                    if (largestFileNumber.intValue() < fileNumber.intValue()) {
                        largestFileNumber = fileNumber;
                    }
                }
                Logger.debug(TAG, "PerformTest: Service current highest: " + largestFileNumber.toString(16));

                // An empty list gives number zero rather than one above ZERO; a list of another
                // file type also gives zero.
                if (fileListObject.getFileList().size() == 0) {
                    mFileNumber = UnsignedInteger.ZERO;
                } else {
                    mFileNumber = largestFileNumber.plus(UnsignedInteger.ONE);
                }
            } else {
                mFileNumber = UnsignedInteger.ZERO;
            }
        } else {
            // On a failed list the error is reported but mFileNumber keeps its earlier value, and
            // onFileListComplete still advances to the upload step.
            Logger.error(TAG, "PerformTest: Error receiving workouts list.");
            mTestCallback.fileTestError(ERROR_LISTING_FILES, "Workouts List");
        }

        Logger.debug(TAG, "PerformTest: File number to send: " + mFileNumber);
        EventBus.getDefault().postSticky(new WorkoutListEvent());
    }

    private String mMockFilePath;
    private UnsignedInteger mFileNumber;

    public void sendMockFile() {
        Logger.debug(TAG, "PerformTest: Uploading workout");

        // A missing path or file skips the upload and advances straight to IDLE, so no send
        // callback is awaited.
        if (mMockFilePath != null && (new File(mMockFilePath) != null) && (new File(mMockFilePath).exists())) {
            mWatchDevice.getFileTransferService().uploadFile(mMockFilePath, mFileNumber, FileTransferType.WORKOUT.uintValue());
        } else {
            Logger.error(TAG, "PerformTest: MOCK FILE IS NULL!!!");
            startNextOperation();
        }
    }

    private void onMockFileSendComplete(FileTransferObject fileTransferObject) {
        if (fileTransferObject.isTransferOk()) {
            Logger.debug(TAG, "PerformTest: Mock file sent to watch");
            EventBus.getDefault().post(new WorkoutSentEvent(fileTransferObject));
        } else {
            if (fileTransferObject != null && fileTransferObject.getFileTransferNumber() != null
                    && fileTransferObject.getFileTransferStatus() != null) {
                // Failures are reported through fileTestError and do not stop the sequence.
                Logger.error(TAG, "PerformTest: Mock file sending failed. File : "
                        + fileTransferObject.getFileTransferNumber().intValue()
                        + " Status: " + fileTransferObject.getFileTransferStatus().name()
                        + " Proceeding further as it's ok...");
                // Report the failure and continue with the next operation
                if(mTestCallback != null) {
                    mTestCallback.fileTestError(ERROR_SENDING_FILE_FAILED, "");
                }
            } else {
                Logger.error(TAG, "PerformTest: Mock file sending failed. File unknown ");
                mTestCallback.fileTestError(ERROR_SENDING_FILE_FAILED, "Unknown file");
            }

        }
        // On success or failure, the sequence moves on to IDLE and then to any queued path.
        startNextOperation();
    }

    public void onFileListComplete(FileListObject fileListObject) {
        switch (this.mMockFileTransferState) {
            case LIST_WORKOUTS:
                onListWorkoutsComplete(fileListObject);
                break;
            default:
                Logger.error(TAG, "PerformTest: Unexpected file list complete in state " + this.mMockFileTransferState.name());
                break;
        }
        startNextOperation();
    }

    public void onFileSendComplete(FileTransferObject fileTransferObject) {
        // Sends of other file types are ignored, leaving the state machine untouched.
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.WORKOUT.uintValue())) {
            onMockFileSendComplete(fileTransferObject);
            Logger.debug(TAG, "PerformTest: onFileSendComplete");
            // Called after onMockFileSendComplete, so by then the next queued send may already
            // have begun; it also runs for failed sends.
            if (mTestCallback != null) {
                mTestCallback.fileUploadedToWatch();
            }
        }
    }

}
