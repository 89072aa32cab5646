/*
 * Draws a gauge of progress from a start value toward a goal value: a 90-degree progress arc on
 * the upper half of a circle, followed by a 30-degree arc for going past the goal, with a needle
 * from the centre to the current position. setData rounds the three values to one decimal and
 * picks clockwise drawing when the goal is at or above the start, counter-clockwise otherwise. It
 * also recomputes where the goal text sits. onDraw draws the goal label and value at the top,
 * places the arc bounds below them, then draws backgrounds, filled arcs, needle, centre hub,
 * current and start values and, once the goal is reached, a goal bitmap. Colours, diameter, arc
 * width and label come from XML attributes; the unit text is set in code.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

import java.math.BigDecimal;

/**
 * Angles follow Canvas conventions: degrees, 0 at three o'clock, positive clockwise because y
 * grows downward, so negative angles lie on the upper half of the circle.
 */
public class BodyGoalView extends View {

    private float mArcWidth;

    private Paint mBackgroundArcPaint;

    private Paint mForegroundArcPaint;

    private RectF mArcBoundsRect;

    private Paint mBackgroundArcMaskPaint;

    private Paint mTxtCurrentValuePaint;

    private Paint mTxtLabelValuePaint;

    private Rect mGoalLabelTextRect;

    private Rect mGoalValueTextRect;

    private Bitmap mGoalAchievedBitmap;

    /**
     * Width and height of the arc bounds; the goal text block is stacked above this square.
     */
    private float mDiameter;

    //start angles of the arcs for both drawing directions
    //first arc (progress)
    private static final float INITIAL_PROGRESS_ANGLE_COUNTERCLOCKWISE = -30.0f;

    /**
     * Clockwise, progress sweeps +90 from -150 (ten o'clock) to -60; counter-clockwise it sweeps
     * -90 from -30 to -120, so either way it ends where the overachievement arc starts.
     */
    private static final float INITIAL_PROGRESS_ANGLE_CLOCKWISE = -150.0f;

    //second arc (overachievement)
    private static final float INITIAL_OVERACHIEVEMENT_ANGLE_COUNTERCLOCKWISE = -120.0f;

    /**
     * Overachievement sweeps 30 degrees from the progress end: clockwise -60 to -30,
     * counter-clockwise -120 to -150, giving a 120-degree gauge mirrored about the vertical.
     */
    private static final float INITIAL_OVERACHIEVEMENT_ANGLE_CLOCKWISE = -60.0f;

    //start angles of the overachievement and progress arcs for the current direction
    private float mInitialOverachievementAngle;

    private float mInitialProgressAngle;

    /**
     * Sign applied to every sweep and end-angle offset: +1 clockwise, -1 counter-clockwise; it
     * stays 0 until setData runs, so every sweep is zero before then.
     */
    private float mDirectionFactor;

    //colors of the progress arc background
    private int mFirstProgressBackgroundColour = Color.LTGRAY;

    /**
     * Color.WHITE here means no gradient: the background uses the first colour alone.
     */
    private int mSecondProgressBackgroundColour = Color.WHITE;

    //color of overachievement arc (second arc background)
    private int mOverachievedBackgroundColor = Color.LTGRAY;

    //first progress arc
    private int mFirstProgressForegroundColour = Color.BLACK;

    private int mSecondProgressForegroundColour = Color.WHITE;

    //overachievement arc
    private int mOverachievedForegroundColour = Color.BLACK;

    /**
     * Used both for the needle line and for the dot drawn when the value has not moved toward the
     * goal.
     */
    private int mInitialEndPointColor = Color.BLACK;

    private int mFirstEndPointColour = Color.BLACK;

    private int mSecondEndPointColour = Color.BLACK;

    private float mGoalValue;

    private float mStartValue;

    private float mCurrentValue;

    /**
     * Four thirds of the start-to-goal distance, so the goal maps to 90 of 120 degrees; start 80,
     * goal 70 gives 13.33.
     */
    private float mStartFinalValueDiff;

    private float mStartCurrentValueDiff;

    /**
     * X of the goal point on the arc, from setUpInitialValues; drawGoalText uses it as the left
     * edge or centre of the goal texts.
     */
    private float mXCoordGoalValueText;

    private float mYCoordGoalValueText;

    private CharSequence mGoalLabelText;

    private String mUnitText;

    /**
     * Junction of the progress and overachievement arcs; both gradients start at its x, so it must
     * be set before they are built.
     */
    private PointF mEndPointProgressArc;

    public BodyGoalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BodyGoalView,
                0, 0);

        try {
            mFirstProgressBackgroundColour = a.getColor(R.styleable.BodyGoalView_arcProgressBackgroundFirst, Color.LTGRAY);
            mSecondProgressBackgroundColour = a.getColor(R.styleable.BodyGoalView_arcProgressBackgroundSecond, Color.WHITE);
            mOverachievedBackgroundColor = a.getColor(R.styleable.BodyGoalView_arcOverachievedBackground, Color.LTGRAY);
            mFirstProgressForegroundColour = a.getColor(R.styleable.BodyGoalView_arcProgressForegroundFirst, Color.BLACK);
            mSecondProgressForegroundColour = a.getColor(R.styleable.BodyGoalView_arcProgressForegroundSecond, Color.WHITE);
            mOverachievedForegroundColour = a.getColor(R.styleable.BodyGoalView_arcOverachievedForeground, Color.BLACK);
            mInitialEndPointColor = a.getColor(R.styleable.BodyGoalView_initialEndPointColor, Color.BLACK);
            mFirstEndPointColour = a.getColor(R.styleable.BodyGoalView_bodyGoal_arcEndPointColorFirst, Color.BLACK);
            mSecondEndPointColour = a.getColor(R.styleable.BodyGoalView_bodyGoal_arcEndPointColorSecond, Color.BLACK);
            mGoalLabelText = a.getText(R.styleable.BodyGoalView_goalLabelText);
            // setDiameter and setArcWidth run here while the paints are still null, so init reads
            // mArcWidth for the stroke widths.
            setDiameter(a.getDimension(R.styleable.BodyGoalView_bodyGoal_diameter,
                    getResources().getDimension(R.dimen.percentage_circle_default_diameter_width)));
            setArcWidth(a.getDimension(R.styleable.BodyGoalView_bodyGoal_arcWidth,
                    getResources().getDimension(R.dimen.percentage_circle_default_arc_width)));
        } finally {
            a.recycle();
        }

        // Must follow the attribute reads, because the paints and the goal text x depend on
        // mArcWidth and mDiameter.
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mBackgroundArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundArcPaint.setStyle(Paint.Style.STROKE);
        mBackgroundArcPaint.setStrokeWidth(mArcWidth);
        mBackgroundArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundArcPaint.setStrokeJoin(Paint.Join.ROUND);

        mForegroundArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mForegroundArcPaint.setStyle(Paint.Style.STROKE);
        mForegroundArcPaint.setStrokeWidth(mArcWidth);
        mForegroundArcPaint.setStrokeCap(Paint.Cap.ROUND);

        // No anti-aliasing and a round cap, so drawPoint with this paint gives a white disc one
        // arc width across.
        mBackgroundArcMaskPaint = new Paint();
        mBackgroundArcMaskPaint.setColor(Color.WHITE);
        mBackgroundArcMaskPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundArcMaskPaint.setStrokeWidth(mArcWidth);

        mTxtCurrentValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTxtCurrentValuePaint.setColor(Color.BLACK);
        mTxtCurrentValuePaint.setStyle(Paint.Style.FILL);
        mTxtCurrentValuePaint.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtCurrentValuePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_medium));

        mTxtLabelValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTxtLabelValuePaint.setColor(Color.LTGRAY);
        mTxtLabelValuePaint.setStyle(Paint.Style.FILL);
        mTxtLabelValuePaint.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtLabelValuePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));

        // Decoded once here and drawn by drawGoalAchievedBitmap on every qualifying draw.
        mGoalAchievedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_goals);

        // Before setData the overachievement angle is still 0, so the goal text x starts at the
        // oval's three o'clock point.
        setUpInitialValues();
    }

    /**
     * Each value is rounded half-up to one decimal (72.47 becomes 72.5), so drawn text and all
     * comparisons use the same rounded numbers.
     */
    public void setData(float startValue, float goalValue, float currentValue) {
        mStartValue = BigDecimal.valueOf(startValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        mGoalValue = BigDecimal.valueOf(goalValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        mCurrentValue = BigDecimal.valueOf(currentValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

        // Example: start 80, goal 70 gives 10 / 3 * 4 = 13.33; a current of 75 gives
        // mStartCurrentValueDiff 5.
        mStartFinalValueDiff = (Math.abs((mStartValue - mGoalValue))) / 3 * 4;
        mStartCurrentValueDiff = Math.abs(mStartValue - mCurrentValue);

        // Equal start and goal fall into the clockwise branch.
        if (mStartValue > mGoalValue) {
            //goal value is smaller than start value - arcs are drawn counter-clockwise
            mInitialOverachievementAngle = INITIAL_OVERACHIEVEMENT_ANGLE_COUNTERCLOCKWISE;
            mInitialProgressAngle = INITIAL_PROGRESS_ANGLE_COUNTERCLOCKWISE;
            mDirectionFactor = -1.0f;
        } else {
            //goal value is not smaller than start value - arcs are drawn clockwise
            mInitialOverachievementAngle = INITIAL_OVERACHIEVEMENT_ANGLE_CLOCKWISE;
            mInitialProgressAngle = INITIAL_PROGRESS_ANGLE_CLOCKWISE;
            mDirectionFactor = 1.0f;
        }

        // The goal text x depends on the direction chosen above, so it is recomputed here before
        // the view is redrawn.
        setUpInitialValues();
        // Schedules onDraw, which reads every field set above.
        invalidate();
    }

    /**
     * Example: diameter 200 and arc width 20 give an oval from 10 to 200, centre 105, radius 95;
     * at -60 the goal x is 105 + 95 * 0.5 = 152.5, at -120 it is 57.5.
     */
    private void setUpInitialValues() {
        float left = (mArcWidth / 2);
        float top = (mArcWidth / 2);
        float right = mDiameter;
        float bottom = mDiameter;

        RectF oval = new RectF(left, top, right, bottom);

        float centreX = oval.centerX();
        float centreY = oval.centerY();

        float radius = oval.width() / 2.0f;
        PointF endPointArc = calculatePointOnArc(centreX, centreY, radius, mInitialOverachievementAngle);

        mXCoordGoalValueText = endPointArc.x;
        // The goal texts always start at the top edge of the view.
        mYCoordGoalValueText = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Must run first: it creates mGoalLabelTextRect and mGoalValueTextRect, which the next
        // lines read to place the arcs.
        drawGoalText(canvas);

        float left = (mArcWidth / 2);
        // The arcs start below both goal text lines, the 10-pixel gap and half the stroke; label
        // and value heights of 12 with arc width 20 give top 44.
        float top = (mYCoordGoalValueText + mGoalValueTextRect.height() + mGoalLabelTextRect.height() + 10 + (mArcWidth / 2));
        float right = left + mDiameter;
        float bottom = top + mDiameter;

        // Rebuilt on every draw, because the goal text heights it depends on are measured during
        // the draw.
        mArcBoundsRect = new RectF(left, top, right, bottom);

        float centreX = mArcBoundsRect.centerX();
        float centreY = mArcBoundsRect.centerY();

        //overachievement background
        drawOverachievementArcBackround(canvas);

        float radius = mArcBoundsRect.width() / 2.0f;

        mEndPointProgressArc = calculatePointOnArc(centreX, centreY, radius, mInitialOverachievementAngle);
        // A white disc of arc width at the junction, drawn over the overachievement background and
        // under the progress background, whose rounded end is painted over it next.
        canvas.drawPoint(mEndPointProgressArc.x, mEndPointProgressArc.y, mBackgroundArcMaskPaint);

        float progressColorGradientEndCoord;
        // The gradient runs from the junction toward the start side: right edge when
        // counter-clockwise, left edge when clockwise.
        progressColorGradientEndCoord = (mStartValue > mGoalValue) ? right : left;
        drawProgressArcBackground(canvas, top, progressColorGradientEndCoord);

        float firstArcAngle = 0.0f;
        float secondArcAngle = 0.0f;

        if ((mStartValue > mGoalValue && mCurrentValue < mStartValue)
                || (mStartValue < mGoalValue && mCurrentValue > mStartValue)) {
            /** the values of progress and overachievement arcs are calculated only
             when currentValue has moved from the startValue towards the goalValue
             the first progress arc can reach up to 90 degrees
             the overachievement arc can reach up to 30 degrees
             **/
            firstArcAngle = mStartFinalValueDiff != 0 ? (120 * mStartCurrentValueDiff / mStartFinalValueDiff) : 0;
            // Example with start 80, goal 70 (total 13.33): current 75 gives 120 * 5 / 13.33 = 45
            // degrees; current 66 gives 126, split into 90 plus 36 clamped to 30. When start
            // equals goal, or current has not moved toward the goal, both angles stay 0.
            if (firstArcAngle > 90) {
                secondArcAngle = firstArcAngle - 90;
                secondArcAngle = secondArcAngle > 30 ? 30 : secondArcAngle;
                firstArcAngle = 90;
                // Drawn before the progress arc, so the progress arc's rounded end overlaps it at
                // the junction.
                drawOverachievementArc(canvas, secondArcAngle);
            }
        }
        drawProgressArc(canvas, top, progressColorGradientEndCoord, firstArcAngle);
        // Drawn after the arcs so the needle and its end dot lie on top, and before the value
        // texts so the hub does not hide them.
        drawNeedle(canvas, centreX, centreY, firstArcAngle, secondArcAngle);

        @NonNull Rect currentValueTextRect = drawCurrentValueText(canvas, centreX, centreY);

        drawStartValueText(canvas, centreY, currentValueTextRect);

        drawGoalAchievedBitmap(canvas, centreX, centreY);
    }

    private void drawGoalText(Canvas canvas) {
        mGoalLabelTextRect = new Rect();
        // A null label is drawn as empty text, yet its bounds are still measured, so layout never
        // reads a null rect.
        String goalLabelText = "";
        if (mGoalLabelText != null) {
            goalLabelText = mGoalLabelText.toString();
        }
        mTxtLabelValuePaint.getTextBounds(goalLabelText, 0, goalLabelText.length(), mGoalLabelTextRect);
        final float realLableXCoord;
        if (mStartValue > mGoalValue) {
            // Counter-clockwise the goal point lies left of centre, so the label shifts left by
            // half its width and half the stroke; clockwise it starts at the goal x.
            realLableXCoord = mXCoordGoalValueText - mGoalLabelTextRect.width() / 2.0f - (mArcWidth / 2);
        } else {
            realLableXCoord = mXCoordGoalValueText;
        }
        canvas.drawText(goalLabelText,
                realLableXCoord,
                mYCoordGoalValueText + (mGoalLabelTextRect.height()),
                mTxtLabelValuePaint);

        mGoalValueTextRect = new Rect();
        // Float concatenation, so goal 70 with unit "kg" shows "70.0kg".
        String goalValueText = mGoalValue + mUnitText;
        mTxtLabelValuePaint.getTextBounds(goalValueText, 0, goalValueText.length(), mGoalValueTextRect);
        // Baseline sits the value height plus 10 pixels below the label baseline, matching the
        // offset onDraw adds to the arc top.
        canvas.drawText(goalValueText,
                realLableXCoord,
                mYCoordGoalValueText + (mGoalLabelTextRect.height()) + mGoalValueTextRect.height() + 10,
                mTxtLabelValuePaint);
    }

    private void drawOverachievementArcBackround(Canvas canvas) {
        mBackgroundArcPaint.setColor(mOverachievedBackgroundColor);
        // Clears any shader so the overachievement background shows its solid colour; the progress
        // background reuses this paint right after.
        mBackgroundArcPaint.setShader(null);
        canvas.drawArc(mArcBoundsRect, mInitialOverachievementAngle, 30.0f * mDirectionFactor, false, mBackgroundArcPaint);
    }

    private void drawProgressArcBackground(Canvas canvas, float top, float progressColorGradientEndCoord) {
        // Draws a gradient from the junction x at y 0 to the start-side x at the arc top, clamped
        // past both ends; otherwise only the colour is set, and the shader cleared just before
        // still applies.
        if (mSecondProgressBackgroundColour != Color.WHITE) {
            mBackgroundArcPaint.setShader(new LinearGradient(
                    mEndPointProgressArc.x, 0,
                    progressColorGradientEndCoord, top,
                    mFirstProgressBackgroundColour, mSecondProgressBackgroundColour,
                    Shader.TileMode.CLAMP));
        } else {
            mBackgroundArcPaint.setColor(mFirstProgressBackgroundColour);
        }
        canvas.drawArc(mArcBoundsRect, mInitialProgressAngle, 90.0f * mDirectionFactor, false, mBackgroundArcPaint);
    }

    private void drawOverachievementArc(Canvas canvas, float secondArcAngle) {
        mForegroundArcPaint.setShader(null);
        mForegroundArcPaint.setColor(mOverachievedForegroundColour);
        // The sweep follows the direction, so 30 degrees counter-clockwise becomes -30.
        canvas.drawArc(mArcBoundsRect, mInitialOverachievementAngle, (secondArcAngle * mDirectionFactor), false, mForegroundArcPaint);
    }

    private void drawProgressArc(Canvas canvas, float top, float progressColorGradientEndCoord, float firstArcAngle) {
        // Same gradient rule as the background, with the foreground colour pair on the shared
        // foreground paint.
        if (mSecondProgressForegroundColour != Color.WHITE) {
            mForegroundArcPaint.setShader(new LinearGradient(
                    mEndPointProgressArc.x, 0,
                    progressColorGradientEndCoord, top,
                    mFirstProgressForegroundColour, mSecondProgressForegroundColour,
                    Shader.TileMode.CLAMP));
        } else {
            mForegroundArcPaint.setColor(mFirstProgressForegroundColour);
        }
        // A zero angle means no progress toward the goal.
        canvas.drawArc(mArcBoundsRect, mInitialProgressAngle, (firstArcAngle * mDirectionFactor), false, mForegroundArcPaint);
    }

    @NonNull
    private Rect drawCurrentValueText(Canvas canvas, float centreX, float centreY) {
        Rect currentValueTextRect = new Rect();
        mTxtCurrentValuePaint.getTextBounds(mCurrentValue + mUnitText, 0, (mCurrentValue + mUnitText).length(), currentValueTextRect);
        canvas.drawText(mCurrentValue + mUnitText, centreX - currentValueTextRect.width() / 2.0f,
                currentValueTextRect.height() / 2.0f + centreY, mTxtCurrentValuePaint);
        return currentValueTextRect;
    }

    private void drawStartValueText(Canvas canvas, float centreY, Rect currentValueTextRect) {
        Rect startValueTextRect = new Rect();
        mTxtLabelValuePaint.getTextBounds(mStartValue + mUnitText, 0, (mStartValue + mUnitText).length(), startValueTextRect);
        float startValueXCoord;
        if (mStartValue > mGoalValue) {
            // Counter-clockwise the start lies on the right, so the text is pulled back by half
            // its width and half the stroke; clockwise it starts at the left edge.
            startValueXCoord = mArcBoundsRect.right - startValueTextRect.width() / 2.0f - (mArcWidth / 2);
        } else {
            startValueXCoord = mArcBoundsRect.left;
        }
        // The baseline sits half the current value height plus half its own height above centreY,
        // leaving a gap of half its height above the current value.
        canvas.drawText(mStartValue + mUnitText,
                startValueXCoord,
                centreY - (startValueTextRect.height() / 2.0f) - currentValueTextRect.height() / 2.0f,
                mTxtLabelValuePaint);

    }

    /**
     * Picks one of three end positions: on the overachievement arc when secondArcAngle is nonzero,
     * on the progress arc when firstArcAngle is positive, else at the progress start.
     */
    private void drawNeedle(Canvas canvas, float centreX, float centreY, float firstArcAngle, float secondArcAngle) {
        Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(mInitialEndPointColor);
        needlePaint.setStyle(Paint.Style.STROKE);
        // A quarter of the arc width, so the needle is thinner than the end dot.
        needlePaint.setStrokeWidth(mArcWidth / 4.0f);

        if (secondArcAngle == 0) {
            //draw underachievement/in goal point
            if (firstArcAngle > 0) {
                Paint pointPaint = new Paint();
                pointPaint.setColor(mFirstEndPointColour);
                pointPaint.setStrokeCap(Paint.Cap.ROUND);
                pointPaint.setStrokeWidth(mArcWidth);

                // Example: clockwise with 45 degrees gives -150 + 45 = -105, just left of twelve
                // o'clock.
                PointF endPointArcFirst = calculatePointOnArc(centreX, centreY, mArcBoundsRect.width() / 2.0f, mInitialProgressAngle + (mDirectionFactor * firstArcAngle));
                canvas.drawLine(endPointArcFirst.x, endPointArcFirst.y, centreX, centreY, needlePaint);
                canvas.drawPoint(endPointArcFirst.x, endPointArcFirst.y, pointPaint);
            } else {
                Paint initialPointPaint = new Paint();
                initialPointPaint.setColor(mInitialEndPointColor);
                initialPointPaint.setStrokeCap(Paint.Cap.ROUND);
                initialPointPaint.setStrokeWidth(mArcWidth);

                // No progress toward the goal: the needle points at the start of the progress arc.
                PointF endPointInitial = calculatePointOnArc(centreX, centreY, mArcBoundsRect.width() / 2.0f, mInitialProgressAngle);
                canvas.drawLine(endPointInitial.x, endPointInitial.y, centreX, centreY, needlePaint);
                canvas.drawPoint(endPointInitial.x, endPointInitial.y, initialPointPaint);
            }
        } else {
            //draw overachievement point
            Paint pointPaint = new Paint();
            pointPaint.setColor(mSecondEndPointColour);
            pointPaint.setStrokeCap(Paint.Cap.ROUND);
            pointPaint.setStrokeWidth(mArcWidth);

            // Counter-clockwise with 20 degrees gives -120 - 20 = -140.
            PointF endPointArcOverachieved = calculatePointOnArc(centreX, centreY, mArcBoundsRect.width() / 2.0f, mInitialOverachievementAngle + (mDirectionFactor * secondArcAngle));
            canvas.drawLine(endPointArcOverachieved.x, endPointArcOverachieved.y, centreX, centreY, needlePaint);
            canvas.drawPoint(endPointArcOverachieved.x, endPointArcOverachieved.y, pointPaint);
        }

        Paint whiteCirclePaint = new Paint();
        whiteCirclePaint.setColor(Color.WHITE);
        whiteCirclePaint.setStyle(Paint.Style.FILL);
        // A hub of radius diameter / 8 (25 for 200) covers the needle's inner end; the current
        // value text is drawn over it afterwards.
        canvas.drawCircle(centreX, centreY, mDiameter / 8.0f, whiteCirclePaint);
    }

    /**
     * When start equals goal the second branch applies, so the bitmap shows once current is at or
     * above the goal.
     */
    private void drawGoalAchievedBitmap(Canvas canvas, float centreX, float centreY) {
        //draw the bitmap only if the current value has reached or passed the goal value
        if (mStartValue > mGoalValue) {
            if (mCurrentValue <= mGoalValue) {
                // Centred horizontally, with its top edge half its height below centreY, under the
                // current value text.
                canvas.drawBitmap(mGoalAchievedBitmap, centreX - (mGoalAchievedBitmap.getWidth() / 2.0f), (mGoalAchievedBitmap.getHeight() / 2.0f) + centreY, null);
            }
        } else {
            if (mCurrentValue >= mGoalValue) {
                canvas.drawBitmap(mGoalAchievedBitmap, centreX - (mGoalAchievedBitmap.getWidth() / 2.0f), (mGoalAchievedBitmap.getHeight() / 2.0f) + centreY, null);
            }
        }
    }

    /**
     * Converts degrees to radians; with Canvas y growing downward, centre (105, 105), radius 95
     * and -90 give (105, 10), the top of the circle.
     */
    private PointF calculatePointOnArc(float centreX, float centreY, float circleRadius, float endAngle) {
        PointF point = new PointF();
        double endAngleRadian = endAngle * (Math.PI / 180);
        float pointX = (float) (centreX + circleRadius * Math.cos(endAngleRadian));
        float pointY = (float) (centreY + circleRadius * Math.sin(endAngleRadian));

        point.x = pointX;
        point.y = pointY;
        return point;
    }

    /**
     * Updates the arc paints when they exist; during the constructor both are still null and init
     * applies mArcWidth itself.
     */
    public void setArcWidth(float arcWidth) {
        mArcWidth = arcWidth;
        if (mBackgroundArcPaint != null)
            mBackgroundArcPaint.setStrokeWidth(mArcWidth);
        if (mForegroundArcPaint != null)
            mForegroundArcPaint.setStrokeWidth(mArcWidth);
    }

    /**
     * Neither recomputes the goal text x nor redraws; a following setData call does both.
     */
    public void setDiameter(float diameter) {
        mDiameter = diameter;
    }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    public void setGoalLabel(String goalLabel) {
        mGoalLabelText = goalLabel;
    }

    /**
     * Appended to every value string, so it should be set before the first draw: Java
     * concatenation turns a null unit into the text "null".
     */
    public void setUnitText(String unitText) {
        mUnitText = unitText;
    }
}
