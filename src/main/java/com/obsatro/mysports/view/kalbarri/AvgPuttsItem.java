/*
 * A vertical item with three texts: a putt-type label that can carry a leading icon, an average
 * putt count and a total. All constructors share `init`, which inflates the layout, caches the
 * three text views and assigns typefaces: bold for the type and total, book weight for the
 * average. After that, the setters write text or an icon straight into those views.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class AvgPuttsItem extends LinearLayout {

    TextView mPuttType;

    TextView mAvgPutts;

    TextView mTotalPutts;

    public AvgPuttsItem(Context context) {
        super(context);
        init();
    }

    public AvgPuttsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvgPuttsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.avg_putts_item, this);

        setOrientation(VERTICAL);

        mPuttType = (TextView) findViewById(R.id.txt_putt_type);
        mPuttType.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mPuttType.setIncludeFontPadding(false);

        mAvgPutts = (TextView) findViewById(R.id.txt_avg_putts);
        mAvgPutts.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mAvgPutts.setIncludeFontPadding(false);

        mTotalPutts = (TextView) findViewById(R.id.txt_total_putts);
        mTotalPutts.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTotalPutts.setIncludeFontPadding(false);
    }

    public void setPuttTypeImage(int imageRes) {
        // Places the resolved drawable at the start side using its intrinsic size. The nulls clear
        // the other three sides and replace any icon set before.
        mPuttType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(imageRes), null, null, null);
    }

    public void setPuttTypeImage(Drawable drawable) {
        // Same placement, but with a drawable the caller already holds; passing null removes the
        // icon.
        mPuttType.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setPuttTypeText(String text) {
        mPuttType.setText(text);
    }

    public void setAvgPutts(String text) {
        mAvgPutts.setText(text);
    }

    public void setTotalPutts(String text) {
        mTotalPutts.setText(text);
    }
}
