/*
 * Builds a horizontal row of two single-line text views, a bold monospaced metric followed by a
 * smaller unit, both bottom-aligned so they share a bottom edge. Text sizes and colours come from
 * the WorkoutMetric styleable, resolved against the given default style and the WorkoutMetric
 * style resource. The setters then put formatted numbers, strings or durations into the metric and
 * plain text into the unit.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class TTWorkoutMetric extends LinearLayout {

    TextView mMetric;
    TextView mUnit;
    private boolean mUnitMarginRemoved;


    public TTWorkoutMetric(final Context context) {
        this(context, null);
    }

    public TTWorkoutMetric(final Context context, final AttributeSet attrs) {
        // The two-argument constructor uses the workoutMetricStyle theme attribute as its default
        // style.
        this(context, attrs, R.attr.workoutMetricStyle);
    }

    public TTWorkoutMetric(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initViews(context, attrs, defStyle);
    }

    /**
     * The metric is added before the unit, which fixes their left-to-right order; the TypedArray
     * is recycled only after both views have read from it.
     */
    protected void initViews(final Context context, final AttributeSet attrs, final int defStyle) {

        final TypedArray mAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.WorkoutMetric, defStyle, R.style.WorkoutMetric);

        setOrientation(HORIZONTAL);

        initMetricView(mAttributes);

        initUnitView(mAttributes);

        mAttributes.recycle();
    }

    private void initUnitView(TypedArray attributes) {
        // A missing size falls back to -1 and a missing colour to black.
        float dateUnitTextSize = attributes.getDimension(R.styleable.WorkoutMetric_workoutMetricUnit_textSize, -1f);
        int dateUnitTextColor = attributes.getColor(R.styleable.WorkoutMetric_workoutMetricUnit_textColor, Color.BLACK);

        mUnit = new TextView(getContext());
        mUnit.setId(R.id.unit);
        mUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateUnitTextSize);
        mUnit.setTextColor(dateUnitTextColor);
        mUnit.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mUnit.setSingleLine(true);
        mUnit.setEllipsize(TextUtils.TruncateAt.END);
        mUnit.setIncludeFontPadding(false);
        mUnit.setGravity(Gravity.BOTTOM);
        // Extra bottom padding lifts the unit's text a little above the metric's bottom edge.
        mUnit.setPadding(0,0,0,
                (int)getResources().getDimension(R.dimen.share_metrics_unit_bottom_padding));

        LayoutParams unitLayoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        unitLayoutParams.gravity = Gravity.BOTTOM;
        // Sets only the left margin, read from the workoutMetricUnit_marginTop attribute with -1
        // as fallback.
        unitLayoutParams.setMargins((int) attributes.getDimension(
                R.styleable.WorkoutMetric_workoutMetricUnit_marginTop, -1f), 0, 0, 0);

        addView(mUnit, unitLayoutParams);
    }

    /**
     * Zeroes every margin of the unit and records that, so callers can check isUnitMarginRemoved.
     * It relies on mUnit already holding the LinearLayout params added in initUnitView.
     */
    public void removeUnitLeftMargin() {

        LayoutParams unitLayoutParams =
                (LayoutParams) mUnit.getLayoutParams();

        unitLayoutParams.setMargins(0, 0, 0, 0);
        mUnit.setLayoutParams(unitLayoutParams);
        mUnitMarginRemoved = true;
    }

    public boolean isUnitMarginRemoved() {
        return mUnitMarginRemoved;
    }

    private void initMetricView(TypedArray attributes) {
        float distanceTextSize = attributes.getDimension(R.styleable.WorkoutMetric_workoutMetricMetric_textSize, -1f);
        int distanceTextColor = attributes.getColor(R.styleable.WorkoutMetric_workoutMetricMetric_textColor, Color.BLACK);

        mMetric = new TextView(getContext());
        mMetric.setId(R.id.metric);
        mMetric.setTextSize(TypedValue.COMPLEX_UNIT_PX, distanceTextSize);
        mMetric.setTextColor(distanceTextColor);
        mMetric.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));
        mMetric.setSingleLine(true);
        mMetric.setEllipsize(TextUtils.TruncateAt.END);
        mMetric.setIncludeFontPadding(false);
        mMetric.setGravity(Gravity.BOTTOM);

        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;

        addView(mMetric, layoutParams);
    }

    public void setDecimalMetric(double distance) {
        // Always shows two decimals, e.g. 3.456 becomes "3.46", with the decimal separator taken
        // from the default locale.
        mMetric.setText(String.format("%.02f", distance));
    }

    public void setStringMetric(String metric) {
        mMetric.setText(metric);
    }

    /**
     * Splits the seconds into hours, minutes and seconds. From one day up it shows days, hours and
     * minutes only: 90061 gives 25 hours, hence 1 day and 1 hour, and "1d:01:01". Below a day,
     * 3725 gives "1:02:05".
     */
    public void setTimeMetric(int timeInSeconds){
        int hours = timeInSeconds / 3600;
        int remainder = timeInSeconds % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;
        int days = hours / 24;
        if (days > 0) {
            hours = hours % 24;
            mMetric.setText(String.format("%dd:%02d:%02d", days, hours, minutes));
        } else if (timeInSeconds > 3600) {
            mMetric.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
        } else {
            mMetric.setText(String.format("%01d:%02d:%02d", hours, minutes, seconds));
        }
    }

    public void setUnit(String unit) {
       mUnit.setText(unit);
    }

    public void setMetricColor(int color) {
        mMetric.setTextColor(color);
    }

    public void setUnitColor(int color) {
        mUnit.setTextColor(color);
    }

    /**
     * Both getters hand out the inner TextViews so callers can restyle them directly.
     */
    public TextView getUnit() {
        return mUnit;
    }

    public TextView getMetric() {
        return mMetric;
    }
}
