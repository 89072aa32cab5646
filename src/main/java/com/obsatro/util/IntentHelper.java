package com.obsatro.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public class IntentHelper {

    /**
     * Helper method that allows to take picture from camera or select from gallery using chooser intent.
     *
     * @param cameraTmpName Uri of temporary file that is added to camera intent in order to get big picture.
     * @param pickImageDialogTitle Title of dialog that appears for user to choose application.
     * @param context       Current context.
     * @return Intent that represents either taking picture using camera or selecting it from gallery.
     */
    public static Intent getCameraAndGalleryIntent(Uri cameraTmpName, String pickImageDialogTitle, Context context) {

        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final PackageManager packageManager = context.getPackageManager();
        // Each camera app gets its own explicit intent, so each one shows as a separate entry next
        // to the gallery targets.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureImageIntent, 0);
        final Intent[] cameraIntents = new Intent[listCam.size()];

        int cameraIntentsCounter = 0;
        for (final ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureImageIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            // With EXTRA_OUTPUT set, the camera writes the full-size image to this uri instead of
            // returning a thumbnail in the result data.
            if (cameraTmpName != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraTmpName);
            }
            cameraIntents[cameraIntentsCounter++] = intent;
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, pickImageDialogTitle);
        // Camera intents are added as extra initial entries. The chooser's main target stays the
        // gallery GET_CONTENT intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents);

        return chooserIntent;
    }

    /**
     * Helper method that checks, based on given data and intent, whether image is returned from camera or simply chosen.
     *
     * @param intentFromActivity Intent returned from OnActivityResult method.
     * @return True if picture is from camera, otherwise false.
     */
    public static boolean isCameraIntent(Intent intentFromActivity) {

        boolean cameraIsUsed = false;

        // A null intent or a missing data uri counts as a camera result. With data present, only
        // an ACTION_IMAGE_CAPTURE action counts as camera.
        if (intentFromActivity == null || intentFromActivity.getData() == null) {
            cameraIsUsed = true;
        } else {
            if (intentFromActivity.getAction() != null) {
                cameraIsUsed = intentFromActivity.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
        }

        return cameraIsUsed;
    }
}
