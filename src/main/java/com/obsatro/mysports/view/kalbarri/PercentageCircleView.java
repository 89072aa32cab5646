/*
 * A circular widget that layers a `RatioDoughnutView` under a main text, a fraction and a
 * description. `setData` passes raw numbers to the doughnut only, while `setPercentageData`
 * derives the percentage and fraction texts and draws the arc from the same pair. The doughnut is
 * also exposed so a container can set its colours and width.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class PercentageCircleView extends RelativeLayout {

    private RatioDoughnutView mRatioDoughnutView;

    private TextView mTxtMainText;

    private TextView mTxtFraction;

    private TextView mDescription;

    public PercentageCircleView(Context context) {
        super(context);
        init(context);
    }

    public PercentageCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public PercentageCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.circle_percentage, this);

        mRatioDoughnutView = (RatioDoughnutView) findViewById(R.id.ratio_doughnut);

        mTxtFraction = (TextView) findViewById(R.id.txt_fraction);
        mTxtFraction.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtFraction.setIncludeFontPadding(false);

        mTxtMainText = (TextView) findViewById(R.id.txt_main_text);
        mTxtMainText.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtMainText.setIncludeFontPadding(false);

        mDescription = (TextView) findViewById(R.id.txt_description);
        mDescription.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_BOOK));
        mDescription.setIncludeFontPadding(false);
    }

    /**
     * Takes total first but hands value first to the doughnut, so callers keep the (total, value)
     * order used across this class.
     */
    public void setData(float total, float value) {
        mRatioDoughnutView.setData(value, total);
    }

    public void setData(float firstValue, float secondValue, float thirdValue, float fourthValue, float total) {
        mRatioDoughnutView.setData(firstValue, secondValue, thirdValue, fourthValue, total);
    }

    /**
     * Uses float division, so total 8 and value 3 give 37.5, shown as "37.5%" with fraction "3/8".
     * The int casts truncate, so 2.9 prints as 2. A zero total yields Infinity or NaN, which
     * `String.format` prints as those words. The format uses the default locale, so the decimal
     * mark may be a comma.
     */
    public void setPercentageData(float total, float value) {
        double percent = value / total * 100;
        mTxtMainText.setText(String.format("%.1f", percent) + "%");
        String fraction = (int) value + "/" + (int) total;
        mTxtFraction.setText(fraction);
        mRatioDoughnutView.setData(value, total);
    }

    public void setMainText(String text) {
        mTxtMainText.setText(text);
    }

    public void setFractionText(String text){
        mTxtFraction.setText(text);
    }

    public void setDescription(int stringRes){
        mDescription.setText(stringRes);
    }

    public void setDescription(String text){
        mDescription.setText(text);
    }

    public void setDescriptionTextVisibility(int visibility) {
        mDescription.setVisibility(visibility);
    }

    public void setFractionTextVisibility(int visibility){
        mTxtFraction.setVisibility(visibility);
    }

    /**
     * Gives `PercentageLayout` access to set arc width and colours, which this class does not set
     * itself.
     */
    public RatioDoughnutView getRatioDoughnutView() {
        return mRatioDoughnutView;
    }
}
