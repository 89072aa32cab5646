package com.obsatro.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Sizes come back in whole megabytes, truncated by integer division, with -1 meaning no
 * statistics; the has* checks compare with a strict less-than.
 */
public class DiskUtils {
    private static final String TAG = "DiskUtils";

    /**
     * 1,048,576 bytes; dividing by it truncates, so 1.9 MB of free space reports as 1.
     */
    private static final long MEGA_BYTE = 1024 * 1024;

    private static int READ_FILE_BUFFER_SIZE = 1024;

    /**
     * Minimum required space in MB in internal cache and external storage.
     */
    public static final int MIN_STORAGE_MB_REQUIRED = 4;

    /**
     * Method to get the total amount of space in a partition
     * 
     * @param external
     *            true if we want the statistics of the external storage, false if we want the
     *            statistics of the internal storage
     * @return The total amount of space in the partition in MB, or -1 if there was an error with
     *         getting the statistics
     */
    public static int totalSpace(final boolean external) {
        StatFs stat = getStats(external);
        if (stat == null) {
            return -1;
        }
        long blocks = stat.getBlockCountLong();
        long blocksize = stat.getBlockSizeLong();

        // The product stays a long so it cannot overflow; only the megabyte result is narrowed to
        // int. Example: 8,192 blocks of 4,096 bytes gives 32 MB.
        return (int) ((blocks * blocksize) / MEGA_BYTE);
    }

    /**
     * Method to retrieve the cache free storage space on the device.
     *
     * @return free storage size in cache partition in megabytes. -1 if error occurred.
     */
    public static int freeSpaceInCache(Context context) {
        final String path = getCacheFolderPath(context);

        // Measures the partition that holds the app cache directory, which can differ from the
        // partition getStats picks.
        final StatFs stat = new StatFs(path);
        int freeStorage;
        if (stat == null) {
            freeStorage = -1;
        } else {
            // Available blocks count only space usable by applications, not blocks the file system
            // keeps reserved.
            final long blocks = stat.getAvailableBlocksLong();
            final long blocksize = stat.getBlockSizeLong();

            freeStorage = (int) ((blocks * blocksize) / MEGA_BYTE);
        }

        return freeStorage;
    }

    /**
     * Method to get the free space in a partition
     * 
     * @param external
     *            true if we want the statistics of the external storage, false if we want the
     *            statistics of the internal storage
     * @return The free space in the partition in MB, or -1 if there was an error with getting the
     *         statistics
     */
    public static int freeSpace(final boolean external) {
        StatFs stat = getStats(external);

        int freeStorage;
        if (stat == null) {
            freeStorage = -1;
        } else {
            long blocks = stat.getAvailableBlocksLong();
            long blocksize = stat.getBlockSizeLong();

            freeStorage = (int) ((blocks * blocksize) / MEGA_BYTE);
        }

        return freeStorage;
    }

    /**
     * Method to get the free space in a partition on bytes
     * 
     * @param external
     *            true if we want the statistics of the external storage, false if we want the
     *            statistics of the internal storage
     * @return The free space in the partition in bytes, or -1 if there was an error with getting
     *         the statistics
     */
    public static long freeSpaceBytes(final boolean external) {
        StatFs stat = getStats(external);

        long freeStorage;
        if (stat == null) {
            freeStorage = -1;
        } else {
            long blocks = stat.getAvailableBlocksLong();
            long blocksize = stat.getBlockSizeLong();

            freeStorage = blocks * blocksize;
        }

        return freeStorage;
    }

    /**
     * Method to get the busy space in a partition
     * 
     * @param external
     *            true if we want the statistics of the external storage, false if we want the
     *            statistics of the internal storage
     * @return The busy space in the partition in MB, or -1 if there was an error with getting the
     *         statistics
     */
    public static int busySpace(final boolean external) {
        // Returns -1 when external stats are requested while external storage is not mounted.
        StatFs stat = getStats(external);
        if (stat == null) {
            return -1;
        }
        long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
        long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

        return (int) ((total - free) / MEGA_BYTE);
    }

    /**
     * Method to get the stats of a partition
     * 
     * @param external
     *            true if we want the statistics of the external storage, false if we want the
     *            statistics of the internal storage
     * @return A StatFs object with the partition statistics, or null if the external storage is
     *         requested but not available
     */
    private static StatFs getStats(final boolean external) {
        String path = null;
        StatFs stat_fs = null;

        // External stats are returned only when the storage is mounted; internal means the
        // data partition, the same one covered by getDataFolderStats.
        if (external) {
            if (isExternalStorageAvailable()) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                stat_fs = new StatFs(path);
            }
        } else {
            stat_fs = getDataFolderStats();
        }
        return stat_fs;
    }

    /**
     * Method to get the stats of the data partition
     * @return A StatFs object with the partition statistics
     */
    public static StatFs getDataFolderStats() {
        return new StatFs(Environment.getDataDirectory().getAbsolutePath());
    }

    /**
     * Method to check if a partition has the requested free space
     * 
     * @param space
     *            The space needed in MB
     * @param external
     *            true if we want to check the external storage, false if we want to check the
     *            internal storage
     * @return true if the requested space is available, false otherwise
     */
    public static boolean hasAvailableMegabytes(final int space, final boolean external) {
        // A -1 from freeSpace makes this false for any non-negative request, and a request equal
        // to the free space is also refused.
        return (space < freeSpace(external));
    }

    /**
     * Method to check if the cache partition has the requested free space
     *
     * @param space The space needed in MB
     * @param context The context.
     * @return true if the requested space is available in the cache partition, false otherwise.
     */
    public static boolean hasEnoughCacheSpace(int space, Context context) {
        return (space < freeSpaceInCache(context));
    }

    /**
     * Method to check if a partition has the requested free space
     * 
     * @param space
     *            The space needed in bytes
     * @param external
     *            true if we want to check the external storage, false if we want to check the
     *            internal storage
     * @return true if the requested space is available, false otherwise
     */
    public static boolean hasAvailableBytes(final long space, final boolean external) {
        return (space < freeSpaceBytes(external));
    }

    /**
     * Method to check if the data partition has the requested free space
     *
     * @param space The space needed in bytes
     *
     * @return true if the requested space is available, false otherwise
     */
    public static boolean hasAvailableBytesInData(final long space) {
        boolean hasAvailableBytes = false;
        StatFs stat_fs = getDataFolderStats();
        if (stat_fs != null) {
            long blocks = stat_fs.getAvailableBlocksLong();
            long blocksize = stat_fs.getBlockSizeLong();

            long freeStorage = blocks * blocksize;
            // Strict comparison: asking for exactly the free byte count returns false.
            hasAvailableBytes = (space < freeStorage);
        }

        return hasAvailableBytes;
    }


    /**
     * Method to get the path to the application's files on the internal storage
     * 
     * @param context
     *            The context
     * @return A String with the path to the application's files on the internal storage
     */
    public static String getApplicationPath(final Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Method to get the path to the cache folder of the application
     * @param context
     *          The context.
     * @return The absolute path of the application's cache folder
     */
    public static String getCacheFolderPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Method to get the path to the external storage
     * 
     * @return A String with the path to the external storage
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Method to check if the external storage is available
     * 
     * @return true if the external storage is available, false otherwise
     */
    public static boolean isExternalStorageAvailable() {
        boolean isExternalStorageAvailable = false;

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount reports the storage as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageAvailable = true;
        }

        return isExternalStorageAvailable;
    }

    /**
     * Gets the path to the public DCIM directory on the external storage.
     *
     * @return the full path of the DCIM directory
     */
    public static String getDcimFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath();
    }

    /**
     * Method to copy a file from one place to another
     * 
     * @param src
     *            The File to copy
     * @param dst
     *            The File to copy to
     * @return true if the file was copied OK, or false otherwise
     */
    public static boolean copyFile(final File src, final File dst) {
        boolean copiedOK = false;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            if (!dst.exists()) {
                dst.createNewFile();
            }

            FileInputStream inputStream = new FileInputStream(src);
            inChannel = inputStream.getChannel();
            // Opening the output stream truncates dst, so any earlier content is replaced.
            FileOutputStream outputStream = new FileOutputStream(dst);
            outChannel = outputStream.getChannel();

            // Chunks are at most 1 MB. Example: a 2.5 MB file is copied at positions 0, 1 MB and 2
            // MB; the call at 3 MB returns 0 and ends the loop. An empty source gives a size of 0
            // and copies nothing.
            long size = Math.min(MEGA_BYTE, inChannel.size());
            long position = 0;

            // transferFrom writes at the given position while reading from the input channel's own
            // position, which advances with each call.
            while (outChannel.transferFrom(inChannel, position, size) > 0) {
                position += size;
            }

            if (dst.exists()) {
                long srcSize = src.length();
                long dstSize = dst.length();

                // Success is decided by equal lengths, not by the loop; an empty source and empty
                // destination count as copied.
                copiedOK = srcSize == dstSize;
            }
        } catch (IOException e) {
            // Errors are logged and become a false return; nothing is thrown to the caller.
            Logger.error(TAG, "Exception in copyFile when doing transfer: " + e);
            Logger.exception(e);

            // copy failed
        } finally {
            // Closing a channel also closes its stream; each close has its own try so a failure on
            // one does not skip the other.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException ex) {
                    Logger.error(TAG, "Exception in copyFile when closing source channel: " + ex);
                    Logger.exception(ex);
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException ex) {
                    Logger.error(TAG, "Exception in copyFile when closing dest channel: " + ex);
                    Logger.exception(ex);
                }
            }
        }
        return copiedOK;
    }

    /**
     * Writes the stream to a file at the given path and closes the stream.
     *
     * @param inputStream The stream to copy
     * @param outputPath The path of the file to write
     * @return The destination file, or null if the copy failed
     */
    public static File copyFile(BufferedInputStream inputStream, String outputPath) {
        BufferedOutputStream bufferedOutput = null;
        FileOutputStream fos = null;

        File filePath = new File(outputPath);

        try {
            // Creates the file at outputPath or truncates it if it already exists.
            fos = new FileOutputStream(filePath);

            bufferedOutput = new BufferedOutputStream(fos);
            int nbread;
            byte[] buffer = new byte[READ_FILE_BUFFER_SIZE];

            // Copies in 1 KB reads; read returns -1 only at the end of the stream.
            while ((nbread = inputStream.read(buffer)) != -1) {
                bufferedOutput.write(buffer, 0, nbread);
            }

        } catch (Exception ex) {
            // Failures are logged and null is returned.
            Logger.error(TAG, "Exception in copyFile when closing dest stream: " + ex);
            filePath = null;
        } finally {
            try {
                // The buffered stream closes first so its pending bytes reach fos; the input
                // stream is closed here, so the caller must not reuse it.
                if (bufferedOutput != null)
                    bufferedOutput.close();
            } catch (Exception ex) {
                Logger.error(TAG, "Exception in copyFile when closing dest stream: " + ex);
                filePath = null;
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception ex) {
                Logger.error(TAG, "Exception in copyFile when closing dest stream: " + ex);
            }
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ex) {
                Logger.error(TAG, "Exception in copyFile when closing dest stream: " + ex);
            }

        }

        return filePath;
    }

    /***
     * This function is to fetch an image from a source and create the file
     * in the local filesystem.
     *
     * @param imageUrl The URL to fetch
     * @param imagePath The output path
     */
    public static void getFileFromHttpRequest(String imageUrl, String imagePath) {

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(imageUrl)
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();

            // copyFile closes the response body stream once the copy ends.
            copyFile(new BufferedInputStream(response.body().byteStream()), imagePath);

        } catch (IOException e) {
            Log.e(TAG, "Exception in getFileFromHttpRequest", e);
        }
    }

    /**
     * Checks if cache and external storage are available.
     *
     * @param context
     *          The context.
     * @return
     *          True if cache and external storage are available.
     */
    public static boolean isCacheAndExternalStorageAvailable(Context context) {
        // Short-circuit order: external free space is read only after the mount check passes, and
        // the cache check runs first.
        return hasEnoughCacheSpace(MIN_STORAGE_MB_REQUIRED, context) &&
                isExternalStorageAvailable() &&
                hasAvailableMegabytes(MIN_STORAGE_MB_REQUIRED, true);
    }
}
