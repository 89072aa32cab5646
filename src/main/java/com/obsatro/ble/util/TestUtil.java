/*
 * Writes and locates a small test file on external storage: createNotificationDummyFile stores the
 * text Testing there, and getTestFilePath returns the path of a File built from the same parts, so
 * the two constructions must change together.
 */
package com.obsatro.ble.util;

import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestUtil {
	
	public static final String TAG = "TestUtil" ;

	public static void createNotificationDummyFile() {
		FileOutputStream fos = null;
		File file = new File(StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, "",
				File.separator), "");
		try {
			// FileOutputStream without the append flag truncates an existing file, so each call
			// leaves exactly the seven bytes of Testing; any failure is logged and not rethrown.
			fos = new FileOutputStream(file);			
            String str = "Testing";           
            byte[] data = str.getBytes();
            
			fos.write(data);			
			
		} catch (Exception e) {
			Logger.error(TAG, "Failed to save to file : " + e.getMessage());
		} finally {

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Logger.error(TAG, "Failed to close stream");
				}
			}
		}
		
	}
	
	public static String getTestFilePath(){
		File file = new File(StringHelper.join(DiskUtils.getExternalStoragePath(), File.separator, "",
				File.separator), "");
		return file.getPath();
	}

}
