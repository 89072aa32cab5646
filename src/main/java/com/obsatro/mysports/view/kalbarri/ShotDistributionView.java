/*
 * Draws a shot-distribution chart from values that callers push in through setters: the shot area
 * size in meters, the shot points, and summary distances. onDraw fits a shot area inside the view.
 * Each point's shot distance is measured upward from the area's bottom, and its distance from
 * center sideways from the area's middle. Over the points it draws an average-distance line, a
 * vertical line at the signed mean sideways offset with a boxed label, a labelled ruler below, and
 * shortest, longest and average values on the left. No setter calls invalidate, so a redraw must
 * be requested after changing data.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class ShotDistributionView extends View {
    /**
     * These divisors and counts lay the chart out relative to the view size. For example, one
     * ruler unit is the view width divided by 32.5, and the shot area bottom sits one eighth of
     * the view height above the view's bottom edge.
     */
    private static final int RULER_POSITION_FRACTION = 8;
    private static final float RULER_UNIT_WIDTH_FRACTION = 32.5f;
    private static final double MAX_SHOT_DISTANCE_LINE_FRACTION = 3.4;
    private static final int NUMBER_OF_SMALL_RULER_UNITS_IN_LARGE_UNIT = 3;
    private static final String RULER_ROOT_VALUE = "0";
    private static final int NUMBER_OF_RULER_UNITS_OFFSET = 7;
    private static final int RULER_TEXT_UNITS_POSITION_FRACTION = 16;
    private static final int NUMBER_OF_LARGE_RULER_UNITS = 5;

    /**
     * Shot area size in meters. onDraw draws nothing of its own unless both are above zero, and
     * divides the area's pixel size by them to get pixels per meter.
     */
    private float mShotAreaWidthMeters;
    private float mShotAreaHeightMeters;
    private float mMaxShotDistance;
    private float mMinShotDistance;
    /**
     * Read only by getRulerStep, to choose the spacing of ruler label values.
     */
    private float mMaxShotDistanceToCenterLine;
    private float mAverageShotDistance;
    private String mRulerUnit;
    /**
     * Holds the caller's array itself, not a copy. When it is null, onDraw skips the points, the
     * center line and its label, but still draws the ruler and the left-hand values.
     */
    private ShotPoint[] mShotsPoints;
    /**
     * Multiplier from meters to the unit shown in text. It scales labels and the ruler step but
     * never positions. With the default 1.0, meters are shown as they are.
     */
    private double mMeasurementTextFactor = 1.0;
    private float mRulerTextLeftOffset;
    private float mRulerTextSpacing;
    private float mRulerTextBottomOffset;
    private float mRulerTextTopOffset;
    private Paint mAverageLinePaint;
    private float mShotPointRadius;
    private Paint mShotPointPaint;
    private Paint mAverageDistanceFromCenterPaint;
    private float mTextSize;
    private String mShortestLabel;
    private String mLongestLabel;
    private String mAverageLabel;

    public ShotDistributionView(Context context) {
        super(context);
        init();
    }

    public ShotDistributionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShotDistributionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // setShadowLayer on shapes other than text is only drawn by software rendering on many
        // Android versions, so the view uses a software layer for the shot dots' shadow.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mRulerTextLeftOffset = getResources().getDimension(R.dimen.shot_distribution_ruler_text_left_offset);
        mRulerTextSpacing = getResources().getDimension(R.dimen.shot_distribution_ruler_text_spacing);
        mRulerTextBottomOffset = getResources().getDimension(R.dimen.shot_distribution_ruler_text_bottom_offset);
        mRulerTextTopOffset = getResources().getDimension(R.dimen.shot_distribution_ruler_text_top_offset);
        mShotPointRadius = getResources().getDimension(R.dimen.shot_point_radius);
        mTextSize = getResources().getDimension(R.dimen.shot_distribution_text_size);
        mShotPointPaint = new Paint();
        mShotPointPaint.setColor(Color.WHITE);
        mShotPointPaint.setStrokeCap(Paint.Cap.ROUND);
        mShotPointPaint.setAntiAlias(true);
        // With a round cap, the stroke width becomes the diameter of the dot that drawPoint
        // paints, so each shot shows as a circle mShotPointRadius wide.
        mShotPointPaint.setStrokeWidth(mShotPointRadius);
        mShotPointPaint.setShadowLayer(5.0f, 0.0f, 1.5f, Color.BLACK);
        mAverageLinePaint = new Paint();
        mAverageLinePaint.setColor(Color.WHITE);
        // Alpha 128 of 255 makes the average distance line about half transparent.
        mAverageLinePaint.setAlpha(128);
        mAverageLinePaint.setAntiAlias(true);
        mAverageLinePaint.setStrokeWidth(getResources().getDimension(R.dimen.shot_distribution_line_width));
        mAverageDistanceFromCenterPaint = new Paint();
        mAverageDistanceFromCenterPaint.setColor(getResources().getColor(R.color.yellow_line));
        mAverageDistanceFromCenterPaint.setAntiAlias(true);
        mAverageDistanceFromCenterPaint.setStrokeWidth(getResources().getDimension(R.dimen.shot_distribution_line_width));
    }

    public void setShotPoints(final ShotPoint[] shotPoints) {
        mShotsPoints = shotPoints;
    }

    public void setShotAreHeightMeters(final float shotAreHeightMeters) {
        mShotAreaHeightMeters = shotAreHeightMeters;
    }

    public void setShotAreaWidthMeters(final float shotAreWidthMeters) {
        mShotAreaWidthMeters = shotAreWidthMeters;
    }

    public void setMaxShotDistance(final float maxShotDistance) {
        mMaxShotDistance = maxShotDistance;
    }

    public void setMinShotDistance(final float minShotDistance) {
        mMinShotDistance = minShotDistance;
    }

    public void setMaxShotDistanceToCenterLine(final float maxShotDistanceToCenterLine) {
        mMaxShotDistanceToCenterLine = maxShotDistanceToCenterLine;
    }

    public void setAverageShotDistance(final float averageShotDistance) {
        mAverageShotDistance = averageShotDistance;
    }

    public void setRulerUnit(final String rulerUnit) {
        mRulerUnit = rulerUnit;
    }
	
	public void setMeasurementTextFactor(final double measurementTextFactor) {
		mMeasurementTextFactor = measurementTextFactor;
	}

    public void setShortestLabel(final String shortestLabel) { mShortestLabel = shortestLabel; }

    public void setLongestLabel(final String longestLabel) { mLongestLabel = longestLabel; }

    public void setAverageLabel(final String averageLabel) { mAverageLabel = averageLabel; }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The size is guarded before drawing because the pixel-per-meter factors below divide by
        // these values.
        if (mShotAreaWidthMeters <= 0.0f || mShotAreaHeightMeters <= 0.0f) {
            super.onDraw(canvas);
            return;
        }

        // The cast truncates the unit width before multiplying by 7. Example: a 1080 px wide view
        // gives (int)(33.2) = 33, times 7 = 231 px of margin on each side for the shot area.
        int rulerPositionX =  (int) (getWidth() / RULER_UNIT_WIDTH_FRACTION) * NUMBER_OF_RULER_UNITS_OFFSET;
        int rulerPositionY =  (int) (getHeight() / MAX_SHOT_DISTANCE_LINE_FRACTION);
        int shotAreaPadding = 0;
        int shotAreLeft = shotAreaPadding + getPaddingLeft() + rulerPositionX;
        int shotAreTop = shotAreaPadding + getPaddingTop() + rulerPositionY;
        int shotAreRight = getWidth() - shotAreaPadding - getPaddingRight() - rulerPositionX;
        // The bottom ignores padding and uses integer division. Example: height 600 gives 600 - 75
        // = 525.
        int shotAreBottom = getHeight() - getHeight() / RULER_POSITION_FRACTION;

        float shotAreWidth = shotAreRight - shotAreLeft;
        float shotAreHeight = shotAreBottom - shotAreTop;
        // Pixels per meter on each axis, which may differ. Example: a 618 px wide area for 30 m
        // gives 20.6 px per meter.
        float widthFactor = shotAreWidth / mShotAreaWidthMeters;
        float heightFactor = shotAreHeight / mShotAreaHeightMeters;

        if (mShotsPoints != null) {
            float totalDistanceFromCenter = 0.0f;
            int drawnPointsCount = 0;
            for (ShotPoint shotPoint : mShotsPoints) {

                // A point whose shot distance or center distance is not above -1 is neither drawn
                // nor counted in the mean below.
                if (shotPoint.getShotDistanceMeters() > -1 && shotPoint.getDistanceFromCenterMeters() > -1) {
                    drawnPointsCount++;
                    // Screen y grows downward, so a longer shot is placed higher, subtracting from
                    // the area bottom.
                    float yCoordinate = shotAreBottom - shotPoint.getShotDistanceMeters() * heightFactor;
                    float xCoordinate;
                    if (shotPoint.isRightOfCenter()) {
                        // The center x uses integer division of the area width. Right-of-center
                        // offsets add to the signed total, and left ones subtract from it.
                        xCoordinate = shotAreLeft + (shotAreRight - shotAreLeft) / 2 + shotPoint.getDistanceFromCenterMeters() * widthFactor;
                        totalDistanceFromCenter += shotPoint.getDistanceFromCenterMeters();
                    } else {
                        xCoordinate = shotAreLeft + (shotAreRight - shotAreLeft) / 2 - shotPoint.getDistanceFromCenterMeters() * widthFactor;
                        totalDistanceFromCenter -= shotPoint.getDistanceFromCenterMeters();
                    }

                    //the round cap already centres the point on the given coordinate
                    canvas.drawPoint(xCoordinate, yCoordinate, mShotPointPaint);
                }
            }

            // The average distance line spans the whole view width, not only the shot area.
            if (mAverageShotDistance > 0.0f) {
                float yCoordinateAverageShotDistance = shotAreBottom - mAverageShotDistance * heightFactor;
                canvas.drawLine(0, yCoordinateAverageShotDistance, getWidth(), yCoordinateAverageShotDistance, mAverageLinePaint);
            }

            // Signed mean sideways offset, or 0 when no point was drawn. Example: right 2.0 m and
            // left 1.0 m give (2.0 - 1.0) / 2 = 0.5, so the line sits 0.5 m right of center.
            float averageDistanceFromCenter = drawnPointsCount > 0 ? totalDistanceFromCenter / drawnPointsCount : 0.0f;
            float xCoordinateAverageDistanceFromCenterLine = shotAreLeft + (shotAreRight - shotAreLeft) / 2 + averageDistanceFromCenter * widthFactor;
            canvas.drawLine(xCoordinateAverageDistanceFromCenterLine, shotAreBottom, xCoordinateAverageDistanceFromCenterLine, shotAreTop, mAverageDistanceFromCenterPaint);

            Paint textAverageDistanceFromCenterPaint = new Paint();
            textAverageDistanceFromCenterPaint.setColor(getResources().getColor(R.color.dim_gray));
            textAverageDistanceFromCenterPaint.setAntiAlias(true);
            textAverageDistanceFromCenterPaint.setTextSize(mTextSize);
            textAverageDistanceFromCenterPaint.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
            // The label shows the absolute value with one decimal, using the default locale's
            // separator, followed by the ruler unit. Example: -0.5 m with factor 1.0 gives "0.5"
            // plus the unit.
            String averageDistanceFromCenterString = String.format("%.1f", Math.abs(averageDistanceFromCenter) * mMeasurementTextFactor) + mRulerUnit;
            Rect textAverageDistanceFromCenterRect = new Rect();
            textAverageDistanceFromCenterPaint.getTextBounds(averageDistanceFromCenterString, 0, averageDistanceFromCenterString.length(), textAverageDistanceFromCenterRect);
            int averageTextDistanceFromCenterWidth = textAverageDistanceFromCenterRect.width();
            int averageTextDistanceFromCenterHeight = textAverageDistanceFromCenterRect.height();

            Paint textRectanglePaint = new Paint();
            textRectanglePaint.setColor(getResources().getColor(R.color.yellow_line));
            textRectanglePaint.setStyle(Paint.Style.FILL);
            float avgDistanceFromCenterTextPadding = getResources().getDimension(R.dimen.shot_distribution_avg_distance_text_padding);
            float avgDistanceLineWidth = getResources().getDimension(R.dimen.shot_distribution_line_width);
            // A positive mean puts the yellow box and its text to the right of the line, with the
            // box's bottom edge on the area top, so the label sits just above the area.
            if (averageDistanceFromCenter > 0.0f) {
                canvas.drawRect(xCoordinateAverageDistanceFromCenterLine - avgDistanceLineWidth / 2.0f,
                                shotAreTop - averageTextDistanceFromCenterHeight - avgDistanceFromCenterTextPadding,
                                xCoordinateAverageDistanceFromCenterLine + averageTextDistanceFromCenterWidth + avgDistanceFromCenterTextPadding,
                                shotAreTop, textRectanglePaint);

                canvas.drawText(averageDistanceFromCenterString,
                                xCoordinateAverageDistanceFromCenterLine + avgDistanceFromCenterTextPadding / 2.0f,
                                shotAreTop - avgDistanceFromCenterTextPadding / 2.0f, textAverageDistanceFromCenterPaint);
            } else {
                // A zero or negative mean mirrors the box to the left, with its right edge at half
                // a line width right of the line.
                canvas.drawRect(xCoordinateAverageDistanceFromCenterLine + avgDistanceLineWidth / 2.0f - averageTextDistanceFromCenterWidth - avgDistanceFromCenterTextPadding,
                                shotAreTop - averageTextDistanceFromCenterHeight - avgDistanceFromCenterTextPadding,
                                xCoordinateAverageDistanceFromCenterLine + avgDistanceLineWidth / 2.0f,
                                shotAreTop,
                                textRectanglePaint);

                canvas.drawText(averageDistanceFromCenterString,
                                xCoordinateAverageDistanceFromCenterLine + avgDistanceLineWidth / 2.0f - averageTextDistanceFromCenterWidth - avgDistanceFromCenterTextPadding / 2.0f,
                                shotAreTop - avgDistanceFromCenterTextPadding / 2.0f, textAverageDistanceFromCenterPaint);
            }
        }

        // Ruler labels sit below the shot area, centered on the view's horizontal middle, one
        // large unit (three small units) apart.
        int rulerStep = getRulerStep();
        float rulerUnitWidth = getWidth() / RULER_UNIT_WIDTH_FRACTION;
        float biggerRulerUnitWidth = rulerUnitWidth * NUMBER_OF_SMALL_RULER_UNITS_IN_LARGE_UNIT;
        // Baseline one sixteenth of the view height plus the text spacing below the shot area
        // bottom.
        float rulerUnitTextY = shotAreBottom + getHeight() / RULER_TEXT_UNITS_POSITION_FRACTION + mRulerTextSpacing;
        float rulerUnitXCoord = getWidth() / 2;
        Paint text = new Paint();
        text.setColor(Color.WHITE);
        text.setAntiAlias(true);
        text.setTextSize(mTextSize);
        text.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        String rulerRootText = RULER_ROOT_VALUE + mRulerUnit;
        Rect textRect = new Rect();
        text.getTextBounds(rulerRootText, 0, rulerRootText.length(), textRect);
        canvas.drawText(rulerRootText, rulerUnitXCoord - textRect.width() / 2, rulerUnitTextY, text);
        // A step of 0 leaves only the root label. Otherwise labels 1 to 4 times the step are drawn
        // on both sides of center.
        if (rulerStep > 0) {
            for (int i = 1; i < NUMBER_OF_LARGE_RULER_UNITS; i++) {
                String rulerUnitText = String.valueOf(i * rulerStep);
                text.getTextBounds(rulerUnitText, 0, rulerUnitText.length(), textRect);
                canvas.drawText(rulerUnitText, rulerUnitXCoord - textRect.width() / 2 + i * biggerRulerUnitWidth, rulerUnitTextY, text);
                // Labels on the left side are shifted 5 px further left than a mirror of the
                // right-hand ones.
                canvas.drawText(rulerUnitText, rulerUnitXCoord - textRect.width() / 2 - i * biggerRulerUnitWidth - 5, rulerUnitTextY, text);
            }
        }

        // The shortest value is drawn only when it is above zero and below Float.MAX_VALUE. The
        // rounded number sits above the area bottom, and its label one text height and spacing
        // higher.
        if (mMinShotDistance > 0 && mMinShotDistance < Float.MAX_VALUE) {
            String shortestDistanceString = String.valueOf(Math.round(mMinShotDistance * mMeasurementTextFactor));
            text.getTextBounds(shortestDistanceString, 0, shortestDistanceString.length(), textRect);
            canvas.drawText(shortestDistanceString, mRulerTextLeftOffset, shotAreBottom - mRulerTextBottomOffset, text);

            // The same text Paint is reused, so each block leaves its typeface to the next one.
            // The longest label is drawn in whatever typeface the block before it left.
            text.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
            canvas.drawText(mShortestLabel, mRulerTextLeftOffset, shotAreBottom - mRulerTextBottomOffset - textRect.height() - mRulerTextSpacing, text);
        }
        // For the longest value the order is reversed: the label goes near the area top, and the
        // rounded number one text height and spacing below it.
        if (mMaxShotDistance > 0.0f) {
            String longestDistanceString = String.valueOf(Math.round(mMaxShotDistance * mMeasurementTextFactor));
            text.getTextBounds(longestDistanceString, 0, longestDistanceString.length(), textRect);
            canvas.drawText(mLongestLabel, mRulerTextLeftOffset, shotAreTop + mRulerTextTopOffset, text);

            text.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
            canvas.drawText(longestDistanceString, mRulerTextLeftOffset, shotAreTop + mRulerTextTopOffset + textRect.height() + mRulerTextSpacing, text);
        }

        // The average number is drawn just below its horizontal line, and its label above the
        // line.
        if (mAverageShotDistance > 0.0f) {
            String averageDistanceString = String.valueOf(Math.round(mAverageShotDistance * mMeasurementTextFactor));
            float yCoordinateAverageShotDistance = shotAreBottom - mAverageShotDistance * heightFactor;
            text.getTextBounds(averageDistanceString, 0, averageDistanceString.length(), textRect);
            canvas.drawText(averageDistanceString, mRulerTextLeftOffset, yCoordinateAverageShotDistance + mRulerTextTopOffset, text);

            text.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
            canvas.drawText(mAverageLabel, mRulerTextLeftOffset, yCoordinateAverageShotDistance - mRulerTextSpacing, text);
        }

        super.onDraw(canvas);
    }

    /**
     * Turns the largest sideways distance, in display units, into a step per large ruler unit.
     * Steps under 5 are kept. Larger ones are rounded to a multiple of 5, down when the remainder
     * is 0 to 2 and up when it is 3 or 4. Examples: 40 gives 13, rounded to 15; 33 gives 11,
     * rounded to 10.
     */
    private int getRulerStep() {
        int unadjustedStep = (int)(mMaxShotDistanceToCenterLine * mMeasurementTextFactor / NUMBER_OF_SMALL_RULER_UNITS_IN_LARGE_UNIT);
        int rulerStep;
        if(unadjustedStep < NUMBER_OF_LARGE_RULER_UNITS) {
            rulerStep = unadjustedStep;
        } else if(unadjustedStep % NUMBER_OF_LARGE_RULER_UNITS < NUMBER_OF_SMALL_RULER_UNITS_IN_LARGE_UNIT) {
            rulerStep = unadjustedStep - unadjustedStep % NUMBER_OF_LARGE_RULER_UNITS;
        } else {
            rulerStep = unadjustedStep + NUMBER_OF_LARGE_RULER_UNITS - unadjustedStep % NUMBER_OF_LARGE_RULER_UNITS;
        }
        return rulerStep;
    }

    /**
     * ShotPoint is an inner class that needs an enclosing view instance, so callers outside can
     * build points through this method.
     */
    public ShotPoint createShotPoint(final float shotDistanceMeters, final float distanceFromCenterMeters, final boolean isRightOfCenter) {
        return new ShotPoint(shotDistanceMeters, distanceFromCenterMeters, isRightOfCenter);
    }

    /**
     * One shot: its distance in meters, its sideways distance from center in meters, and which
     * side of center it fell on. The values are fixed once constructed.
     */
    public class ShotPoint {
        private float mShotDistanceMeters;
        private float mDistanceFromCenterMeters;
        private boolean mIsRightOfCenter;

        public ShotPoint(final float shotDistanceMeters, final float distanceFromCenterMeters, final boolean isRightOfCenter) {
            this.mShotDistanceMeters = shotDistanceMeters;
            this.mDistanceFromCenterMeters = distanceFromCenterMeters;
            this.mIsRightOfCenter = isRightOfCenter;
        }

        public float getShotDistanceMeters() {
            return mShotDistanceMeters;
        }

        public float getDistanceFromCenterMeters() {
            return mDistanceFromCenterMeters;
        }

        public boolean isRightOfCenter() {
            return mIsRightOfCenter;
        }
    }
}
