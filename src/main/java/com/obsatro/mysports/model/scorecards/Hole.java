/*
 * Stores the hole number, par, strokes and putts for one golf hole.
 */
package com.obsatro.mysports.model.scorecards;

import java.io.Serializable;

public class Hole implements Serializable {

    private static final long serialVersionUID = -5073613979061683872L;
    private int mHoleNumber;
    private int mPar;
    private int mStrokes;
    private int mPutts;

    /**
     * Strokes and putts both start at 0, so a new hole scores 0 until they are set.
     */
    public Hole() {
        setStrokes(0);
        setPutts(0);
    }

    public int getHoleNumber() {
        return mHoleNumber;
    }

    public void setHoleNumber(int mHoleNumber) {
        this.mHoleNumber = mHoleNumber;
    }

    public int getPar() {
        return mPar;
    }

    public void setPar(int mPar) {
        this.mPar = mPar;
    }

    public int getStrokes() {
        return mStrokes;
    }

    public void setStrokes(int mStrokes) {
        this.mStrokes = mStrokes;
    }

    public int getPutts() {
        return mPutts;
    }

    public void setPutts(int mPutts) {
        this.mPutts = mPutts;
    }

    /**
     * Adds putts to strokes rather than counting them as part of strokes, so 4 strokes and 2 putts
     * give 6.
     */
    public int getScore() {
        return mStrokes + mPutts;
    }

}
