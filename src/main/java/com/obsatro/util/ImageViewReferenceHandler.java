package com.obsatro.util;

import android.widget.ImageView;

/**
 * Keeps track of image views so their bitmaps can be released together.
 */
public interface ImageViewReferenceHandler {

    void addImageViewReference(ImageView imageView);

    void clearImageViewsBitmaps();
}
