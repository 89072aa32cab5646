/*
 * Draws up to four values as consecutive coloured arcs on a ring, each sized by its share of a
 * common total. The constructor reads colours, the ring inset and the stroke width from XML
 * attributes, then init builds the background and foreground paints from them. Callers pass values
 * through setData and colours through the setters, none of which redraws, so refresh must follow
 * before a change shows. onDraw computes the ring geometry from the measured size, turns each
 * value into a sweep angle, chains the arcs clockwise from the top and caps each non-empty arc
 * with a dot in its end-point colour.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.mysports.viewkit.R;

/**
 * Displays a ratio of multiple values in a doughnut chart. This view supports maximum four values.
 */
public class RatioDoughnutView extends View {
    private int mBackgroundColour = Color.LTGRAY;
    private int mFirstForegroundColour = Color.BLACK;
    private int mSecondForegroundColour = Color.BLACK;
    private int mThirdForegroundColour = Color.BLACK;
    private int mFourthForegroundColour = Color.BLACK;
    private int mFirstEndPointColour = Color.BLACK;
    private int mSecondEndPointColour = Color.BLACK;
    private int mThirdEndPointColour = Color.BLACK;
    private int mFourthEndPointColour = Color.BLACK;
    private Paint mBackgroundArcPaint;
    private Paint mForegroundArcPaint;
    private float mArcWidth;
    /**
     * Denominator for all four sweep angles; zero makes every sweep zero, so only the background
     * ring is drawn.
     */
    private float mTotalValue;
    private float mFirstValue;
    private float mSecondValue;
    private float mThirdValue;
    private float mFourthValue;
    /**
     * Used as an inset rather than a diameter: the ring radius is half the measured width minus
     * this value, and the arc bounds start this far from the left edge.
     */
    private float mDiameter;

    public RatioDoughnutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read with no default style; setDiameter and setArcWidth run here before
        // init, so the paints do not exist yet and setArcWidth only stores the width, which init
        // then applies.
        final TypedArray val =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.RatioDoughnutView, 0, 0);
        try {
            mBackgroundColour = val.getColor(R.styleable.RatioDoughnutView_arcBackground, Color.LTGRAY);
            mFirstForegroundColour =
                    val.getColor(R.styleable.RatioDoughnutView_arcForegroundFirst, Color.BLACK);
            mSecondForegroundColour = val.getColor(R.styleable.RatioDoughnutView_arcForegroundSecond, Color.BLACK);
            mThirdForegroundColour = val.getColor(R.styleable.RatioDoughnutView_arcForegroundThird, Color.BLACK);
            mFourthForegroundColour = val.getColor(R.styleable.RatioDoughnutView_arcForegroundFourth, Color.BLACK);
            mFirstEndPointColour = val.getColor(R.styleable.RatioDoughnutView_arcEndPointColorFirst, Color.BLACK);
            mSecondEndPointColour = val.getColor(R.styleable.RatioDoughnutView_arcEndPointColorSecond, Color.BLACK);
            mThirdEndPointColour = val.getColor(R.styleable.RatioDoughnutView_arcEndPointColorThird, Color.BLACK);
            mFourthEndPointColour = val.getColor(R.styleable.RatioDoughnutView_arcEndPointColorFourth, Color.BLACK);
            // Missing attributes fall back to dimension resources, in pixels.
            setDiameter(val.getDimension(R.styleable.RatioDoughnutView_diameter,
                    getResources().getDimension(R.dimen.percentage_circle_default_diameter_width)));
            setArcWidth(val.getDimension(R.styleable.RatioDoughnutView_arcWidth,
                    getResources().getDimension(R.dimen.percentage_circle_default_arc_width)));
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            val.recycle();
        }
        init();
    }

    /**
     * Set up the arc drawing.
     */
    private void init() {
        // Use software rendering for this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mBackgroundArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundArcPaint.setStyle(Paint.Style.STROKE);
        mBackgroundArcPaint.setColor(mBackgroundColour);
        mBackgroundArcPaint.setStrokeWidth(mArcWidth);

        // One foreground paint is shared by all four arcs; onDraw switches its colour before each,
        // and the round cap gives every arc rounded ends.
        mForegroundArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mForegroundArcPaint.setStyle(Paint.Style.STROKE);
        mForegroundArcPaint.setColor(mFirstForegroundColour);
        mForegroundArcPaint.setStrokeWidth(mArcWidth);
        mForegroundArcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Sets the data for the ratio draw.<br>
     * Both value and total should be of same measurement unit.
     *
     * @param value - float.
     * @param total - float.
     */
    public void setData(float value, float total) {
        // Only the first value and the total change; second to fourth values set earlier through
        // the five-argument overload stay and are still drawn.
        mFirstValue = value;
        mTotalValue = total;
    }

    /**
     * Each value becomes a sweep of 360 * value / total degrees, e.g. 1, 1, 2 and 0 with total 4
     * give 90, 90, 180 and 0.
     */
    public void setData(float firstValue, float secondValue, float thirdValue, float fourthValue, float total) {
        mFirstValue = firstValue;
        mSecondValue = secondValue;
        mThirdValue = thirdValue;
        mFourthValue = fourthValue;

        mTotalValue = total;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Get center coordinates of the canvas
        float x = this.getMeasuredWidth() / 2;
        float y = this.getMeasuredHeight() / 2;

        // Draw the background circle
        canvas.drawCircle(x, y, x - mDiameter, mBackgroundArcPaint);

        // Draw the progress arc
        float oval1 = mDiameter;
        // The oval is the square around the centre with half-side x - mDiameter, so the arcs lie
        // on the background circle; e.g. width 200, height 300 and mDiameter 20 give centre (100,
        // 150), radius 80 and bounds (20, 70, 180, 230).
        float oval2 = y - x + mDiameter;
        float oval3 = 2 * x - mDiameter;
        float oval4 = y + x - mDiameter;
        RectF oval = new RectF(oval1, oval2, oval3, oval4);

        // Calc angle in degrees
        final float firstArcAngle = mTotalValue != 0 ? ((360 * mFirstValue) / mTotalValue) : 0;
        final float secondArcAngle = mTotalValue != 0 ? ((360 * mSecondValue) / mTotalValue) : 0;
        final float thirdArcAngle = mTotalValue != 0 ? ((360 * mThirdValue) / mTotalValue) : 0;
        final float fourthArcAngle = mTotalValue != 0 ? ((360 * mFourthValue) / mTotalValue) : 0;

        //draw first arc
        mForegroundArcPaint.setColor(mFirstForegroundColour);
        // Angle -90 is the top of the circle, and positive sweeps run clockwise because the canvas
        // y axis points down.
        canvas.drawArc(oval, -90, firstArcAngle, false, mForegroundArcPaint); // "false" = dont join center

        //draw second arc
        mForegroundArcPaint.setColor(mSecondForegroundColour);
        // Each arc starts where the previous one ends, so with sweeps 90, 90 and 180 the second
        // starts at 0 and the third at 90 degrees.
        canvas.drawArc(oval, -90 + firstArcAngle, secondArcAngle, false, mForegroundArcPaint);

        //draw third arc
        mForegroundArcPaint.setColor(mThirdForegroundColour);
        canvas.drawArc(oval, -90 + firstArcAngle + secondArcAngle, thirdArcAngle, false, mForegroundArcPaint);

        //draw fourth arc
        mForegroundArcPaint.setColor(mFourthForegroundColour);
        canvas.drawArc(oval, -90 + firstArcAngle + secondArcAngle + thirdArcAngle, fourthArcAngle, false, mForegroundArcPaint);

        //draw first point
        if (firstArcAngle > 0) {
            // A fresh default paint per dot: drawPoint with a round cap and the arc width gives a
            // round dot as wide as the ring.
            Paint p = new Paint();
            p.setColor(mFirstEndPointColour);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(mArcWidth);
            // The dot goes at the arc's end angle on the ring radius, e.g. end angle 0 with centre
            // (100, 150) and radius 80 gives (180, 150).
            Point arcEndPointFirst = calculatePointOnArc(x, y, (x - mDiameter), -90 + firstArcAngle);
            canvas.drawPoint(arcEndPointFirst.x, arcEndPointFirst.y, p);
        }

        //draw second point
        if (secondArcAngle > 0) {
            Paint p = new Paint();
            p.setColor(mSecondEndPointColour);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(mArcWidth);
            Point arcEndPointSecond = calculatePointOnArc(x, y, (x - mDiameter), -90 + firstArcAngle + secondArcAngle);
            canvas.drawPoint(arcEndPointSecond.x, arcEndPointSecond.y, p);
        }

        //draw third point
        if (thirdArcAngle > 0) {
            Paint p = new Paint();
            p.setColor(mThirdEndPointColour);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(mArcWidth);
            Point arcEndPointThird = calculatePointOnArc(x, y, (x - mDiameter), -90 + firstArcAngle + secondArcAngle + thirdArcAngle);
            canvas.drawPoint(arcEndPointThird.x, arcEndPointThird.y, p);
        }

        //draw fourth point
        if (fourthArcAngle > 0) {
            Paint p = new Paint();
            p.setColor(mFourthEndPointColour);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(mArcWidth);
            Point arcEndPointFourth = calculatePointOnArc(x, y, (x - mDiameter), -90 + firstArcAngle + secondArcAngle + thirdArcAngle + fourthArcAngle);
            canvas.drawPoint(arcEndPointFourth.x, arcEndPointFourth.y, p);
        }
    }

    /**
     * Converts degrees to radians and offsets the centre by radius times cosine and sine, rounding
     * to whole pixels; e.g. centre (100, 150), radius 80 and -90 degrees give (100, 70), the top
     * of the ring.
     */
    private Point calculatePointOnArc(float centerCircleXPoint, float centerCircleYPoint, float radius,
                                      float angleInDegree) {
        Point point = new Point();

        double angle = angleInDegree * (Math.PI / 180);
        int ex = (int) Math.round(centerCircleXPoint + (radius * Math.cos(angle)));
        int ey = (int) Math.round(centerCircleYPoint + (radius * Math.sin(angle)));
        point.x = ex;
        point.y = ey;
        return point;
    }

    /**
     * Sets the arc width for both background and foreground.
     *
     * @param width float.
     */
    public void setArcWidth(float width) {
        mArcWidth = width;

        // The paints are null while the constructor calls this before init; afterwards both paints
        // get the new width.
        if (mBackgroundArcPaint != null) {
            mBackgroundArcPaint.setStrokeWidth(mArcWidth);
        }

        if (mForegroundArcPaint != null) {
            mForegroundArcPaint.setStrokeWidth(mArcWidth);
        }
    }

    /**
     * Sets the diameter of the circle in pixels
     *
     * @param diameterPx the diameter in pixels
     */
    public void setDiameter(float diameterPx) {
        // Only stores the value; refresh is needed for a drawn view to pick it up.
        mDiameter = diameterPx;
    }

    public void setBackgroundColour(int colour) {
        // Writes the paint directly, unlike the foreground setters, because onDraw never resets
        // the background paint's colour.
        this.mBackgroundArcPaint.setColor((mBackgroundColour = colour));
    }

    public void setFirstForegroundColour(int colour) {
        mFirstForegroundColour = colour;
    }

    public void setFirstEndPointColour(int color) {
        mFirstEndPointColour = color;
    }

    public void setSecondForegroundColour(int colour) {
        mSecondForegroundColour = colour;
    }

    public void setSecondEndPointColour(int color) {
        mSecondEndPointColour = color;
    }

    public void setThirdForegroundColour(int colour) {
        mThirdForegroundColour = colour;
    }

    public void setThirdEndPointColour(int color) {
        mThirdEndPointColour = color;
    }

    public void setFourthForegroundColour(int colour) {
        mFourthForegroundColour = colour;
    }

    public void setFourthEndPointColour(int color) {
        mFourthEndPointColour = color;
    }

    /**
     * Refresh the view.
     */
    public void refresh() {
        // invalidate redraws with the current values and colours; requestLayout also remeasures,
        // which matters because the ring size comes from the measured width and height.
        invalidate();
        requestLayout();
    }


}
