/*
 * A horizontal, vertically centred footer bar on a gray background. It shows a title, a distance
 * text and an `AvgTeeDistanceSeekBar` used purely as a gauge. `init` inflates the layout, applies
 * padding and background, and locks the bar against touch. The setters then feed the title, the
 * distance and the bar's range and position.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class AvgTeeDistanceFooter extends LinearLayout {

    TextView mDistance;

    TextView mAvgTitle;

    AvgTeeDistanceSeekBar mSeekBarDistance;

    public AvgTeeDistanceFooter(Context context) {
        super(context);
        init();
    }

    public AvgTeeDistanceFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvgTeeDistanceFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.avg_tee_distance_footer, this);

        setOrientation(HORIZONTAL);
        // Medium padding on left and right and regular padding on top and bottom, all read as
        // pixel sizes from dimension resources.
        setPadding(getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getDimensionPixelSize(R.dimen.padding_regular),
                getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getDimensionPixelSize(R.dimen.padding_regular));
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.dim_gray);

        mAvgTitle = (TextView) findViewById(R.id.txt_avg_tee_title);
        mAvgTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mAvgTitle.setIncludeFontPadding(false);

        mDistance = (TextView) findViewById(R.id.txt_distance);
        mDistance.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mDistance.setIncludeFontPadding(false);

        mSeekBarDistance = (AvgTeeDistanceSeekBar) findViewById(R.id.seek_bar_distance);
        // Fixing the bar makes it refuse touch events, so the user cannot drag the gauge; only
        // `setSeekBarValue` moves it.
        mSeekBarDistance.setIsFixed(true);

        // Only below Lollipop (API 21) is the thumb offset forced to zero; newer versions keep the
        // platform default.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mSeekBarDistance.setThumbOffset(0);
        }
    }

    public void setTitle(String text) {
        mAvgTitle.setText(text);
    }
    public void setTitle(int resString) {
        mAvgTitle.setText(resString);
    }

    public void setDistanceText(String text) {
        mDistance.setText(text);
    }

    /**
     * Call this before `setSeekBarValue`: `SeekBar` clamps progress into 0..max, so with the
     * default max of 100 a value of 250 would show as 100.
     */
    public void setSeekBarMax(int max) {
        mSeekBarDistance.setMax(max);
    }

    public void setSeekBarValue(int value) {
        mSeekBarDistance.setProgress(value);
    }
}
