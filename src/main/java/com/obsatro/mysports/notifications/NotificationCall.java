package com.obsatro.mysports.notifications;

import com.obsatro.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Call notification
 *
 * Supported categories:
 * NotificationCategory.ACTIVE_CALL_STATUS
 * NotificationCategory.CALL_STATUS
 */
public class NotificationCall extends AbstractNotification {
    /**
     * Always mCallerNameLen bytes once setData has run, zero-padded after the name.
     */
    private byte[]             mCallerName;         // caller name, fixed length buffer

    public NotificationCall(boolean isActiveCall) {
        if(isActiveCall) {
            mNotificationCategory = NotificationCategory.ACTIVE_CALL_STATUS;
        }
        else {
            mNotificationCategory = NotificationCategory.CALL_STATUS;
        }

        serializeNotificationCategory(); // initialize the category
    }

    /**
     * setData must run first; until then mCallerName is null and serialize logs the exception and
     * returns null. Size is 4 + 4 + 64 = 72 bytes.
     */
    protected int sizeOf() {
        return mVersionLen + mNotificationCategoryLen + mCallerName.length; // version + category + caller name
    }

    public void setData(Object[] aData) {
        mCallerName = new byte[mCallerNameLen];

        // Null or empty data leaves an all-zero caller name.
        if(aData == null || aData.length == 0)
            return;

        // only allow string for caller name
        if(aData[0] instanceof String) {
            String strCallerName = (String)aData[0];
            // Truncation drops whole characters until the encoded name fits; all its bytes are copied.
            byte[] nameBytes = fitEncoded(strCallerName, mCallerNameLen).getBytes();
            System.arraycopy(nameBytes, 0, mCallerName, 0, nameBytes.length);
        }
    }

    public byte[] serialize() {
        byte[] bytes = null;
        try
        {
            ByteBuffer bb = ByteBuffer.allocate(sizeOf());
            bb.order(ByteOrder.LITTLE_ENDIAN);

            bb.putInt(mVersion); // version
            bb.putInt(mNotificationCategory.ordinal());    // category
            bb.put(mCallerName);
            bytes = bb.array();
        }
        catch ( Exception e ) {
            Logger.exception(e);
        }

        return bytes;
    }

    @Override
    public String getFileName() {
        return "notification_call.ttbin";
    }
}
