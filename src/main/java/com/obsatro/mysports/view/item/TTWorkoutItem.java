/*
 * Builds one row of a workout list as a RelativeLayout with a sport icon on the left, a day number
 * with a day-name label beside it, value and unit labels anchored at the right edge, and a
 * coloured bar along the bottom. The constructors run initViews once, which creates every child
 * view from one styled attribute array and then recycles it. After that, callers fill the row
 * through the public setters, each of which writes text or an image into the child created for it.
 * setDistance and setCalories write to the same label, and setDistanceUnit and setCalorieUnit also
 * share one label, so whichever is called last is what the row shows.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.Logger;

import java.util.Date;

public class TTWorkoutItem extends RelativeLayout{

    private static final String TAG = "TTWorkoutItem";

    /**
     * setWorkoutType maps each constant to its own icon drawable.
     */
    public enum WorkoutType {
        WORKOUT_TYPE_RUN,
        WORKOUT_TYPE_CYCLE,
        WORKOUT_TYPE_SWIM,
        WORKOUT_TYPE_TREADMILL,
        WORKOUT_TYPE_FREESTYLE,
        WORKOUT_TYPE_VELO,
        WORKOUT_TYPE_GYM,
        WORKOUT_TYPE_TRAIL_RUNNING,
        WORKOUT_TYPE_SKIING,
        WORKOUT_TYPE_SNOWBOARDING,
        WORKOUT_TYPE_HIKE,
    }

    /**
     * Holds the value last passed to setWorkoutType, and is null until then; nothing in this class
     * reads it back.
     */
    WorkoutType mWorkoutType;

    ImageView mWorkoutTypeImage;
    TextView mWorkoutDate;
    TextView mWorkoutDateUnit;
    TextView mWorkoutDistance;
    TextView mWorkoutDistanceUnit;
    TextView mWorkoutDuration;
    TextView mWorkoutDurationUnit;
    TextView mSeparatorLine;

    public TTWorkoutItem(Context context) {
        this(context, null);
    }

    public TTWorkoutItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.workoutItemStyle);
    }

    /**
     * The two shorter constructors pass the theme attribute workoutItemStyle here as the default
     * style.
     */
    public TTWorkoutItem(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        initViews(context, attrs, defStyle);
    }

    /**
     * obtainStyledAttributes resolves each WorkoutItem attribute from the XML attrs first, then
     * from the style named by defStyle in the theme, and uses R.style.WorkoutItem only when
     * defStyle supplies none. Every child is created and added during this call, so the setters
     * work only after construction has finished.
     */
    protected void initViews(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray mAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.WorkoutItem, defStyle, R.style.WorkoutItem);

        initWorkoutImageView(mAttributes);
        initDateView(mAttributes);
        initDateUnitView(mAttributes);
        initDurationView(mAttributes);
        initDurationUnitView(mAttributes);
        initDistanceView(mAttributes);
        initDistanceUnitView(mAttributes);
        initSeparatorLineView(mAttributes);

        // Keeps the row at least workout_item_height tall even when every label is empty.
        setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.workout_item_height));

        /* Dispose of the typed array now that we're done with it */
        mAttributes.recycle();
    }

    /**
     * The icon is the anchor for the date and date-unit labels, which place themselves with
     * RIGHT_OF on its id and use ALIGN_TOP for their vertical position.
     */
    private void initWorkoutImageView(TypedArray attrs){

        mWorkoutTypeImage = new ImageView(getContext());
        mWorkoutTypeImage.setId(R.id.workout_item_image);
        mWorkoutTypeImage.setVisibility( VISIBLE );
        LayoutParams imageLayoutParams = new LayoutParams(getResources()
                .getDimensionPixelSize(R.dimen.workout_item_icon_width), getResources()
                .getDimensionPixelSize(R.dimen.workout_item_icon_height));
        imageLayoutParams.addRule(ALIGN_PARENT_LEFT);
        imageLayoutParams.addRule(CENTER_IN_PARENT);
        // The left and top margins come from the icon margin attributes; getLayoutDimension
        // returns -1 here when an attribute is unset.
        imageLayoutParams.setMargins(attrs.getLayoutDimension(R.styleable.WorkoutItem_workoutTypeIcon_marginLeft
                , -1),
                                         attrs.getLayoutDimension(R.styleable.WorkoutItem_workoutTypeIcon_marginTop
                                                 , -1),
                                         0,
                                         0
        );
        addView(mWorkoutTypeImage, imageLayoutParams);
    }

    /**
     * The text size is read as a raw pixel dimension and applied with COMPLEX_UNIT_PX, so it is
     * not scaled a second time. Text colour falls back to black when the attribute is missing.
     */
    private void initDateView(TypedArray attrs){

        float mWorkoutDateSize = attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeDate_textSize, -1);
        int mWorkoutDateColor = attrs
                .getColor(R.styleable.WorkoutItem_workoutTypeDate_textColor, Color.BLACK);

        mWorkoutDate = new TextView(getContext());
        mWorkoutDate.setId(R.id.workout_item_date);
        mWorkoutDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWorkoutDateSize);
        mWorkoutDate.setTextColor(mWorkoutDateColor);
        mWorkoutDate.setGravity(Gravity.TOP);
        mWorkoutDate.setTypeface(Typefaces.get(getContext(),
                Typefaces.Font.GOTHAM_MONO));
        mWorkoutDate.setSingleLine(true);
        mWorkoutDate.setEllipsize(TextUtils.TruncateAt.END);
        mWorkoutDate.setIncludeFontPadding(false);
        LayoutParams dateParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        dateParams.addRule(RIGHT_OF, R.id.workout_item_image);
        dateParams.addRule(ALIGN_TOP, R.id.workout_item_image);

        // Float dimensions are truncated by the int cast, so 12.7 px becomes a 12 px margin.
        dateParams.setMargins((int) attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeDate_marginLeft, -1), 0, 0, 0);
        addView(mWorkoutDate, dateParams);
    }

    /**
     * The day-name label has no vertical rule, so it sits at the top of the row, shifted down by
     * the unit top margin. It reuses the date's left-margin attribute so its left edge lines up
     * with the date number.
     */
    private void initDateUnitView(TypedArray attrs){

        float mWorkoutUnitSize = attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeUnit_textSize, -1);
        int mWorkoutUnitColor = attrs
                .getColor(R.styleable.WorkoutItem_workoutTypeUnit_textColor, Color.BLACK);

        mWorkoutDateUnit = new TextView(getContext());
        mWorkoutDateUnit.setId(R.id.workout_item_date_unit);
        mWorkoutDateUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWorkoutUnitSize);
        mWorkoutDateUnit.setTextColor(mWorkoutUnitColor);
        mWorkoutDateUnit.setTypeface(Typefaces.get(getContext(),
                Typefaces.Font.GOTHAM));
        mWorkoutDateUnit.setSingleLine(true);
        mWorkoutDateUnit.setEllipsize(TextUtils.TruncateAt.END);
        mWorkoutDateUnit.setIncludeFontPadding(false);
        mWorkoutDateUnit.setGravity(Gravity.BOTTOM);

        LayoutParams dateUnitLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        dateUnitLayoutParams
                .setMargins((int) attrs
                        .getDimension(R.styleable.WorkoutItem_workoutTypeDate_marginLeft, -1),
                            (int) attrs
                        .getDimension(R.styleable.WorkoutItem_workoutTypeUnit_marginTop, -1),
                                    0,
                                    0);

        dateUnitLayoutParams.addRule(RIGHT_OF, R.id.workout_item_image);
        addView(mWorkoutDateUnit, dateUnitLayoutParams);
    }

    /**
     * The distance label pins to the right edge of the row and the top of the icon. With
     * alignWithParent set, RelativeLayout aligns to the parent instead if the icon is GONE.
     */
    private void initDistanceView(TypedArray attrs){

        float mWorkoutDistanceSize = attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeDistance_textSize, -1);
        int mWorkoutDistanceColor = attrs
                .getColor(R.styleable.WorkoutItem_workoutTypeDistance_textColor, Color.BLACK);

        mWorkoutDistance = new TextView(getContext());
        mWorkoutDistance.setId(R.id.workout_item_distance);
        mWorkoutDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWorkoutDistanceSize);
        mWorkoutDistance.setTextColor(mWorkoutDistanceColor);
        mWorkoutDistance.setTypeface(Typefaces.get(getContext(),
                Typefaces.Font.GOTHAM_BOLD_MONO));
        mWorkoutDistance.setSingleLine(true);
        mWorkoutDistance.setEllipsize(TextUtils.TruncateAt.END);
        mWorkoutDistance.setIncludeFontPadding(false);

        LayoutParams distanceLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        distanceLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        distanceLayoutParams.addRule(ALIGN_TOP, R.id.workout_item_image);
        distanceLayoutParams.alignWithParent = true;

        // Only a right margin is set, and it comes from the distance margin attribute. Because the
        // duration label is anchored the same way, the two labels are kept apart only by their
        // different right margins.
        distanceLayoutParams.setMargins(0, 0, (int) attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeDistance_marginRight, -1), 0);

        addView(mWorkoutDistance, distanceLayoutParams);
    }

    /**
     * It shares the unit text size and colour attributes with the other two unit labels.
     */
    private void initDistanceUnitView(TypedArray attrs){

        float mWorkoutDistanceUnitSize = attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeUnit_textSize, -1);
        int mWorkoutDistanceUnitColor = attrs
                .getColor(R.styleable.WorkoutItem_workoutTypeUnit_textColor, Color.BLACK);

        mWorkoutDistanceUnit = new TextView(getContext());
        mWorkoutDistanceUnit.setId(R.id.workout_item_distance_unit);
        mWorkoutDistanceUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWorkoutDistanceUnitSize);
        mWorkoutDistanceUnit.setTextColor(mWorkoutDistanceUnitColor);
        mWorkoutDistanceUnit.setTypeface(Typefaces.get(getContext(),
                Typefaces.Font.GOTHAM));
        mWorkoutDistanceUnit.setSingleLine(true);
        mWorkoutDistanceUnit.setEllipsize(TextUtils.TruncateAt.END);
        mWorkoutDistanceUnit.setIncludeFontPadding(false);
        mWorkoutDistanceUnit.setGravity(Gravity.BOTTOM);


        LayoutParams distanceUnitLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        // ALIGN_RIGHT on the distance id right-aligns the unit under its value whatever the width
        // of either text; its vertical place comes only from the unit top margin.
        distanceUnitLayoutParams.addRule(ALIGN_RIGHT, R.id.workout_item_distance);

        distanceUnitLayoutParams
                .setMargins(0, (int) attrs
                                            .getDimension(R.styleable.WorkoutItem_workoutTypeUnit_marginTop, -1)
                        , 0, 0);

        addView(mWorkoutDistanceUnit, distanceUnitLayoutParams);
    }

    /**
     * This is laid out like the distance label, with ALIGN_PARENT_RIGHT, ALIGN_TOP on the icon and
     * alignWithParent, but it takes its right inset from the duration margin attribute.
     */
    private void initDurationView(TypedArray attrs){

        float mWorkoutDurationSize = attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeDuration_textSize, -1);
        int mWorkoutDurationColor = attrs
                .getColor(R.styleable.WorkoutItem_workoutTypeDuration_textColor, Color.BLACK);

        mWorkoutDuration = new TextView(getContext());
        mWorkoutDuration.setId(R.id.workout_item_duration);
        mWorkoutDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWorkoutDurationSize);
        mWorkoutDuration.setTextColor(mWorkoutDurationColor);
        mWorkoutDuration.setTypeface(Typefaces.get(getContext(),
                Typefaces.Font.GOTHAM_BOLD_MONO));
        mWorkoutDuration.setSingleLine(true);
        mWorkoutDuration.setEllipsize( TextUtils.TruncateAt.END);
        mWorkoutDuration.setIncludeFontPadding(false);

        LayoutParams durationLayerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        durationLayerParams.addRule(ALIGN_PARENT_RIGHT);
        durationLayerParams.addRule(ALIGN_TOP, R.id.workout_item_image);
        durationLayerParams.alignWithParent = true;

        durationLayerParams.setMargins(0, 0, (int) attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeDuration_marginRight, -1), 0);

        addView(mWorkoutDuration, durationLayerParams);
    }

    private void initDurationUnitView(TypedArray attrs){

        float mWorkoutDurationUnitSize = attrs
                .getDimension(R.styleable.WorkoutItem_workoutTypeUnit_textSize, -1);
        int mWorkoutDurationUnitColor = attrs
                .getColor(R.styleable.WorkoutItem_workoutTypeUnit_textColor, Color.BLACK);

        mWorkoutDurationUnit = new TextView(getContext());
        // It gets a generated id instead of a resource id, since no other child refers to it in a
        // layout rule.
        mWorkoutDurationUnit.setId(View.generateViewId());
        mWorkoutDurationUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mWorkoutDurationUnitSize);
        mWorkoutDurationUnit.setTextColor(mWorkoutDurationUnitColor);
        mWorkoutDurationUnit.setTypeface(Typefaces.get(
                getContext(), Typefaces.Font.GOTHAM));
        mWorkoutDurationUnit.setSingleLine(true);
        mWorkoutDurationUnit.setEllipsize(TextUtils.TruncateAt.END);
        mWorkoutDurationUnit.setIncludeFontPadding(false);
        mWorkoutDurationUnit.setGravity(Gravity.BOTTOM);

        LayoutParams durationUnitLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // This right-aligns the unit with the duration value above it, in the same way the
        // distance unit follows the distance label.
        durationUnitLayoutParams.addRule(ALIGN_RIGHT, R.id.workout_item_duration);

        durationUnitLayoutParams
                .setMargins(0, (int) attrs
                        .getDimension(R.styleable.WorkoutItem_workoutTypeUnit_marginTop, -1), 0, 0);

        addView(mWorkoutDurationUnit, durationUnitLayoutParams);
    }

    /**
     * A TextView with no text is used only as a solid bar: its background colour is the separator
     * colour attribute, and its height is the separator height attribute.
     */
    private void initSeparatorLineView(TypedArray attrs){
        int mSeparatorLineColor = attrs.getColor(R.styleable.WorkoutItem_workoutSeparatorLine_color,
                                                    Color.BLACK);

        mSeparatorLine = new TextView(getContext());
        mSeparatorLine.setBackgroundColor(mSeparatorLineColor);

        LayoutParams separatorLineLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                attrs.getDimensionPixelSize(R.styleable.WorkoutItem_workoutSeparatorLine_height, -1));

        // The bar sits on the bottom edge and is inset by margin_regular on both sides, so it
        // spans the row width minus those two margins.
        separatorLineLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        separatorLineLayoutParams
                .setMargins(attrs.getResources().getDimensionPixelSize(R.dimen.margin_regular),
                            0,
                            attrs.getResources().getDimensionPixelSize(R.dimen.margin_regular),
                            0);

        addView(mSeparatorLine, separatorLineLayoutParams);
    }

    public void setWorkoutType(WorkoutType workoutType) {
        mWorkoutType = workoutType;
        // Switching on a null enum throws NullPointerException before any case runs. All eleven
        // constants have a case, so the default branch, which only logs and leaves the previous
        // icon in place, is reached only if a new constant is added without a case here.
        switch (workoutType) {
            case WORKOUT_TYPE_RUN:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_run);
                break;
            case WORKOUT_TYPE_CYCLE:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_cycle);
                break;
            case WORKOUT_TYPE_FREESTYLE:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_freestyle);
                break;
            case WORKOUT_TYPE_SWIM:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_swim);
                break;
            case WORKOUT_TYPE_TREADMILL:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_treadmill);
                break;
            case WORKOUT_TYPE_VELO:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_indoor_cycling);
                break;
            case WORKOUT_TYPE_GYM:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_gym);
                break;
            case WORKOUT_TYPE_TRAIL_RUNNING:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_trail_run);
                break;
            case WORKOUT_TYPE_SKIING:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_ski);
                break;
            case WORKOUT_TYPE_SNOWBOARDING:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_snowboard);
                break;
            case WORKOUT_TYPE_HIKE:
                mWorkoutTypeImage.setImageResource(R.drawable.ic_hike);
                break;
            default:
                Logger.error(TAG, "This is not a proper status for Workout type");
                break;
        }
    }

    public void setDistance(double distance) {
        // String.format without a Locale uses the default locale, so 3.14159 becomes "3.14", or
        // "3,14" where a comma is the decimal separator.
        String distanceText = String.format("%.02f", distance);
        mWorkoutDistance.setText(distanceText);
    }

    /**
     * Calories are written into the distance label, replacing any distance shown there, as whole
     * numbers, for example 420 becomes "420".
     */
    public void setCalories(long calories) {
        mWorkoutDistance.setText(String.valueOf(calories));
    }

    /**
     * The argument is a total in seconds. For example, 3725 gives hours=1, rem=125, mins=2 and
     * seconds=5, which displays as "1:02:05".
     */
    public void setDuration(int time) {
        int hours = time / 3600;
        int hoursRemainder = time % 3600;
        int mins = hoursRemainder / 60;
        int seconds = hoursRemainder % 60;

        int days = hours / 24;

        // Once a day or more is reached, the seconds are dropped and the hours wrap at 24. For
        // example, 90061 gives days=1, hours=25%24=1, mins=1, which displays as "1d:01:01".
        if (days > 0) {
            hours = hours % 24;

            mWorkoutDuration
                    .setText(String.format("%dd:%02d:%02d", days, hours, mins));
        } else if (time > 3600) {
            mWorkoutDuration.setText(String.format("%d:%02d:%02d", hours, mins, seconds));
        } else {
            mWorkoutDuration.setText(String.format("%01d:%02d:%02d",
                    hours,
                    mins,
                    seconds));
        }
    }

    public void setDate(Date date) {
        // The "dd" pattern writes only the zero-padded day of the month, for example the 5th
        // becomes "05". The day name is set separately through setDayName.
        mWorkoutDate.setText( (String) DateFormat.format("dd", date));
    }

    public void setDayName(String dayName) {
        mWorkoutDateUnit.setText(dayName);
    }

    public void setDistanceUnit(String distanceUnit) {
        mWorkoutDistanceUnit.setText(distanceUnit);
    }

    /**
     * Despite the name of its parameter, this writes into the same unit label as setDistanceUnit,
     * so the unit should be paired with whichever of setDistance or setCalories was called last.
     */
    public void setCalorieUnit(String distanceUnit) {
        mWorkoutDistanceUnit.setText(distanceUnit);
    }

    /**
     * This text goes into the unit label that is right-aligned under the duration value.
     */
    public void setWorkoutDurationUnitText(String duration){
        mWorkoutDurationUnit.setText(duration);
    }
}
