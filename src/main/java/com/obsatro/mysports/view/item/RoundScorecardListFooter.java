/*
 * A list footer row showing a description label and a value label, with monospaced fonts and a
 * fixed height. Each constructor runs init, which inflates the layout, applies horizontal padding
 * and styles both labels; the setters then change text, color or typeface.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

/**
 * Custom View for the list footer on rounds scorecard listscreen
 */
public class RoundScorecardListFooter extends RelativeLayout {

    private TextView mTxtFooterDescription;
    private TextView mTxtFooterValue;

    public RoundScorecardListFooter(Context context) {
        super(context);
        init();
    }

    public RoundScorecardListFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundScorecardListFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.round_scorecard_footer, this, true);
        // Only left and right padding, both taken from the same dimension.
        setPadding(getResources().getDimensionPixelSize(R.dimen.round_scorecard_footer_padding), 0,
                getResources().getDimensionPixelSize(R.dimen.round_scorecard_footer_padding), 0);
        mTxtFooterDescription = (TextView) findViewById(R.id.txt_footer_description);
        mTxtFooterDescription.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));
        mTxtFooterDescription.setIncludeFontPadding(false);
        mTxtFooterValue = (TextView) findViewById(R.id.txt_footer_value);
        mTxtFooterValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
        mTxtFooterValue.setIncludeFontPadding(false);
    }

    public void setTextDescription(String text) {
        mTxtFooterDescription.setText(text);
    }

    public void setTextValue(String text) {
        mTxtFooterValue.setText(text);
    }

    public void setTextDescriptionColor(int color) {
        mTxtFooterDescription.setTextColor(color);
    }

    public void setTextValueTypeface(Typeface typeface) {
        mTxtFooterValue.setTypeface(typeface);
    }

    /**
     * Takes a drawable and sets it as the background. This is an overload, so the inherited
     * setBackgroundColor(int) still works unchanged.
     */
    public void setBackgroundColor(Drawable drawable) {
        setBackground(drawable);
    }

    /**
     * super measures the children with the incoming specs, then the height is replaced by the
     * fixed footer dimension whatever the parent asked for. The width measured by super is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth();
        final int height = getResources().getDimensionPixelSize(R.dimen.round_scorecard_footer_height);
        setMeasuredDimension(width, height);
    }
}
