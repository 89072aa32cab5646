/*
 * Builds a footer row with an icon and a description line, inflated from shot_summary_footer. It
 * is sized to round_scorecard_item_height, the same height that ShotSummaryListItem rows use.
 * Every constructor runs init, which inflates the layout, sets layout parameters and left padding,
 * and binds the two child views that the setters later change.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class ShotSummaryListFooter extends RelativeLayout {

    private ImageView mIcon;
    private TextView mTxtFooterDescription;

    public ShotSummaryListFooter(final Context context) {
        super(context);
        init();
    }

    public ShotSummaryListFooter(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShotSummaryListFooter(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.shot_summary_footer, this, true);

        // Full width, with the shared row height.
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.round_scorecard_item_height));
        setLayoutParams(lp);
        // Only the left edge is padded.
        setPadding(getResources().getDimensionPixelSize(R.dimen.padding_regular),
                0, 0, 0);

        mTxtFooterDescription = (TextView) findViewById(R.id.txt_footer_description);
        mTxtFooterDescription.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtFooterDescription.setIncludeFontPadding(false);

        mIcon = (ImageView) findViewById(R.id.img_footer_icon);
    }

    public void setTextDescription(final String text) {
        mTxtFooterDescription.setText(text);
    }

    public void setTxtDescriptionColor(final int color) {
        mTxtFooterDescription.setTextColor(color);
    }

    /**
     * Resolves the drawable through Resources.getDrawable; an unknown id throws
     * Resources.NotFoundException.
     */
    public void setIcon(final int resourceId) {
        mIcon.setImageDrawable(getContext().getResources().getDrawable(resourceId));
    }

    /**
     * Overloads View.setBackgroundColor with a Drawable parameter; it sets the background
     * drawable, not a colour.
     */
    public void setBackgroundColor(Drawable background) {
        setBackground(background);
    }
}
