/*
 * Pairs two int values, an image resource and a description string resource, that the constructor
 * sets and the getters read back; the fields are package-private and not final.
 */
package com.obsatro.mysports.model.tips;

public class TipCarouselModel {
    int mImageResource;
    int mStringDescriptionResource;

    public TipCarouselModel(int imageResource, int stringDescriptionResource) {
        mImageResource = imageResource;
        mStringDescriptionResource = stringDescriptionResource;
    }

    public int getImageResource() {
        return mImageResource;
    }

    public int getStringDescriptionResource() {
        return mStringDescriptionResource;
    }
}
