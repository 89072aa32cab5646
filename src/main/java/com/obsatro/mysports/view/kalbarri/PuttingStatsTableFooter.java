/*
 * Builds the summary bar under the table: a title, an average value and a total value in a
 * horizontal strip. init inflates the layout, then sets orientation, padding, vertical centring
 * and a gray background in code; because it runs after the super constructor has applied XML
 * attributes, these values win over any the XML gives. Each setter forwards to one text view.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class PuttingStatsTableFooter extends LinearLayout {

    TextView mTitle;

    TextView mAveragePutts;

    TextView mTotalPutts;

    public PuttingStatsTableFooter(Context context) {
        super(context);
        init();
    }

    public PuttingStatsTableFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PuttingStatsTableFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.putting_stats_table_footer, this);

        setOrientation(LinearLayout.HORIZONTAL);
        // Medium padding goes on the left and right and regular padding on the top and bottom,
        // each read as a pixel size from a dimension resource.
        setPadding(getResources().getDimensionPixelSize(R.dimen.padding_medium),
                   getResources().getDimensionPixelSize(R.dimen.padding_regular),
                   getResources().getDimensionPixelSize(R.dimen.padding_medium),
                   getResources().getDimensionPixelSize(R.dimen.padding_regular));
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.dim_gray);

        // All three texts use the bold face, unlike the row items, where the average uses the book
        // face; font padding is turned off on each.
        mTitle = (TextView) findViewById(R.id.txt_footer_title);
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTitle.setIncludeFontPadding(false);

        mAveragePutts = (TextView) findViewById(R.id.txt_average);
        mAveragePutts.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mAveragePutts.setIncludeFontPadding(false);

        mTotalPutts = (TextView) findViewById(R.id.txt_total);
        mTotalPutts.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTotalPutts.setIncludeFontPadding(false);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitle(int titleRes) {
        mTitle.setText(titleRes);
    }

    public void setAveragePutts(String averagePutts) {
        mAveragePutts.setText(averagePutts);
    }

    /**
     * Only the average text is hidden or shown; the title and total keep their own visibility, and
     * the header and rows need separate calls.
     */
    public void setAveragePuttsVisibility(int visibility) {
        mAveragePutts.setVisibility(visibility);
    }

    public void setTotalPutts(String totalPutts) {
        mTotalPutts.setText(totalPutts);
    }

}
