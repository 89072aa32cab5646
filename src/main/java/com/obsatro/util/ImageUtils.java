package com.obsatro.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper utils for image operations.
 *
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Saves sample size last used by getDownsizedBitmap.
     */
    private static int mScaleToShow = 1;

    /**
     * Method reads file from local disk and creates downsized, square cropped image.
     *
     * @param path   Full path of image to be rendered.
     * @param reqHeight Max height in px
     * @param reqWidth Max width in px
     * @param setHeightEqualTo If true, only the height is compared with reqHeight.
     * @return bitmap Bitmap representing image to show, null on error.
     */
    public static Bitmap getDownsizedBitmap(String path, int reqWidth, int reqHeight, boolean setHeightEqualTo) {

        // Returns null, with no decode, when path is null or the file cannot be decoded.
        Bitmap bitmap = null;
        Bitmap tempBitmap = null;

        if (path == null) {
            // Nothing to do so return.
            return bitmap;
        }

        // First pass decodes bounds only, so outWidth/outHeight are known before any pixels are
        // allocated.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // The sample size must be set and inJustDecodeBounds cleared before the second decode, or
        // that decode again returns no bitmap.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, setHeightEqualTo);
        options.inJustDecodeBounds = false;

        // Static and shared, so getScaleToShow reports the sample size of the most recent call,
        // whatever path it was for.
        mScaleToShow = options.inSampleSize;

        tempBitmap = BitmapFactory.decodeFile(path, options);
        // A missing or unreadable file gives null here, and the method returns null without
        // cropping.
        if (tempBitmap == null) {
            return bitmap;
        }

        // we create square bitmap
        int cropPx = (tempBitmap.getWidth() > tempBitmap.getHeight()) ? tempBitmap.getHeight() : tempBitmap.getWidth();

        int startX = 0;
        int startY = 0;

        // Example: a decoded 800x600 image gives cropPx 600 and startX 100, keeping columns 100 to
        // 699.
        if (tempBitmap.getWidth() > tempBitmap.getHeight()) {
            // we start from left
            startX = (int) ((tempBitmap.getWidth() - tempBitmap.getHeight()) / 2.0);
        }

        if (tempBitmap.getHeight() > tempBitmap.getWidth()) {
            // we start from top
            startY = (int) ((tempBitmap.getHeight() - tempBitmap.getWidth()) / 2.0);
        }

        // The square edge is the smaller decoded edge. It is not scaled to reqWidth or reqHeight
        // here.
        bitmap = Bitmap.createBitmap(tempBitmap, startX, startY, cropPx, cropPx);

        return bitmap;
    }

    /**
     * Method resize bitmap to new size.
     *
     * @param bitmap    Source bitmap.
     * @param edgeSizePx New size in pixels.
     * @return bitmap Bitmap
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int edgeSizePx) {

        // Only the width is used, and the source region is width x width, so the input must be
        // square or taller than wide. Example: width 600 and edgeSizePx 150 give scale 0.25 and a
        // 150x150 result.
        int width = bitmap.getWidth();
        float scale = edgeSizePx / (float) width;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, width, width, matrix, false);
    }

    /**
     * Method returns rectangle from source image.
     *
     * @param bitmap   Source bitmap.
     * @param rectangle Source rectangle
     * @return bitmap Bitmap
     */
    public static Bitmap cropImage(Bitmap bitmap, Rect rectangle) {
        Bitmap cropedBitmap = null;

        if (bitmap == null || rectangle == null) {
            return cropedBitmap;
        }

        // The rectangle must lie inside the bitmap, otherwise createBitmap throws
        // IllegalArgumentException.
        cropedBitmap = Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());

        return cropedBitmap;
    }

    /**
     * Method returns last scale value saved when showing image.
     */
    public static int getScaleToShow() {
        return mScaleToShow;
    }

    /**
     * Method returns scale to be used when creating image for drawing.
     * @param path image path
     * @param edgeSizePx desired size of smaller edge
     * @return scale to be used while decoding bitmap
     */
    public static int getScaleToDraw(String path, int edgeSizePx) {

        // Decodes bounds only. With setHeightEqualTo true, only the height is tested against
        // edgeSizePx and the width never limits the scale.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return calculateInSampleSize(options, edgeSizePx, edgeSizePx, true);
    }

    /**
     * Method calculates scale value to be used whil decoding bitmap.
     *
     * @param options   Bitmap metadata.
     * @param reqWidth  Max width in px
     * @param reqHeight Max height in px
     * @return int Scale value to be used while decoding bitmap.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight,
                                             boolean setHeightEqualTo) {

        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        // The result is always a power of two. Example: a 4000x3000 image with reqHeight 1000 and
        // setHeightEqualTo true halves the height 3000 to 1500 to 750 and returns 4.
        int inSampleSize = 1;

        // Without setHeightEqualTo, halving stops as soon as either edge fits, so the other edge
        // may stay above its limit.
        while ((setHeightEqualTo && height > reqHeight) || (!setHeightEqualTo && (height > reqHeight) && (width > reqWidth))) {
            inSampleSize *= 2;
            height /= 2;
            width /= 2;
        }

        return inSampleSize;
    }

    /**
     * Method rotates image by desired angle.
     *
     * @param source   Source bitmap.
     * @param angle Angle by which bitmap will be rotated. Value in <0,360). No checking is done on params.
     * @return bitmap Rotated Bitmap
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // Filtering smooths the result. For angles that are not multiples of 90, the output is
        // larger than the source so it can hold the rotated bounds.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Resolves the file path of the image behind given uri.
     *
     * @param uri     Image uri.
     * @param context Current context.
     * @return Image path, null if not found, empty string if document id can't be parsed.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getImagePathFromCursosUri(Uri uri, Context context) {

        // The DATA column of the uri itself is tried first. The document-provider lookups below
        // run only when it yields null.
        String imagePath = ContentQueryUtils.getColumnContent(MediaStore.Images.ImageColumns.DATA, context, uri, null, null);

        if (imagePath == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19 and above.

                if (DocumentsContract.isDocumentUri(context, uri)) {

                    final String docId = DocumentsContract.getDocumentId(uri);
                    // A downloads document id is appended as a number to the public downloads uri.
                    if (uri.toString().contains("com.android.providers.downloads.documents")) {

                        final long downloadId;
                        try {
                            downloadId = Long.parseLong(docId);
                        } catch (NumberFormatException ex) {
                            Logger.exception(ex);
                            return "";
                        }
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), downloadId);

                        imagePath = ContentQueryUtils.getColumnContent(
                                MediaStore.Images.ImageColumns.DATA, context, contentUri, null, null);

                    } else {
                        // It is not downloads document. First parse split for general case.
                        final String[] split = docId.split(":");

                        if (split == null) {
                            Logger.error(TAG, "Split string badly formatted.");
                            return "";
                        } else {
                            // Without a type prefix, take the first numeric part as id.
                            String id = "";
                            try {
                                // An id of the form "type:id" uses the part after the colon. A
                                // docId without a colon is used only if it is numeric; otherwise
                                // id stays as initialised.
                                if (split.length < 2) {
                                    for (String chunk : split) {
                                        if (StringUtils.isNumeric(chunk)) {
                                            id = chunk;
                                            break;
                                        }
                                    }
                                } else {
                                    id = split[1];
                                }
                            } catch (Exception ex) {
                                Logger.exception(ex);
                                return "";
                            }

                            // Looked up by _id in external media first, then in internal media.
                            String selection = "_id=?";
                            final String column = MediaStore.Images.Media.DATA;
                            imagePath = ContentQueryUtils.getColumnContent(column, context,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, id);
                            // Sometimes image is in internal storage.
                            if (imagePath == null) {
                                imagePath = ContentQueryUtils.getColumnContent(column, context,
                                    MediaStore.Images.Media.INTERNAL_CONTENT_URI, selection, id);
                            }
                        }
                    }
                }
            }
        }

        return imagePath;
    }

    /**
     * Method which gets image rect for its centered version, taken from top-left angle.
     *
     * @param bitmap Bitmap.
     * @return Centered rectangle.
     */
    public static Rect getCenteredRectangle(Bitmap bitmap) {

        int smallerSize = (bitmap.getWidth() > bitmap.getHeight()) ? bitmap.getHeight() : bitmap.getWidth();

        int left = 0;
        int top = 0;

        // Example: a 600x800 bitmap gives top 100 and Rect(0, 100, 600, 700). A square bitmap
        // gives its full bounds.
        if (smallerSize == bitmap.getWidth()) {
            top = (bitmap.getHeight() - smallerSize) / 2;
        } else {
            left = (bitmap.getWidth() - smallerSize) / 2;
        }

        return new Rect(left, top, smallerSize + left, smallerSize + top);
    }

    /**
     * Method which save image on disk.
     *
     * @param bitmap        Bitmap to be written.
     * @param imageName     Name of new image, or its full path.
     * @param toDownloadDir Flag to indicate that image will be stored as png in external storage root directory.
     */
    public static void saveImage(Bitmap bitmap, String imageName, boolean toDownloadDir) {

        String path = Environment.getExternalStorageDirectory() + "/" + imageName + ".png";

        if (toDownloadDir == false) {
            if (imageName != null && !imageName.isEmpty()) {
                path = imageName;
            }
        }

        FileOutputStream fos = null;

        try {
            // For a null bitmap nothing is written and nothing is logged.
            if (bitmap != null) {

                File file = new File(path);
                // Any existing file is deleted first, because createNewFile returns false when the
                // file is already there.
                if (file.exists()) {
                    file.delete();
                }
                boolean canWrite = file.createNewFile();
                if (!canWrite) {
                    Logger.error(TAG, "Sharing error: Unable to create new sharing file: " + path);
                    return;
                }

                fos = new FileOutputStream(file);
                if (fos == null) {
                    Logger.error(TAG, "Sharing error: FileOutputStream is NULL for file: " + path);
                    return;
                }
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (FileNotFoundException ex) {
            Logger.exception(ex);
        } catch (IOException streamException) {
            Logger.exception(streamException);
        } finally {
            // Closed in finally, so the stream is released on every path, including after an
            // exception.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException streamException) {
                    Logger.exception(streamException);
                }
            }
        }
    }
}
