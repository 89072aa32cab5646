package com.obsatro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a file to the system share sheet.
 */
public final class ShareHelper {

    private static final String TAG = "ShareHelper";
    private static final String IMAGE_MIME_TYPE = "image/*";

    private ShareHelper() {
    }

    /**
     * Shares an image stored at a public (external storage) path.
     */
    public static void shareFromPublicPath(final Context context, final String path) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(IMAGE_MIME_TYPE);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        Logger.info(TAG, "Sharing " + path);
        context.startActivity(Intent.createChooser(shareIntent, null));
    }
}
