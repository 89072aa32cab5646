/*
 * A vertical item showing a par indicator label, a distance text and a touch-locked
 * `AvgTeeDistanceSeekBar` that acts as a distance gauge. `init` inflates the layout, sets
 * typefaces and fixes the bar. Its setters take colour resource ids rather than colour values and
 * look them up through `getResources`.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class AvgTeeDistanceItem extends LinearLayout {

    private TextView mTxtParIndicator;

    private TextView mTxtDistance;

    private AvgTeeDistanceSeekBar mSeekBarDistance;

    public AvgTeeDistanceItem(Context context) {
        super(context);
        init();
    }

    public AvgTeeDistanceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvgTeeDistanceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.avg_tee_distance_item, this);

        setOrientation(VERTICAL);

        mTxtParIndicator = (TextView) findViewById(R.id.txt_par_indicator);
        mTxtParIndicator.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtParIndicator.setIncludeFontPadding(false);

        mTxtDistance = (TextView) findViewById(R.id.txt_distance);
        mTxtDistance.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        mTxtDistance.setIncludeFontPadding(false);

        mSeekBarDistance = (AvgTeeDistanceSeekBar) findViewById(R.id.seek_bar_distance);
        // A fixed bar ignores touches, so its position reflects only what
        // `setSeekBarDistanceValue` sets.
        mSeekBarDistance.setIsFixed(true);

        // Below API 21 the thumb offset is set to zero; later versions keep the default offset.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mSeekBarDistance.setThumbOffset(0);
        }
    }

    /**
     * The argument is a colour resource id, not an ARGB value; passing a raw colour makes the
     * lookup throw `Resources.NotFoundException`.
     */
    public void setTextParIndicatorColor(int resColor) {
        mTxtParIndicator.setTextColor(getResources().getColor(resColor));
    }

    public void setTextParIndicatorText(String text) {
        mTxtParIndicator.setText(text);
    }

    public void setTextParIndicatorText(int resString) {
        mTxtParIndicator.setText(resString);
    }

    /**
     * Also expects a colour resource id, resolved the same way as for the par indicator.
     */
    public void setTextDistanceColor(int resColor) {
        mTxtDistance.setTextColor(getResources().getColor(resColor));
    }

    public void setTextDistanceText(String text) {
        mTxtDistance.setText(text);
    }

    /**
     * Set the maximum before the distance, since progress is clamped to 0..max; for example, a
     * distance of 300 against max 100 displays as full.
     */
    public void setSeekBarMax(int max){
        mSeekBarDistance.setMax(max);
    }

    public void setSeekBarDistanceValue(int distanceValue) {
        mSeekBarDistance.setProgress(distanceValue);
    }
}
