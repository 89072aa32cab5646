/*
 * Builds the message notification as a fixed 264-byte little-endian record: the version int, the
 * category ordinal int, a 64-byte title and a 192-byte text, each zero-padded. setData must run
 * before serialize, since only setData allocates the two byte arrays. Otherwise the put of a null
 * array throws, and serialize logs the exception and returns null.
 */
package com.obsatro.mysports.notifications;

import com.obsatro.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * General notification
 *
 * Supported categories:
 * NotificationCategory.MESSAGE - title and text.
 */
public class NotificationGeneral extends AbstractNotification {
    private byte[]              mNotificationTitle; // title
    private byte[]              mNotificationText;  // text

    public NotificationGeneral() {
        mNotificationCategory = NotificationCategory.MESSAGE;
        serializeNotificationCategory(); // initialize the category
    }

    protected int sizeOf() {
        return (mGeneralTextLen + mGeneralTitleLen + mNotificationCategoryLen + mVersionLen);
    }

    /**
     * Each call starts from fresh zeroed buffers, so bytes from an earlier, longer string never
     * remain behind a shorter new one.
     */
    public void setData(Object[] aData) {
        mNotificationTitle = new byte[mGeneralTitleLen];
        mNotificationText = new byte[mGeneralTextLen];

        // With no data or a null title, both fields stay all zero; the text is read only when the
        // title is a String.
        if(aData == null || aData.length == 0 || aData[0] == null)
            return;

        // only allow string for title
        if(aData[0] instanceof String) {
            String strDataTitle = (String)aData[0];
            // Cutting to 64 chars first limits fitEncoded's per-character loop; a 300-char ASCII
            // title becomes 64 chars here and then fits with no further loop passes.
            if(strDataTitle.length() > mGeneralTitleLen) {
                strDataTitle = strDataTitle.substring(0, mGeneralTitleLen);
            }
            strDataTitle = fitEncoded(strDataTitle, mGeneralTitleLen);

            if(strDataTitle.length() > 0) {
                byte[] titleBytes = strDataTitle.getBytes();
                System.arraycopy(titleBytes, 0, mNotificationTitle, 0, titleBytes.length);
            }

            // text
            if(aData.length >= 2 && aData[1] != null) {
                // aData[1] must be a String or null; any other type throws ClassCastException out
                // of setData.
                String strDataText = (String)aData[1];
                if(strDataText.length() > mGeneralTextLen) {
                    strDataText = strDataText.substring(0, mGeneralTextLen);
                }
                strDataText = fitEncoded(strDataText, mGeneralTextLen);

                if(strDataText.length() > 0) {
                    // getBytes uses the same default charset that fitEncoded measured with, so the
                    // copy always fits in the 192-byte buffer.
                    byte[] textBytes = strDataText.getBytes();
                    System.arraycopy(textBytes, 0, mNotificationText, 0, textBytes.length);
                }
            }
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
            bb.put(mNotificationTitle);
            bb.put(mNotificationText);
            bytes = bb.array();
        }
        catch ( Exception e ) {
            Logger.exception(e);
        }

        return bytes;
    }

    @Override
    public String getFileName() {
        return "notification_message.ttbin";
    }
}
