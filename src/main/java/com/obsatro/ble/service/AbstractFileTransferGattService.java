/*
 * Drives a command-based file exchange with a watch over four GATT characteristics: public
 * operations (list, upload, download, delete, set time, cancel and others) are queued on
 * mOperationDispatchQueue, refused with BUSY while another is active, and started by writing a
 * command packet. The watch's notification on the command characteristic then moves the state
 * machine into the phase handler for that command. Uploads send throttled 20-byte packets from a
 * single-thread executor in blocks closed by a CRC16 and wait for a block acknowledgement;
 * downloads gather packets into a block buffer, check its CRC, write it out and acknowledge it. An
 * inactivity timer, restarted on each good notification, fails the operation after 20 seconds, and
 * started operations end in completeCommand, which returns to IDLE and reports to the callbacks.
 * init must run before any operation, and killService clears the callbacks.
 */
package com.obsatro.ble.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.BleService;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.callback.FileTransferGattCallback;
import com.obsatro.ble.device.callback.TTGattCallback;
import com.obsatro.ble.dispatchqueue.DispatchQueue;
import com.obsatro.ble.service.callback.FileTransferServiceCallback;
import com.obsatro.ble.service.callback.SetTimeCommandCallback;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.CRCUtil;
import com.obsatro.ble.util.DeviceCapabilitiesUtil;
import com.obsatro.ble.util.FileHandler;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class provides access to all functionality of the FileTransfer
 * Bluetooth GATT service.
 */
public abstract class AbstractFileTransferGattService extends BleService {

    public static final String TAG = "FileTransferGattService";

    /**
     * Local keys into mServiceCharacteristicMap: initServiceCharacteristics fills them and
     * getCharacteristics reads them back. They are map indices, not values sent to the watch.
     */
    public static final int CHARACTERISTIC_COMMAND = 1;
    public static final int CHARACTERISTIC_TRANSFER_LENGTH = 2;
    public static final int CHARACTERISTIC_TRANSFER_PACKET = 3;
    public static final int CHARACTERISTIC_TRANSFER_BLOCK = 4;

    /**
     * Extensions for downloaded files. receiveFile uses the workout extension by default and
     * switches to one of the two golf extensions for the golf scorecard and golf round file types.
     */
    private static final String STEP_BUCKET_FILE_EXTENSION = ".bucket";
    private static final String GOLF_FILE_EXTENSION = ".golf1";
    private static final String GOLF2_FILE_EXTENSION = ".golf2";
    private static final String WORKOUT_FILE_EXTENSION = ".ttbin";

    /**
     * Stamps downloaded file names as yyyyMMdd_HHmmss. The fixed locale keeps the digits and
     * layout independent of the device's default locale.
     */
    private final SimpleDateFormat FILE_TIME_STAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK);

    /**
     * These four UUIDs are looked up on mBtService at init, and the isTransfer*Characteristic
     * helpers match incoming notifications and writes against them.
     */
    public static final UUID UUID_CHARACTERISTIC_COMMAND = UUID.fromString("170d0d31-4213-11e3-aa6e-0800200c9a66");
    public static final UUID UUID_CHARACTERISTIC_TRANSFER_LENGTH = UUID.fromString("170d0d32-4213-11e3-aa6e-0800200c9a66");
    public static final UUID UUID_CHARACTERISTIC_TRANSFER_PACKET = UUID.fromString("170d0d33-4213-11e3-aa6e-0800200c9a66");
    public static final UUID UUID_CHARACTERISTIC_TRANSFER_BLOCK = UUID.fromString("170d0d34-4213-11e3-aa6e-0800200c9a66");

    /**
     * Block geometry shared by both directions: 256 packets of 20 bytes make a 5120-byte block on
     * the wire. The last 2 bytes of a block are its CRC16, leaving 5118 bytes of file data per
     * full block.
     */
    public static final int RX_PACKETS_PER_BLOCK = 256;
    public static final int TX_PACKETS_PER_BLOCK = 256;
    public static final int PACKET_LENGTH_IN_BYTES = 20;
    public static final int RX_PACKET_LENGTH_IN_BYTES = 20;
    public static final int CRC_SIZE_IN_BYTES = 2;
    /**
     * Transfer progress is reported when the packet index is a multiple of 10 (0, 10, 20, ...) and
     * again on the last packet of each block.
     */
    public static final int PACKETS_PER_PROGRESS_UPDATE = 10;
    /**
     * Scales the watch-reported delete time into mDeleteIncrement, e.g. a 5-second delete gives
     * 100 / (5 * 8) = 2.5.
     */
    public static final int SECONDS_PER_DELETE_PROGRESS_UPDATE = 8;
    /**
     * 5120 bytes. This is the size of each receive buffer, and 5118 of it (without the CRC) is the
     * read limit for the upload mark, so a whole block can be rewound.
     */
    public static final int RX_DATA_ARRAY_SIZE = RX_PACKET_LENGTH_IN_BYTES * RX_PACKETS_PER_BLOCK;
    public static final int DELETE_PROGRESS_STOP_POINT = 95;
    /**
     * Receive-side retries allowed per block. The count is restored after each block that passes
     * its CRC check, so it limits consecutive failures of one block.
     */
    public static final int MAX_BLOCK_RETRY_REQUESTS = 3;
    /**
     * updateBlockCharacteristic writes it as four 0xFF bytes. During an upload, the same -1 read
     * from the block characteristic makes the sender rewind and resend the current block.
     */
    public static final int BLOCK_RETRY_REQUEST = -1; // sent to watch when block crc is invalid
    /**
     * Each call to startCommandTimeoutTimer restarts this window. If it passes with no restart,
     * the operation completes as FAILED.
     */
    public static final long INACTIVITY_TIMEOUT_MILLISECONDS = 20000;
    public static final long DELAY_MILLISECONDS = 1000;
    /**
     * Per-packet delay is 1000 * 20 / rate milliseconds, so the normal rate gives 25 ms between
     * packets and the slower rate gives 50 ms.
     */
    public static final int SEND_SPEED_THROTTLE_BYTES_PER_SEC = 800;
    public static final int SEND_SPEED_THROTTLE_BYTES_PER_SEC_FIRMWARE = 400;

    /**
     * Counters for the packet runnable. They appear only in log lines and are reset when an upload
     * completes.
     */
    private int queuedPacketCount = 0;
    private int sendPacketCount = 0;

    /**
     * Created when the watch accepts an upload (status 1) and shut down and nulled on completion
     * or cancel. sendNextPacket submits to it, so it must exist while in WAITING_FOR_BLOCK.
     */
    private ExecutorService executorService;

    /**
     * Every public operation, and the cleanup in killService, runs as a Runnable on this queue
     * rather than on the caller's thread.
     */
    private DispatchQueue mOperationDispatchQueue  = new DispatchQueue("OperationDispatchQueue");

    /**
     * Static because createCommandPacket, an enum method with no outer instance, sets it on every
     * command built. sendTextPacketRunnable reads it for each packet delay, so it holds the value
     * chosen by the latest command.
     */
    private static int mThrottleBytesPerSec = SEND_SPEED_THROTTLE_BYTES_PER_SEC;

    /**
     * The command last sent. completeCommand and the notification handlers switch on it, so a
     * notification that arrives before any command has been sent finds it null.
     */
    private FileTransferCommand mFileTransferCommand;
    private FileTransferState mFileTransferState;
    private FileHandler mFileHandler;
    private long mFileLength;
    private long mBytesTransferred;
    private long mBytesTransferredCurrentBlock;
    private int mBlock;
    /**
     * Receive buffer for one block, indexed by packet number * 20. receiveNextBlock replaces it
     * with a zeroed array for each block.
     */
    private byte[] mReceivedData = new byte[RX_DATA_ARRAY_SIZE];
    private int mPacketCount;
    /**
     * Collects every data byte sent in the current upload block, so the CRC appended to the
     * block's last packet covers exactly that block. It is reset in sendNextBlock.
     */
    private ByteArrayOutputStream mPacketBufferForCrc;
    private ArrayList<UnsignedInteger> mFileList;
    /**
     * The value -1 marks that the 2-byte count header of the file list has not arrived yet. The
     * first list packet replaces it with the announced count.
     */
    private int mFileListCount;
    /**
     * Type and number of the current operation. createCommandPacket encodes them, and they are
     * echoed in every result and progress callback, so each operation sets them before its command
     * is started.
     */
    private UnsignedInteger mFileTransferNumber = UnsignedInteger.ZERO;
    private UnsignedInteger mFileTransferType = UnsignedInteger.ZERO;
    /**
     * Result held until completeCommand reports it. waitForCompletionWithStatus sets it ahead of
     * the watch's final notification, and completeCommandImmediatelyWithStatus overrides it.
     */
    private FileTransferStatus mFileTransferStatus;
    private Timer mCommandTimeoutTimer;
    /**
     * Spelled as it stands. Counts down in retryBlock and is only consulted for
     * RECEIVE_FROM_WATCH_RECOVERABLE.
     */
    private int mBlockRecieveRetriesRemaining;
    /**
     * Start of the current block. Both directions divide the block's bytes by the time since this
     * point to report transfer speed.
     */
    private long mBlockStartTime;
    /**
     * True from sending a command that expects a reply until the next command notification or
     * moveToIdleState. While true, the service reports busy even in IDLE.
     */
    private AtomicBoolean mWaitingForCommandResponse = new AtomicBoolean(false);

    /**
     * Derived from the delete time reported in status-3 delete packets. mDeleteProgress itself is
     * set to 0 or 100 by those packets.
     */
    private double mDeleteIncrement;
    private int mDeleteProgress;
    private FileTransferGattCallback mFileTransferGattCallback;

    private FileTransferServiceCallback mFileTransferServiceCallback;
    private SetTimeCommandCallback mSetTimeCommandCallback;

    /**
     * The callbacks are stored here and cleared in killService. Every reporting helper checks them
     * for null and logs instead of calling when they are gone.
     */
    public AbstractFileTransferGattService(BleDevice device, FileTransferServiceCallback fileTransferServiceCallback,
                                           SetTimeCommandCallback setTimeCommandCallback) {
        super(device);
        mFileTransferServiceCallback = fileTransferServiceCallback;
        mSetTimeCommandCallback = setTimeCommandCallback;
    }

    /**
     * Order matters: characteristics must be in the map before the notification chain starts, and
     * the GATT callback is registered last so notifications reach this instance. Completion of
     * setup is reported asynchronously through onDescriptorWrite.
     */
    @Override
    public void init(BleDevice bleDevice) {
        super.init(bleDevice);
        Logger.info(TAG, "Initialising FileTransfer service.");
        mFileTransferState = FileTransferState.IDLE;
        initServiceCharacteristics();
        initNotifications();
        mPacketBufferForCrc = new ByteArrayOutputStream();
        initGattCallback();
    }

    /**
     * The cleanup runs on the operation queue, behind any operations already queued, and this
     * thread waits on the latch until it has run. Only then is super.killService called, so the
     * timer is cancelled and the callbacks are null before the base teardown.
     */
    @Override
    public void killService() {
        final CountDownLatch latch = new CountDownLatch(1);

        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                if (mCommandTimeoutTimer != null) {
                    mCommandTimeoutTimer.cancel();
                }
                mFileTransferServiceCallback = null;
                mSetTimeCommandCallback = null;
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (Exception e) {
            Logger.error(TAG, "killService: Failed to wait for countdown latch");
        }
        super.killService();
    }

    private void initServiceCharacteristics() {
        Logger.info(TAG, "Initialising characteristics");

        mServiceCharacteristicMap.put(CHARACTERISTIC_COMMAND, mBtService.getCharacteristic(UUID_CHARACTERISTIC_COMMAND));
        mServiceCharacteristicMap.put(CHARACTERISTIC_TRANSFER_LENGTH, mBtService.getCharacteristic(UUID_CHARACTERISTIC_TRANSFER_LENGTH));
        mServiceCharacteristicMap.put(CHARACTERISTIC_TRANSFER_PACKET, mBtService.getCharacteristic(UUID_CHARACTERISTIC_TRANSFER_PACKET));
        mServiceCharacteristicMap.put(CHARACTERISTIC_TRANSFER_BLOCK, mBtService.getCharacteristic(UUID_CHARACTERISTIC_TRANSFER_BLOCK));
    }

    /**
     * Only the command characteristic is enabled here. onDescriptorWrite enables the next one
     * after each descriptor write succeeds, in the order command, block, length, packet, so each
     * request waits for the previous descriptor write to finish.
     */
    private void initNotifications() {
        Logger.info(TAG, "Initialising notifications.");
        setCharacteristicNotification(CHARACTERISTIC_COMMAND, true);
    }

    /**
     * A successful write on the packet characteristic's descriptor, the last link of the chain,
     * reports the service initialised. A failure at any link reports false and stops the chain, so
     * the later characteristics stay disabled.
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            /* Setting up the next notification */
            if (descriptor.getCharacteristic().getUuid().equals(UUID_CHARACTERISTIC_COMMAND)) {
                setCharacteristicNotification(CHARACTERISTIC_TRANSFER_BLOCK, true);
            } else if (descriptor.getCharacteristic().getUuid().equals(UUID_CHARACTERISTIC_TRANSFER_BLOCK)) {
                setCharacteristicNotification(CHARACTERISTIC_TRANSFER_LENGTH, true);
            } else if (descriptor.getCharacteristic().getUuid().equals(UUID_CHARACTERISTIC_TRANSFER_LENGTH)) {
                setCharacteristicNotification(CHARACTERISTIC_TRANSFER_PACKET, true);
            } else if (descriptor.getCharacteristic().getUuid().equals(UUID_CHARACTERISTIC_TRANSFER_PACKET)) {
                if (mFileTransferServiceCallback != null) {
                    mFileTransferServiceCallback.onFileTransferServiceInitialised(true);
                } else {
                    Logger.exception(new Exception("FileTransfer callback is null!"));
                }
            }
        } else {
            Logger.exception(new Exception(StringHelper.join("FileTransfer service failed to write to descriptor ",
                    descriptor.getUuid().toString(), " on characteristic ", descriptor.getCharacteristic().getUuid().toString(),
                    " with status ", Integer.toString(status))));
            if (mFileTransferServiceCallback != null) {
                mFileTransferServiceCallback.onFileTransferServiceInitialised(false);
            } else {
                Logger.exception(new Exception("FileTransfer callback is null!"));
            }
        }
    }

    /**
     * Disables notifications on transfer block, length and packet characteristics.
     */
    public void disableTransferNotifications() {
        setCharacteristicNotification(CHARACTERISTIC_TRANSFER_BLOCK, false);
        setCharacteristicNotification(CHARACTERISTIC_TRANSFER_LENGTH, false);
        setCharacteristicNotification(CHARACTERISTIC_TRANSFER_PACKET, false);
    }

    /**
     * Unlike the chain started in init, all three requests are issued back to back without waiting
     * for each descriptor write.
     */
    public void enableTransferNotifications() {
        setCharacteristicNotification(CHARACTERISTIC_TRANSFER_BLOCK, true);
        setCharacteristicNotification(CHARACTERISTIC_TRANSFER_LENGTH, true);
        setCharacteristicNotification(CHARACTERISTIC_TRANSFER_PACKET, true);
    }

    /**
     * Encodes the current mFileTransferType and mFileTransferNumber, so callers set both first.
     * For example, LIST_FILES (ordinal 3) with type 3 and number 0 gives the bytes 03 03 00 00.
     */
    private void startCommand(FileTransferCommand command) {
        byte[] packet = command.createCommandPacket(mFileTransferType, mFileTransferNumber);
        startCommand(command, packet);
    }

    /**
     * Once the service is killed, only an exception is logged: no state changes and nothing is
     * written.
     */
    public void startCommand(FileTransferCommand command, byte[] packet) {
        if (isKilled()) {
            Logger.exception(new Exception("Starting command w"));
        } else {
            Logger.info(TAG, StringHelper.join("Sending command ", command.name()));
            // The waiting flag is set only for commands with a reply. It is cleared on the next
            // command notification or on moving to idle, and fileTransferServiceBusy and
            // cancelCurrentTransfer read it.
            mFileTransferCommand = command;

            if (mFileTransferCommand.hasResponse()) {
                mWaitingForCommandResponse.set(true);
            }
                // A default (acknowledged) write, so onCharacteristicWrite receives its status.
                // That status is how SET_TIME and UIPROD commands finish.
                writeToCharacteristic(getCharacteristics(CHARACTERISTIC_COMMAND), packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * IDLE together with a cleared waiting flag is exactly the free condition tested by
     * fileTransferServiceBusy. The file handler and executor are left to the callers.
     */
    private void moveToIdleState() {
        Logger.warning(TAG, "Moving to idle state");
        stopCommandTimeoutTimer();
        mFileTransferState = FileTransferState.IDLE;
        mWaitingForCommandResponse.set(false);
    }

    /* Starting operations */
    public void listFiles(final int fileType) {
        // A busy service answers at once with BUSY and a null list, leaving the running operation
        // untouched. Otherwise the list state is reset before LIST_FILES is sent, and the watch's
        // status-1 reply moves the service to WAITING_FOR_FILE_LIST.
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                if (fileTransferServiceBusy()) {
                    onFileListComplete(new FileListObject(FileTransferStatus.BUSY, null, UnsignedInteger.valueOf(fileType)));
                } else {
                    initListFiles(fileType);
                    startCommand(FileTransferCommand.LIST_FILES);
                }
            }
        });
    }

    /**
     * A count of -1 arms the header parse in listTransferPacketUpdated. fromIntBits keeps the
     * int's bits as they are, and createCommandPacket sends only the low byte of the type.
     */
    private void initListFiles(int fileType) {
        mFileListCount = -1;
        mFileList = new ArrayList<UnsignedInteger>();
        mFileTransferType = UnsignedInteger.fromIntBits(fileType);
    }

    /**
     * The list packets arrive with no further command from this side, so the timer guards the gap
     * until the first packet.
     */
    private void listFilesOperation() {
        startCommandTimeoutTimer();
        mFileTransferState = FileTransferState.WAITING_FOR_FILE_LIST;
    }

    /**
     * Only IDLE with no command reply pending counts as free. Everything else makes new
     * operations report BUSY.
     */
    private boolean fileTransferServiceBusy() {
        // Starts as busy and is cleared only when the state is IDLE and no reply is pending.
        boolean busy = true;
        if (mFileTransferState != FileTransferState.IDLE || mWaitingForCommandResponse.get()) {
            Logger.error(TAG, StringHelper.join("Operation requested while another one is still in progress. Current state is ", mFileTransferState.toString()));
        } else {
            busy = false;
        }
        return busy;
    }

    /**
     * Runs on the operation queue. Progress 0 of the file length is reported before the command is
     * sent. The length and data go out only after the watch answers the command with status 1, in
     * uploadFileOperation.
     */
    public void uploadFile(final String filePath, final UnsignedInteger fileNumber, final UnsignedInteger fileType) {
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, StringHelper.join("upload file path = ", filePath,
                        " with type = ", fileType.toString(16),
                        " with file number = ", fileNumber.toString(16)));
                if (fileTransferServiceBusy()) {
                    FileTransferObject sentObject = new FileTransferObject();
                    sentObject.setFileTransferType(fileType);
                    sentObject.setFileTransferStatus(FileTransferStatus.BUSY);
                    sentObject.setFileTransferNumber(fileNumber);
                    onFileSendComplete(sentObject);
                } else {
                    // Opens the source file. A null handler ends the request with FAILED without
                    // sending anything to the watch, and the state stays IDLE.
                    mFileHandler = FileHandler.createFileReader(filePath);
                    mFileTransferType = fileType;
                    mFileTransferNumber = fileNumber;
                    mBytesTransferred = 0;
                    mBlock = 0;
                    if(mFileHandler != null) {
                        mFileLength = mFileHandler.getFileLength();
                        notifyProgress();
                        // The capability flag selects only the command id sent. On the upload side
                        // both variants follow the same path, including block rewind on a -1
                        // acknowledgement.
                        if (DeviceCapabilitiesUtil.supportsRecoverableFileTransfer() ==
                                DeviceCapabilitiesUtil.DeviceCapabilitiesStatus.CAPABILITY_ENABLED) {
                            startCommand(FileTransferCommand.SEND_TO_WATCH_RECOVERABLE);
                        } else {
                            startCommand(FileTransferCommand.SEND_TO_WATCH);
                        }

                    } else {
                        Logger.error(TAG, StringHelper.join("Failed to upload file as mFileHandler is null ",
                                filePath, " with type = ", fileType.toString(16), " with file number = ",
                                fileNumber.toString(16)
                                ));
                        FileTransferObject sentObject = new FileTransferObject();
                        sentObject.setFileTransferType(fileType);
                        sentObject.setFileTransferStatus(FileTransferStatus.FAILED);
                        sentObject.setFileTransferNumber(fileNumber);
                        onFileSendComplete(sentObject);
                    }
                }
            }
        });
    }

    /**
     * The length goes out before any data. The state must be WAITING_FOR_BLOCK before
     * sendNextBlock, because sendNextPacket submits work only in that state.
     */
    private void uploadFileOperation() {
        byte[] packet = mFileHandler.getFileLengthByteArray();
        Logger.info(TAG,"writeToCharacteristic uploadFileOperation()" );
        writeToCharacteristic(getCharacteristics(CHARACTERISTIC_TRANSFER_LENGTH), packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mFileTransferState = FileTransferState.WAITING_FOR_BLOCK;
        sendNextBlock();
    }

    /**
     * Runs on the operation queue. A busy service answers with a BUSY result and no file.
     * Otherwise the local file is created before the watch has answered, and the length comes
     * later from the length characteristic, not from here.
     */
    public void receiveFile(final String path, final UnsignedInteger fileNumber, final int fileType) {
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                Logger.warning(TAG, StringHelper.join("Receive file. FileType: ", Integer.toHexString(fileType),
                        " FileNumber: ", fileNumber.toString(16)));
                if (fileTransferServiceBusy()) {
                    FileTransferObject downloadedObject = new FileTransferObject();
                    downloadedObject.setFile(null);
                    downloadedObject.setFileTransferType(UnsignedInteger.valueOf(fileType));
                    downloadedObject.setFileTransferNumber(fileNumber);
                    downloadedObject.setFileTransferStatus(FileTransferStatus.BUSY);
                    onFileReceiveComplete(downloadedObject);
                } else {
                    StringBuilder fileName = new StringBuilder();
                    String fileExtension = WORKOUT_FILE_EXTENSION;
                    // Golf file types get an extension chosen from the stored watch device type:
                    // the first golf extension for GOLF_WATCH and the second for any other type.
                    if (fileType == FileTransferType.GOLF_SCORECARDS.intValue() ||
                            fileType == FileTransferType.GOLF_ROUNDS.intValue()) {

                        WatchDevice.WatchDeviceType type = BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType();
                        if (type == WatchDevice.WatchDeviceType.GOLF_WATCH) {
                            fileExtension = GOLF_FILE_EXTENSION;
                        } else {
                            fileExtension = GOLF2_FILE_EXTENSION;
                        }
                    }

                    // Type and number as 4 uppercase hex digits each, then the time stamp, e.g.
                    // type 0x0007 and number 0x0012 give 00070012_<stamp>.ttbin.
                    fileName.append(String.format("%04X", fileType))
                            .append(String.format("%04X", fileNumber.intValue()))
                            .append("_")
                            .append(FILE_TIME_STAMP_FORMAT.format(new Date()))
                            .append(fileExtension);
                    Logger.error(TAG, StringHelper.join("Downloading file to path ", path, fileName.toString()));

                    mFileHandler = FileHandler.createFileWriter(path, fileName.toString());
                    mFileTransferType = UnsignedInteger.valueOf(fileType);
                    mFileTransferNumber = fileNumber;
                    mBytesTransferred = 0;
                    mBlock = 0;
                    notifyProgress();
                    if (DeviceCapabilitiesUtil.supportsRecoverableFileTransfer() ==
                            DeviceCapabilitiesUtil.DeviceCapabilitiesStatus.CAPABILITY_ENABLED) {
                        startCommand(FileTransferCommand.RECEIVE_FROM_WATCH_RECOVERABLE);
                    }
                    else {
                        startCommand(FileTransferCommand.RECEIVE_FROM_WATCH);
                    }
                }
            }
        });
    }

    /**
     * Only the state changes here, because the command handler has already restarted the timer
     * before calling this. The next expected event is the length notification.
     */
    private void receiveFilesOperation() {
        mFileTransferState = FileTransferState.WAITING_FOR_LENGTH;
    }

    /**
     * Runs on the operation queue. The watch's status 1 moves the service to
     * WAITING_FOR_FILE_DELETE, and status 0 (file absent) completes as OK.
     */
    public void deleteFile(final UnsignedInteger fileNumber, final UnsignedInteger fileType) {
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                if (fileTransferServiceBusy()) {
                    FileTransferObject deletedObject = new FileTransferObject();
                    deletedObject.setFileTransferNumber(fileNumber);
                    deletedObject.setFileTransferType(fileType);
                    deletedObject.setFileTransferStatus(FileTransferStatus.BUSY);
                    onFileDeleteComplete(deletedObject);
                } else {
                    mFileTransferType = fileType;
                    mFileTransferNumber = fileNumber;
                    try {
                        startCommand(FileTransferCommand.DELETE_FILE);
                    } catch (NullPointerException e) {
                        Logger.exception(e);
                    }

                }
            }
        });
    }

    private void deleteFileOperation() {
        mFileTransferState = FileTransferState.WAITING_FOR_FILE_DELETE;
    }

    /**
     * Fire and forget: a busy service drops the request without any callback. The command expects
     * no reply, so the service is not marked busy, and a status-1 notification just moves it to
     * idle.
     */
    public void updateEphemeris() {
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                Logger.warning(TAG, "Update Ephemeris");
                if (!fileTransferServiceBusy()) {
                    startCommand(FileTransferCommand.UPDATE_EPHEMERIS);
                }
            }
        });
    }

    /**
     * Same handling as updateEphemeris: dropped silently when busy, and no completion callback on
     * success.
     */
    public void updateGolfMaps() {
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                Logger.warning(TAG, "Update Golf Maps");
                if (!fileTransferServiceBusy()) {
                    startCommand(FileTransferCommand.UPDATE_GOLF_MAPS);
                }
            }
        });
    }

    /**
     * Runs on the operation queue. A free service confirms the cancel at once; otherwise the
     * current operation is torn down and CANCEL_CURRENT_TRANSFER is sent.
     */
    public void cancelCurrentTransfer() {

        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                // Same test as fileTransferServiceBusy, but without its error log.
                if (mFileTransferState == FileTransferState.IDLE && !mWaitingForCommandResponse.get()) {
                    onCancelFileTransferComplete();
                } else {
                    // Leaving WAITING_FOR_BLOCK here stops the upload packet chain, and stopping
                    // the timer keeps an old timeout from firing mid-cancel.
                    moveToIdleState();

                    // Only transfer commands own an open file handler that needs finishing.
                    if (mFileTransferCommand == FileTransferCommand.SEND_TO_WATCH
                            || mFileTransferCommand == FileTransferCommand.SEND_TO_WATCH_RECOVERABLE
                            || mFileTransferCommand == FileTransferCommand.RECEIVE_FROM_WATCH
                            || mFileTransferCommand == FileTransferCommand.RECEIVE_FROM_WATCH_RECOVERABLE) {
                        mFileHandler.finish();
                    }
                    if (executorService != null) {
                        executorService.shutdown();
                        executorService = null;
                    }

                    // Cancel current transfer means no more replies,
                    // so remove all messages from queue.
                    mBleDevice.getMessageProxy().removeMessages();
                    // This replaces mFileTransferCommand, so completeCommand later reports the
                    // cancel, not the interrupted operation, whose own completion callback is not
                    // called. The watch's next command notification then ends in
                    // onCancelFileTransferComplete. If none arrives within 20 s, the timer
                    // completes the cancel with FAILED.
                    startCommand(FileTransferCommand.CANCEL_CURRENT_TRANSFER);
                    waitForCompletionWithStatus(FileTransferStatus.CANCELLED); // we need to confirm it happened so wait for confirmation
                }
            }
        });
    }

    /**
     * SET_TIME expects no notification. onCharacteristicWrite completes it with OK or FAILED from
     * the write status. A busy service drops the request silently.
     */
    public void setTime() {
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                if (!fileTransferServiceBusy()) {
                    startCommand(FileTransferCommand.SET_TIME);
                }
            }
        });
    }

    /**
     * Dropped silently when busy, and no result is reported to any callback.
     */
    public void resetDevice() {
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                if (!fileTransferServiceBusy()) {
                    startCommand(FileTransferCommand.RESET_DEVICE);
                }
            }
        });
    }

    /* Handling of characteristic write/notify/read */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // Only command-characteristic writes have effects here. The UIPROD listener is invoked
        // once and then cleared, and SET_TIME completes from the write status. Writes to other
        // characteristics are only logged.
        if (isKilled()) {
            Logger.debug(TAG, "onCharacteristicWrite happened after service has been killed.");
        } else if (isTransferCommandCharacteristic(characteristic)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.debug(TAG, StringHelper.join("Command characteristic write OK // status : " ,
                        Integer.toString(status)));
                if (mOnCommandFinishedListener != null) {
                    mOnCommandFinishedListener.onCommandSucceeded();
                    mOnCommandFinishedListener = null;
                }

                if (mFileTransferCommand == FileTransferCommand.SET_TIME) {
                    completeCommandImmediatelyWithStatus(FileTransferStatus.OK);
                }
            } else {
                Logger.error(TAG, StringHelper.join("Command characteristic write failed // status : "
                        , Integer.toString(status)));
                if (mOnCommandFinishedListener != null) {
                    mOnCommandFinishedListener.onCommandFailed();
                    mOnCommandFinishedListener = null;
                }

                if (mFileTransferCommand == FileTransferCommand.SET_TIME) {
                    completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                }
            }
        } else {
            Logger.debug(TAG, StringHelper.join("onCharacteristicWrite for ", characteristic.getUuid().toString(),
                    " STATUS ", Integer.toString(status)));
        }
    }

    /**
     * Routes a notification by characteristic UUID. This runs on the GATT callback path, not
     * through mOperationDispatchQueue.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (isKilled()) { // ignore notifications after killing
            Logger.warning(TAG, "onCharacteristicChanged happened after service has been killed.");
        } else if (isTransferCommandCharacteristic(characteristic)) {
            Logger.info(TAG, "Command characteristic changed.");
            onTransferCommandCharacteristicChanged(characteristic);
        } else if (isTransferLengthCharacteristic(characteristic)) {
            Logger.debug(TAG, "Length characteristic changed.");
            onTransferLengthCharacteristicChanged(characteristic);
        } else if (isTransferBlockCharacteristic(characteristic)) {
            Logger.debug(TAG, "Block characteristic changed.");
            onTransferBlockCharacteristicChanged(characteristic);
        } else if (isTransferPacketCharacteristic(characteristic)) {
            Logger.debug(TAG, "Packet characteristic changed.");
            onTransferPacketCharacteristicChanged(characteristic);
        }
    }

    /**
     * Validates the notification and restarts the timer, then chooses by state and status. In
     * WAITING_FOR_COMPLETE any valid notification completes with the stored status. Status 1
     * starts the command's next phase, and status 0 ends downloads as DOES_NOT_EXIST and deletes
     * as OK.
     */
    private void onTransferCommandCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (mFileTransferCommand.hasResponse()) {
            mWaitingForCommandResponse.set(false);
        }

        // Only exactly 4 bytes are accepted. Anything else completes the command as FAILED.
        byte[] data = characteristic.getValue();
        if (data == null) {
            Logger.error(TAG, "Received zero length state");
            completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
        } else if (data.length != 4) {
            Logger.error(TAG, StringHelper.join("Got data length ", Integer.toString(data.length), " for TransferLength"));
            completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
        } else {
            //got a good notification
            startCommandTimeoutTimer();

            // fromIntBits on a byte sign-extends it, so status bytes of 0x80 and above come out
            // negative. Only 0 and 1 are compared below.
            int dataInt[] = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                dataInt[i] = UnsignedInteger.fromIntBits(data[i]).intValue();
            }

            int status = dataInt[0];
            Logger.error(TAG, StringHelper.join("Got Command characteristic notification of ", Integer.toString(status),
                    " while in ", mFileTransferState.name()));


            // Checked before the status value, so while waiting for completion the status byte
            // does not alter the stored result.
            if (mFileTransferState == FileTransferState.WAITING_FOR_COMPLETE) {
                Logger.warning(TAG, "Completing command");
                completeCommand();
            } else if (status == 1) {
                Logger.info(TAG, StringHelper.join("Command Characteristic State notification is 1. File transfer state : ", mFileTransferState.name()));
                switch (mFileTransferCommand) {
                    case SEND_TO_WATCH:
                    case SEND_TO_WATCH_RECOVERABLE:
                        Logger.warning(TAG, "FileTransferCommand: Send to watch");
                        // Created only if absent. Its single thread runs the packet runnables one
                        // at a time.
                        if (executorService == null) {
                            executorService = Executors.newSingleThreadExecutor();
                        }

                        uploadFileOperation();
                        return;
                    case RECEIVE_FROM_WATCH:
                    case RECEIVE_FROM_WATCH_RECOVERABLE:
                        Logger.warning(TAG, "FileTransferCommand: Receive from watch");
                        receiveFilesOperation();
                        return;
                    case LIST_FILES:
                        Logger.warning(TAG, "FileTransferCommand : List files");
                        listFilesOperation();
                        return;
                    case DELETE_FILE:
                        Logger.warning(TAG, "FileTransferCommand: Delete from watch");
                        deleteFileOperation();
                        return;
                    case UPDATE_EPHEMERIS:
                    case UPDATE_GOLF_MAPS:
                        Logger.warning(TAG, StringHelper.join("FileTransferCommand: ",mFileTransferCommand.name()));
                        break;
                    case CANCEL_CURRENT_TRANSFER:
                    case RESET_DEVICE:
                    case SET_TIME:
                    default:
                        break;
                }
                // Reached by UPDATE_EPHEMERIS, UPDATE_GOLF_MAPS, CANCEL_CURRENT_TRANSFER,
                // RESET_DEVICE, SET_TIME and UIPROD when they get status 1 outside
                // WAITING_FOR_COMPLETE.
                moveToIdleState();
                Logger.warning(TAG, "Default, moving to idle state!");

            } else if (status == 0 &&
                    (mFileTransferCommand == FileTransferCommand.RECEIVE_FROM_WATCH ||
                            mFileTransferCommand == FileTransferCommand.RECEIVE_FROM_WATCH_RECOVERABLE)) {
                Logger.warning(TAG, "Reading file - file doesn't exist");
                // A missing file is reported without ever entering WAITING_FOR_LENGTH.
                completeCommandImmediatelyWithStatus(FileTransferStatus.DOES_NOT_EXIST);

            } else if (status == 0 && mFileTransferCommand == FileTransferCommand.DELETE_FILE) {
                // Sets the delete state only for the log inside completeCommand, which then moves
                // to idle.
                Logger.warning(TAG, "Delete file - file doesn't exist");
                deleteFileOperation();
                // A file the watch doesn't have counts as deleted.
                completeCommandImmediatelyWithStatus(FileTransferStatus.OK);
            } else {
                // No state change here. The timer restarted above keeps running and fails the
                // operation after 20 s unless another event arrives.
                Logger.error(TAG, StringHelper.join("Write to Command characteristic failed. Current state is ",
                        mFileTransferState.toString()));
            }
        }
    }

    /**
     * Handles an notification on the file transfer length characteristic when the transfer state is
     * {@link com.obsatro.ble.service.AbstractFileTransferGattService.FileTransferState#WAITING_FOR_LENGTH}.
     */
    private void onTransferLengthCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // A length outside WAITING_FOR_LENGTH fails whatever operation is active.
        if (mFileTransferState != FileTransferState.WAITING_FOR_LENGTH) {
            Logger.error(TAG, StringHelper.join("Got TransferLength update while in state ", mFileTransferState.name()));
            completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
        } else {
            byte[] data = characteristic.getValue();
            if (data == null) {
                Logger.error(TAG, "Received null for TransferLength");
                completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
            } else if (data.length != 4) {
                Logger.error(TAG, StringHelper.join("Got data length ", Integer.toString(data.length), " for TransferLength"));
                completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
            } else {
                //got a good notification
                startCommandTimeoutTimer();
                // Little-endian from offset 0, e.g. bytes 10 27 00 00 give 10000.
                mFileLength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);

                // Zero length means nothing to download and completes as DOES_NOT_EXIST. A nonzero
                // length arms the retry budget and opens the first block.
                if(mFileLength == 0) {
                    Logger.error(TAG, "File doesn't exist on watch.");
                    completeCommandImmediatelyWithStatus(FileTransferStatus.DOES_NOT_EXIST);
                } else {
                    Logger.error(TAG, StringHelper.join("File length:", Long.toString(mFileLength)));
                    mBlockRecieveRetriesRemaining = MAX_BLOCK_RETRY_REQUESTS;
                    receiveNextBlock();
                }
            }
        }
    }

    /**
     * The packet characteristic carries three kinds of payload: download data, file-list entries
     * and delete status. The current state decides which parser gets it. In IDLE,
     * WAITING_FOR_LENGTH, WAITING_FOR_BLOCK and WAITING_FOR_COMPLETE, packets are only logged.
     */
    private void onTransferPacketCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        int dataLength = data.length;

        //hex dump of the packet
        StringBuffer sb = new StringBuffer("/");
        for (int i = 0; i < dataLength; i++) {
            sb.append(String.format("%02X/", data[i]));
        }

        switch (mFileTransferState) {
            case WAITING_FOR_PACKET:
                Logger.debug(TAG, "Received transfer packet while waiting for packet");
                receiveTransferPacketUpdated(characteristic);
                break;

            case WAITING_FOR_FILE_LIST:
                Logger.debug(TAG, "Received transfer packet while waiting for file list");
                listTransferPacketUpdated(characteristic);
                break;

            case WAITING_FOR_FILE_DELETE:
                Logger.debug(TAG, "Received transfer packet while waiting for file delete");
                try {
                    deleteTransferPacketUpdated(characteristic);
                } catch (NullPointerException e) {
                    Logger.exception(e);
                }
                break;
            case IDLE:
            case WAITING_FOR_LENGTH:
            case WAITING_FOR_BLOCK:
            case WAITING_FOR_COMPLETE:
            default:
                Logger.debug(TAG, StringHelper.join("Got transfer packet while in state ", mFileTransferState.name()));
        }
    }

    /**
     * Handles a notification on the transfer block characteristic when the transfer state is
     * {@link com.obsatro.ble.service.AbstractFileTransferGattService.FileTransferState#WAITING_FOR_BLOCK}.
     */
    private void onTransferBlockCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // The watch acknowledges each upload block here. Outside WAITING_FOR_BLOCK the
        // notification fails the current operation.
        if (mFileTransferState != FileTransferState.WAITING_FOR_BLOCK) {
            Logger.error(TAG, StringHelper.join("Got transferBlock while in ", mFileTransferState.name()));
            completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
        } else {
            byte[] data = characteristic.getValue();
            if (data == null) {
                Logger.error(TAG, "Got Zero length from TransferBlock");
                completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
            } else if (data.length != 4) {
                Logger.error(TAG, StringHelper.join("Got TransferBlock of wrong length ", Integer.toString(data.length)));
                completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
            } else {
                //got a good notification
                double secondsElapsedCurrentBlock = (System.currentTimeMillis() - mBlockStartTime) / 1000.0;
                // The +2 counts the CRC bytes sent with the block. For example, 5118 data bytes
                // acknowledged 2.0 s after the block started give 2560 bytes/s.
                double bytesPerSec = (mBytesTransferredCurrentBlock+2)  / secondsElapsedCurrentBlock;
                notifyTransferSpeed(bytesPerSec);
                startCommandTimeoutTimer();
                // The acknowledgement is the 1-based number of the block the watch accepted; 0 and
                // -1 (FF FF FF FF read as an int) are special.
                int blockCount = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);

                if (blockCount == 0) {
                    Logger.error(TAG, StringHelper.join("File already exists, abort transfer",
                            "\nCurrent block count: ", Integer.toString(mBlock)));
                    completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                }
                else {
                    // The file is rewound to the mark set in sendNextBlock and the counter drops
                    // by the block's bytes. mBlock is not advanced, so sendNextBlock below resends
                    // the same block.
                    if (blockCount == -1) { // block retry requested. rewind to the mark
                        try {
                            if (!mFileHandler.resetToMark()) {
                                Logger.error(TAG, StringHelper.join("Failed to reset to mark",
                                        "\nCurrent block count: ", Integer.toString(mBlock)));
                                completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                                return;
                            }
                            mBytesTransferred -= mBytesTransferredCurrentBlock;
                            Logger.warning(TAG, StringHelper.join("Retrying block:", Integer.toString(mBlock),
                                    " file offset:", Long.toString(mBytesTransferred)));
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.error(TAG, StringHelper.join("Failed to reset to mark",
                                    "\nCurrent block count: ", Integer.toString(mBlock)));
                            completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                        }
                    } else {
                        // Blocks must be acknowledged in order. The first acknowledgement must be
                        // 1, the next 2, and so on.
                        mBlock += 1;

                        if (blockCount != mBlock) {
                            Logger.error(TAG, StringHelper.join("Got out of order block ", Integer.toString(blockCount),
                                    " but expected block ", Integer.toString(mBlock)));
                            completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                            return;
                        }

                        DecimalFormat format = new DecimalFormat("#0,0000.00");
                        String formattedNumber = format.format(bytesPerSec);
                        Logger.debug(TAG, StringHelper.join("Block ", Integer.toString(mBlock), " sent OK at "
                                , formattedNumber, " bytesPerSec"));
                    }

                    // Example with 6000 bytes: block 1 carries 5118, the acknowledgement of 1
                    // leaves 882 to send, and block 2 carries them. After its acknowledgement of
                    // 2, the counter reaches 6000 and the upload waits for the watch's final
                    // notification with OK.
                    if (mBytesTransferred >= mFileLength) {
                        Logger.warning(TAG, "File send complete.");
                        waitForCompletionWithStatus(FileTransferStatus.OK);

                    } else {
                        sendNextBlock();
                    }
                }
            }
        }
    }

    /**
     * Resets the per-block CRC buffer, packet index and byte counter. The mark's read limit of
     * 5118 is the most data a block holds, so resetToMark can rewind a full block.
     */
    private void sendNextBlock() {

        Logger.debug(TAG, "sendNextBlock");

        mPacketBufferForCrc.reset();
        mPacketCount = 0;
        mBytesTransferredCurrentBlock = 0;
        mBlockStartTime = System.currentTimeMillis(); //timing used for transfer speed calculation
        mFileHandler.mark(RX_DATA_ARRAY_SIZE - CRC_SIZE_IN_BYTES); // mark the file pointer
        sendNextPacket();
    }

    /**
     * Queues the next packet to be sent after the throttle delay, while a block is being sent.
     */
    private void sendNextPacket() {
        // Packets run one at a time on the single-thread executor, each after its throttle sleep.
        // Once the service leaves WAITING_FOR_BLOCK (cancelled, failed or completing), the chain
        // stops.
        if(mFileTransferState == FileTransferState.WAITING_FOR_BLOCK) {
            // The runnable sleeps for the throttle delay and then calls sendNextPacketAfterDelay
            // on the executor thread.
            executorService.submit(sendTextPacketRunnable);
        }
    }

    /**
     * Sizes the next packet from the bytes left. On packet 255 the CRC always rides along with up
     * to 18 data bytes. Earlier, 18 or fewer bytes left means a final packet with both CRC bytes,
     * exactly 19 left means 19 data bytes plus one CRC byte, and otherwise 20 data bytes. After a
     * packet carrying CRC the chain waits for the block acknowledgement.
     */
    private void sendNextPacketAfterDelay() {
        boolean appendCrc = false;
        boolean splitCrc = false;
        int packetSize;

        long dataLeft = mFileLength - mBytesTransferred;

        Logger.debug(TAG, StringHelper.join(Long.toString(dataLeft), " bytes left"));

        // Index 255 is the last packet of a block. With 19 or more bytes left it still carries 18
        // data bytes plus the CRC, and the remainder goes into the next block.
        if (mPacketCount == RX_PACKETS_PER_BLOCK - 1) {
            /*
            * Last packet of the block: append the CRC to this packet. Calculate the size of the
            * packet, sending whatever is left if this is the final block, or filling out the packet.
            */
            notifyProgress();
            appendCrc = true;
            if (dataLeft <= PACKET_LENGTH_IN_BYTES - CRC_SIZE_IN_BYTES) {
                packetSize = (int) dataLeft; //send the remaining data also
                Logger.debug(TAG, StringHelper.join("Sending final packet ", Integer.toString(mPacketCount), " of last block",
                        " with packet size ", Integer.toString(packetSize), " bytes with CRC"));
            } else {
                packetSize = PACKET_LENGTH_IN_BYTES - CRC_SIZE_IN_BYTES; //make room for CRC bytes
                Logger.debug(TAG, StringHelper.join("Sending final packet ", Integer.toString(mPacketCount), " of block",
                        " with packet size ", Integer.toString(packetSize), " bytes with CRC"));
            }
        } else {
            if (mPacketCount % PACKETS_PER_PROGRESS_UPDATE == 0) {
                notifyProgress();
            }

            // For example, 5 bytes left give a 7-byte packet: 5 data bytes plus the 2 CRC bytes.
            if (dataLeft <= (PACKET_LENGTH_IN_BYTES - CRC_SIZE_IN_BYTES)) { //send remaining data; append CRC to this packet
                appendCrc = true;
                packetSize = (int) dataLeft;
                Logger.debug(TAG, StringHelper.join("Sending final packet ", Integer.toString(mPacketCount), " of last block",
                        " with packet size ", Integer.toString(packetSize), " bytes with CRC of 2 bytes"));
            } else if (dataLeft == (PACKET_LENGTH_IN_BYTES - CRC_SIZE_IN_BYTES + 1)) { //need to split the CRC
                // 19 data bytes plus the first CRC byte fill 20 bytes. The second CRC byte follows
                // in its own packet from sendFinalSplitCrc.
                splitCrc = true;
                appendCrc = true;
                packetSize = (int) dataLeft;
                Logger.debug(TAG, StringHelper.join("Sending final packet ", Integer.toString(mPacketCount), " of last block",
                        " with packet size ", Integer.toString(packetSize), " bytes with CRC of 1 byte"));
            } else {
                packetSize = PACKET_LENGTH_IN_BYTES;
                Logger.debug(TAG, StringHelper.join("Sending packet ", Integer.toString(mPacketCount),
                        " with ", Integer.toString(packetSize), " bytes"));
            }
        }

        //read data from the file

        try {
            // Reads from the file position, which resetToMark can move back for a resend.
            byte[] data = mFileHandler.readData(packetSize);
            UnsignedInteger[] ubytes = new UnsignedInteger[data.length];

            for (int i = 0; i < data.length; i++) {
                ubytes[i] = UnsignedInteger.fromIntBits(data[i]);
            }

            // Only data bytes go into the CRC buffer, never CRC bytes, so the checksum covers the
            // block's data alone.
            mPacketBufferForCrc.write(data, 0, data.length);
            ByteBuffer finalBuf;

            if (appendCrc) {
                int mCrc = CRCUtil.calculateCrc16(mPacketBufferForCrc.toByteArray());
                byte[] crcByteArray = CRCUtil.toByteArray(mCrc);
                /*
                * The CRC is split over two packets when 19 bytes are remaining; otherwise
                * both CRC bytes are appended to this packet.
                */
                if (splitCrc) {
                    Logger.debug(TAG, StringHelper.join("Append one byte CRC of ", Integer.toHexString(mCrc)));
                    // Holds 20 bytes: the 19 data bytes plus the first CRC byte.
                    finalBuf = ByteBuffer.allocate(data.length + 1);
                    finalBuf.put(data);
                    finalBuf.put(crcByteArray[0]);
                } else {
                    Logger.debug(TAG, StringHelper.join("Append two byte CRC of ", Integer.toHexString(mCrc)));
                    finalBuf = ByteBuffer.allocate(data.length + 2);
                    finalBuf.put(data);
                    finalBuf.put(crcByteArray);
                }
            } else {
                finalBuf = ByteBuffer.wrap(data);
            }

            byte[] sendArr = finalBuf.array();
            Logger.debug(TAG, StringHelper.join("writeToCharacteristic sendNextPacketAfterDelay Sending ", Integer.toString(sendArr.length), " bytes"));

            writeToCharacteristic(getCharacteristics(CHARACTERISTIC_TRANSFER_PACKET), sendArr, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // The counters advance by the data bytes only, so mBytesTransferred compares directly
            // with the file length.
            mBytesTransferred += packetSize;
            mBytesTransferredCurrentBlock += packetSize;
            mPacketCount += 1;

            final boolean finSplitCrc = splitCrc;
            final boolean finAppendCrc = appendCrc;

            // Every packet sent counts as activity, so a long block does not trip the 20-second
            // timeout.
            startCommandTimeoutTimer();

            // The lone CRC byte goes out right after, on the same executor thread, with no
            // throttle delay.
            if (finSplitCrc) {
                sendFinalSplitCrc();
            }

            // Only plain data packets continue the chain. A packet carrying CRC ends the block,
            // and onTransferBlockCharacteristicChanged resumes sending.
            if (!finAppendCrc) {
                sendNextPacket();
            }

        } catch (IOException e) {
            Logger.exception(e);
            // A read failure completes the upload as FAILED, which also finishes the file handler
            // and shuts down the executor.
            completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
        }
    }
    /**
     * Called if the most recently sent packet has only one byte of CRC which has not been sent
     * yet, which needs to be set in the next packet so that the CRC is handled correctly by the
     * watch.
     */
    private void sendFinalSplitCrc() {

        // The buffer has not changed since the previous packet, so this CRC equals the one whose
        // first byte was just sent. The packet index and byte counters are not advanced for this
        // extra packet.
        byte[] crcLeft = CRCUtil.toByteArray(CRCUtil.calculateCrc16(mPacketBufferForCrc.toByteArray()));
        byte crcP = crcLeft[1];

        Logger.info(TAG, StringHelper.join("Sending final packet ", Integer.toString(mPacketCount),
                " of last block with only final CRC byte of ", Byte.toString(crcP)));

        byte[] crcPacket = {crcP};
        writeToCharacteristic(getCharacteristics(CHARACTERISTIC_TRANSFER_PACKET), crcPacket, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        startCommandTimeoutTimer();
    }

    /**
     * Each block starts with a fresh zeroed buffer and packet index 0. The same call restarts
     * reception of a block after retryBlock.
     */
    private void receiveNextBlock() {
        mFileTransferState = FileTransferState.WAITING_FOR_PACKET;
        mBlockStartTime = System.currentTimeMillis();
        resetReceivedDataArray();
        mPacketCount = 0;
    }

    private void resetReceivedDataArray() {
        mReceivedData = new byte[RX_DATA_ARRAY_SIZE];
    }

    /**
     * Spends one retry and asks the watch to resend the block, taking the block's data bytes back
     * off the counter. For example, with 3 retries the fourth consecutive CRC failure on one block
     * returns false and the transfer fails.
     */
    private boolean retryBlock(int blockLength) {
        boolean retried = true;
        if (mBlockRecieveRetriesRemaining > 0) {
            mBlockRecieveRetriesRemaining--;
            Logger.debug(TAG, StringHelper.join("Retry block ", Integer.toString(mBlock),
                    " file offset:", Long.toString(mBytesTransferred),
                    " block offset:", Integer.toString(blockLength),
                    " retries remaining:", Integer.toString(mBlockRecieveRetriesRemaining)));
            updateBlockCharacteristic(BLOCK_RETRY_REQUEST);
            // Undoes the count of the rejected block so the completion test and the next block's
            // offsets stay correct.
            mBytesTransferred -= blockLength;
        } else {
            Logger.error(TAG, StringHelper.join("Max retries reached for block ", Integer.toString(mBlock)));
            retried = false;
        }
        return retried;
    }

    /**
     * Updates the progress of the current transfer, calls waitForCompletionWithStatus when the entire file has been received
     * or updates the block characteristic
     */
    private void receiveTransferPacketUpdated(BluetoothGattCharacteristic characteristic) {
        // Each download packet counts as activity for the inactivity timer.
        startCommandTimeoutTimer();
        byte[] data = characteristic.getValue();

        int dataLength = data.length;
        // Packets are placed at index * 20, so every packet but the block's last is taken to carry
        // 20 bytes.
        int startIndex = mPacketCount * PACKET_LENGTH_IN_BYTES;
        Logger.debug(TAG, StringHelper.join("Received packet ", Integer.toString(mPacketCount),
                " of ", Integer.toString(dataLength), " bytes of payload data - startIndex = ",
                Integer.toString(startIndex), " dataLength = ", Integer.toString(dataLength)));

        // A packet that would run past the 5120-byte buffer fails the transfer instead of writing
        // out of bounds.
        if (startIndex + dataLength > mReceivedData.length) {
            Logger.error(TAG, StringHelper.join("Received packet of ", Integer.toString(dataLength),
                    " bytes at offset ", Integer.toString(startIndex), " exceeds block size ",
                    Integer.toString(mReceivedData.length)));
            completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
            return;
        }

        for (int i = 0; i < dataLength; i++) {
            mReceivedData[startIndex + i] = data[i];
        }

        // This count includes CRC bytes until the block ends. That is why the file's final packet
        // leaves dataLeft at -2.
        mBytesTransferred += dataLength;
        final long dataLeft = mFileLength - mBytesTransferred;
        Logger.debug(TAG, StringHelper.join("Data left = ", Long.toString(dataLeft), " bytes, Bytes transferred = ", Long.toString(mBytesTransferred)));

        // A block ends at packet 255 or once both CRC bytes are past the file length. When a final
        // packet carries one CRC byte, dataLeft is -1 and the lone second byte still has to
        // arrive; that packet brings it to -2, which ends the block.
        if (mPacketCount == RX_PACKETS_PER_BLOCK - 1 || dataLeft < -1) {
            notifyProgress();
            Logger.debug(TAG, StringHelper.join("Last packet of the block ", Integer.toString(mBlock)));

            final long delta = System.currentTimeMillis() - mBlockStartTime;
            // Counts every byte received in the block, CRC included.
            final double bytesPerSec = (double) (mPacketCount * PACKET_LENGTH_IN_BYTES + dataLength) / (delta / 1000.0);
            Logger.debug(TAG, StringHelper.join("Transfer speed = ", Double.toString(bytesPerSec), " bytesPerSec"));
            notifyTransferSpeed(bytesPerSec);

            //move onto the next block
            mBytesTransferred -= CRC_SIZE_IN_BYTES; // only count actual data
            int blockLength = mPacketCount * PACKET_LENGTH_IN_BYTES + dataLength - CRC_SIZE_IN_BYTES; //only count actual data here

            // A final block shorter than 2 bytes cannot hold a CRC and fails the transfer.
            if (blockLength < 0) {
                Logger.error(TAG, StringHelper.join("Block ", Integer.toString(mBlock), " too short for CRC: ",
                        Integer.toString(blockLength + CRC_SIZE_IN_BYTES), " bytes"));
                completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                return;
            }

            //check the CRC of the block of data that we received
            int rxCrc = (mReceivedData[blockLength] & 0xFF) + ((mReceivedData[blockLength + 1] & 0xFF) << 8);
            // The received CRC is read little-endian, low byte first, from the two bytes after the
            // data and compared with the CRC16 of the data alone.
            byte[] dataForCrc = new byte[blockLength];
            for (int i = 0; i < blockLength; i++) {
                dataForCrc[i] = mReceivedData[i];
            }
            int gpsCrc = CRCUtil.calculateCrc16(dataForCrc);

            if (rxCrc != gpsCrc) {
                Logger.error(TAG, "updateBlockCharacteristic receiveTransferPacketUpdated CRC error");
                Logger.error(TAG, StringHelper.join("Block ", Integer.toString(mBlock), " got CRC of ",
                        Integer.toString(rxCrc), " and expected ", Integer.toString(gpsCrc)));
                boolean blockRetry = false;
                // Only the recoverable download asks for a resend. The plain variant fails on the
                // first bad CRC.
                if (mFileTransferCommand == FileTransferCommand.RECEIVE_FROM_WATCH_RECOVERABLE) {
                    blockRetry = retryBlock(blockLength);
                }

                // On failure the watch is told 0 on the block characteristic before the transfer
                // completes as FAILED.
                if (!blockRetry) {
                    mBlock = 0;
                    updateBlockCharacteristic(mBlock);
                    completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                    return;
                }
            } else {
                Logger.debug(TAG, StringHelper.join("CRC check OK at current transfer of ", Double.toString(bytesPerSec),
                        " bytes/sec"));

                byte[] blockData = new byte[blockLength];
                for (int i = 0; i < blockLength; i++) {
                    blockData[i] = mReceivedData[i];
                }

                try {
                    mFileHandler.writeData(blockData);
                } catch (IOException e) {
                    Logger.exception(e);
                    mBlock = 0;
                    updateBlockCharacteristic(mBlock);
                    completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                    return;
                }
                // The acknowledgement is the 1-based count of good blocks, so the first block is
                // acknowledged with 1. The retry budget is restored for the next block.
                mBlock += 1;
                mBlockRecieveRetriesRemaining = MAX_BLOCK_RETRY_REQUESTS;

                Logger.error(TAG, "updateBlockCharacteristic receiveTransferPacketUpdated crc");
                updateBlockCharacteristic(mBlock);
            }

            // Example with 6000 bytes: block 1 ends at packet 255 with 5118 data bytes. Block 2
            // ends on packet 44, a 4-byte packet, so block 2 holds 882 data bytes plus the CRC.
            // The count reaches 6000, and the transfer waits for the final notification with OK.
            if (mBytesTransferred >= mFileLength) {
                final File downloadedFile = mFileHandler.getFile();
                Logger.warning(TAG, StringHelper.join("Transfer Completed! Downloaded length = ",
                        Long.toString(downloadedFile.length()), "bytes, Actual Length = ",
                        Long.toString(mFileLength), "bytes"));
                waitForCompletionWithStatus(FileTransferStatus.OK);
            } else {
                receiveNextBlock();
            }
        } else {
            // Only packets before a block's last one advance the packet index.
            if (mPacketCount % PACKETS_PER_PROGRESS_UPDATE == 0) {
                notifyProgress();
            }
            mPacketCount += 1;
        }
    }

    /**
     * Little-endian 4-byte value, e.g. 3 becomes 03 00 00 00 and -1 becomes FF FF FF FF. It is an
     * unacknowledged write, so no write status comes back.
     */
    private void updateBlockCharacteristic(int response_value) {
        byte[] packet = {
                (byte) (response_value & 0xFF),
                (byte) ((response_value >> 8) & 0xFF),
                (byte) ((response_value >> 16) & 0xFF),
                (byte) ((response_value >> 24) & 0xFF)};

        writeToCharacteristic(getCharacteristics(CHARACTERISTIC_TRANSFER_BLOCK), packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Updates the list of files that are present on the watch.
     * This should be called as soon as a packet has been received from the watch.
     *
     * @param characteristic the FileTransferCharacteristic that changed as received from the watch
     */
    private void listTransferPacketUpdated(BluetoothGattCharacteristic characteristic) {
        // Each list packet restarts the timer. A list that never reaches its announced count
        // therefore ends as FAILED 20 s after the last packet.
        startCommandTimeoutTimer();
        final byte[] charData = characteristic.getValue();

        // Packets shorter than 2 bytes are ignored without failing the operation.
        if (charData == null || charData.length < 2) {
            Logger.warning(TAG, "FileListPacketUpdated - Packet not long enough");
        } else {
            final int len = charData.length;
            final int[] data = new int[len];
            for (int i=0; i< len; i++){
            data[i] = charData[i] & 0xff;
            }

            int start;
            // The first packet starts with a little-endian 2-byte file count. Later packets hold
            // only 2-byte file numbers.
            if (mFileListCount == -1) {
                Logger.info(TAG,"First packet. FileListCount 0 and starting...");

                mFileListCount = data[0] + (data[1] << 8);
                Logger.info(TAG, StringHelper.join("File count from first bytes is ", Integer.toString(mFileListCount)));

                start = 2;
            } else {
                start = 0;
            }

            // Integer division drops an odd trailing byte. For example, 03 00 01 00 02 00 yields a
            // count of 3 and files 1 and 2, and a later 05 00 adds file 5.
            final int fileCount = (len - start) / 2; //2 bytes per file
            for (int i = 0; i < fileCount; i++) {
                final int fileNumber = data[i * 2 + start] + (data[i * 2 + start + 1] << 8);
                mFileList.add(UnsignedInteger.fromIntBits(fileNumber));
                Logger.info(TAG, StringHelper.join("FileListPacketUpdated got file number ", Integer.toHexString(fileNumber)));
            }

            // Completion needs an exact match, so a count of 0 completes on the first packet.
            // Entries past the count push the size beyond it and this test never passes again.
            if (mFileList.size() == mFileListCount) {
                Logger.warning(TAG, StringHelper.join("FileListTransfer successfully completed... list has ",
                        Integer.toString(mFileList.size()), " files"));

                mFileTransferState = FileTransferState.WAITING_FOR_COMPLETE;
                waitForCompletionWithStatus(FileTransferStatus.OK);
            }
        }
    }

    /**
     * Each call replaces the previous timer with a new java.util.Timer, which has its own
     * background thread. The timeout therefore completes the command on that thread, not on the
     * operation queue.
     */
    private void startCommandTimeoutTimer() {
        stopCommandTimeoutTimer();
        Logger.debug(TAG, "Starting command timeout timer.");

        mCommandTimeoutTimer = new Timer();
        mCommandTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.error(TAG, "Timeout passed. Completing command as failed.");
                completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                mCommandTimeoutTimer.cancel();
            }
        }, INACTIVITY_TIMEOUT_MILLISECONDS);
    }

    /**
     * The cancelled timer stays in the field. cancel on a java.util.Timer may be called
     * repeatedly, so later stops are harmless.
     */
    private void stopCommandTimeoutTimer() {
        if (mCommandTimeoutTimer != null) {
            Logger.debug(TAG, "Stopping command timeout timer");
            mCommandTimeoutTimer.cancel();
        }
    }

    private void deleteTransferPacketUpdated(BluetoothGattCharacteristic characteristic) {
        // The timer is stopped on every delete packet and restarted only for the in-progress
        // status.
        stopCommandTimeoutTimer();
        byte[] data = characteristic.getValue();

        // A delete packet is exactly 3 bytes: a status byte and a 2-byte little-endian delete
        // time.
        if (data == null || data.length != 3) {
            Logger.error(TAG, "Got transferPacket for FileDelete command with invalid data");
        } else {
            final UnsignedInteger[] unsignedData = new UnsignedInteger[data.length];
            for (int i = 0; i < data.length; i++) {
                unsignedData[i] = UnsignedInteger.fromIntBits(data[i]);
            }
            final UnsignedInteger status = unsignedData[0];
            switch (status.intValue()) {
                // Statuses 0 and 2 count as deleted, and 1 as not deleted. Each of them jumps
                // progress to 100 and waits for the watch's final command notification to deliver
                // the stored status.
                case 0:
                case 2:
                    Logger.warning(TAG, StringHelper.join("Got fileDelete complete with status ", status.toString()));
                    mDeleteProgress = 100;
                    notifyDeleteProgress();
                    waitForCompletionWithStatus(FileTransferStatus.OK);
                    break;
                case 1:
                    Logger.error(TAG, "Got fileDelete with file not deleted OK");
                    mDeleteProgress = 100;
                    notifyDeleteProgress();
                    waitForCompletionWithStatus(FileTransferStatus.FAILED);
                    break;
                case 3: // delete still in progress; bytes 1-2 hold the expected delete time
                    // For example, bytes 03 2C 01 give 0x012C = 300 seconds.
                    final int deleteTime = unsignedData[1].intValue() + (unsignedData[2].intValue() << 8);
                    Logger.warning(TAG, StringHelper.join("Got fileDelete time of ", Integer.toString(deleteTime), " seconds"));

                    // Computed in double, so a delete time of 0 gives Infinity rather than an
                    // exception.
                    mDeleteIncrement = (100.0 / (deleteTime * SECONDS_PER_DELETE_PROGRESS_UPDATE));
                    Logger.warning(TAG, StringHelper.join(Double.toString(mDeleteIncrement), " seconds"));
                    mDeleteProgress = 0;
                    notifyDeleteProgress();
                    startCommandTimeoutTimer();
                    break;
                // Any other status fails the delete at once without waiting for a final
                // notification.
                default:
                    Logger.warning(TAG, StringHelper.join("Got fileDelete update with unexpected result ", status.toString()));
                    completeCommandImmediatelyWithStatus(FileTransferStatus.FAILED);
                    break;
            }
        }
    }

    /**
     * Casts both counts to int for the callback.
     */
    private void notifyProgress() {
        notifyProgress((int) mBytesTransferred, (int) mFileLength, FileTransferProgressType.FILE_TRANSFER_PROGRESS);
    }

    /**
     * The percentage is passed as both the current value and the total.
     */
    private void notifyDeleteProgress() {
        if (mFileTransferServiceCallback != null) {
            mFileTransferServiceCallback.notifyProgress(mFileTransferNumber,
                    mFileTransferType,
                    mDeleteProgress,
                    mDeleteProgress,
                    FileTransferProgressType.FILE_DELETE_PROGRESS
            );
        } else {
            Logger.exception(new Exception("FileTransfer callback is null!"));
        }
    }

    /**
     * Method to trigger waiting for a final message from the watch to complete an operation.
     *
     * @param fileTransferStatus Status with which to complete the command.
     */
    private void waitForCompletionWithStatus(FileTransferStatus fileTransferStatus) {
        Logger.info(TAG, StringHelper.join("Waiting for completion with status ", fileTransferStatus.name()));

        // The status is kept until the watch's final command notification arrives in
        // WAITING_FOR_COMPLETE. If the timer expires first, FAILED overrides it.
        mFileTransferStatus = fileTransferStatus;
        startCommandTimeoutTimer();
        mFileTransferState = FileTransferState.WAITING_FOR_COMPLETE;
    }

    /**
     * Method to immediately complete an operation with a status.
     *
     * @param fileTransferStatus Status to complete the operation.
     */
    private void completeCommandImmediatelyWithStatus(FileTransferStatus fileTransferStatus) {

        Logger.warning(TAG, StringHelper.join("Completing immediately with status ", fileTransferStatus.name()));

        // Replaces any status already stored by waitForCompletionWithStatus.
        mFileTransferStatus = fileTransferStatus;
        completeCommand();
    }

    private void completeCommand() {

        final StringBuilder logString = new StringBuilder("Completing command : ");
        if (mFileTransferCommand != null) {
            logString.append(mFileTransferCommand.name());
        } else {
            logString.append("null");
        }
        logString.append(" State: ");
        if (mFileTransferState != null) {
            logString.append(mFileTransferState.name());
        } else {
            logString.append("null");
        }
        Logger.info(TAG, logString.toString());

        // The state is idle before any callback runs, so an operation that a callback dispatches
        // is not refused as BUSY.
        moveToIdleState();

        // Each started operation reports once here through its own callback. UPDATE_EPHEMERIS,
        // UPDATE_GOLF_MAPS, RESET_DEVICE and UIPROD report nothing.
        switch (mFileTransferCommand) {
            case SEND_TO_WATCH:
            case SEND_TO_WATCH_RECOVERABLE:
                Logger.info(TAG, "Completing SEND_TO_WATCH\nFinishing file handler");
                // The handler is finished before the result is reported, for every status
                // including failure and timeout.
                mFileHandler.finish();
                FileTransferObject sentObject = new FileTransferObject();
                sentObject.setFileTransferType(mFileTransferType);
                sentObject.setFileTransferStatus(mFileTransferStatus);
                sentObject.setFileTransferNumber(mFileTransferNumber);

                // The executor is shut down only if it is not already shut down, and the packet
                // counters are reset with it.
                if (executorService != null) {
                    if (!executorService.isShutdown()) {
                        executorService.shutdown();
                        executorService = null;
                        queuedPacketCount = 0;
                        sendPacketCount = 0;
                    }
                }

                onFileSendComplete(sentObject);
                break;

            case RECEIVE_FROM_WATCH:
            case RECEIVE_FROM_WATCH_RECOVERABLE:
                Logger.info(TAG, "Completing RECEIVE_FROM_WATCH\nFinishing file handler");
                // The file reference is taken before finish, so the result carries the downloaded
                // file even when the status is a failure.
                File file = mFileHandler.getFile();
                mFileHandler.finish();
                FileTransferObject downloadedObject = new FileTransferObject();
                downloadedObject.setFile(file);
                downloadedObject.setFileTransferType(mFileTransferType);
                downloadedObject.setFileTransferNumber(mFileTransferNumber);
                downloadedObject.setFileTransferStatus(mFileTransferStatus);
                onFileReceiveComplete(downloadedObject);
                break;

            case CANCEL_CURRENT_TRANSFER:
                Logger.info(TAG, "Completing CANCEL_CURRENT_TRANSFER");
                onCancelFileTransferComplete();
                break;

            case LIST_FILES:
                Logger.info(TAG, "Completing LIST_FILES");
                // Callers get the collected numbers only on OK. Any other status reports a null
                // list.
                if (mFileTransferStatus == FileTransferStatus.OK) {
                    onFileListComplete(new FileListObject(mFileTransferStatus, mFileList, mFileTransferType));
                } else {
                    onFileListComplete(new FileListObject(mFileTransferStatus, null, mFileTransferType));
                }
                break;

            case DELETE_FILE:
                Logger.info(TAG, "Completing DELETE_FILE");
                FileTransferObject deletedObject = new FileTransferObject();
                deletedObject.setFileTransferNumber(mFileTransferNumber);
                deletedObject.setFileTransferType(mFileTransferType);
                deletedObject.setFileTransferStatus(mFileTransferStatus);
                onFileDeleteComplete(deletedObject);
                break;

            case SET_TIME:
                Logger.info(TAG, "Completing command SET_TIME");
                // The double negation reduces to mFileTransferStatus == OK.
                onSetTimeCompleted(!(mFileTransferStatus != FileTransferStatus.OK));
                break;

            case UPDATE_EPHEMERIS:
            case UPDATE_GOLF_MAPS:
            case RESET_DEVICE:
            case UIPROD:
            default:
                Logger.error(TAG, StringHelper.join("Unexpected command in completeCommand ", mFileTransferCommand.toString()));
                break;
        }
    }

    /**
     * The completion and progress helpers below share one pattern: forward to the callback when it
     * is set, and log an exception when killService has cleared it.
     */
    private void onFileSendComplete(FileTransferObject fileTransferObject) {
        if (mFileTransferServiceCallback != null) {
            mFileTransferServiceCallback.onFileSendComplete(fileTransferObject);
        } else {
            Logger.exception(new Exception("FileTransfer callback is null!"));
        }
    }

    private void onFileReceiveComplete(FileTransferObject fileTransferObject) {
        if (mFileTransferServiceCallback != null) {
            mFileTransferServiceCallback.onFileReceiveComplete(fileTransferObject);
        } else {
            Logger.exception(new Exception("FileTransfer callback is null!"));
        }
    }

    private void onFileListComplete(FileListObject fileListObject) {
        if (mFileTransferServiceCallback != null) {
            mFileTransferServiceCallback.onFileListComplete(fileListObject);
        } else {
            Logger.exception(new Exception("FileTransfer callback is null!"));
        }
    }

    private void onFileDeleteComplete(FileTransferObject fileTransferObject) {
        if (mFileTransferServiceCallback != null) {
            mFileTransferServiceCallback.onFileDeleteComplete(fileTransferObject);
        } else {
            Logger.exception(new Exception("FileTransfer callback is null!"));
        }
    }

    private void onCancelFileTransferComplete() {
        Logger.debug(TAG, "onCancelFileTransferComplete");

        if (mFileTransferServiceCallback != null) {
            mFileTransferServiceCallback.onCancelFileTransferComplete();
        } else {
            Logger.exception(new Exception("FileTransfer callback is null!"));
        }
    }

    private void onSetTimeCompleted(boolean success) {
        if (mSetTimeCommandCallback != null) {
            mSetTimeCommandCallback.onTimeSetCommandCompleted(success);
        } else {
            Logger.exception(new Exception("mSetTimeCommandCallback is null!"));
        }

    }

    private void notifyTransferSpeed(double bytesPerSecond) {
        if (mFileTransferServiceCallback != null) {
            mFileTransferServiceCallback.notifyTransferSpeed(bytesPerSecond);
        } else {
            Logger.exception(new Exception("FileTransfer callback is null!"));
        }
    }

    private void notifyProgress(int downloaded, int length, FileTransferProgressType progressType) {
        if (mFileTransferServiceCallback != null) {
            mFileTransferServiceCallback.notifyProgress(mFileTransferNumber, mFileTransferType, downloaded, length,
                    progressType);
        } else {
            Logger.exception(new Exception("FileTransfer callback is null!"));
        }
    }

    /**
     * Method that returns if it is the command characteristic that gets changed.
     *
     * @param c BluetoothGattCharacteristic of interest
     * @return True if fileTransferCommand object. False otherwise.
     */
    public static boolean isTransferCommandCharacteristic(BluetoothGattCharacteristic c) {
        return c.getUuid().equals(UUID_CHARACTERISTIC_COMMAND);
    }

    /**
     * Method that returns if it is the length characteristic that gets changed.
     *
     * @param c BluetoothGattCharacteristic of interest
     * @return True if fileTransferLength characteristic. False otherwise.
     */
    public static boolean isTransferLengthCharacteristic(BluetoothGattCharacteristic c) {
        return c.getUuid().equals(UUID_CHARACTERISTIC_TRANSFER_LENGTH);
    }

    /**
     * Method that returns if it is the block characteristic that gets changed.
     *
     * @param c BluetoothGattCharacteristic of interest
     * @return True if fileTransferBlock characteristic. False otherwise.
     */
    public static boolean isTransferBlockCharacteristic(BluetoothGattCharacteristic c) {
        return c.getUuid().equals(UUID_CHARACTERISTIC_TRANSFER_BLOCK);
    }

    /**
     * Method that returns if it is the packet characteristic that gets changed.
     *
     * @param c BluetoothGattCharacteristic of interest
     * @return True if fileTransferPacket characteristic. False otherwise.
     */
    public static boolean isTransferPacketCharacteristic(BluetoothGattCharacteristic c) {
        return c.getUuid().equals(UUID_CHARACTERISTIC_TRANSFER_PACKET);
    }


    /**
     * IDLE is the only free state. Uploads use WAITING_FOR_BLOCK, downloads WAITING_FOR_LENGTH
     * then WAITING_FOR_PACKET, and list and delete use their own states. Every operation then
     * passes through WAITING_FOR_COMPLETE to wait for the watch's final command notification.
     */
    public static enum FileTransferState {
        IDLE,
        WAITING_FOR_LENGTH,
        WAITING_FOR_PACKET,
        WAITING_FOR_BLOCK,
        WAITING_FOR_FILE_LIST,
        WAITING_FOR_FILE_DELETE,
        WAITING_FOR_COMPLETE
    }

    /**
     * The ordinal of each constant is the command id byte sent to the watch. Reordering or
     * inserting constants changes the wire encoding, e.g. SEND_TO_WATCH is 0 and
     * RECEIVE_FROM_WATCH_RECOVERABLE is 11.
     */
    public static enum FileTransferCommand {
        // to watch
        SEND_TO_WATCH,

        // from watch
        RECEIVE_FROM_WATCH,

        // Cancels current transfer
        CANCEL_CURRENT_TRANSFER,

        // To watch
        LIST_FILES,
        DELETE_FILE,
        UPDATE_EPHEMERIS,
        UPDATE_GOLF_MAPS,
        RESET_DEVICE,
        SET_TIME,
        UIPROD,
        SEND_TO_WATCH_RECOVERABLE,
        RECEIVE_FROM_WATCH_RECOVERABLE;

        /**
         * Builds the command bytes. As a side effect it sets the static throttle rate that later
         * upload packets use. UIPROD throws here, so UIPROD packets come ready-made through
         * executeUIProdCommand.
         */
        public byte[] createCommandPacket(UnsignedInteger fileTransferType,
                                          UnsignedInteger fileTransferNumber) {
            byte[] packet;
            switch (this) {
                case SET_TIME:
                    Logger.warning(TAG, "Creating set time command packet");
                    // The SET_TIME packet is 5 bytes: id 8, then epoch seconds little-endian, e.g.
                    // 0x12345678 becomes 08 78 56 34 12.
                    packet = new byte[5];
                    packet[0] = (byte) ordinal(); // command id;

                    //perform packing into byte array of seconds since the Unix epoch
                    final int secondsFromEpoch = (int) (System.currentTimeMillis()/1000);
                    // The seconds value is cast to int before packing, so only its low 32 bits are
                    // sent.
                    packet[1] = (byte) (secondsFromEpoch & 0xff);
                    packet[2] = (byte) ((secondsFromEpoch >> 8) & 0xff);
                    packet[3] = (byte) ((secondsFromEpoch >> 16) & 0xff);
                    packet[4] = (byte) ((secondsFromEpoch >> 24) & 0xff);
                    break;
                case UIPROD:
                    throw new UnsupportedOperationException();
                default:
                    Logger.warning(TAG, "Creating command packet");
                    // The default packet is 4 bytes: command id, low byte of the type, then the
                    // file number little-endian. For example, RECEIVE_FROM_WATCH with type 7 and
                    // number 0x0123 gives 01 07 23 01.
                    packet = new byte[4];
                    packet[0] = (byte) ordinal(); // command id;
                    // In the throttle test below, && binds tighter than ||, so it reads
                    // (SEND_TO_WATCH and type 253) or (type 0 and number 0xF0). The second clause
                    // applies to any command built through this branch.
                    packet[1] = fileTransferType.byteValue();

                    // Slow down the transfer for these files.
                    if ( (this == FileTransferCommand.SEND_TO_WATCH
                            && fileTransferType.intValue() == 253 )
                            || fileTransferType.intValue() == 0
                            && fileTransferNumber.intValue() == 0xF0) {
                        Logger.verbose(TAG, "Using slower firmware throttle speed");
                        mThrottleBytesPerSec = SEND_SPEED_THROTTLE_BYTES_PER_SEC_FIRMWARE;
                    } else {
                        mThrottleBytesPerSec = SEND_SPEED_THROTTLE_BYTES_PER_SEC;
                    }
                    // List files have ZERO as file number.
                    if (null == fileTransferNumber) {
                        fileTransferNumber = UnsignedInteger.valueOf(0L);
                    }
                    // Only the low 16 bits of the file number are sent.
                    packet[2] = (byte) fileTransferNumber.intValue();
                    packet[3] = (byte) (fileTransferNumber.intValue() >> 8);
                    break;
            }

            return packet;
        }

        /**
         * Commands that answer true set mWaitingForCommandResponse, which keeps the service busy
         * until a command notification. UIPROD is not listed, so it answers false.
         */
        public boolean hasResponse() {
            boolean hasResponse = false;

            switch (this) {
                case SEND_TO_WATCH:
                case RECEIVE_FROM_WATCH:
                case CANCEL_CURRENT_TRANSFER:
                case LIST_FILES:
                case DELETE_FILE:
                case SEND_TO_WATCH_RECOVERABLE:
                case RECEIVE_FROM_WATCH_RECOVERABLE:
                    hasResponse = true;
                    break;

                case UPDATE_EPHEMERIS:
                case UPDATE_GOLF_MAPS:
                case RESET_DEVICE:
                case SET_TIME:
                    hasResponse = false;
                    break;
            }

            return hasResponse;
        }
    }

    public static enum FileTransferProgressType {
        FILE_TRANSFER_PROGRESS,
        FILE_DELETE_PROGRESS
    }

    /**
     * BUSY is produced only before a command is sent. The other statuses come through
     * completeCommand or the early upload failure.
     */
    public static enum FileTransferStatus {
        OK,
        FAILED,
        BUSY,
        CANCELLED,
        DOES_NOT_EXIST
    }

    /**
     * uiprod commands
     */
    public static enum UiProdCommand {
        /**
         * Each command keeps only the low 8 bits of its int, e.g. 4 becomes 0x04, returned by
         * byteValue.
         */
        UNKNOWN(0),
        REST_API(1),
        PHONE_NOTIFICATIONS(2),
        PROCESSING(3),
        DEVICE_STATE_CHANGE_NOTIFICATION(4);

        private final byte mCommand;

        private UiProdCommand(int command) {
            byte b = (byte) (command & 0x000000ff);
            mCommand = b;
        }

        public byte byteValue() {
            return mCommand;
        }
    }

    /**
     * Told once whether the command-characteristic write of a UIPROD packet succeeded, and then
     * dropped.
     */
    public static interface OnCommandFinishedListener {
        public void onCommandSucceeded();

        public void onCommandFailed();
    }

    /**
     * Holds at most one listener. A second executeUIProdCommand before the first write completes
     * replaces it.
     */
    private OnCommandFinishedListener mOnCommandFinishedListener;

    /**
     * Sends the caller's bytes unchanged as the command packet, with no busy check. UIPROD expects
     * no reply, so the service is not marked busy. The write status from onCharacteristicWrite
     * reaches the listener.
     */
    public void executeUIProdCommand(final byte[] commandPacket,
            final OnCommandFinishedListener onCommandFinishedListener) {
        mOperationDispatchQueue.dispatch(new Runnable() {
            @Override
            public void run() {
                mOnCommandFinishedListener = onCommandFinishedListener;
                startCommand(FileTransferCommand.UIPROD, commandPacket);
            }
        });
    }

    /**
     * Runnable to write one (20 bytes) text packet.
     */
    private Runnable sendTextPacketRunnable = new Runnable() {
        @Override
        public void run() {
            // The sleep comes first and the send runs in finally, so an interrupted sleep still
            // falls through to the send checks.
            try {
                // 20 / 800 = 0.025, so the delay is 25 ms per packet, or 50 ms at the slower rate.
                final double sendDelay = PACKET_LENGTH_IN_BYTES / (double) mThrottleBytesPerSec;
                long delay = (long) (DELAY_MILLISECONDS * sendDelay);

                sendPacketCount++;
                queuedPacketCount++;
                Logger.debug(TAG,
                        StringHelper.join("Sending next packet delay= ",
                                Long.toString(delay), "ms: \ntotal packets queued = "
                                , Integer.toString(sendPacketCount), " queued: \ncurrent packet count = "
                                , Integer.toString(queuedPacketCount)));
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Logger.debug("FileTransferGattService", StringHelper.join("Send packet wait interrupted ", e.getMessage()));
            } finally {
                // A killed service, a missing or disconnected device, or a state other than
                // WAITING_FOR_BLOCK skips the send. Skipping here ends the packet chain, because
                // only sendNextPacketAfterDelay submits the next packet.
                if (isKilled() || mBleDevice == null
                        || mBleDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.DISCONNECTED) {
                    Logger.error(TAG, "Send packet after delay failed because of a disconnect or dead ble service");
                } else if (mFileTransferState == FileTransferState.WAITING_FOR_BLOCK) {
                    sendNextPacketAfterDelay();
                }

                queuedPacketCount--;
                Logger.debug(TAG, StringHelper.join("FileTransferGattService", "de queued: packet count = ", Integer.toString(queuedPacketCount)));
            }
        }
    };


    /**
     * Forwards the three GATT events to this instance's handlers. Until this registration is made
     * in init, no notification or write result reaches the service.
     */
    private void initGattCallback() {

        mFileTransferGattCallback = new FileTransferGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Logger.info(TAG, "GattCallback: onCharacteristicChanged");
                AbstractFileTransferGattService.this.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Logger.info(TAG, "GattCallback: onCharacteristicWrite");
                AbstractFileTransferGattService.this.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Logger.info(TAG, "GattCallback: onDescriptorWrite");
                AbstractFileTransferGattService.this.onDescriptorWrite(gatt, descriptor, status);
            }
        };

        TTGattCallback.INSTANCE.register(mFileTransferGattCallback);
    }
}
