/*
 * Holds one hole's score record: hole number, chips, putts and strokes, plus duration, distance
 * and calories totals. The message constructor copies these from the event's score record and
 * marks the event OK. The no-argument constructor leaves it not OK, and the setters can then fill
 * or change the counts. `Round` attaches each score event to the matching hole and takes the
 * duration, distance and calories from it as round totals.
 */
package com.obsatro.protobuf.kalbarri.model;

import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent.GolfMsg;

public class ScoreEvent extends BaseGolfEvent {

    private static final long serialVersionUID = -5414093855133271059L;

    private int mHoleNumber;
    private int mChips;
    private int mPutts;
    private int mStrokes;
    private boolean mIsOk = false;

    private int mDurationSeconds;
    private int mDistanceMeters;
    private int mCaloriesKcal;

    /**
     * Leaves `mIsOk` false and every count 0 until the setters are called.
     */
    public ScoreEvent() {

    }

    /**
     * Reads the score record from the event contents without checking it, then marks the event OK.
     */
    public ScoreEvent(GolfMsg.GolfEventContents event) {
        super(event);
        GolfMsg.ScoreRecord score = event.getScore();
        mHoleNumber = score.hole;
        mChips = score.chips;
        mPutts = score.putts;
        mStrokes = score.strokes;
        // These are copied as-is, and `Round` overwrites its own totals with the values from each
        // score event it applies.
        mCaloriesKcal = score.caloriesAllKcals;
        mDistanceMeters = score.distanceMetres;
        mDurationSeconds = score.durationSeconds;
        mIsOk = true;
    }

    /**
     * True only for events built from a message.
     */
    public boolean isOk() {
        return mIsOk;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("SCORE {");
        result.append(" CHIPS=").append(mChips);
        result.append(" PUTTS=").append(mPutts);
        result.append(" HOLE=").append(mHoleNumber);
        result.append(" STROKES=").append(mStrokes);
        result.append(" TIME=").append(getDate());
        result.append(" DURATION=").append(mDurationSeconds);
        result.append(" DISTANCE=").append(mDistanceMeters);
        result.append(" CALORIES=").append(mCaloriesKcal);
        result.append(" }");
        return result.toString();
    }

    public void setHoleNumber(int mHoleNumber) {
        this.mHoleNumber = mHoleNumber;
    }

    public int getHoleNumber() {
        return mHoleNumber;
    }

    public int getChips() {
        return mChips;
    }

    public void setChips(int chips) {
        this.mChips = chips;
    }

    public int getPutts() {
        return mPutts;
    }

    public void setPutts(int putts) {
        this.mPutts = putts;
    }

    public int getStrokes() {
        return mStrokes;
    }

    public void setStrokes(int strokes) {
        this.mStrokes = strokes;
    }

    public int getDistanceMeters() {
        return mDistanceMeters;
    }

    public int getDurationSeconds() {
        return mDurationSeconds;
    }

    public int getCaloriesKcal() {
        return mCaloriesKcal;
    }
}
