/*
 * Serializes a voicemail count as a 12-byte little-endian record: the version, the category
 * ordinal, then the count. setData stores the count already encoded, so serialize copies those
 * four bytes as they are. When setData gets no Integer, it keeps the previous count. If no count
 * was ever set, serialize logs the failure and returns null.
 */
package com.obsatro.mysports.notifications;

import com.obsatro.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Voicemail notification, carries the number of voicemails
 *
 * Supported categories:
 * NotificationCategory.VOICEMAIL_STATUS
 */
public class NotificationVoicemail extends AbstractNotification {

    private final int mNumVoicemailsByteLen = 4;
    private byte[] mNumVoicemails;

    public NotificationVoicemail() {
        mNotificationCategory = NotificationCategory.VOICEMAIL_STATUS;
        serializeNotificationCategory(); // initialize the category
    }

    protected int sizeOf() {
        return (mNotificationCategoryLen + mNumVoicemailsByteLen + mVersionLen);
    }

    public void setData(Object[] aData) {
        if(aData == null || aData.length == 0 || aData[0] == null)
            return;

        if(aData[0] instanceof Integer) {
            int numVoicemails = (Integer)aData[0];
            // For example, 3 becomes bytes 03 00 00 00, the same bytes putInt writes under
            // little-endian order.
            mNumVoicemails = serializeInt32LittleEndian(numVoicemails);
        }
    }

    public byte[] serialize() {
        byte[] bytes = null;
        try
        {
            ByteBuffer bb = ByteBuffer.allocate(sizeOf());
            bb.order(ByteOrder.LITTLE_ENDIAN);

            bb.putInt(mVersion); // version
            bb.putInt(mNotificationCategory.ordinal());
            bb.put(mNumVoicemails);
            bytes = bb.array();
        }
        catch ( Exception e ) {
            Logger.exception(e);
        }

        return bytes;
    }

    @Override
    public String getFileName() {
        return "notification_voicemail.ttbin";
    }
}
