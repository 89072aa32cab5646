/*
 * Lays out a vertical row with a bold 16sp title above a grey 14sp subtitle, both created in init
 * and filled from android:title and android:summary. The two package-level static helpers,
 * readFrameworkText and itemBackground, are also used by TTAboutItem. Subclasses work on the
 * protected text views directly: TTDataSettingsItem only makes the row clickable, and
 * TTTwoLineItemQuickGPS adds a progress bar after the subtitle and a status mark on the title.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.ViewUtil;

/**
 * List row with a bold title over a grey subtitle. In XML, android:title and android:summary give
 * the starting title and subtitle.
 */
public class TTTwoLineItem extends LinearLayout {

    private static final int PADDING_DP = 16;

    /**
     * Protected so subclasses can decorate them; init sets both during the superclass constructor,
     * before any subclass constructor body runs.
     */
    protected TextView mTitle;
    protected TextView mSubTitle;

    public TTTwoLineItem(Context context) {
        this(context, null);
    }

    public TTTwoLineItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TTTwoLineItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        int padding = ViewUtil.dpToPx(context, PADDING_DP);
        // Vertical padding is half the horizontal one, computed in pixels with integer division,
        // so an odd value such as 33px gives 16px at top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);
        setBackgroundResource(itemBackground(context));

        mTitle = new TextView(context);
        mTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        mTitle.setTextColor(Color.rgb(51, 51, 51));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSubTitle = new TextView(context);
        mSubTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mSubTitle.setTextColor(Color.rgb(117, 117, 117));
        mSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(mSubTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Texts are read after both views are added; a missing attribute yields null and leaves
        // that line empty.
        mTitle.setText(readFrameworkText(context, attrs, android.R.attr.title));
        mSubTitle.setText(readFrameworkText(context, attrs, android.R.attr.summary));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubTitle(String subTitle) {
        mSubTitle.setText(subTitle);
    }

    /**
     * Text of one platform attribute (such as android:title) set on the view in XML, or null.
     */
    static CharSequence readFrameworkText(Context context, AttributeSet attrs, int attr) {
        // The attribute array has a single entry, so index 0 of the result always refers to the
        // requested attribute.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{attr});
        CharSequence text = array.getText(0);
        // The CharSequence is taken out before recycle, since the TypedArray must not be read
        // after recycling.
        array.recycle();
        return text;
    }

    /**
     * The theme's pressed-state highlight for clickable rows.
     */
    static int itemBackground(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed so resourceId names a drawable that
        // setBackgroundResource can use.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return value.resourceId;
    }
}
