package com.obsatro.mysports.notifications;

import com.obsatro.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AbstractNotification {
    private final String TAG = "AbstractNotification";
    /**
     * Fixed field sizes in bytes; subclasses cut strings by whole characters until their encoding
     * fits and zero-pad the rest.
     */
    protected final int mCallerNameLen      = 64; // max caller name length
    protected final int mGeneralTitleLen    = 64; // max title length
    protected final int mGeneralTextLen     = 192; // max text length
    protected final int mNotificationCategoryLen = 4; // int32
    protected final int mVersionLen = 4; // int32
    /**
     * Written first in every serialized layout, as a little-endian int32.
     */
    protected int mVersion = 1; // Version
    protected NotificationCategory mNotificationCategory; // category
    protected byte[] mNotificationCategorySerialized; // category serialized
    protected long mTimeStamp;
    protected String mSerializedPath;

    // notification categories
    public enum NotificationCategory {
        /**
         * The ordinal is what gets serialized, so reordering or inserting constants changes the
         * value written for a category.
         */
        ACTIVE_CALL_STATUS,
        CALL_STATUS,
        VOICEMAIL_STATUS,
        MESSAGE,
        MAX_NUM_NOTIFIERS,
    }

    // serialize the notification category to byte[] little endian
    protected void serializeNotificationCategory() {
        // Must run after mNotificationCategory is set, which is why every subclass constructor
        // calls it last.
        mNotificationCategorySerialized = serializeInt32LittleEndian(mNotificationCategory.ordinal());
    }

    // drops whole characters from the end until the encoded text fits in maxBytes
    protected String fitEncoded(String text, int maxBytes) {
        while(text.getBytes().length > maxBytes) {
            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
        }
        return text;
    }

    // serialize int to little endian
    protected byte[] serializeInt32LittleEndian(int value)
    {
        byte[] bytes = new byte[4];
        // Low byte first, e.g. 0x01020304 gives {0x04, 0x03, 0x02, 0x01}; negative values keep
        // their two's complement bytes.
        bytes[0] = (byte)((value) & 0xff);
        bytes[1] = (byte)((value >> 8) & 0xff);
        bytes[2] = (byte)((value >> 16) & 0xff);
        bytes[3] = (byte)((value >> 24) & 0xff);
        return bytes;
    }

    // sets the version written into the serialized structure
    public void setVersion(int version) {
        mVersion = version;
    }

    // size of the notification in bytes
    protected abstract int sizeOf();

    // set the data objects used to generate the byte buffer
    public abstract void setData(Object[] data);

    // serialize the notification to byte[]
    public abstract byte[] serialize();

    // retrieve the file name for the tt binary format
    public abstract String getFileName();

    // get the serialized path
    public String getSerializedPath() { return mSerializedPath; }

    // get the timestamp
    public long getTimeStamp() { return mTimeStamp; }

    // serialize the buffer to file
    public boolean serializeToFile(String filepath) {
        // Returns false for a null or empty path, a directory or undeletable file at the path, or
        // a failed write.
        boolean success = true;
        if(filepath == null || filepath.length() == 0) {
            return false;
        }

        File file = new File(filepath);
        // An existing file is removed before writing; a directory at the path is left alone and
        // the call fails.
        if(file.exists()) {
            boolean deleted = false;
            try {
                if(!file.isDirectory()) {
                    deleted = file.delete();
                }
            }
            catch ( Exception ex ) {
                Logger.exception( ex );
                return false;
            }
            if(!deleted) {
                String errorStr = "Can't delete file.";
                if(file.isDirectory()) {
                    errorStr = "Is directory error.";
                }

                Logger.error(TAG, "Failed to delete notification serialization file. Reason: " + errorStr);
                return false;
            }
        }
        byte[] buffer = serialize();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filepath);
            fos.write(buffer);
            // The finally block closes again so the stream is released when write throws as well.
            fos.close();
        }
        catch(java.io.FileNotFoundException fe) {
            Logger.exception(fe);
            success = false;
        }
        catch(IOException ex) {
            Logger.exception(ex);
            success = false;
        }
        finally {
            if(fos != null) {
                try {
                    fos.close(); // Ensure the Output Stream gets closed
                }
                catch ( IOException ex ) {
                    Logger.exception( ex );
                }
            }
        }

        // Timestamp and path are recorded even when the write failed and success is false.
        mTimeStamp = System.currentTimeMillis();
        mSerializedPath = filepath;
        return success;
    }
}
