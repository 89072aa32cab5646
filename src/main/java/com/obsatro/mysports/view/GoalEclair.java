/*
 * Draws a vertical rounded bar (the "eclair") running from a start value to a goal value. Three
 * white chevrons point toward the goal, and a dot marks the current progress, clamped to the
 * range. The start and goal labels sit to the left, a flag sits at the goal end, and there is an
 * optional heading and a footer. init reads the styled attributes once, builds the paints and
 * scales the dp constants by the system display density. recalculateMargins turns start, goal and
 * progress into chevron rows and the dot's y. onDraw calls it on every frame, so the setters only
 * need invalidate. mGaining (goal > start) picks the orientation: goal at the top when gaining,
 * goal at the bottom otherwise. The flag bitmaps are decoded in init and again on attach, and
 * recycled on detach.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.StringHelper;

public class GoalEclair extends View {

    private static final int GREEN = Color.argb(255, 82, 178, 8);
    private static final int YELLOW = Color.argb(255, 255, 220, 81);
    private static final int GREEN_LIGHT = Color.argb(77, 82, 178, 8);
    private static final int YELLOW_LIGHT = Color.argb(77, 255, 220, 81);

    private static final int DEFAULT_OVER_ACHIEVE_COLOR = Color.parseColor("#7d26cd");

    /**
     * Sizes in dp; init multiplies each by pixelRatio before drawing.
     */
    private static final int ECLAIR_THICKNESS = 11;
    private static final int ECLAIR_LENGTH = 114;
    private static final int CHEVRON_THICKNESS = 2;
    private static final int FLAG_SIZE = 22;
    private static final int MARGIN = 50;

    public static final int TEXT_MARGIN = 10;

    /**
     * Raw values in the caller's unit; which of mStart and mGoal is larger decides mGaining.
     */
    private float mStart;
    private float mGoal;
    private float mCurrentProgress;


    private String mHeading;
    private String mUnitText = "%";
    private String mFooter;

    private Bitmap mGreenFlag;
    private Bitmap mPurpleFlag;

    private boolean mGaining;

    private float mEclairThickness;
    private float mChevronThickness;
    private float mMargin;
    private float mCapOffset;
    private float mEclairLength;
    private float mDotRadius;
    private float mRightMarginText;
    private float mFlagSize;

    private Paint mPaintEclair;
    private Paint mPaintChevron;
    private Paint mPaintDot;
    private Paint mPaintGoalText;
    private Paint mPaintProgressText;
    private Paint mPaintHeading;
    private Paint mPaintFooter;

    private LinearGradient mEclairShader;
    private LinearGradient mDotShader;

    private float dotY;

    /**
     * Density comes from the system resources rather than from the view's context.
     */
    private final float pixelRatio = Resources.getSystem().getDisplayMetrics().density;


    public GoalEclair(Context context) {
        super(context);
        // Without an AttributeSet, all values come from the GoalEclair style resource.
        TypedArray attributeArray = context.obtainStyledAttributes(R.style.GoalEclair, R.styleable.GoalEclair);
        init(attributeArray);
    }

    public GoalEclair(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the XML attributes are read here; no default style is applied.
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.GoalEclair);
        init(attributeArray);
    }

    public GoalEclair(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // XML attributes first, then defStyleAttr, then the GoalEclair style as the fallback.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.GoalEclair,defStyleAttr,R.style.GoalEclair);
        init(typedArray);
    }

    private void init(TypedArray attributeArray) {

        mGoal = attributeArray.getFloat(R.styleable.GoalEclair_goal, 100f);

        mStart = attributeArray.getFloat(R.styleable.GoalEclair_start, 0f);
        mCurrentProgress = attributeArray.getFloat(R.styleable.GoalEclair_progress, 0f);

        // Replaces the "%" initializer; TypedArray.getString returns null when the attribute is
        // absent.
        mUnitText = attributeArray.getString(R.styleable.GoalEclair_unit_text);

        mHeading = attributeArray.getString(R.styleable.GoalEclair_heading);
        mFooter = attributeArray.getString(R.styleable.GoalEclair_footer);
        // All reads come before this point, because a recycled TypedArray must not be used again.
        attributeArray.recycle();

        // Computed again in recalculateMargins and onDraw, because setStart and setGoal can flip
        // the direction later.
        mGaining = mGoal > mStart;

        mPaintEclair = new Paint();
        mPaintChevron = new Paint();
        mPaintDot = new Paint();
        mPaintGoalText = new Paint();
        mPaintProgressText = new Paint();
        mPaintHeading = new Paint();
        mPaintFooter = new Paint();


        mPaintProgressText.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_regular));
        mPaintProgressText.setTextAlign(Paint.Align.LEFT);

        mPaintHeading.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_regular));
        mPaintHeading.setTextAlign(Paint.Align.CENTER);

        mPaintGoalText.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));
        mPaintGoalText.setColor(Color.GRAY);
        mPaintGoalText.setTextAlign(Paint.Align.RIGHT);


        // The custom typefaces are skipped in the layout editor, where the default typeface is
        // used instead.
        if (!isInEditMode()) {
            mPaintProgressText.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
            mPaintHeading.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
            mPaintGoalText.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
            mPaintFooter.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));

        }


        mPaintFooter.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));
        mPaintFooter.setTextAlign(Paint.Align.CENTER);

        // With a ROUND cap, the stroke extends half its width past each end point. That half width
        // (11 / 2 = 5.5 dp) is mCapOffset.
        mPaintEclair.setStrokeCap(Paint.Cap.ROUND);
        mPaintChevron.setStrokeCap(Paint.Cap.SQUARE);

        mPaintDot.setStyle(Paint.Style.FILL);
        mPaintDot.setStrokeWidth(0);


        // Scale all dimensions by the display density
        mEclairThickness = ECLAIR_THICKNESS * pixelRatio;
        mChevronThickness = CHEVRON_THICKNESS * pixelRatio;
        mMargin = MARGIN * pixelRatio;
        mCapOffset = 5.5f * pixelRatio;
        // The 11 dp taken off equals the two round caps, so the visible bar, caps included, is 114
        // dp long. For example, at density 2 that is 206 px of line plus 2 × 11 px of caps.
        mEclairLength = (ECLAIR_LENGTH - 11) * pixelRatio;
        mDotRadius = 5 * pixelRatio;

        mPaintEclair.setStrokeWidth(mEclairThickness);
        mPaintChevron.setStrokeWidth(mChevronThickness);
        mPaintChevron.setColor(Color.WHITE);

        mRightMarginText = TEXT_MARGIN * pixelRatio;
        mFlagSize = FLAG_SIZE * pixelRatio;


        mGreenFlag = BitmapFactory.decodeResource(this.getResources(), R.drawable.goal_flag_green);
        mPurpleFlag = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_goals);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw repeats this with getWidth(), so the values stay current even when only the data
        // changes.
        recalculateMargins(w);
    }

    private int centerX;
    private int chevron1Y;
    private int chevron2Y;
    private int chevron3Y;
    private int chevronStart;
    private int chevronEnd;
    private int chevronHeightDiff;

    /**
     * Derives the chevron rows from the full 114 dp at quarter, half and three-quarter points
     * below mMargin, then places the dot. Clamping progress to the range, measuring it from the
     * start and dividing by the span gives a fraction. That fraction is flipped when gaining,
     * scaled by the bar length and offset past the top cap.
     */
    private void recalculateMargins(int w) {
        mGaining = mGoal > mStart;

        centerX = w / 2;
        chevron1Y = (int) (ECLAIR_LENGTH * pixelRatio / 4f);
        chevron2Y = (int) (ECLAIR_LENGTH * pixelRatio / 2f);
        chevron3Y = (int) (3 * (ECLAIR_LENGTH * pixelRatio / 4f));

        chevron1Y += mMargin;
        chevron2Y += mMargin;
        chevron3Y += mMargin;

        // This is 20 px, not scaled by density. It is both the half-width of each chevron and its
        // rise from ends to apex.
        chevronHeightDiff = 10 * 2;

        chevronStart = (w / 2 - chevronHeightDiff);
        chevronEnd = (w / 2 + chevronHeightDiff);


        float usedGain;
        if (mGaining) {
            usedGain = mGoal - mStart;
        } else {
            usedGain = mStart - mGoal;
        }

        // Clamped into [start, goal] in either direction. For example, start 0, goal 100, progress
        // 130 gives 100, so the dot rests at the goal end.
        float usedProgress = mCurrentProgress;

        if (mGaining) {
            if (usedProgress >= mGoal) {
                usedProgress = mGoal;
            } else if (usedProgress <= mStart) {
                usedProgress = mStart;
            }
        } else {
            if (usedProgress <= mGoal) {
                usedProgress = mGoal;
            } else if (usedProgress >= mStart) {
                usedProgress = mStart;
            }
        }

        if (mGaining) {
            usedProgress = usedProgress - mStart;
        } else {
            usedProgress = mStart - usedProgress;
        }

        // 0 at the start value and 1 at the goal. Losing example: start 80, goal 70, progress 75
        // gives 5 / 10 = 0.5, halfway down from the top.
        float frac = usedProgress / usedGain;

        // When gaining, the goal is at the top, so the fraction is inverted. At density 2 (margin
        // 100, cap 11, length 206), start 0, goal 100, progress 25 gives 1 − 0.25 = 0.75. Then
        // dotY = 0.75 × 206 + 100 + 11 = 265.5.
        if (mGaining) {
            frac = 1 - frac;
        }

        dotY = frac;
        dotY *= mEclairLength;
        dotY += mMargin + mCapOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        recalculateMargins(getWidth());
        mGaining = mGoal > mStart;


        float horizontalOffset = 0;

        if (mGaining) {
            /*
            Not started/(Achieved)
            ########## (MARGIN * px)
            !          GOAL TEXT  5
            !
            !          5.5
            !          5   GOAL EDGE
            !
            max        Eclair start
            !
            !
            !
            min        Eclair end
            !
            !          5   START EDGE
            !          5.5 dotY center
            !          START TEXT 5
            !
            ########## (MARGIN * px)
             */

            // Setup colors first
            mEclairShader = new LinearGradient(0, mMargin, 0,
                    mMargin + mCapOffset + mEclairLength + mCapOffset, GREEN_LIGHT, YELLOW_LIGHT, Shader.TileMode.MIRROR);

            // Both gradients span the bar including its caps and put green at the goal end and
            // yellow at the start end. The bar uses the 30%-alpha light colors; the dot uses the
            // opaque ones.
            mDotShader = new LinearGradient(0, mMargin, 0,
                    mMargin + mCapOffset + mEclairLength + mCapOffset, GREEN, YELLOW, Shader.TileMode.MIRROR);

            // Left goal text
            canvas.drawText(StringHelper.join(Float.toString(mGoal), mUnitText), centerX - mRightMarginText, mMargin + mPaintGoalText.getTextSize(), mPaintGoalText);

            // Left start text
            canvas.drawText(StringHelper.join(Float.toString(mStart),  mUnitText), centerX - mRightMarginText, mMargin + mCapOffset + mEclairLength + mCapOffset, mPaintGoalText);


            // Right status flag next to the goal end
            if (mCurrentProgress >= mGoal) {
                // Once the goal is reached, the dot's gradient is cleared so the solid
                // over-achieve color shows, and the purple flag replaces the green one.
                mPaintDot.setShader(null);
                mPaintDot.setColor(DEFAULT_OVER_ACHIEVE_COLOR);
                // The flag is a flag-sized square right of the bar, its top one cap offset above
                // mMargin, so it sits beside the top (goal) end.
                canvas.drawBitmap(mPurpleFlag, null,
                        new RectF(centerX + mRightMarginText, mMargin - mCapOffset, centerX + mRightMarginText + mFlagSize, mMargin + mFlagSize - mCapOffset), null);
            } else {
                mPaintDot.setShader(mDotShader);
                canvas.drawBitmap(mGreenFlag, null,
                        new RectF(centerX + mRightMarginText, mMargin - mCapOffset, centerX + mRightMarginText + mFlagSize, mMargin + mFlagSize - mCapOffset), null);
            }

            // The dot is near the top flag, so the progress text is pushed right by one flag width
            // to avoid drawing over it.
            if (dotY <= mMargin + mFlagSize) {
                horizontalOffset = mFlagSize;
            }
        } else {
            /*
            Not started/(Achieved)
            ########## (MARGIN * px)
            !          START TEXT 5
            !          5.5
            !          5   START EDGE
            !          5.5 dotY center
            !
            max        Eclair end
            !
            !
            !
            min        Eclair start
            !
            !          5   GOAL EDGE
            !
            !          5.5
            !          GOAL TEXT  5
            ########## (MARGIN * px)
             */


            // Setup colors first
            mEclairShader = new LinearGradient(0, mMargin, 0,
                    mMargin + mCapOffset + mEclairLength + mCapOffset, YELLOW_LIGHT, GREEN_LIGHT, Shader.TileMode.MIRROR);

            mDotShader = new LinearGradient(0, mMargin, 0,
                    mMargin + mCapOffset + mEclairLength + mCapOffset, YELLOW, GREEN, Shader.TileMode.MIRROR);

            // Left start text
            canvas.drawText(StringHelper.join(Float.toString(mStart), mUnitText), centerX - mRightMarginText, mMargin + mPaintGoalText.getTextSize(), mPaintGoalText);

            // Left goal text
            canvas.drawText(StringHelper.join(Float.toString(mGoal), mUnitText), centerX - mRightMarginText, mMargin + mCapOffset + mEclairLength + mCapOffset, mPaintGoalText);


            // Right status flag next to the goal end
            if (mCurrentProgress <= mGoal) {
                // Losing direction: reaching the goal means progress at or below it, which again
                // triggers the purple flag and solid dot color.
                mPaintDot.setShader(null);
                mPaintDot.setColor(DEFAULT_OVER_ACHIEVE_COLOR);
                // Here the flag's bottom edge sits one cap offset below the bar's visual bottom,
                // next to the goal end.
                canvas.drawBitmap(mPurpleFlag, null,
                        new RectF(centerX + mRightMarginText, mMargin + mCapOffset + mEclairLength + mCapOffset - mFlagSize + mCapOffset, centerX + mRightMarginText + mFlagSize,
                                mMargin + mCapOffset + mEclairLength + mCapOffset + mCapOffset), null);
            } else {
                mPaintDot.setShader(mDotShader);
                canvas.drawBitmap(mGreenFlag, null,
                        new RectF(centerX + mRightMarginText, mMargin + mCapOffset + mEclairLength + mCapOffset - mFlagSize + mCapOffset, centerX + mRightMarginText + mFlagSize,
                                mMargin + mCapOffset + mEclairLength + mCapOffset + mCapOffset), null);
            }

            // This is the bottom-end mirror of the gaining check: if the dot's lower edge reaches
            // the flag's top, the text is shifted right.
            if (dotY + mCapOffset >= mMargin + mCapOffset + mEclairLength + mCapOffset + mCapOffset - mFlagSize) {
                horizontalOffset = mFlagSize;
            }
        }

        mPaintEclair.setShader(mEclairShader);

        // Eclair line
        canvas.drawLine(centerX, mMargin + mCapOffset, centerX, mMargin + mCapOffset + mEclairLength, mPaintEclair);

        // Draw chevrons
        // Margin offset
        int invertedOffset;
        // The sign decides which way the chevrons point. Each end point is at chevronY − offset/2
        // and the apex at chevronY + offset/2. Gaining (−20): ends at +10 and apex at −10, so the
        // chevron points up toward the top goal; otherwise it points down.
        if (mGaining) {
            invertedOffset = -chevronHeightDiff;
        } else {
            invertedOffset = chevronHeightDiff;
        }

        // 1st chevron
        canvas.drawLine(chevronStart, (float) ((chevron1Y - invertedOffset) + (invertedOffset / 2.0)), centerX, (((float) (chevron1Y + (invertedOffset / 2.0)))), mPaintChevron);
        canvas.drawLine(centerX, (((float) (chevron1Y + (invertedOffset / 2.0)))), chevronEnd, (float) ((chevron1Y - invertedOffset) + (invertedOffset / 2.0)), mPaintChevron);

        // 2nd chevron
        canvas.drawLine(chevronStart, (float) ((chevron2Y - invertedOffset) + (invertedOffset / 2.0)), centerX, (((float) (chevron2Y + (invertedOffset / 2.0)))), mPaintChevron);
        canvas.drawLine(centerX, (((float) (chevron2Y + (invertedOffset / 2.0)))), chevronEnd, (float) ((chevron2Y - invertedOffset) + (invertedOffset / 2.0)), mPaintChevron);

        // 3rd chevron
        canvas.drawLine(chevronStart, (float) ((chevron3Y - invertedOffset) + (invertedOffset / 2.0)), centerX, (((float) (chevron3Y + (invertedOffset / 2.0)))), mPaintChevron);
        canvas.drawLine(centerX, (((float) (chevron3Y + (invertedOffset / 2.0)))), chevronEnd, (float) ((chevron3Y - invertedOffset) + (invertedOffset / 2.0)), mPaintChevron);

        // Progress dot and text
        canvas.drawCircle(centerX, dotY, mDotRadius, mPaintDot);
        // The progress label is drawn right of the bar, beside the dot, with its baseline one cap
        // offset below the dot's center.
        canvas.drawText(StringHelper.join(Float.toString(mCurrentProgress),mUnitText), ((float) (centerX + mRightMarginText)) + horizontalOffset, dotY + (mCapOffset), mPaintProgressText);

        /*
        Heading and footer text
         */
        if (mHeading != null) canvas.drawText(mHeading, centerX, mMargin / 2, mPaintHeading);
        canvas.drawText(StringHelper.join(mFooter, " ", Float.toString(mGoal), mUnitText), centerX, mMargin + mCapOffset + mEclairLength + (mMargin / 2), mPaintFooter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Decoded again on each attach, because onDetachedFromWindow recycles them and a recycled
        // bitmap cannot be drawn.
        mGreenFlag = BitmapFactory.decodeResource(this.getResources(), R.drawable.goal_flag_green);
        mPurpleFlag = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_goals);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // This frees the bitmap pixels. A later draw relies on onAttachedToWindow having decoded
        // new ones.
        mGreenFlag.recycle();
        mPurpleFlag.recycle();

    }


    /*
    Interface used for manipulating the element
     */
    public float getStart() {
        return mStart;
    }

    /**
     * The setters only store the value and invalidate. onDraw recomputes mGaining, the chevrons
     * and the dot from the fields, so no other refresh is needed.
     */
    public void setStart(float start) {
        mStart = start;
        invalidate();
    }

    public float getGoal() {
        return mGoal;
    }

    public void setGoal(float goal) {
        mGoal = goal;
        invalidate();
    }

    public float getCurrentProgress() {
        return mCurrentProgress;
    }

    public void setCurrentProgress(float currentProgress) {
        mCurrentProgress = currentProgress;
        invalidate();
    }

    public String getHeading() {
        return mHeading;
    }

    public void setHeading(String heading) {
        mHeading = heading;
        invalidate();
    }

    public String getUnitText() {
        return mUnitText;
    }

    public void setUnitText(String percent) {
        mUnitText = percent;
        invalidate();
    }

    public String getFooter() {
        return mFooter;
    }

    public void setFooter(String footer) {
        mFooter = footer;
        invalidate();
    }

}
