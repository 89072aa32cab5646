package com.obsatro.ble.util;

import android.content.Context;

import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import java.io.File;
import java.io.IOException;

public class PreferencesFileUtil {
	private static final String PREFERENCES_FILE_NAME = "TempPreferences";
	private static final String TAG = PreferencesFileUtil.class.getSimpleName();

	/**
	 * Save the sports watch preference xml to file system
	 * 
	 * @param context
	 * @param preferenceXml
	 * @return true if saved successfully
	 */
	public static boolean savePreferencesXmlToFile(Context context, String preferenceXml) {
		return savePreferencesXmlToFile(DiskUtils.getApplicationPath(context.getApplicationContext()), preferenceXml);
	}

	/**
	 * Save the sports watch preference xml to file system
	 * 
	 * @param applicationPath
	 * @param preferenceXml
	 * @return true if saved successfully
	 */
	public static boolean savePreferencesXmlToFile(String applicationPath, String preferenceXml) {
		Logger.info(TAG, "Saving downloaded preferences file");
		boolean result = false;
		FileHandler fh = FileHandler.createFileWriter(applicationPath, PREFERENCES_FILE_NAME);
		try {
			fh.writeData(preferenceXml.getBytes());
			result = true;
		} catch (IOException e) {
			Logger.error(TAG, "Error Saving downloaded preferences file");
			Logger.exception(e);
			return result;
		} finally {
			fh.finish();
		}
		return result;
	}
	
	public static String getPreferencesFilePath(String applicationPath){
		return StringHelper.join(applicationPath, File.separator, PREFERENCES_FILE_NAME);
	}
	
	public static File getPreferencesFile(String applicationPath){
		return new File(getPreferencesFilePath(applicationPath));
	}
	
	/**
	 * Delete the preferences file from file system
	 * 
	 * @param applicationPath
	 * @return true if the file was deleted
	 */
	public static boolean deletePreferencesFile(String applicationPath){
		File prefs = getPreferencesFile(applicationPath);
		boolean isDeleted = false;
		if (prefs.exists()) {
			isDeleted = prefs.delete();
		}
		Logger.info(TAG, "Deleted preferences file from file system : " + isDeleted);
		return isDeleted;
	
	}	
	
}
