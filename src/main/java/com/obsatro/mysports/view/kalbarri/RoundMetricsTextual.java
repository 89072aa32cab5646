/*
 * Shows a titled block of three round metrics, duration, distance and calories, with labels and
 * units supplied by the caller. init inflates the layout onto a white background and looks up the
 * text views; setUnits has to be called before setValues, which converts raw seconds and metres
 * into hours, minutes and kilometres and formats them into the value views.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.Logger;

import java.util.Locale;

public class RoundMetricsTextual extends RelativeLayout {

    private static final int SECONDS_IN_MINUTE = 60;
    private static final int MINUTES_IN_HOUR = 60;
    private static final int METERS_IN_KM = 1000;
    /**
     * Container made visible once any metric is positive; setValues never hides it again.
     */
    private ViewGroup mLayout;
    private TextView mTitle;
    private TextView mDurationLabel;
    private TextView mDistanceLabel;
    private TextView mCaloriesLabel;
    /**
     * Set by setUnits; all three must be non-null and non-empty for setValues to write any text.
     */
    private String mDurationUnit;
    private String mDistanceUnit;
    private String mCaloriesUnit;
    private TextView mDurationValue;
    private TextView mDistanceValue;
    private TextView mCaloriesValue;

    public RoundMetricsTextual(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.golf_round_metrics_textual, this);

        setBackgroundResource(R.color.white_color);

        mLayout = (ViewGroup) findViewById(R.id.layout_metrics_textual);

        mTitle = (TextView) findViewById(R.id.txt_title);
        mTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_MEDIUM));

        mDurationLabel = (TextView) findViewById(R.id.txt_duration_label);
        mDistanceLabel = (TextView) findViewById(R.id.txt_distance_label);
        mCaloriesLabel = (TextView) findViewById(R.id.txt_calories_label);

        mDurationValue = (TextView) findViewById(R.id.txt_duration_value);
        mDistanceValue = (TextView) findViewById(R.id.txt_distance_value);
        mCaloriesValue = (TextView) findViewById(R.id.txt_calories_value);
    }

    public void setTitle(String text) {
        mTitle.setText(text);
    }

    public void setLabels(String duration, String distance, String calories) {
        mDurationLabel.setText(duration);
        mDistanceLabel.setText(distance);
        mCaloriesLabel.setText(calories);
    }

    public void setUnits(String durationUnit, String distanceUnit, String caloriesUnit) {
        this.mDurationUnit = durationUnit;
        this.mDistanceUnit = distanceUnit;
        this.mCaloriesUnit = caloriesUnit;
    }

    public void setValues(int duration_s, int distance_m, int calories) {
        // When every value is zero or negative nothing changes, so the container keeps whatever
        // visibility it already had.
        if (duration_s > 0 || distance_m > 0 || calories > 0) {
            mLayout.setVisibility(View.VISIBLE);

            final float distanceKM = distance_m / (float) METERS_IN_KM;
            // Seconds become whole minutes, then hours and leftover minutes; e.g. 5430 s gives 90
            // minutes, shown as 1h 30min.
            final int durationMinutes = (int) (duration_s / (float) SECONDS_IN_MINUTE);
            final int durationHours = (int) (durationMinutes / (float) MINUTES_IN_HOUR);
            final int durationMinutesRest = (int) (durationMinutes % (float) MINUTES_IN_HOUR);

            // With a missing unit the error is logged rather than thrown, the container is still
            // shown and the value views keep their previous text.
            if (mDurationUnit == null || mDistanceUnit == null || mCaloriesUnit == null
                    || mDurationUnit.isEmpty() || mDistanceUnit.isEmpty() || mCaloriesUnit.isEmpty()) {
                Logger.exception(new Exception("Unable to set the values. Units have to be set first!"));
            } else {
                // Duration uses fixed h and min suffixes; distance is rounded to one decimal, e.g.
                // 6543 m gives 6.5, with the default locale choosing the decimal separator.
                mDurationValue.setText(String.format(Locale.getDefault(), "%dh %dmin", durationHours,
                        durationMinutesRest));
                mDistanceValue.setText(String.format(Locale.getDefault(), "%.1f %s", distanceKM,
                        mDistanceUnit));
                mCaloriesValue.setText(String.format(Locale.getDefault(), "%d %s", calories,
                        mCaloriesUnit));
            }
        }
    }
}
