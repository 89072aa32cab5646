/*
 * Builds per-device storage paths as strings: each getter puts a device serial between a base
 * folder and a fixed suffix, so files for different watches land in separate subtrees. Temporary
 * workout, step-bucket and packager paths sit under DiskUtils' cache folder and need no storage
 * check. The external-storage getters first call DiskUtils.isExternalStorageAvailable and, when it
 * is false, log and throw ExternalStorageNotAvailableException instead of returning a path. The
 * firmware path sits under the app's internal files directory. Only fileExists touches the file
 * system; the other methods just compute names and create no folders or files.
 */
package com.obsatro.ble.util;

import android.content.Context;

import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.util.exceptions.ExternalStorageNotAvailableException;

import java.io.File;

public class PathUtil {

	public static final String TAG = "PathUtil";

	/**
	 * Placed between the external storage root and the serial in every external per-device path,
	 * and between the files directory and the serial in getFirmwareDirPath.
	 */
	private static final String EXTERNAL_FOLDER_NAME = "";

	/**
	 * Only getSharePath uses this, appending it straight to the external storage root after one
	 * separator.
	 */
	private static final String OTA_FOLDER_NAME = "";
	private static final String PATH_FIRMWARE_DIR = "firmware";
	
	private static final String PATH_SUFFIX_WORKOUT = "workouts";
	/**
	 * Nested suffixes put the uploaded and failed queues inside the main workouts folder; on
	 * Android, where File.separator is "/", this one is workouts/uploaded, so
	 * getUploadedWorkoutPath lies below the folder of getWorkoutPath.
	 */
	private static final String PATH_SUFFIX_UPLOADED_WORKOUT = PATH_SUFFIX_WORKOUT + File.separator + "uploaded";
	private static final String PATH_SUFFIX_ROUNDS = "rounds";
	private static final String PATH_SUFFIX_SCORECARDS = "scorecards";
	
	private static final String PATH_SUFFIX_STEP_BUCKETS = "step_buckets";
	
	private static final String PATH_SUFFIX_UPLOADED_STEP_BUCKETS = PATH_SUFFIX_STEP_BUCKETS + File.separator + "uploaded";
	
	/**
	 * The failed suffixes mirror the uploaded ones, giving workouts/failed and step_buckets/failed
	 * beside the uploaded folders.
	 */
	private static final String PATH_SUFFIX_FAILED_UPLOADED_WORKOUT = PATH_SUFFIX_WORKOUT + File.separator + "failed";
	private static final String PATH_SUFFIX_FAILED_UPLOADED_STEP_BUCKETS = PATH_SUFFIX_STEP_BUCKETS + File.separator + "failed";
	private static final String PATH_SUFFIX_REST_PACKAGER = "proto_bin";

	/**
	 * Example: serial ABC123 gives <cache folder>/ABC123/workouts, where the first part is
	 * whatever DiskUtils.getCacheFolderPath returns for the context; no external storage check is
	 * made here.
	 */
	public static String getTempWorkoutFilePath(Context context, String deviceSerial) {
		return StringHelper.join(DiskUtils.getCacheFolderPath(context), File.separator, deviceSerial, File.separator,
				PATH_SUFFIX_WORKOUT);
	}

    /**
     * Same layout as getTempWorkoutFilePath, with step_buckets as the last part.
     */
    public static String getTempStepBucketsFilePath(Context context, String deviceSerial) {
        return StringHelper.join(DiskUtils.getCacheFolderPath(context), File.separator, deviceSerial, File.separator,
                PATH_SUFFIX_STEP_BUCKETS);
    }

	/**
	 * Availability is checked on every call rather than remembered, so a card removed after an
	 * earlier success still raises the exception; the result is <external
	 * root>/<folder>/<serial>/workouts.
	 */
	public static String getWorkoutPath(Context context, String serialNo) throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator, serialNo,
					File.separator, PATH_SUFFIX_WORKOUT);
		} else {
			// Logging before throwing leaves a record even when a caller catches and ignores the
			// exception.
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}

	public static String getGolferRoundPath(String serialNo) throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator, serialNo,
					File.separator, PATH_SUFFIX_ROUNDS);
		} else {
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}

	public static String getGolferScorecardPath(String serialNo) throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator, serialNo,
					File.separator, PATH_SUFFIX_SCORECARDS);
		} else {
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}

	/**
	 * Unlike the per-device getters, this one has no serial part: the result is the external root,
	 * one separator and OTA_FOLDER_NAME.
	 */
	public static String getSharePath() throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, OTA_FOLDER_NAME);
		} else {
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}

	public static String getStepBucketsPath(Context context, String serialNo) throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator, serialNo,
					File.separator, PATH_SUFFIX_STEP_BUCKETS);
		} else {
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}

	/**
	 * Returns the uploaded folder nested inside the workouts folder, e.g. <external
	 * root>/<folder>/ABC123/workouts/uploaded.
	 */
	public static String getUploadedWorkoutPath(Context context, String serialNo) throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator, serialNo,
					File.separator, PATH_SUFFIX_UPLOADED_WORKOUT);
		} else {
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}

	public static String getUploadedStepBucketPath(Context context, String serialNo) throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator, serialNo,
					File.separator, PATH_SUFFIX_UPLOADED_STEP_BUCKETS);
		} else {
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}

	public static String getFailedUploadWorkoutPath(Context context, String serialNo) throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator, serialNo,
					File.separator, PATH_SUFFIX_FAILED_UPLOADED_WORKOUT);
		} else {
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}

	public static String getFailedUploadStepBucketPath(Context context, String serialNo) throws ExternalStorageNotAvailableException {
		if (DiskUtils.isExternalStorageAvailable()) {
			return StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator, serialNo,
					File.separator, PATH_SUFFIX_FAILED_UPLOADED_STEP_BUCKETS);
		} else {
			Logger.error(TAG, "External storage is not available");
			throw new ExternalStorageNotAvailableException("External storage is not available");
		}
	}
	
	/**
	 * Stays in the cache folder like the temp getters, so this path needs no storage check and
	 * declares no exception.
	 */
	public static String getRestPackagerPath(Context context, String serialNo) {
		return StringHelper.join(DiskUtils.getCacheFolderPath(context), File.separator, serialNo,
				File.separator, PATH_SUFFIX_REST_PACKAGER);
	}

	/**
	 * Rooted at Context.getFilesDir, the app's private internal directory, so external storage
	 * availability is not consulted even though the external folder name is reused.
	 */
	public static String getFirmwareDirPath(Context context, String serial) throws ExternalStorageNotAvailableException {
		return StringHelper.join(context.getFilesDir().getAbsolutePath(), File.separator, EXTERNAL_FOLDER_NAME, File.separator,
				serial, File.separator, PATH_FIRMWARE_DIR);
	}
    
	/**
	 * Context.getFileStreamPath resolves a bare file name inside the app's private files
	 * directory; the name must not contain a path separator, which that method rejects, and the
	 * result is true only when the file is present.
	 */
	public static boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        return file != null && file.exists();
    }
}
