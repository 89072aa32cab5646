/*
 * Draws a progress ring, either a seven-cornered shape with curved sides or a plain circle, that
 * fills with a gradient as the value nears the target. Setting the value or target recomputes
 * mOverachieved, a two-stop "blanking" sweep shader that hides the part not yet reached, and the
 * end-cap point; onSizeChanged builds the shape path and the stroke paints from the measured size.
 * onDraw rotates the canvas so the sweep starts at the top, draws the gradient then the blanking
 * stroke over it, adds a cap at the end point, shows a badge when over target and passes the
 * centre to a subclass's doOnDraw. Value, target and shape survive state saving through
 * DoughnutState.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

/**
 * Base bézier doughnut view.
 */
public abstract class BaseDoughnutView extends View {
    /**
     * Sets the angular step and array sizes in onSizeChanged, but calculateEndOfPath and the path
     * built there hard-code seven sides, so those must change with it.
     */
    protected static final int NUMBER_OF_VERTICES = 7;

    /**
     * Target used when none is set or styled.
     */
    public static final float DEFAULT_MAX_VALUE = 50000;
    private static final int DEFAULT_BACKGROUND_ARC_COLOUR = Color.parseColor("#ffeeeeee");
    private static final int DEFAULT_OVER_ACHIEVE_COLOUR = Color.parseColor("#7d26cd");
    private static final String DEFAULT_LABEL = "Steps";

    /**
     * Closed outline built in onSizeChanged around the origin and then offset to the view centre.
     */
    private Path mHeptagonPath;
    /**
     * Corner points relative to the centre, at angles k × 2π/7 on a circle of calculateRadius();
     * null until the first onSizeChanged.
     */
    private PointF[] mCorners;
    /**
     * Each corner mirrored across the vertical axis; these serve as quadratic control points for
     * the sides.
     */
    private PointF[] mBeziers;
    /**
     * Where the progress stroke ends, in view coordinates before the draw-time rotation.
     */
    private PointF mPathEndCapPosition;
    /**
     * Square of side mArcThickness centred on the end point; the end-cap arcs are drawn inside it.
     */
    private RectF mPathEndRect;

    private float mPadding;

    /**
     * Progress value, never below 0 when set through setValue.
     */
    protected float mValue;
    protected float mTargetValue = DEFAULT_MAX_VALUE;
    /**
     * True when mValue is strictly greater than mTargetValue; recomputed by each setter and on
     * restore.
     */
    protected boolean mOverachieved = false;
    /**
     * Bitmap drawn as the badge when over target; null if decoding fails, which skips the badge.
     */
    protected Bitmap mOverAchievementBadge;

    protected String mLabel = DEFAULT_LABEL;
    /**
     * Index 0 holds the count paint, index 1 the label paint; both are built in init.
     */
    protected Paint[] mTextPaint = new Paint[2];
    /**
     * Any other value makes init throw, unless in edit mode.
     */
    protected int mTextFontType = 1; // 0: Normal, 1: Bold.
    protected int mCountColour = Color.BLACK;
    protected int mLabelColour = Color.LTGRAY;
    protected float mCountTextSize = 35;
    protected float mLabelTextSize = 35;
    protected boolean mCircle = false;
    /**
     * Stroke width of the ring and the side of the end-cap square; 0 unless styled or set.
     */
    private float mArcThickness;
    protected int mBackgroundArcColour = DEFAULT_BACKGROUND_ARC_COLOUR;
    protected int mOverAchieveColour = DEFAULT_OVER_ACHIEVE_COLOUR;
    /**
     * Records the flag passed to setValue.
     */
    protected boolean mIsTimeValue = false;

    /**
     * Stroke whose sweep shader covers the ring past the progress point, or paints the over-target
     * lap.
     */
    private Paint mBlankingPaint = new Paint();
    /**
     * Gradient stroke showing progress; built in onSizeChanged.
     */
    private Paint mBasePaint = new Paint();
    private Paint mBackgroundArcPaint = new Paint();
    private Paint mOverAchievedPaint = new Paint();
    private Paint mEndCapProgressPaint = new Paint();
    private Paint mEndCapOverAchievedPaint = new Paint();
    /**
     * Plain white fill paint made in init.
     */
    protected Paint mCanvasPaint;

    /**
     * Reused for each badge draw.
     */
    protected RectF mBadgeRect;
    protected Drawable mBadge;

    /**
     * Code-only constructor: all fields keep their defaults before init runs.
     */
    public BaseDoughnutView(final Context context) {
        super(context);
        init(context);
    }

    /**
     * attrsArray must follow the HeptagonView styleable layout, because every index read here
     * comes from it.
     */
    public BaseDoughnutView(final Context context, final AttributeSet attrs, final int[] attrsArray) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, attrsArray, 0, 0);
        try {
            mTargetValue = a.getFloat(R.styleable.HeptagonView_targetValue, DEFAULT_MAX_VALUE);
            mCountColour = a.getColor(R.styleable.HeptagonView_countTextColour, Color.BLACK);
            mLabelColour = a.getColor(R.styleable.HeptagonView_labelTextColour, Color.LTGRAY);
            mCountTextSize = a.getDimension(R.styleable.HeptagonView_countTextSize, 35);
            mLabelTextSize = a.getDimension(R.styleable.HeptagonView_labelTextSize, 35);
            mArcThickness = a.getDimension(R.styleable.HeptagonView_arcThickness, 1);
            mLabel = a.getString(R.styleable.HeptagonView_label);
            // An unset label attribute reads as null, so the default is restored.
            if (mLabel == null) mLabel = "Steps";
            mCircle = a.getBoolean(R.styleable.HeptagonView_isCircle, false);
            mBadge = a.getDrawable(R.styleable.HeptagonView_badgeImage);
        } finally {
            // The TypedArray is recycled even when a read throws.
            a.recycle();
        }
        // Runs after the attributes are read, because init uses the styled colours, sizes and
        // badge.
        init(context);
    }

    /**
     * Picks the badge bitmap, from the styled drawable or from the default goals resource, and
     * builds the count and label paints. Typefaces are skipped in edit mode, so layout previews
     * keep the default font.
     */
    protected void init(Context context) {
        if (mBadge == null) {
            mOverAchievementBadge = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_goals);
        } else {
            mOverAchievementBadge = drawableToBitmap(mBadge);
        }
        mCanvasPaint = new Paint();
        mCanvasPaint.setColor(0xffffffff);
        mCanvasPaint.setStyle(Paint.Style.FILL);
        mBadgeRect = new RectF();
        mTextPaint[0] = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint[0].setColor(mCountColour);
        mTextPaint[0].setTextSize(mCountTextSize);
        if (!isInEditMode()) {
            switch (mTextFontType) {
                case 0:
                    mTextPaint[0].setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
                    break;
                case 1:
                    mTextPaint[0].setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
                    break;
                default:
                    throw new IllegalArgumentException("UnKnown font type! :" + mTextFontType);
            }
        }
        mTextPaint[1] = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint[1].setColor(mLabelColour);
        mTextPaint[1].setTextSize(mLabelTextSize);
        if (!isInEditMode()) {
            switch (mTextFontType) {
                case 0:
                    mTextPaint[1].setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
                    break;
                case 1:
                    mTextPaint[1].setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));
                    break;
                default:
                    throw new IllegalArgumentException("UnKnown font type! :" + mTextFontType);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState below.
        DoughnutState ds = (DoughnutState) state;
        super.onRestoreInstanceState(ds.getSuperState());
        mValue = ds.mValueSavedState;
        mTargetValue = ds.mTargetValueSavedState;
        mCircle = ds.mCircleSavedState;
        // Over-achievement is derived from the restored numbers rather than saved.
        mOverachieved = (mValue > mTargetValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        DoughnutState ds = new DoughnutState(superState);
        ds.mValueSavedState = mValue;
        ds.mTargetValueSavedState = mTargetValue;
        ds.mCircleSavedState = mCircle;
        return ds;
    }

    /**
     * Called last in onDraw, after the canvas rotation is undone, with the view centre in pixels.
     */
    protected abstract void doOnDraw(Canvas canvas, float centreX, float centreY);

    public void setTargetValue(final float targetValue) {
        // Negative targets become 0. mOverachieved, the blanking shader and the end cap are
        // recomputed for the new target.
        mTargetValue = (targetValue < 0) ? 0 : targetValue;
        mOverachieved = (mValue > mTargetValue);
        configureBlankingPaint(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        calculateEndOfPath();
        invalidate();
    }

    public float getTargetValue() {
        return mTargetValue;
    }

    /**
     * Negative values become 0; the time flag is just stored.
     */
    public void setValue(final float value, boolean istimeValue) {
        float three = (value < 0) ? 0 : value;
        mIsTimeValue = istimeValue;
        mValue = three;
        mOverachieved = (mValue > mTargetValue);
        configureBlankingPaint(getMeasuredWidth() / 2, getMeasuredHeight() / 2); // May be called before the view has been measured.
        calculateEndOfPath();
        invalidate();
    }

    public float getValue() {
        return mValue;
    }

    @Override
    protected void
    onSizeChanged(final int width, final int height, final int pOldWidth, final int pOldHeight) {
        // One seventh of a full turn: about 0.8976 radians, or 51.43°.
        final float STEP_SIZE = (float) (2 * Math.PI / NUMBER_OF_VERTICES);
        int horizontalCentre = width / 2;
        int verticalCentre = height / 2;
        // Uses the measured size, which the framework has set by this point.
        float radius = calculateRadius();
        mCorners = new PointF[NUMBER_OF_VERTICES];
        mBeziers = new PointF[NUMBER_OF_VERTICES];
        for (int counter = 0; counter < NUMBER_OF_VERTICES; counter++) {
            float pointInUnitX = (float) Math.cos(counter * STEP_SIZE);
            float pointInUnitY = (float) Math.sin(counter * STEP_SIZE);
            float xCoord = pointInUnitX * radius;
            float yCoord = pointInUnitY * radius;
            mCorners[counter] = new PointF(xCoord, yCoord);
            // Mirroring corner k gives angle π − k·2π/7, which is the midpoint angle of another
            // side: for k = 3 it is π/7, halfway between corner 0 (0) and corner 1 (2π/7). So
            // every side bulges outward through its own bisector.
            mBeziers[counter] = new PointF(-xCoord, yCoord);
        }

        mHeptagonPath = new Path();
        // Each quadTo uses the mirrored point lying on that side's bisector; calculateEndOfPath
        // must use the same corner and control pairs so the cap lands on this outline.
        mHeptagonPath.moveTo(mCorners[0].x, mCorners[0].y);
        mHeptagonPath.quadTo(mBeziers[3].x, mBeziers[3].y, mCorners[1].x, mCorners[1].y);
        mHeptagonPath.quadTo(mBeziers[2].x, mBeziers[2].y, mCorners[2].x, mCorners[2].y);
        mHeptagonPath.quadTo(mBeziers[1].x, mBeziers[1].y, mCorners[3].x, mCorners[3].y);
        mHeptagonPath.quadTo(mBeziers[0].x, mBeziers[0].y, mCorners[4].x, mCorners[4].y);
        mHeptagonPath.quadTo(mBeziers[6].x, mBeziers[6].y, mCorners[5].x, mCorners[5].y);
        mHeptagonPath.quadTo(mBeziers[5].x, mBeziers[5].y, mCorners[6].x, mCorners[6].y);
        mHeptagonPath.quadTo(mBeziers[4].x, mBeziers[4].y, mCorners[0].x, mCorners[0].y);
        mHeptagonPath.close();
        // The points were made around the origin, so the path is moved to the view centre.
        mHeptagonPath.offset(horizontalCentre, verticalCentre);
        // Rebuilds the blanking shader with the real centre, replacing any built with a 0,0 centre
        // before measurement.
        configureBlankingPaint(horizontalCentre, verticalCentre);

        // The gradient sweeps from the +x axis through a full turn; with onDraw's −90° rotation,
        // its start sits at the top.
        Shader progressShader = new SweepGradient(horizontalCentre, verticalCentre,
                Color.argb(255, 255, 220, 81), Color.argb(255, 82, 178, 8));
        mBasePaint.setAntiAlias(true);
        mBasePaint.setStyle(Paint.Style.STROKE);
        mBasePaint.setStrokeWidth(mArcThickness);
        mBasePaint.setStrokeCap(Paint.Cap.BUTT);
        mBasePaint.setShader(progressShader);
        // Corner rounding radius matches the stroke width.
        mBasePaint.setPathEffect(new CornerPathEffect(mArcThickness));

        mOverAchievedPaint.setAntiAlias(true);
        mOverAchievedPaint.setStyle(Paint.Style.STROKE);
        mOverAchievedPaint.setStrokeWidth(mArcThickness);
        mOverAchievedPaint.setStrokeCap(Paint.Cap.BUTT);
        mOverAchievedPaint.setColor(mOverAchieveColour);
        mOverAchievedPaint.setPathEffect(new CornerPathEffect(mArcThickness));

        mBackgroundArcPaint.setAntiAlias(true);
        mBackgroundArcPaint.setStyle(Paint.Style.STROKE);
        mBackgroundArcPaint.setStrokeWidth(mArcThickness);
        mBackgroundArcPaint.setStrokeCap(Paint.Cap.BUTT);
        mBackgroundArcPaint.setColor(mBackgroundArcColour);
        mBackgroundArcPaint.setPathEffect(new CornerPathEffect(mArcThickness));

        mEndCapProgressPaint.setAntiAlias(true);
        // The end cap is filled so the half disc is solid; it shares the progress shader, so its
        // colour matches the stroke beneath it.
        mEndCapProgressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mEndCapProgressPaint.setShader(progressShader);

        mEndCapOverAchievedPaint.setAntiAlias(true);
        mEndCapOverAchievedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mEndCapOverAchievedPaint.setColor(mOverAchieveColour);

        // The end point depends on mCorners, which only exist from here on.
        calculateEndOfPath();
    }

    /**
     * Half the smaller dimension, less both paddings on that axis and one arc thickness. Example:
     * 400 × 500 with 10 px padding on each side and thickness 20 gives 200 − 20 − 20 = 160.
     */
    private float calculateRadius() {
        float radius;
        if (getMeasuredWidth() < getMeasuredHeight()) {
            radius = (float) (getMeasuredWidth() / 2)
                    - (float) (getPaddingLeft() + getPaddingRight()) - mArcThickness;
        } else {
            radius = (float) (getMeasuredHeight() / 2)
                    - (float) (getPaddingTop() + getPaddingBottom()) - mArcThickness;
        }
        return radius;
    }

    /**
     * Turns value / target into a point on the outline. Over-target progress is capped at 2 and
     * wrapped into the second lap, so 1.3 gives 0.3. Exactly 1 or 2 hit the last branch and land
     * on corner 0.
     */
    private void calculateEndOfPath() {
        if (mCorners == null || mBeziers == null) return; // May be called before the view has been sized.
        float pathEndX;
        float pathEndY;
        float progressAsPercentage = mValue / mTargetValue;
        // Stops a value more than twice the target from running past the second lap.
        if (progressAsPercentage > 2) progressAsPercentage = 2;
        if (progressAsPercentage > 1) progressAsPercentage -= 1;
        if (mCircle) {
            float radius = calculateRadius();
            float angle = (float) (2 * Math.PI * progressAsPercentage);
            pathEndX = (float) Math.cos(angle) * radius;
            pathEndY = (float) Math.sin(angle) * radius;
        } else {
            // Fraction along the current side: seven sides share the full turn. Example: progress
            // 0.2 gives 1.4 % 1 = 0.4.
            float positionWithinSide = 7 * progressAsPercentage % 1;
            float revPosWithinSide = 1 - positionWithinSide;
            // Each branch picks the side covering progress k/7 to (k+1)/7 and evaluates the
            // quadratic Bézier (1−t)²·start + 2(1−t)t·control + t²·end with t =
            // positionWithinSide. Example: 0.2 falls between 1/7 ≈ 0.143 and 2/7 ≈ 0.286, so t =
            // 0.4 on the corner 1 to corner 2 side.
            if (progressAsPercentage < 0) {// Bottom.
                pathEndX = mCorners[0].x;
                pathEndY = mCorners[0].y;
            } else if (progressAsPercentage < 1F / 7F) {
                PointF start = mCorners[0];
                PointF end = mCorners[1];
                PointF control = mBeziers[3];
                pathEndX = (revPosWithinSide * revPosWithinSide * start.x)
                        + (2 * revPosWithinSide * positionWithinSide * control.x)
                        + (positionWithinSide * positionWithinSide * end.x);
                pathEndY = (revPosWithinSide * revPosWithinSide * start.y)
                        + (2 * revPosWithinSide * positionWithinSide * control.y)
                        + (positionWithinSide * positionWithinSide * end.y);
            } else if (progressAsPercentage < 2F / 7F) {
                PointF start = mCorners[1];
                PointF end = mCorners[2];
                PointF control = mBeziers[2];
                pathEndX = (revPosWithinSide * revPosWithinSide * start.x)
                        + (2 * revPosWithinSide * positionWithinSide * control.x)
                        + (positionWithinSide * positionWithinSide * end.x);
                pathEndY = (revPosWithinSide * revPosWithinSide * start.y)
                        + (2 * revPosWithinSide * positionWithinSide * control.y)
                        + (positionWithinSide * positionWithinSide * end.y);
            } else if (progressAsPercentage < 3F / 7F) {
                PointF start = mCorners[2];
                PointF end = mCorners[3];
                PointF control = mBeziers[1];
                pathEndX = (revPosWithinSide * revPosWithinSide * start.x)
                        + (2 * revPosWithinSide * positionWithinSide * control.x)
                        + (positionWithinSide * positionWithinSide * end.x);
                pathEndY = (revPosWithinSide * revPosWithinSide * start.y)
                        + (2 * revPosWithinSide * positionWithinSide * control.y)
                        + (positionWithinSide * positionWithinSide * end.y);
            } else if (progressAsPercentage < 4F / 7F) {
                PointF start = mCorners[3];
                PointF end = mCorners[4];
                PointF control = mBeziers[0];
                pathEndX = (revPosWithinSide * revPosWithinSide * start.x)
                        + (2 * revPosWithinSide * positionWithinSide * control.x)
                        + (positionWithinSide * positionWithinSide * end.x);
                pathEndY = (revPosWithinSide * revPosWithinSide * start.y)
                        + (2 * revPosWithinSide * positionWithinSide * control.y)
                        + (positionWithinSide * positionWithinSide * end.y);
            } else if (progressAsPercentage < 5F / 7F) {
                PointF start = mCorners[4];
                PointF end = mCorners[5];
                PointF control = mBeziers[6];
                pathEndX = (revPosWithinSide * revPosWithinSide * start.x)
                        + (2 * revPosWithinSide * positionWithinSide * control.x)
                        + (positionWithinSide * positionWithinSide * end.x);
                pathEndY = (revPosWithinSide * revPosWithinSide * start.y)
                        + (2 * revPosWithinSide * positionWithinSide * control.y)
                        + (positionWithinSide * positionWithinSide * end.y);
            } else if (progressAsPercentage < 6F / 7F) {
                PointF start = mCorners[5];
                PointF end = mCorners[6];
                PointF control = mBeziers[5];
                pathEndX = (revPosWithinSide * revPosWithinSide * start.x)
                        + (2 * revPosWithinSide * positionWithinSide * control.x)
                        + (positionWithinSide * positionWithinSide * end.x);
                pathEndY = (revPosWithinSide * revPosWithinSide * start.y)
                        + (2 * revPosWithinSide * positionWithinSide * control.y)
                        + (positionWithinSide * positionWithinSide * end.y);
            } else if (progressAsPercentage < 1F) {
                PointF start = mCorners[6];
                PointF end = mCorners[0];
                PointF control = mBeziers[4];
                pathEndX = (revPosWithinSide * revPosWithinSide * start.x)
                        + (2 * revPosWithinSide * positionWithinSide * control.x)
                        + (positionWithinSide * positionWithinSide * end.x);
                pathEndY = (revPosWithinSide * revPosWithinSide * start.y)
                        + (2 * revPosWithinSide * positionWithinSide * control.y)
                        + (positionWithinSide * positionWithinSide * end.y);
            } else {// Back to Bottom.
                pathEndX = mCorners[0].x;
                pathEndY = mCorners[0].y;
            }
        }
        // Outline points are centre-relative, so half the measured size is added back.
        mPathEndCapPosition = new PointF(getMeasuredWidth() / 2 + pathEndX,
                getMeasuredHeight() / 2 + pathEndY);
        mPathEndRect = new RectF(mPathEndCapPosition.x - (mArcThickness / 2),
                mPathEndCapPosition.y - (mArcThickness / 2),
                mPathEndCapPosition.x + (mArcThickness / 2),
                mPathEndCapPosition.y + (mArcThickness / 2));
    }

    /**
     * Builds a sweep shader with stops at 0, p, p, 1, which gives a hard edge at p. Under target,
     * p = value / target: transparent up to p, background colour after it. Example: 30000 of 50000
     * puts the edge at 0.6, so the first 60% of the gradient shows. Over target, p = (value −
     * target) / target and the over-achieve colour covers the second lap up to p. Example: 60000
     * of 50000 gives 0.2.
     */
    private void configureBlankingPaint(int horizontalCentre, int verticalCentre) {
        int[] blankingColours = new int[4];
        if (mOverachieved) {
            blankingColours[0] = mOverAchieveColour;
            blankingColours[1] = mOverAchieveColour;
            blankingColours[2] = Color.argb(0, 0, 0, 0);
            blankingColours[3] = Color.argb(0, 0, 0, 0);
        } else {
            blankingColours[0] = Color.argb(0, 0, 0, 0);
            blankingColours[1] = Color.argb(0, 0, 0, 0);
            blankingColours[2] = mBackgroundArcColour;
            blankingColours[3] = mBackgroundArcColour;
        }
        float[] progressPositions = new float[4];
        progressPositions[0] = 0F;
        if (mOverachieved) {
            progressPositions[1] = (mValue - mTargetValue) / mTargetValue;
        } else {
            progressPositions[1] = mValue / mTargetValue;
        }
        progressPositions[2] = progressPositions[1];
        progressPositions[3] = 1F;
        Shader ps = new SweepGradient(horizontalCentre, verticalCentre,
                blankingColours, progressPositions);
        mBlankingPaint.setAntiAlias(true);
        mBlankingPaint.setStyle(Paint.Style.STROKE);
        mBlankingPaint.setStrokeWidth(mArcThickness);
        mBlankingPaint.setStrokeCap(Paint.Cap.BUTT);
        mBlankingPaint.setShader(ps);
        mBlankingPaint.setPathEffect(new CornerPathEffect(mArcThickness));
    }

    /**
     * Draws the ring in a frame turned −90° so the sweep and the end-cap angles start at the top.
     * It picks one of three cases: over target, partial progress, or nothing yet. It then restores
     * the frame before the badge and the subclass drawing.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        float horizontalCentre = getMeasuredWidth() / 2;
        float verticalCentre = getMeasuredHeight() / 2;
        float progressAsPercentage = mValue / mTargetValue;
        canvas.rotate(-90F, horizontalCentre, verticalCentre);   // Start the arc at the top.
        if (mOverachieved) {
            if (mCircle) {
                canvas.drawCircle(horizontalCentre, verticalCentre, calculateRadius(), mBasePaint);
                canvas.drawCircle(horizontalCentre, verticalCentre, calculateRadius(),
                        mBlankingPaint);
            } else {
                canvas.drawPath(mHeptagonPath, mBasePaint);
                canvas.drawPath(mHeptagonPath, mBlankingPaint);
            }
            // Within a tenth over target, a half disc caps the leading end. Beyond that a full
            // disc is drawn. Example: 1.05 gives the half disc, 1.2 the full one.
            if (progressAsPercentage - 1 < 0.1F) {
                // Semicircle on internal window of heptagon as ring for end of arc.
                canvas.drawArc(mPathEndRect, progressAsPercentage * 360, 180, true,
                        mEndCapOverAchievedPaint);
            } else {
                // Closed circle clipped by window ring for over achievement.
                canvas.drawArc(mPathEndRect, 0, 360, true, mEndCapOverAchievedPaint);
            }
        } else if (progressAsPercentage > 0F) {  // Show progress arc and semi circle of end.

            if (mCircle) {
                canvas.drawCircle(horizontalCentre, verticalCentre, calculateRadius(), mBasePaint);
                canvas.drawCircle(horizontalCentre, verticalCentre, calculateRadius(),
                        mBlankingPaint);
            } else {
                canvas.drawPath(mHeptagonPath, mBasePaint);
                canvas.drawPath(mHeptagonPath, mBlankingPaint);
            }
            // Same half-disc cap as above. Example: 0.25 starts at 90° and covers 90° to 270° in
            // the turned frame.
            canvas.drawArc(mPathEndRect, progressAsPercentage * 360, 180, true,
                    mEndCapProgressPaint);
        } else { // Full background arc for no progress.
            if (mCircle) {
                canvas.drawCircle(horizontalCentre, verticalCentre,
                        calculateRadius(), mBackgroundArcPaint);
            } else {
                canvas.drawPath(mHeptagonPath, mBackgroundArcPaint);
            }
        }
        canvas.rotate(90F, horizontalCentre, verticalCentre);   // Restore the orientation.
        if (mOverachieved) {
            if (mOverAchievementBadge != null) {
                float radius = calculateRadius();
                // The badge is as wide as the radius divided by 1.75: a radius of 175 gives 100
                // px.
                float width = radius / 1.75f;
                // Without a badge drawable, the default badge bitmap gives the proportions.
                float height = mBadge != null
                        ? width * mBadge.getIntrinsicHeight() / mBadge.getIntrinsicWidth()
                        : width * mOverAchievementBadge.getHeight() / mOverAchievementBadge.getWidth();
                float left = horizontalCentre - width / 2f;
                float right = left + width;
                // Centres the badge vertically on the top of the ring, shifted down by half the
                // stroke width. Example: radius 175, height 100 and thickness 20 give top =
                // centreY − 175 − 50 + 10.
                float top = verticalCentre - radius - (height / 2f) + (mArcThickness / 2);
                float bottom = top + height;
                mBadgeRect.set(left, top, right, bottom);
                canvas.drawBitmap(mOverAchievementBadge, null, mBadgeRect, null);
            }
        }
        doOnDraw(canvas, horizontalCentre, verticalCentre);
        super.onDraw(canvas);
    }

    /**
     * Only the end point is recomputed; the blanking shader is angle-based and fits both shapes.
     */
    public void setCircle(final boolean circle) {
        mCircle = circle;
        calculateEndOfPath();
        invalidate();
    }

    public boolean isCircle() {
        return mCircle;
    }

    public void setBackgroundArcColour(int colour) {
        // The background and blanking paints take this colour here, and again when they are
        // rebuilt in onSizeChanged.
        mBackgroundArcColour = colour;
        mBackgroundArcPaint.setColor(colour);
        configureBlankingPaint(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        invalidate();
    }

    /**
     * Updates the over-target stroke, the cap and the blanking shader, so the change shows without
     * resizing.
     */
    public void setOverAchieveColour(int colour) {
        mOverAchieveColour = colour;
        mOverAchievedPaint.setColor(colour);
        mEndCapOverAchievedPaint.setColor(colour);
        configureBlankingPaint(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        invalidate();
    }

    /**
     * Only stored: calculateRadius and calculateEndOfPath read it directly, but the stroke widths
     * and path change only when onSizeChanged next runs.
     */
    public void setArcThickness(float arcThickness) {
        mArcThickness = arcThickness;
    }

    /**
     * Uses a BitmapDrawable's own bitmap when it has one; otherwise renders the drawable into a
     * new ARGB_8888 bitmap at its intrinsic size. It falls back to 1 × 1 when either size is not
     * positive, as with a plain colour drawable.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return (bitmapDrawable.getBitmap());
            }
        }
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1,
                    Bitmap.Config.ARGB_8888); // Single color bitmap will be created.
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set, or the drawable would not fill the new canvas.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public void setBadgeAsset(@NonNull Context context, int resourceId) {
        // The new drawable replaces any badge from XML, so it also gives the badge's proportions.
        mBadge = context.getResources().getDrawable(resourceId);
        if (mBadge != null) {
            // BitmapFactory returns null for resources it cannot decode, such as vector drawables;
            // onDraw then skips the badge.
            mOverAchievementBadge = BitmapFactory.decodeResource(context.getResources(), resourceId);
            invalidate();
        }
    }

    /**
     * Carries value, target and shape through the view's saved state; the Parcel constructor must
     * read in the same order that writeToParcel writes.
     */
    private static class DoughnutState extends BaseSavedState {

        public float mValueSavedState;
        public float mTargetValueSavedState;
        public boolean mCircleSavedState;

        public DoughnutState(final Parcelable superState) {
            super(superState);
        }

        public DoughnutState(Parcel source) {
            super(source);
            mValueSavedState = source.readFloat();
            mTargetValueSavedState = source.readFloat();
            // The flag travels as a one-element boolean array, matching writeToParcel.
            boolean[] booleansToread = new boolean[1];
            source.readBooleanArray(booleansToread);
            mCircleSavedState = booleansToread[0];
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(mValueSavedState);
            dest.writeFloat(mTargetValueSavedState);
            boolean[] booleansToSave = new boolean[1];
            booleansToSave[0] = mCircleSavedState;
            dest.writeBooleanArray(booleansToSave);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<DoughnutState> CREATOR =
                new Parcelable.Creator<DoughnutState>() {
                    public DoughnutState createFromParcel(Parcel source) {
                        return new DoughnutState(source);
                    }

                    public DoughnutState[] newArray(int size) {
                        return new DoughnutState[size];
                    }
                };
    }
}
