/*
 * Builds a clickable vertical row entirely in code: init creates a title TextView and then a 1dp
 * separator view and adds them in that order, so the line always sits under the title. The
 * starting title comes from TTTwoLineItem.readFrameworkText and the pressed highlight from
 * TTTwoLineItem.itemBackground, so both rows share those helpers. After construction the public
 * setters only change the two child views made in init.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.ViewUtil;

/**
 * Tappable one-line menu row (about, privacy, preferences...) with a thin separator line under it.
 * In XML, android:title gives the starting title.
 */
public class TTAboutItem extends LinearLayout {

    /**
     * Converted to pixels once in init and used on all four sides of the title and as the
     * separator's left margin, so the line starts where the title text starts.
     */
    private static final int PADDING_DP = 16;

    private TextView mTitle;
    private View mSeparatorLine;

    /**
     * Chains to the two-argument constructor with null attrs, so init still runs exactly once.
     */
    public TTAboutItem(Context context) {
        this(context, null);
    }

    public TTAboutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TTAboutItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        // Clickable so the row takes presses and the selectable background can show its pressed
        // state.
        setClickable(true);
        setBackgroundResource(TTTwoLineItem.itemBackground(context));

        int padding = ViewUtil.dpToPx(context, PADDING_DP);
        mTitle = new TextView(context);
        mTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mTitle.setTextColor(Color.rgb(51, 51, 51));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitle.setGravity(Gravity.CENTER_VERTICAL);
        mTitle.setPadding(padding, padding, padding, padding);
        // readFrameworkText returns null when no title is set, and setText(null) leaves the title
        // empty.
        mTitle.setText(TTTwoLineItem.readFrameworkText(context, attrs, android.R.attr.title));
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSeparatorLine = new View(context);
        mSeparatorLine.setBackgroundColor(Color.rgb(224, 224, 224));
        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtil.dpToPx(context, 1));
        // Only a left margin, so the line is indented under the text but still reaches the right
        // edge.
        lineParams.setMargins(padding, 0, 0, 0);
        addView(mSeparatorLine, lineParams);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitleTypeface(Typeface typeface) {
        mTitle.setTypeface(typeface);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setSeparatorLineVisibility(int visibility) {
        // GONE also drops the line's 1dp height from the layout, while INVISIBLE keeps that gap.
        mSeparatorLine.setVisibility(visibility);
    }
}
