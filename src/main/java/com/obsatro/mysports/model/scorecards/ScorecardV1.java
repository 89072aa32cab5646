package com.obsatro.mysports.model.scorecards;

import com.obsatro.mysports.scorecards.parsers.GolfScorecardAsyncParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Model for scorecard version 1.
 */
public class ScorecardV1 extends Scorecard {

    private static final long serialVersionUID = 5428693945205610909L;

    public static final int FRONT_HOLES_COUNT = 9;

    public static final int BACK_HOLES_COUNT = 9;

    /**
     * "EEE" is the abbreviated weekday, "EEEE" the full weekday, and "d" the day of
     * month without padding.
     */
    private static final String DATE_FORMAT_THREE_LETTER_DAY = "EEE";

    private static final String DATE_FORMAT_FULL_DAY_NAME = "EEEE";

    private static final String DATE_FORMAT_DAY_NUMBER_WITHOUT_ZERO = "d";

    private static final String DATE_FORMAT_FULL_DATE = "d MMMM, yyyy";

    private String mCourseName;

    /**
     * Date strings are formatted on first request and then cached. Null means not formatted yet.
     */
    private String mDayNameThreeLetters;

    private String mFullDayName;

    private String mDayNumber;

    private String mFullDate;

    private Date mScorecardDate;

    private int mPar;

    private Hole[] mHoles;

    /**
     * -1 means "not computed yet" for this field and the totals below. Each value is computed once
     * from mHoles and reused, and setHoles does not reset any of them.
     */
    private int mScore = - 1;

    private int mFrontScore = - 1;

    private int mFrontPar = - 1;

    private int mBackScore = - 1;

    private int mBackPar = - 1;

    private int mTotalScore = - 1;

    private int mTotalPar = - 1;

    private int mParFromHoles = - 1;

    /** @return Course name from the scorecard. */
    public String getCourseName() {
        return mCourseName;
    }

    /** @param pCourseName Course name for the scorecard. */
    public void setCourseName(String pCourseName) {
        mCourseName = pCourseName;
    }

    /** @return Scorecard date based on activity start date. */
    @Override
    public Date getScorecardDate() {
        return mScorecardDate;
    }

    /** @param pScorecardDate Scorecard date by the activity start date. */
    public void setScorecardDate(Date pScorecardDate) {
        mScorecardDate = pScorecardDate;
    }

    /** @return Par assigned to the course during the setup. */
    public int getPar() {
        return mPar;
    }

    /** @param pPar Par assigned to the course during the setup. */
    public void setPar(int pPar) {
        mPar = pPar;
    }

    /** @return {@link Hole} array with holes information. Amount of holes might differ e.g. 9 holes for small pitch&putt course. */
    public Hole[] getHoles() {
        return mHoles;
    }

    public void setHoles(Hole[] pHoles) {
        mHoles = pHoles;
    }

    /**
     * Sums every hole, whatever the hole count. mHoles must be set before this is called.
     */
    public int getScore() {
        if (mScore != -1) {
            return mScore;
        }
        int score = 0;
        for (Hole h : mHoles) {
            score += h.getScore();
        }
        mScore = score;
        return mScore;
    }

    /**
     * Only holes with a non-zero score add their par. For example, holes of par 4, 3 and 5 with
     * the par-5 hole unplayed give 7.
     */
    public int getParFromHoles() {
        if (mParFromHoles != -1) {
            return mParFromHoles;
        }
        int par = 0;
        for (Hole h : mHoles) {
            if (h.getScore() != 0) {
                par += h.getPar();
            }
        }
        mParFromHoles = par;
        return mParFromHoles;
    }

    /**
     * For example, a score of 40 over nine played holes of par 36 on a course set up as par 72
     * gives 4 when true and -32 when false.
     */
    public int getScorePar(boolean parFromHolesEnabled) {
        return parFromHolesEnabled ? getScore() - getParFromHoles() : getScore() - getPar();
    }

    /** @return Day name in three letter lower case format e.g. mon. n/a - in case scorecard date is null */
    public String getDayNameThreeLetters() {
        if (getScorecardDate() == null) return "n/a";
        if (mDayNameThreeLetters != null) {
            return mDayNameThreeLetters;
        }

        // Uses the device's default locale and time zone, so the same Date can give a different
        // weekday on another device. The cached value is not refreshed when these change.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_THREE_LETTER_DAY, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        mDayNameThreeLetters = dateFormat.format(getScorecardDate());
        // For example, "Mon" becomes "mon".
        mDayNameThreeLetters = mDayNameThreeLetters.toLowerCase(Locale.getDefault());
        return mDayNameThreeLetters;
    }

    /**
     * @return Full name of the day of the week for this scorecard date e.g. Saturday. n/a - in case scorecard date is null
     */
    public String getFullDayName() {
        if (getScorecardDate() == null) return "n/a";
        if (mFullDayName != null) {
            return mFullDayName;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_FULL_DAY_NAME, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        mFullDayName = dateFormat.format(getScorecardDate());
        return mFullDayName;
    }

    /**
     * @return Day of the month for this scorecard date e.g. 22, without leading zero. n/a - in case scorecard date is null
     */
    public String getDayNumber() {
        if (getScorecardDate() == null) return "n/a";
        if (mDayNumber != null) {
            return mDayNumber;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_DAY_NUMBER_WITHOUT_ZERO, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        mDayNumber = dateFormat.format(getScorecardDate());
        return mDayNumber;
    }

    /**
     * @return Full date e.g. 22 June, 2015. n/a - in case scorecard date is null
     */
    public String getFullDate() {
        if (getScorecardDate() == null) return "n/a";
        if (mFullDate != null) {
            return mFullDate;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_FULL_DATE, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        mFullDate = dateFormat.format(getScorecardDate());
        return mFullDate;
    }

    /**
     * @return True - if course has front holes. False - otherwise.
     */
    public boolean hasFrontHoles() {
        // True only for 9-hole or 18-hole cards. Any other count, such as 12, makes both this and
        // hasBackHoles false.
        return mHoles.length == FRONT_HOLES_COUNT || mHoles.length == FRONT_HOLES_COUNT + BACK_HOLES_COUNT;
    }

    /**
     * @return True - if course has both front and back holes. False - otherwise.
     */
    public boolean hasBackHoles() {
        return mHoles.length == FRONT_HOLES_COUNT + BACK_HOLES_COUNT;
    }

    /**
     * @return Returns front score, return -1 if course doesn't have front holes
     */
    public int getFrontScore() {
        int ret = -1;
        if (mFrontScore != -1) {
            ret = mFrontScore;
        } else {
            int tmpFrontScore = 0;
            if (hasFrontHoles()) {
                // Front holes are indices 0 to 8.
                for (int holeIndex = 0; holeIndex < FRONT_HOLES_COUNT; holeIndex++) {
                    tmpFrontScore += mHoles[holeIndex].getScore();
                }
                // The cache is only written when front holes exist. Otherwise -1 is returned and
                // recomputed on every call.
                mFrontScore = tmpFrontScore;
                ret = mFrontScore;
            }
        }
        return ret;
    }

    /**
     * @return Returns front par, for each hole with score == 0 fraction of par is ignored.
     * Return -1 if course doesn't have front holes.
     */
    public int getFrontPar() {
        int ret = -1;
        if (mFrontPar != -1) {
            ret = mFrontPar;
        } else {
            int tmpFrontPar = 0;
            if (hasFrontHoles()) {
                for (int holeIndex = 0; holeIndex < FRONT_HOLES_COUNT; holeIndex++) {
                    if (mHoles[holeIndex].getScore() != 0) {
                        tmpFrontPar += mHoles[holeIndex].getPar();
                    }
                }
                mFrontPar = tmpFrontPar;
                ret = mFrontPar;
            }
        }
        return ret;
    }

    /**
     * @return Returns back score, return -1 if course doesn't have both front and back holes
     */
    public int getBackScore() {
        int ret = -1;
        if (mBackScore != -1) {
            ret = mBackScore;
        } else {
            int tmpBackScore = 0;
            if (hasBackHoles()) {
                // Back holes are indices 9 to 17, which exist only on 18-hole cards.
                for (int holeIndex = FRONT_HOLES_COUNT; holeIndex < FRONT_HOLES_COUNT + BACK_HOLES_COUNT; holeIndex++) {
                    tmpBackScore += mHoles[holeIndex].getScore();
                }
                mBackScore = tmpBackScore;
                ret = mBackScore;
            }
        }
        return ret;
    }

    /**
     * @return Returns back par, for each hole with score == 0 fraction of par is ignored.
     * Return -1 if course doesn't have both front and back holes.
     */
    public int getBackPar() {
        int ret = -1;
        if (mBackPar != -1) {
            ret = mBackPar;
        } else {
            int tmpBackPar = 0;
            if (hasBackHoles()) {
                for (int holeIndex = FRONT_HOLES_COUNT; holeIndex < FRONT_HOLES_COUNT + BACK_HOLES_COUNT; holeIndex++) {
                    if (mHoles[holeIndex].getScore() != 0) {
                        tmpBackPar += mHoles[holeIndex].getPar();
                    }
                }
                mBackPar = tmpBackPar;
                ret = mBackPar;
            }
        }
        return ret;
    }

    /**
     * Same sum as getScore, but cached in its own field.
     */
    public int getTotalScore() {
        if (mTotalScore != - 1) {
            return mTotalScore;
        }
        int totalScore = 0;
        for (int i = 0; i < mHoles.length; i++) {
            totalScore += mHoles[i].getScore();
        }
        mTotalScore = totalScore;
        return mTotalScore;
    }

    /**
     * @return Returns total par, for each hole with score == 0 fraction of par is ignored.
     */
    public int getTotalPar() {
        // Unplayed holes are left out, matching getParFromHoles, but the result is cached in its
        // own field.
        if (mTotalPar != - 1) {
            return mTotalPar;
        }
        int totalPar = 0;
        for (Hole h : mHoles) {
            if (h.getScore() != 0) {
                totalPar += h.getPar();
            }
        }
        mTotalPar = totalPar;
        return mTotalPar;
    }

    @Override
    public GolfScorecardAsyncParser.ScorecardVersion getScorecardVersion() {
        // Tells callers which scorecard layout this model holds.
        return GolfScorecardAsyncParser.ScorecardVersion.V1;
    }
}
