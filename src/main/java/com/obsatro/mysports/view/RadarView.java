/*
 * Draws a radar-style display: a filled wedge of an ellipse rising from the bottom centre of the
 * view, two radial lines inside it, three concentric arcs at set fractions of the height, and a
 * set of plotted points. The constructor builds the paints first and then pushes the XML
 * attributes through the public setters. Those setters clamp values, cache derived trigonometry
 * and call refresh. onDraw reads only those cached fields and the measured size, so a change shows
 * on the next draw that refresh schedules. Points arrive through updateDataSet or setPoints and
 * are mapped from plot units into the wedge.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.mysports.viewkit.R;

public class RadarView extends View {
    /**
     * Bounds for the arc fractions; only the closest arc is clamped against the minimum and only
     * the farthest against the maximum, the middle arc being bounded by its neighbours.
     */
    public static final float MAX_ARC_PERCENTAGE = 0.90f;
    public static final float MIN_ARC_PERCENTAGE = 0.10f;
    /**
     * Bounds in degrees for the radial angle, each radial's tilt from vertical; setRadialAngle
     * clamps into this range before converting to radians.
     */
    public static final float MIN_RADIAL_ANGLE = 8.0f;
    public static final float MAX_RADIAL_ANGLE = 12.0f;
    /**
     * Bounds in degrees for the full opening of the wedge; setArcAngle clamps into them.
     */
    public static final float MIN_ARC_ANGLE = 55.0f;
    public static final float MAX_ARC_ANGLE = 85.0f;

    // arc percentages, relative to view height
    private float mClosestArcPercentage = 0.2f;
    /**
     * These starting values matter because each arc setter clamps against the current neighbours.
     * During construction the closest arc is capped by 0.5 and the middle by 0.8 before the XML
     * values replace them, so an XML closest value of 0.6 becomes 0.5.
     */
    private float mMiddleArcPercentage = 0.5f;
    private float mFarthestArcPercentage = 0.8f;

    // radial angle in radians
    private float mRadialAngle;
    // arc angle in radians
    private float mArcAngle;
    /**
     * Start angle in degrees for drawArc, where -90 points straight up; with a 70 degree opening
     * it is -125, so the sweep of 70 ends at -55 and the wedge is centred on vertical.
     */
    private float mLeftArcAngle;
    private float mArcSweep;
    /**
     * Sine of half the opening; onDraw multiplies a point's height by it to get the wedge's
     * half-width at that height.
     */
    private float mSinArcAngle;
    /**
     * Sine and cosine of the radial angle are cached by setRadialAngle and read by onDraw to place
     * both radials.
     */
    private float mSinRadialAngle;
    private float mCosRadialAngle;

    // colours
    private int mBackgroundColour;
    private int mPointColour;
    private int mRadialColour;
    private int mClosestArcColour;
    private int mMiddleArcColour;
    private int mFarthestArcColour;

    // dimensions
    private float mClosestArcLineWidth = 3.0f;
    private float mMiddleArcLineWidth = 3.0f;
    private float mFarthestArcLineWidth = 3.0f;
    private float mRadialLineWidth = 3.0f;

    /**
     * Only seeds the point paint in init; the constructor then sets 10 unless the XML gives
     * another size.
     */
    private float mPointSize = 5.0f;

    // plot dimension - playground for points
    private int mPlotWidth = 30;
    /**
     * Plot units of incoming points: an x of plus or minus half the width reaches the wedge edge,
     * and a y equal to the length reaches the farthest arc's height.
     */
    private int mPlotLength = 400;

    // paint objects
    private Paint mBackgroundPaint;
    private Paint mPointPaint;
    private Paint mRadialPaint;
    private Paint mClosestArcPaint;
    private Paint mMiddleArcPaint;
    private Paint mFarthestArcPaint;

    // data source
    private Point[] mPoints;

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run before any setter below, since each setter writes into a paint it creates.
        init();

        // Overwritten by setRadialAngle at the end of the attribute block, which stores radians
        // rather than degrees.
        mRadialAngle = 10.0f;

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.RadarView, 0, 0);

        // Attributes are applied in this order because each arc fraction is clamped against the
        // neighbour set before it; the finally block recycles the TypedArray even if a setter
        // throws.
        try {
            // get XML attributes
            this.setBackgroundColour(styledAttributes.getColor(
                    R.styleable.RadarView_backgroundColour, Color.BLACK));
            this.setPointColour(styledAttributes.getColor(
                    R.styleable.RadarView_pointColour, Color.WHITE));
            this.setClosestArcColour(styledAttributes.getColor(
                    R.styleable.RadarView_closestArcColour, Color.WHITE));
            this.setMiddleArcColour(styledAttributes.getColor(
                    R.styleable.RadarView_middleArcColour, Color.WHITE));
            this.setFarthestArcColour(styledAttributes.getColor(
                    R.styleable.RadarView_farthestArcColour, Color.WHITE));
            this.setRadialColour(styledAttributes.getColor(
                    R.styleable.RadarView_radialColour, Color.WHITE));

            this.setClosestArcLineWidth(styledAttributes.getFloat(
                    R.styleable.RadarView_closestArcLineWidth, 3.0f));
            this.setMiddleArcLineWidth(styledAttributes.getFloat(
                    R.styleable.RadarView_middleArcLineWidth, 3.0f));
            this.setFarthestArcLineWidth(styledAttributes.getFloat(
                    R.styleable.RadarView_farthestArcLineWidth, 3.0f));
            this.setRadialLineWidth(styledAttributes.getFloat(
                    R.styleable.RadarView_radialLineWidth, 3.0f));
            this.setPointSize(styledAttributes.getFloat(
                    R.styleable.RadarView_pointSize, 10.0f));

            this.setClosestArcPercentage(styledAttributes.getFloat(
                    R.styleable.RadarView_closestArcPercentage, 0.3f));
            this.setMiddleArcPercentage(styledAttributes.getFloat(
                    R.styleable.RadarView_middleArcPercentage, 0.5f));
            this.setFarthestArcPercentage(styledAttributes.getFloat(
                    R.styleable.RadarView_farthestArcPercentage, 0.8f));
            // The 25 degree default lies above MAX_RADIAL_ANGLE, so without an XML value the
            // radial angle ends up as 12 degrees.
            this.setRadialAngle(styledAttributes.getFloat(
                    R.styleable.RadarView_radialAngle, 25.0f));
            this.setArcAngle(styledAttributes.getFloat(R.styleable.RadarView_arcAngle,
                    70.0f));
        } finally {
            styledAttributes.recycle();
        }
    }

    /**
     * Clamps to the range from minimum to maximum; callers pass neighbouring arc fractions as
     * bounds, which keeps closest <= middle <= farthest within 0.10 to 0.90. Example: 0.95 with
     * bounds 0.5 and 0.9 returns 0.9.
     */
    private float validateArcPercentage(float percentage, float minimum, float maximum) {
        float validated = percentage;
        if (percentage < minimum) {
            validated = minimum;
        } else if (percentage > maximum) {
            validated = maximum;
        }

        return validated;
    }

    /**
     * Clamps degrees into 8 to 12, e.g. 25 gives 12 and 5 gives 8.
     */
    private float validateRadialAngle(float angle) {
        float validated = angle;
        if (angle < MIN_RADIAL_ANGLE) {
            validated = MIN_RADIAL_ANGLE;
        } else if (angle > MAX_RADIAL_ANGLE) {
            validated = MAX_RADIAL_ANGLE;
        }

        return validated;
    }

    /**
     * Clamps degrees into 55 to 85, e.g. 40 gives 55 and 90 gives 85.
     */
    private float validateArcAngle(float angle) {
        float validated = angle;
        if (angle < MIN_ARC_ANGLE) {
            validated = MIN_ARC_ANGLE;
        } else if (angle > MAX_ARC_ANGLE) {
            validated = MAX_ARC_ANGLE;
        }

        return validated;
    }

    /**
     * Creates every paint from the current field defaults; colours come later from the setters.
     */
    private void init() {
        // paint for background
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        // paint for points
        mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setStrokeWidth(mPointSize);

        // paint for radials
        mRadialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRadialPaint.setStyle(Paint.Style.STROKE);
        mRadialPaint.setStrokeWidth(mRadialLineWidth);

        // paint for closest arc
        mClosestArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mClosestArcPaint.setStyle(Paint.Style.STROKE);
        mClosestArcPaint.setStrokeWidth(mClosestArcLineWidth);

        // paint for middle arc
        mMiddleArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMiddleArcPaint.setStyle(Paint.Style.STROKE);
        // The middle and farthest arcs are dashed with 5 units on and 5 off; the closest arc stays
        // solid.
        mMiddleArcPaint.setPathEffect(new DashPathEffect(new float[] {
                5, 5
        }, 0));
        mMiddleArcPaint.setStrokeWidth(mMiddleArcLineWidth);

        // paint for farthest arc
        mFarthestArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFarthestArcPaint.setStyle(Paint.Style.STROKE);
        mFarthestArcPaint.setPathEffect(new DashPathEffect(new float[] {
                5, 5
        }, 0));
        mFarthestArcPaint.setStrokeWidth(mFarthestArcLineWidth);
    }

    /**
     * Replaces the points and their plot dimensions together. A null array, or one with fewer than
     * two entries, is ignored and leaves the previous data and dimensions in place. Index 0 is
     * never drawn by onDraw.
     */
    public void updateDataSet(Point[] dataSet, int plotWidth, int plotLength) {
        if ((null == dataSet) || (dataSet.length < 2)) {
            return;
        }

        mPoints = dataSet;
        mPlotWidth = plotWidth;
        mPlotLength = plotLength;

        refresh();
    }

    /**
     * Called by every setter, so building the view from XML requests many redraws before the first
     * draw; each call only schedules work.
     */
    public void refresh() {
        // render the view
        invalidate();
        // update the view
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The centre sits on the bottom edge: x is half the width by integer division, so an odd
        // width of 301 gives 150, and y is the full height.
        float mCenterX = getMeasuredWidth() / 2;
        float mCenterY = (float) getMeasuredHeight();

        // background
        float leftX = 0;
        float topY = 0;
        float rightX = getMeasuredWidth();
        // The oval spans twice the height, so its centre is the bottom centre and its vertical
        // radius equals the height; drawArc with useCenter true fills a pie wedge from that
        // centre.
        float bottomY = 2 * mCenterY;
        float startAngle = mLeftArcAngle;
        float sweepAngle = mArcSweep;

        RectF oval = new RectF(leftX, topY, rightX, bottomY);
        canvas.drawArc(oval, startAngle, sweepAngle, true, mBackgroundPaint);

        // draw radials
        float rightScreenDistance = mClosestArcPercentage * getMeasuredHeight();
        float leftScreenDistance = (float) (0.98f * getMeasuredHeight());
        float deltaX = leftScreenDistance * mSinRadialAngle;
        float deltaX2 = rightScreenDistance * mSinRadialAngle;
        float deltaY = getMeasuredHeight() - (leftScreenDistance * mCosRadialAngle);
        float deltaY2 = getMeasuredHeight() - (rightScreenDistance * mCosRadialAngle);

        // Both ends are offset from the centre. With height 400, 10 degrees and closest 0.3, the
        // near end is about 21 px from centre and the far end about 68 px from centre.
        int startX = (int) (mCenterX - deltaX2);
        int stopX = (int) (mCenterX - deltaX);
        float startY = deltaY2;
        float stopY = deltaY;
        canvas.drawLine(stopX, stopY, startX, startY, mRadialPaint);

        // Mirror of the left radial about the vertical centre line.
        startX = (int) (mCenterX + deltaX2);
        stopX = (int) (mCenterX + deltaX);
        startY = deltaY2;
        stopY = deltaY;
        canvas.drawLine(stopX, stopY, startX, startY, mRadialPaint);

        // draw arcs
        topY = getMeasuredHeight() - mClosestArcPercentage * getMeasuredHeight();
        leftX = (1.0f - mClosestArcPercentage) / 2 * getMeasuredWidth();
        rightX = getMeasuredWidth() - leftX;
        bottomY = 2 * mCenterY - topY;

        oval = new RectF(leftX, topY, rightX, bottomY);
        canvas.drawArc(oval, startAngle, sweepAngle, false, mClosestArcPaint);

        topY = getMeasuredHeight() - mMiddleArcPercentage * getMeasuredHeight();
        leftX = (1.0f - mMiddleArcPercentage) / 2 * getMeasuredWidth();
        rightX = getMeasuredWidth() - leftX;
        bottomY = 2 * mCenterY - topY;

        oval = new RectF(leftX, topY, rightX, bottomY);
        canvas.drawArc(oval, startAngle, sweepAngle, false, mMiddleArcPaint);

        topY = getMeasuredHeight() - mFarthestArcPercentage * getMeasuredHeight();
        leftX = (1.0f - mFarthestArcPercentage) / 2 * getMeasuredWidth();
        rightX = getMeasuredWidth() - leftX;
        bottomY = 2 * mCenterY - topY;

        oval = new RectF(leftX, topY, rightX, bottomY);
        canvas.drawArc(oval, startAngle, sweepAngle, false, mFarthestArcPaint);

        // Arcs and radials are drawn even with no data; the point pass needs at least two entries,
        // matching updateDataSet.
        if ((null == mPoints) || (mPoints.length < 2)) {
            return;
        }

        // Plot length maps onto the farthest arc: with height 400, farthest 0.8 and length 400,
        // viewDistance is 320 and scale 0.8. A zero plot length makes scale infinite or NaN.
        int viewDistance = (int) (getMeasuredHeight() * mFarthestArcPercentage);
        float scale = (float) viewDistance / mPlotLength;

        // Starts at 1, so the first entry is never plotted.
        for (int idx = 1; idx < mPoints.length; idx++) {

            float valueY = (float) mPoints[idx].y * scale;
            // Half-width of the wedge at this height; x is scaled so plus or minus half the plot
            // width lands on it, and a point with y 0 collapses to the centre. Example with a 70
            // degree opening and plot width 30: point (15, 200) gives valueY 160, viewWidth about
            // 91.8 and scaleX about 6.12. It lands 91.8 px right of centre and 240 px down.
            float viewWidth = valueY * mSinArcAngle;
            float scaleX = viewWidth / ((float) mPlotWidth / 2.0f);
            float valueX = (float) mPoints[idx].x * scaleX;

            int floatX = (int) (mCenterX + valueX);
            int floatY = (int) (getMeasuredHeight() - valueY);

            canvas.drawPoint(floatX, floatY, mPointPaint);
        }
    }

    /**
     * Colour setters write the paint used by onDraw and keep the int only for the matching getter.
     */
    public void setBackgroundColour(int backgroundColour) {
        mBackgroundPaint.setColor(backgroundColour);
        mBackgroundColour = backgroundColour;

        refresh();
    }

    public void setPointColour(int pointColour) {
        mPointPaint.setColor(pointColour);
        mPointColour = pointColour;

        refresh();
    }

    public void setRadialColour(int colour) {
        mRadialPaint.setColor(colour);
        mRadialColour = colour;

        refresh();
    }

    public void setClosestArcColour(int colour) {
        mClosestArcPaint.setColor(colour);
        mClosestArcColour = colour;

        refresh();
    }

    public void setMiddleArcColour(int colour) {
        mMiddleArcPaint.setColor(colour);
        mMiddleArcColour = colour;

        refresh();
    }

    public void setFarthestArcColour(int colour) {
        mFarthestArcPaint.setColor(colour);
        mFarthestArcColour = colour;

        refresh();
    }

    /**
     * Bounded below by 0.10 and above by the current middle fraction, so raising closest past
     * middle stops at middle; raise middle first.
     */
    public void setClosestArcPercentage(float percentage) {
        mClosestArcPercentage = this.validateArcPercentage(percentage, MIN_ARC_PERCENTAGE,
                mMiddleArcPercentage);

        refresh();
    }

    /**
     * Bounded by the current closest and farthest fractions; to move all three outward, set
     * farthest, then middle, then closest.
     */
    public void setMiddleArcPercentage(float percentage) {
        mMiddleArcPercentage = this.validateArcPercentage(percentage, mClosestArcPercentage,
                mFarthestArcPercentage);

        refresh();
    }

    public void setFarthestArcPercentage(float percentage) {
        mFarthestArcPercentage = this.validateArcPercentage(percentage, mMiddleArcPercentage,
                MAX_ARC_PERCENTAGE);

        refresh();
    }

    /**
     * Clamps to 8 to 12 degrees, stores radians and caches sine and cosine for the radials; 10
     * degrees gives about 0.1745 rad, sine 0.1736 and cosine 0.9848.
     */
    public void setRadialAngle(float angle) {
        float radialAngle = validateRadialAngle(angle);

        mRadialAngle = (float) (radialAngle * Math.PI / 180);
        mSinRadialAngle = (float) Math.sin(mRadialAngle);
        mCosRadialAngle = (float) Math.cos(mRadialAngle);

        refresh();
    }

    /**
     * Stores half the opening in radians for the point mapping and the full opening in degrees for
     * drawArc; 70 gives a half angle of 0.6109 rad with sine 0.5736, a start of -125 and a sweep
     * of 70.
     */
    public void setArcAngle(float angle) {
        float arcAngle = validateArcAngle(angle);

        mArcAngle = (float) ((arcAngle / 2) * Math.PI / 180);
        mSinArcAngle = (float) Math.sin(mArcAngle);

        mLeftArcAngle = -90.0f - (arcAngle / 2);
        mArcSweep = arcAngle;

        refresh();
    }

    public float getClosestArcPercentage() {
        return mClosestArcPercentage;
    }

    public float getMiddleArcPercentage() {
        return mMiddleArcPercentage;
    }

    public float getFarthestArcPercentage() {
        return mFarthestArcPercentage;
    }

    /**
     * Converts the stored radians back to degrees, so the result is the clamped value, not the one
     * requested.
     */
    public float getRadialAngle() {
        return (float) (mRadialAngle * 180.0 / Math.PI);
    }

    /**
     * mArcAngle is half the opening, so multiplying by 360/PI rather than 180/PI returns the full
     * clamped opening, e.g. 70.
     */
    public float getArcAngle() {
        return (float) (mArcAngle * 360.0 / Math.PI);
    }

    /**
     * Unlike updateDataSet, this accepts null or short arrays; onDraw then skips the points, and
     * the plot dimensions stay as they were.
     */
    public void setPoints(Point[] points) {
        mPoints = points;
        this.refresh();
    }

    /**
     * Line width setters change the stroke width directly on the paints; the fields serve the
     * getters.
     */
    public void setClosestArcLineWidth(float lineWidth) {
        mClosestArcPaint.setStrokeWidth(lineWidth);
        mClosestArcLineWidth = lineWidth;
        refresh();
    }

    public void setMiddleArcLineWidth(float lineWidth) {
        mMiddleArcPaint.setStrokeWidth(lineWidth);
        mMiddleArcLineWidth = lineWidth;
        refresh();
    }

    public void setFarthestArcLineWidth(float lineWidth) {
        mFarthestArcPaint.setStrokeWidth(lineWidth);
        mFarthestArcLineWidth = lineWidth;
        refresh();
    }

    public void setRadialLineWidth(float lineWidth) {
        mRadialPaint.setStrokeWidth(lineWidth);
        mRadialLineWidth = lineWidth;
        refresh();
    }

    public void setPointSize(float pointSize) {
        mPointPaint.setStrokeWidth(pointSize);
        mPointSize = pointSize;
        refresh();
    }

    /**
     * Both plot dimensions are divisors in onDraw's point mapping, so each must be non-zero for
     * finite coordinates.
     */
    public void setPlotWidth(int plotWidth) {
        mPlotWidth = plotWidth;
        refresh();
    }

    public void setPlotLength(int plotLength) {
        mPlotLength = plotLength;
        refresh();
    }

    public float getClosestArcLineWidth() {
        return mClosestArcLineWidth;
    }

    public float getMiddleArcLineWidth() {
        return mMiddleArcLineWidth;
    }

    public float getFarthestArcLineWidth() {
        return mFarthestArcLineWidth;
    }

    public float getRadialLineWidth() {
        return mRadialLineWidth;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public int getPlotWidth() {
        return mPlotWidth;
    }

    public int getPlotLength() {
        return mPlotLength;
    }

    public int getBackgroundColour() {
        return mBackgroundColour;
    }

    public int getClosestArcColour() {
        return mClosestArcColour;
    }

    public int getMiddleArcColour() {
        return mMiddleArcColour;
    }

    public int getFarthestArcColour() {
        return mFarthestArcColour;
    }

    public int getRadialColour() {
        return mRadialColour;
    }

    public int getPointColour() {
        return mPointColour;
    }
}
