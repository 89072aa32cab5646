/*
 * Holds a CharSequence description with an int image resource, both fixed by the constructor since
 * no setters exist; the getter returns the stored description reference as passed.
 */
package com.obsatro.mysports.model.tips;

/*
    Basic tip model with image resource and string message
 */

public class TipModel {
    private CharSequence mDescription;
    private int mImageResource;

    public TipModel(CharSequence description, int imageResource) {
        mDescription = description;
        mImageResource = imageResource;
    }

    public CharSequence getDescription() {
        return mDescription;
    }

    public int getImageResource() {
        return mImageResource;
    }
}
