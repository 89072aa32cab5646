/*
 * Downloads a firmware image and a bridgehead file for the current watch into a per-watch
 * directory, then uploads the image chunk by chunk over the file-transfer GATT service, followed
 * by the bridgehead, and finally resets the device. Each step is started by a service request
 * whose asynchronous reply arrives in onFileListComplete, onFileDeleteComplete or
 * onFileSendComplete, and that reply issues the next request. Progress survives restarts through
 * BleSharedPreferences, which holds the last transferred chunk number and a cleanup flag that
 * sends work to FirmwareChunkCleanupHelper instead. A shared retry counter limits consecutive
 * failures, and a cancelled flag makes every callback ignore replies until process runs again.
 */
package com.obsatro.ble.firmware;

import android.content.Context;

import com.google.common.io.Files;
import com.google.common.primitives.UnsignedInteger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.firmware.events.BeginUpdateEvent;
import com.obsatro.ble.firmware.events.BridgeheadFailedEvent;
import com.obsatro.ble.firmware.events.BridgeheadSuccessfulRebootEvent;
import com.obsatro.ble.firmware.events.FirmwareAvailableEvent;
import com.obsatro.ble.firmware.events.FirmwareCleanupCompletedEvent;
import com.obsatro.ble.firmware.events.FirmwareLowBatteryEvent;
import com.obsatro.ble.firmware.events.FirmwareProgressEvent;
import com.obsatro.ble.firmware.events.UpdateReadyEvent;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.BatteryLevelObject;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.ble.util.VersionInfo;
import com.obsatro.http.TomTomHttpClient;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.exceptions.ExternalStorageNotAvailableException;
import com.obsatro.ws.mysports.event.GetUpdateVersionInfoEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds no lock; state is shared between bus handlers, HTTP callbacks and service replies only
 * through the atomic flags and the persisted preferences.
 */
public class FirmwareHandler
{
    public static final String TAG = "FirmwareHandler";
    /**
     * File name of the firmware image inside the per-watch firmware directory; process only starts
     * a transfer when this file exists.
     */
    public static final String FILE_F0 = "0x000000F0";
    /**
     * File name of the bridgehead inside the same directory; it is uploaded only after every chunk
     * of the image has been sent.
     */
    public static final String FILE_BRIDGEHEAD = "bridgehead.bin";

    /**
     * Used with a strict less-than test, so a step is retried five times and given up on at the
     * sixth failure. The counter is shared by every step and is reset only after a successful
     * chunk or bridgehead upload, in process and in the BeginUpdateEvent handler.
     */
    public static final int RETRY_COUNT = 5;
    /**
     * process refuses to start below this percentage; a level of exactly 30 is allowed.
     */
    public static final int LOW_BATTERY_LEVEL = 30;

    private CancelCompleteListener mCancelCompleteListener;
    /**
     * Set while a service request is expected to be outstanding; cancel reads it to choose between
     * asking the service to cancel and completing at once.
     */
    private AtomicBoolean mIsInProgress = new AtomicBoolean(false);
    /**
     * Set when process finds no image on disk, so the end of the bridgehead download calls process
     * again.
     */
    private AtomicBoolean mProcessWaitingFirmware = new AtomicBoolean(false);
    /**
     * Set by completeCancel and cleared only at the start of process; while it is set, the list,
     * send and delete callbacks return without acting.
     */
    private AtomicBoolean mIsCancelled = new AtomicBoolean(false);
    /**
     * Becomes true only after the old bridgehead on the device has been deleted; BeginUpdateEvent
     * refuses to upload while it is false, and a new cleanup clears it.
     */
    private AtomicBoolean mReadyForUpdate = new AtomicBoolean(false);
    /**
     * Assigned by the version-event handler, the download callback and the BeginUpdateEvent
     * handler; onFileSendComplete reuses it when it retries a bridgehead upload.
     */
    private File mBridgeHead;
    /**
     * Recomputed from the current watch's serial number by each entry point before use, so it
     * always points at the directory of the watch that was current at that moment.
     */
    private File mFirmwareDir;
    private FileBreaker mFileBreaker;
    /**
     * Consecutive-failure counter compared against RETRY_COUNT by every retry path.
     */
    private int mRetryCount;
    /**
     * Created by cleanUpFirmwareChunks; list and delete replies go to it only while the persisted
     * cleanup flag is set.
     */
    private FirmwareChunkCleanupHelper mFirmwareChunkCleanupHelper;

    /**
     * A SoftReference whose get() returns null once the referent has been cleared; process and the
     * BeginUpdateEvent handler test for that case before using it.
     */
    private SoftReference<AbstractFileTransferGattService> mFileTransferGattService;
    private Context mContext;

    public FirmwareHandler(Context context, AbstractFileTransferGattService fileTransferGattService)
    {
        mFileTransferGattService = new SoftReference<>(fileTransferGattService);
        // The onEvent methods below are the handlers for the events this registration is for.
        EventBusHelper.registerSafe(this);
        mContext = context;
    }

    /**
     * Entry point for a transfer. After the battery check it clears the cancelled flag and the
     * retry count, then either runs cleanup, starts the chunk sequence by listing chunks on the
     * device, or waits for the download to finish.
     */
    public void process()
    {
        Logger.info(TAG, "Process firmware called");
        // The sticky event is the last battery reading posted; when none has been posted yet, the
        // value is null and is treated like a low battery.
        BatteryLevelObject batteryLevelObject = EventBus.getDefault().getStickyEvent(BatteryLevelObject.class);
        if (batteryLevelObject == null
                || !batteryLevelObject.isSuccessful()
                || batteryLevelObject.getBatteryLevelPercent() < LOW_BATTERY_LEVEL)
        {
            // For example, a level of 7 is logged as "07%"; a missing or unsuccessful reading is
            // logged as "unsuccessful".
            Logger.info(TAG, "Cannot process because of low battery level: " +
                    ((batteryLevelObject == null || !batteryLevelObject.isSuccessful())
                            ? ("unsuccessful")
                            : (String.format("%02d%%", batteryLevelObject.getBatteryLevelPercent()))));
            EventBus.getDefault().post(new FirmwareLowBatteryEvent());
            return;
        }
        // This is the only place the cancelled flag is cleared, so after cancel the callbacks stay
        // inert until process is called again.
        mIsCancelled.set(false);
        mRetryCount = 0;
        // When the flag is set, cleanup runs instead. When it finishes, it clears the flag and
        // posts FirmwareCleanupCompletedEvent, whose handler calls process again, so the transfer
        // then starts from a clean device and directory.
        if (BleSharedPreferences.getCleanupForCurrentWatch())
        {
            Logger.info(TAG, "Cleaning up previously transferred firmware chunks.");
            cleanUpFirmwareChunks();
            return;
        }

        final AbstractFileTransferGattService fileTransferService = mFileTransferGattService.get();


        try
        {
            mFirmwareDir = new File(PathUtil.getFirmwareDirPath(mContext,
                    BleSharedPreferences.getCurrentWatchSerialNumber()));

            if (fileTransferService != null) {
                Logger.info(TAG, "File transfer service is valid, processing now");
                try {
                    File f0 = new File(mFirmwareDir, FILE_F0);
                    if (f0.exists()) {
                        Logger.info(TAG, "Firmware file exists, processing now");
                        // If the image cannot be broken into chunks, the IOException is caught
                        // below and no request is sent, so the in-progress flag stays false.
                        mFileBreaker = new FileBreaker(f0);
                        mIsInProgress.set(true);
                        // The listing reply arrives in onFileListComplete, which compares the
                        // device's chunks with the stored chunk number before anything is sent.
                        startNextChunkSequence();
                    } else {
                        Logger.info(TAG, "Waiting for firmware version event and download to finish.");
                        // The bridgehead download callback checks this flag and calls process
                        // again once both files are saved.
                        mProcessWaitingFirmware.set(true);
                    }
                } catch (IOException e) {
                    Logger.exception(e);
                    Logger.error(TAG, "Cannot process as unable to break firmware into chunk files.");
                }
            } else {
                Logger.info(TAG, "FileTransfer service is dead or the firmware file doesn't exist therefore cannot process");
            }
        }
        catch (ExternalStorageNotAvailableException ex){
            Logger.exception(ex);
            Logger.error(TAG, "Cannot process as there is no external storage available");
        }
    }

    /**
     * Decides whether new firmware must be downloaded for the current watch. The offered version
     * must be strictly newer than the watch's software revision; otherwise the event is ignored.
     */
    public void onEvent(GetUpdateVersionInfoEvent event)
    {
        Logger.info(TAG, "GetUpdateVersionInfoEvent success=" + event.isSuccessful());
        if (!event.isSuccessful())
        {
            Logger.warning(TAG, "GetUpdateVersionInfoEvent unsuccessful event");
            return;
        }

        if (!isLaterVersion(event.getVersion()))
        {
            Logger.debug(TAG, "No newer firmware available");
            return;
        }

        // When a file list is present it must hold exactly two URLs: downloadFiles treats index 0
        // as the image and index 1 as the bridgehead.
        if(event.getFiles()!= null && event.getFiles().size() != 2){
            Logger.error(TAG, "Newer firmware available, but without correct number of files");
            return;
        }

        try
        {
            mFirmwareDir = new File(PathUtil.getFirmwareDirPath(mContext
                    ,BleSharedPreferences.getCurrentWatchDeviceInformation().getSerialNumber()));
            // Any unreadable directory, or a plain file at this path, is removed and recreated
            // first; a false result means the path is still unusable.
            if (!ensureDirectoryExists(mFirmwareDir))
            {
                Logger.error(TAG, "Preventing download as the Firmware Directory cannot be read or created.");
                return;
            }

            File f0 = new File(mFirmwareDir, FILE_F0);
            mBridgeHead = new File(mFirmwareDir, FILE_BRIDGEHEAD);

            // Both files present means an earlier download finished, so process can use them and
            // no new download starts.
            if (f0.exists()
                    && mBridgeHead.exists())
            {
                // both firmware files are already available
                Logger.info(TAG, "Preventing download as a pending firmware and bridgehead already exists.");
                return;
            }

            Logger.info(TAG, "Deleting firmware directory due to missing bridgehead or F0 file. Re downloading files");
            // Exactly one file present means a download stopped halfway. The cleanup flag is set
            // and the directory is deleted, then process runs; if the battery check passes,
            // process sees the flag and cleans up the device first.
            if (f0.exists() || mBridgeHead.exists()){
                // we've downloaded one file, but not another...
                Logger.info(TAG, "Mobile has missing files, Deleting corrupt directory and issuing cleanup.");
                BleSharedPreferences.setCleanupForCurrentWatch(true);
                if(!deleteDirectory(mFirmwareDir)){
                    Logger.error(TAG, "Cannot delete invalid firmware dir.");
                    return;
                }
                //retry a full process cycle
                process();
            }else{
                // start download both files
                List<String> files = event.getFiles();
                // Neither file exists, so both are fetched in sequence into the freshly ensured
                // directory.
                downloadFiles(files, mFirmwareDir);
            }
        } catch (ExternalStorageNotAvailableException e)
        {
            Logger.exception(e);
            // The cleanup flag is set even here, so the next call to process clears leftover
            // chunks before any transfer.
            BleSharedPreferences.setCleanupForCurrentWatch(true);
            Logger.error(TAG, "Preventing download as external storage is unavailable.");
            return;
        }
    }

    /**
     * Returns true only when the path ends up as a readable directory. For example, a plain file
     * at the path fails isDirectory, so result stays false; the file is deleted and mkdirs
     * recreates the path as a directory. A null path returns false and changes nothing.
     */
    private boolean ensureDirectoryExists(File directory)
    {
        boolean result = false;

        if (directory == null)
        {
            // no directory provided
            Logger.error(TAG, "ensureDirectoryExists null directory provided");
        } else if (directory.exists())
        {
            if (directory.isDirectory())
            {
                if (directory.canRead())
                {
                    result = true;
                } else
                {
                    // directory not readable, remove it an fall through to recreate it
                    Logger.error(TAG, "ensureDirectoryExists existing directory is not readable :" + directory.getAbsolutePath());
                }
            } else
            {
                // a file exists at the directory path, remove it an fall through to recreate the directory
                Logger.error(TAG, "ensureDirectoryExists non directory file already exists at path :" + directory.getAbsolutePath());
            }
        }

        // remove any unusable entity and recreate the directory
        if (!result && directory != null)
        {
            // If the old entry cannot be deleted, creation is not attempted and false is returned.
            if (directory.exists() && !deleteDirectory(directory))
            {   // couldn't remove existing entity
                Logger.error(TAG, "ensureDirectoryExists couldn't delete existing directory :" + directory.getAbsolutePath());
            } else
            {   // create new directory
                result = createDirectory(directory);
            }
        }

        return result;
    }

    /**
     * mkdirs returns false when the directory already exists, so this is only reached after the
     * path has been removed or was never there.
     */
    private boolean createDirectory(File directory)
    {
        boolean result = false;
        if (directory == null)
        {
            Logger.error(TAG, "createDirectory null directory provided");
        } else if (!directory.mkdirs())
        {
            Logger.error(TAG, "createDirectory failed for :" + directory.getAbsolutePath());
        } else
        {
            result = true;
        }
        return result;
    }

    /**
     * Runs two asynchronous requests in sequence: the second request starts only after the first
     * body has been written to disk. Any failure deletes the whole firmware directory, so the next
     * version event finds neither file and downloads both again.
     */
    private void downloadFiles(final List<String> files, final File firmwareDir)
    {
        Request request = new Request.Builder()
                .url(files.get(0))
                .build();

        TomTomHttpClient.asyncRequest(request, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                Logger.error(TAG, "Failed to download the firmware file");
                // Deletes the directory held in the field, which at call time is the same
                // directory passed in as firmwareDir.
                deleteDirectory(mFirmwareDir);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                boolean isSuccess = response.isSuccessful();
                if (isSuccess) {
                    Logger.info(TAG, "Firmware file recieved from server");
                    File f0 = new File(firmwareDir, FILE_F0);
                    // Files.touch creates the file if it is absent; Files.write then replaces its
                    // contents with the whole response body, which is read into memory first.
                    Files.touch(f0);
                    Files.write(response.body().bytes(), f0);

                    // download the second file as well
                    Request request = new Request.Builder().url(files.get(1)).build();

                    TomTomHttpClient.asyncRequest(request, new Callback()
                    {
                        @Override
                        public void onFailure(Request request, IOException e)
                        {
                            Logger.error(TAG, "Failed to download the bridgehead file");
                            deleteDirectory(mFirmwareDir);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException
                        {
                            boolean isSuccess = response.isSuccessful();
                            if (isSuccess)
                            {
                                // The field is set here so that a later bridgehead retry in
                                // onFileSendComplete uploads this file.
                                mBridgeHead = new File(firmwareDir, FILE_BRIDGEHEAD);
                                Files.touch(mBridgeHead);
                                Files.write(response.body().bytes(), mBridgeHead);
                                // Posted only after both files are on disk.
                                EventBus.getDefault().post(new FirmwareAvailableEvent());

                                // Only resumes when process ran earlier and found no image;
                                // otherwise the files wait for the next call to process.
                                if (mProcessWaitingFirmware.get()) {
                                    mProcessWaitingFirmware.set(false);
                                    process();
                                }
                            } else
                            {
                                Logger.error(TAG, "Failed to download the bridgehead file");
                                // The body was not read on this path, so it is closed explicitly
                                // to release the connection.
                                response.body().close();
                                deleteDirectory(mFirmwareDir);
                            }
                        }
                    });
                } else
                {
                    Logger.error(TAG, "Failed to download the firmware file");
                    response.body().close();
                    deleteDirectory(mFirmwareDir);
                }
            }
        });
    }

    /**
     * Deletes a file or a directory tree depth first. It returns true when nothing exists at the
     * path. Because the && short-circuits, once one child fails to delete, the remaining children
     * are not attempted and the directory itself is kept.
     */
    private boolean deleteDirectory(File directoryOrFile)
    {
        boolean result = true;

        if (null != directoryOrFile
                && directoryOrFile.exists())
        {
            if (directoryOrFile.isDirectory())
            {
                for (File child : directoryOrFile.listFiles())
                {
                    result = result && deleteDirectory(child);
                }
                result = result && directoryOrFile.delete();
                if(!result){
                    Logger.error(TAG, "deleteDirectory failed to delete directory :" + directoryOrFile.getAbsolutePath());
                }
            } else
            {
                result = directoryOrFile.delete();

                if(!result){
                    Logger.error(TAG, "deleteDirectory failed to delete file :" + directoryOrFile.getAbsolutePath());
                }
            }
        }

        return result;
    }

    /**
     * Returns false when no device information is stored. It returns true only when VersionInfo
     * ranks the watch's current revision strictly below the given version, so equal versions
     * return false.
     */
    public static boolean isLaterVersion(String version)
    {
        boolean result = false;

        DeviceInformationObject deviceInformationObject =
                BleSharedPreferences.getCurrentWatchDeviceInformation();

        if (null != deviceInformationObject)
        {
            // compare local and remote versions, see if we should download
            VersionInfo versionToDownload = new VersionInfo(version);
            String currentVersionString = deviceInformationObject.getSoftwareRevision();
            VersionInfo currentVersion = new VersionInfo(currentVersionString);

            if (currentVersion.compareTo(versionToDownload) < 0)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reconciles the chunks on the device with the persisted chunk number. For example, a stored 4
     * gives next 5; five files with a highest number of 4 lead to a delete of chunk 5, and its
     * reply in onFileDeleteComplete uploads chunk 5. Any mismatch sets the cleanup flag and
     * reprocesses.
     */
    public void onFileListComplete(FileListObject fileListObject)
    {
        Logger.info(TAG, "onFileListComplete");
        if (mIsCancelled.get())
        {
            Logger.info(TAG, "onFileListComplete ignoring list as firmware handler is cancelled");
            return;
        }

        // The listing reply means no request is pending at this point; sendChunk sets the flag
        // again when it uploads.
        mIsInProgress.set(false);

        // While a cleanup is active and a helper exists, listings belong to the helper's own
        // sequence.
        if (null == mFirmwareChunkCleanupHelper
                || !BleSharedPreferences.getCleanupForCurrentWatch())
        {
            // Listings of any other file type are ignored here.
            if (fileListObject.getFileType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue()))
            {
                if (fileListObject.isTransferOk())
                {
                    // After cleanup the stored number is -1, so the first expected chunk is 0.
                    int nextChunkNumber = BleSharedPreferences.getRecentlyTransferredChunkNumber() + 1;
                    ArrayList<UnsignedInteger> fileList = fileListObject.getFileList();
                    Logger.verbose(TAG, "Files on device " + fileList.toString());

                    int numOfFirmwareChunksOnDevice = fileList.size();
                    //no chunks on device, delete any partial next chunk
                    if (0 == numOfFirmwareChunksOnDevice && 0 == nextChunkNumber)
                    {
                        // With nothing on the device, chunk 0 is deleted in case part of it was
                        // written; the delete reply then uploads chunk 0.
                        mFileTransferGattService.get().deleteFile(UnsignedInteger.fromIntBits(nextChunkNumber),
                                FileTransferType.FIRMWARE_CHUNK.uintValue());
                    }
                    //chunk count matches the expected count, check the last chunk number
                    else if (numOfFirmwareChunksOnDevice == nextChunkNumber)
                    {
                        // Sorts ascending by each number's signed int value, so the last element
                        // is the highest chunk number.
                        Collections.sort(fileList, new Comparator<UnsignedInteger>()
                        {
                            @Override
                            public int compare(UnsignedInteger obj1, UnsignedInteger obj2)
                            {
                                return Integer.valueOf(obj1.intValue()).compareTo(obj2.intValue());
                            }
                        });
                        UnsignedInteger lastFileNumberOnDevice = fileList.get(fileList.size() - 1);

                        // With the count already matching, a highest number of next minus one
                        // means the stored progress agrees with the device.
                        if (lastFileNumberOnDevice.equals(UnsignedInteger.fromIntBits(nextChunkNumber - 1)))
                        {
                            //numbers are in order, delete any partial next chunk
                            mFileTransferGattService.get().deleteFile(UnsignedInteger.fromIntBits(nextChunkNumber),
                                    FileTransferType.FIRMWARE_CHUNK.uintValue());
                        } else
                        {
                            Logger.error(TAG, "Issuing reprocess after cleanup, last chunk on device " +
                                    Integer.toHexString(lastFileNumberOnDevice.intValue()) +
                                    ", expected last chunk number is " + Integer.toHexString(nextChunkNumber - 1));
                            BleSharedPreferences.setCleanupForCurrentWatch(true);
                            // process sees the cleanup flag and runs cleanup; after it completes,
                            // process runs again with the chunk number reset.
                            process();
                        }
                    }

                    //chunks are not as expected, cleanup and reprocess
                    else
                    {
                        Logger.error(TAG, "Issuing reprocess after cleanup, " +
                                "Detected inconsistent chunk number " +
                                Integer.toHexString(fileList.size()) +
                                ", expected chunk number is " +
                                Integer.toHexString(nextChunkNumber));
                        BleSharedPreferences.setCleanupForCurrentWatch(true);
                        process();
                    }
                } else //error listing chunks
                {
                    // The counter is not reset on this path, so earlier failures in other steps
                    // count against this limit.
                    if (mRetryCount < RETRY_COUNT)
                    {
                        Logger.info(TAG, "Unable to list chunks for transfer, retrying listing");
                        restartChunkSendSequence();
                    } else
                    {
                        Logger.error(TAG, "Unable to list chunks for transfer, retried " + RETRY_COUNT + " times.");
                    }
                }
            }
        } else
        {
            mFirmwareChunkCleanupHelper.onFileListComplete(fileListObject);
        }
    }

    /**
     * Uploads the chunk with this number when FileBreaker has one. A missing chunk means the image
     * is fully sent, so the sequence moves on to deleting the old bridgehead on the device.
     */
    private void sendChunk(int chunkNumber)
    {
        if (mFileBreaker.hasChunk(chunkNumber))
        {
            try
            {
                Logger.info(TAG, "Transferring firmware chunk number = 0x" +
                        Integer.toHexString(chunkNumber).toUpperCase());

                mIsInProgress.set(true);
                // The upload reply arrives in onFileSendComplete under the same chunk number.
                mFileTransferGattService.get().uploadFile(mFileBreaker.getChunk(chunkNumber).getPath(),
                        UnsignedInteger.fromIntBits(chunkNumber),
                        FileTransferType.FIRMWARE_CHUNK.uintValue());
            } catch (IOException e)
            {
                Logger.exception(e);
                Logger.error(TAG, "Error transferring firmware chunk number = " + chunkNumber);
            }
        } else
        {
            Logger.info(TAG, "All firmware chunks transferred, attempting to transfer bridgehead by deleting any " +
                    "existing bridgehead file.");

            mIsInProgress.set(true);
            // The delete reply for this file type arrives in onFileDeleteComplete, which marks the
            // update as ready.
            mFileTransferGattService.get().deleteFile(UnsignedInteger.fromIntBits(240),
                    FileTransferType.BRIDGEHEAD.uintValue());
        }
    }

    /**
     * Handles upload replies. A successful chunk is recorded and followed by a new listing, so
     * each chunk goes list, delete next, upload, list. A successful bridgehead resets the device
     * and ends the sequence.
     */
    public void onFileSendComplete(FileTransferObject fileTransferObject)
    {
        Logger.info(TAG, "onFileSendComplete");
        if (mIsCancelled.get())
        {
            Logger.info(TAG, "onFileSendComplete ignoring list as firmware handler is cancelled");
            return;
        }
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.BRIDGEHEAD.uintValue()))
        {
            if (fileTransferObject.isTransferOk())
            {
                Logger.info(TAG, "Bridgehead sent successfully!");
                mRetryCount = 0;
                mFileTransferGattService.get().resetDevice();
                // Setting the flag makes the next call to process run cleanup, which also deletes
                // the downloaded files from the phone.
                BleSharedPreferences.setCleanupForCurrentWatch(true);
                EventBus.getDefault().post(new BridgeheadSuccessfulRebootEvent());
            } else
            {
                if (mRetryCount < RETRY_COUNT)
                {
                    Logger.info(TAG, "Bridgehead sending failed, retrying!");
                    ++mRetryCount;
                    // Retries the upload directly rather than restarting the whole sequence; the
                    // reply returns here.
                    mFileTransferGattService.get().uploadFile(mBridgeHead.getAbsolutePath(),
                            UnsignedInteger.fromIntBits(240),
                            FileTransferType.BRIDGEHEAD.uintValue());
                } else
                {
                    Logger.error(TAG, "Bridgehead sending failed, retried " + RETRY_COUNT + " times. " +
                            "Deferring transfer until next call to process.");
                    EventBus.getDefault().post(new BridgeheadFailedEvent());
                }
            }
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue()))
        {
            int chunkNumber = fileTransferObject.getFileTransferNumber().intValue();
            if (fileTransferObject.isTransferOk())
            {
                mRetryCount = 0;
                // Persisted so that after a restart, onFileListComplete expects this number plus
                // one as the next chunk.
                BleSharedPreferences.setRecentlyTransferredChunkNumber(chunkNumber);
                // Lists again instead of sending the next chunk directly, so every chunk is
                // checked against the device state before it is sent.
                startNextChunkSequence();
            } else
            {
                if (mRetryCount < RETRY_COUNT)
                {
                    Logger.error(TAG, "failed to send chunk number "
                            + fileTransferObject.getFileTransferNumber().toString(16).toUpperCase()
                            + " retrying.");
                    restartChunkSendSequence();
                } else
                {
                    Logger.error(TAG, "failed to send chunk number "
                            + fileTransferObject.getFileTransferNumber().toString(16).toUpperCase()
                            + " Retried " + RETRY_COUNT + " times. "
                            + "Deferring transfer until next call to process.");
                }
            }

        }
    }

    /**
     * Handles delete replies. A bridgehead delete makes the update ready; a chunk delete outside
     * cleanup is followed by an upload of the same number, so any partial chunk is replaced.
     */
    public void onFileDeleteComplete(FileTransferObject fileTransferObject)
    {
        Logger.info(TAG, "onFileDeleteComplete filetype:0x" +
                Integer.toHexString(fileTransferObject.getFileTransferType().intValue())
                + " filenum:0x" + Integer.toHexString(fileTransferObject.getFileTransferNumber().intValue()));
        if (mIsCancelled.get())
        {
            Logger.info(TAG, "onFileSendComplete ignoring list as firmware handler is cancelled");
            return;
        }

        //if deleting bridgehead
        if (fileTransferObject.getFileTransferType().equals(FileTransferType.BRIDGEHEAD.uintValue()))
        {
            if (fileTransferObject.isTransferOk())
            {
                mReadyForUpdate.set(true);
                // The bridgehead is not uploaded yet; that waits for a BeginUpdateEvent.
                EventBus.getDefault().post(new UpdateReadyEvent());
            } else
            {
                if (mRetryCount < RETRY_COUNT)
                {
                    Logger.info(TAG, "Unable to delete bridgehead file, retrying delete ...");
                    ++mRetryCount;
                    mFileTransferGattService.get().deleteFile(UnsignedInteger.fromIntBits(240),
                            FileTransferType.BRIDGEHEAD.uintValue());
                } else
                {
                    Logger.error(TAG, "Unable to delete bridgehead file, Retried deleting existing bridgehead " + RETRY_COUNT + " times. " +
                            "Deferring delete until next call to process.");
                }
            }
        } else if (fileTransferObject.getFileTransferType().equals(FileTransferType.FIRMWARE_CHUNK.uintValue()))
        {
            // chunk deletes during cleanup are handled by the cleanup helper
            if (!BleSharedPreferences.getCleanupForCurrentWatch())
            {
                if (fileTransferObject.isTransferOk())
                {
                    // The deleted number is the next chunk due, so it is uploaded straight away.
                    sendChunk(fileTransferObject.getFileTransferNumber().intValue());
                } else
                {
                    if (mRetryCount < RETRY_COUNT)
                    {
                        Logger.info(TAG, "Unable to delete chunk file "
                                + fileTransferObject.getFileTransferNumber().toString(16)
                                + ", retrying delete ...");

                        restartChunkSendSequence();
                    } else
                    {
                        Logger.error(TAG, "Unable to delete bridgehead file, Retried deleting partial chunk " + RETRY_COUNT + " times. " +
                                "Deferring delete until next call to process.");
                    }
                }
            }

        }

        // Runs after the type-specific handling for every file type, so during cleanup the helper
        // sees each delete reply.
        if (null != mFirmwareChunkCleanupHelper
                && BleSharedPreferences.getCleanupForCurrentWatch())
        {
            mFirmwareChunkCleanupHelper.onFileDeleteComplete(fileTransferObject);
        }
    }

    /**
     * Every pass through the chunk sequence starts with this listing; its reply lands in
     * onFileListComplete.
     */
    private void startNextChunkSequence()
    {
        mFileTransferGattService.get().listFiles(FileTransferType.FIRMWARE_CHUNK.intValue());
    }

    /**
     * Counts a retry, then restarts from the listing so the device state is rechecked.
     */
    private void restartChunkSendSequence()
    {
        ++mRetryCount;
        startNextChunkSequence();
    }

    public void onFileReceiveComplete(FileTransferObject fileTransferObject)
    {
        Logger.info(TAG, "onFileReceiveComplete");
    }

    public void onCancelFileTransferComplete()
    {
        Logger.info(TAG, "onCancelFileTransferComplete");
        completeCancel();
    }

    /**
     * Notifies the listener at most once, then drops it. Setting the cancelled flag makes later
     * service replies ignored until process runs again.
     */
    private void completeCancel()
    {
        if (null != mCancelCompleteListener)
        {
            mCancelCompleteListener.onCancelComplete();
        }
        mCancelCompleteListener = null;
        mIsInProgress.set(false);
        mIsCancelled.set(true);
    }

    /**
     * When a request is in flight, the service is asked to cancel and completion waits for
     * onCancelFileTransferComplete; otherwise cancellation completes at once.
     */
    public void cancel(CancelCompleteListener cancelCompleteListener)
    {
        mCancelCompleteListener = cancelCompleteListener;

        if (mIsInProgress.get())
        {
            mFileTransferGattService.get().cancelCurrentTransfer();
        } else
        {
            completeCancel();
        }
    }

    /**
     * Replaces any previous helper with a new one. When the helper starts, the listener deletes
     * the local firmware directory; when it completes, the listener resets the stored progress,
     * clears the cleanup flag and posts the event that makes process run again.
     */
    public void cleanUpFirmwareChunks()
    {
        mReadyForUpdate.set(false);
        mFirmwareChunkCleanupHelper = new FirmwareChunkCleanupHelper(mFileTransferGattService, new FirmwareChunkCleanupHelper.FirmwareChunkCleanupListener()
        {
            @Override
            public void onCleanupStarted()
            {
                try
                {
                    mFirmwareDir = new File(PathUtil.getFirmwareDirPath(mContext,
                            BleSharedPreferences.getCurrentWatchDeviceInformation().getSerialNumber()));
                    boolean deletionSuccessful = deleteDirectory(mFirmwareDir);
                    Logger.info(TAG, "Deleted Firmware chunks and bridgehead from mobile = " + deletionSuccessful);

                } catch (ExternalStorageNotAvailableException e)
                {
                    Logger.exception(e);
                    Logger.error(TAG, "Cannot attempt to delete firmware dir as there is no external storage available");
                }
            }

            @Override
            public void onCleanupComplete()
            {
                Logger.info(TAG, "onCleanupComplete");
                // Storing -1 makes onFileListComplete expect chunk 0 next.
                BleSharedPreferences.setRecentlyTransferredChunkNumber(-1);
                BleSharedPreferences.setCleanupForCurrentWatch(false);
                EventBus.getDefault().post(new FirmwareCleanupCompletedEvent());
            }
        });
        mFirmwareChunkCleanupHelper.startCleanup();
    }

    /**
     * Starts the bridgehead upload once the update is ready. Every failure before the upload posts
     * BridgeheadFailedEvent; the upload result arrives in onFileSendComplete.
     */
    public void onEvent(BeginUpdateEvent beginUpdateEvent)
    {
        if(mFileTransferGattService.get() == null ){
            Logger.error(TAG, "Bridgehead sending failed, mFileTransferGattService is null!");
            EventBus.getDefault().post(new BridgeheadFailedEvent());
            return;
        }

        if(!mReadyForUpdate.get()){
            Logger.error(TAG, "Bridgehead sending failed, update not ready...");
            EventBus.getDefault().post(new BridgeheadFailedEvent());
            return;
        }

        try
        {
            mFirmwareDir = new File(PathUtil.getFirmwareDirPath(mContext,
                    BleSharedPreferences.getCurrentWatchDeviceInformation().getSerialNumber()));
        } catch (ExternalStorageNotAvailableException e)
        {
            Logger.exception(e);
            Logger.error(TAG, "Cannot obtain firmware dir as there is no external storage available");
            EventBus.getDefault().post(new BridgeheadFailedEvent());
            return;
        }

        mBridgeHead = new File(mFirmwareDir, FILE_BRIDGEHEAD);
        Logger.info(TAG, "Sending bridgehead file: " + mBridgeHead + " ...");
        // Gives the bridgehead upload a fresh retry budget.
        mRetryCount = 0;

        if (mBridgeHead.exists())
        {
            mFileTransferGattService.get().uploadFile(mBridgeHead.getAbsolutePath(),
                    UnsignedInteger.fromIntBits(240),
                    FileTransferType.BRIDGEHEAD.uintValue());

        } else
        {
            Logger.error(TAG, "Bridgehead sending failed, file does not exist.");
            EventBus.getDefault().post(new BridgeheadFailedEvent());
        }
    }

    /**
     * Only bridgehead progress is forwarded; chunk transfers post no progress events.
     */
    public void notifyProgress(UnsignedInteger fileTransferNumber, UnsignedInteger fileTransferType,
                               final int downloadedBytes, final int length)
    {
        if(fileTransferType.equals(FileTransferType.BRIDGEHEAD.uintValue())){
            EventBus.getDefault().post(new FirmwareProgressEvent(downloadedBytes, length));
        }
    }

    /**
     * Closes the cleanup loop: with the flag now cleared, process goes on to the transfer,
     * provided the battery check passes.
     */
    public void onEvent(FirmwareCleanupCompletedEvent firmwareCleanupCompletedEvent)
    {
        Logger.info(TAG, "firmwareCleanupCompletedEvent");
        FirmwareHandler.this.process();
    }

    /**
     * Called once when a cancel completes, whether that happens at once or after the service
     * confirms it.
     */
    public interface CancelCompleteListener
    {
        void onCancelComplete();
    }
}
