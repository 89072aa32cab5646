package com.obsatro.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ContentQueryUtils {
    /**
     * Method to get the content of a column from a content uri.
     * @param column The column to get content from.
     * @param context The context.
     * @param uri The content uri to query.
     * @param selection The selection String for the query.
     * @param selectionId The id for the selection String for the query.
     * @return The content as a String.
     */
    public static String getColumnContent(String column, Context context, Uri uri, String selection, String selectionId) {
        Cursor cursor = null;
        String content = null;

        try {
            String[] columns = { column };
            String[] selectionArgs;

            // Without an id, selectionArgs stays null, so the selection must then contain no ?
            // placeholder.
            if (selectionId!=null) {
                selectionArgs = new String[]{selectionId};
            } else {
                selectionArgs = null;
            }

            cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, null);

            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(column);
                // Null is returned when the cursor is null or empty or lacks the column; only the
                // first row is ever read.
                if (cursor.getCount() != 0 && columnIndex != -1) {
                    if (cursor.moveToFirst()) {
                        content  = cursor.getString(columnIndex);
                    }
                }
            }
        } finally {
            // Closed in finally, so an exception while reading still releases the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }

        return content;
    }
}
