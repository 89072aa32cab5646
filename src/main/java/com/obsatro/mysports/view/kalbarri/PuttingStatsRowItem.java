/*
 * Builds one table row from an inflated layout holding three text views: a label that can carry a
 * left-hand icon, an average value and a total value. Every constructor runs init, which inflates
 * the layout, fixes the orientation and styles each text view; the setters then forward text, an
 * icon or a visibility to the matching view, so they rely on init having run first.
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

public class PuttingStatsRowItem extends LinearLayout {

    TextView mPuttType;

    TextView mAvgPutts;

    TextView mTotalPutts;

    public PuttingStatsRowItem(Context context) {
        super(context);
        init();
    }

    public PuttingStatsRowItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PuttingStatsRowItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout's children here, so the findViewById
     * lookups below must come after it; orientation is set after the super constructor has applied
     * XML attributes, so it overrides any orientation given in XML.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.putting_stats_table_item, this);

        setOrientation(LinearLayout.VERTICAL);

        mPuttType = (TextView) findViewById(R.id.txt_putt_type);
        // Label and total use the bold face and the average uses the book face; turning off font
        // padding drops the extra space above and below the glyphs.
        mPuttType.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mPuttType.setIncludeFontPadding(false);

        mAvgPutts = (TextView) findViewById(R.id.txt_avg_putts);
        mAvgPutts.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mAvgPutts.setIncludeFontPadding(false);

        mTotalPutts = (TextView) findViewById(R.id.txt_total_putts);
        mTotalPutts.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTotalPutts.setIncludeFontPadding(false);
    }

    /**
     * The icon sits on the left of the label at its intrinsic size; the Drawable overload accepts
     * null to clear it.
     */
    public void setPuttTypeImage(int imageRes) {
        mPuttType.setCompoundDrawablesWithIntrinsicBounds(getResources()
                .getDrawable(imageRes), null, null, null);
    }

    public void setPuttTypeImage(Drawable drawable) {
        mPuttType.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setPuttTypeText(String title) {
        mPuttType.setText(title);
    }

    public void setAvgPutts(String avgPutts) {
        mAvgPutts.setText(avgPutts);
    }

    public void setTotalPutts(String totalPutts) {
        mTotalPutts.setText(totalPutts);
    }

    public void setAverageTextVisibility(int visibility) {
        mAvgPutts.setVisibility(visibility);
    }
}
