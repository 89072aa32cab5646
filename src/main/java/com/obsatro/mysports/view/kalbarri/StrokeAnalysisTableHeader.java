/*
 * Vertical header for a stroke analysis table, made from an inflated layout that holds a title and
 * three column titles. init runs in every constructor. It inflates the layout into this view,
 * looks up the four TextViews and gives them their typefaces with font padding turned off. The
 * public setters then only forward text or visibility to those views, so they depend on init
 * having found them.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class StrokeAnalysisTableHeader extends LinearLayout {

    TextView mHeaderTitle;
    TextView mFirstColumnTitle;
    TextView mSecondColumnTitle;
    TextView mThirdColumnTitle;

    public StrokeAnalysisTableHeader(Context context) {
        super(context);
        init();
    }

    public StrokeAnalysisTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StrokeAnalysisTableHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating with this view as root attaches the layout's views directly as children, which
        // findViewById then searches.
        LayoutInflater.from(getContext()).inflate(R.layout.stroke_analysis_table_header, this);
        setOrientation(LinearLayout.VERTICAL);

        mHeaderTitle = (TextView) findViewById(R.id.txt_header_title);
        mHeaderTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        // Turning off font padding removes the extra space above and below the glyphs, so the text
        // sits tighter within its view.
        mHeaderTitle.setIncludeFontPadding(false);

        mFirstColumnTitle = (TextView) findViewById(R.id.txt_first_column_title);
        mFirstColumnTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mFirstColumnTitle.setIncludeFontPadding(false);

        mSecondColumnTitle = (TextView) findViewById(R.id.txt_second_column_title);
        mSecondColumnTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mSecondColumnTitle.setIncludeFontPadding(false);

        mThirdColumnTitle = (TextView) findViewById(R.id.txt_third_column_title);
        mThirdColumnTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mThirdColumnTitle.setIncludeFontPadding(false);
    }

    public void setHeaderTitleText(String headerTitle) {
        mHeaderTitle.setText(headerTitle);
    }

    public void setFirstColumnTitle(String firstColumnTitle) {
        mFirstColumnTitle.setText(firstColumnTitle);
    }

    /**
     * The int overloads pass a string resource id to TextView.setText(int), which looks up the
     * text, not a number to display.
     */
    public void setFirstColumnTitle(int firstColumnTitle) {
        mFirstColumnTitle.setText(firstColumnTitle);
    }

    public void setSecondColumnTitle(String secondColumnTitle) {
        mSecondColumnTitle.setText(secondColumnTitle);
    }

    public void setSecondColumnTitle(int secondColumnTitle) {
        mSecondColumnTitle.setText(secondColumnTitle);
    }

    public void setThirdColumnTitle(String thirdColumnTitle) {
        mThirdColumnTitle.setText(thirdColumnTitle);
    }

    public void setThirdColumnTitle(int thirdColumnTitle) {
        mThirdColumnTitle.setText(thirdColumnTitle);
    }

    /**
     * Takes View visibility values; GONE also removes the column's space from the layout, while
     * INVISIBLE keeps it.
     */
    public void setFirstColumnTitleVisibility(int newVisibility) {
        mFirstColumnTitle.setVisibility(newVisibility);
    }

    public void setSecondColumnTitleVisibility(int newVisibility) {
        mSecondColumnTitle.setVisibility(newVisibility);
    }

    public void setThirdColumnTitleVisibility(int newVisibility) {
        mThirdColumnTitle.setVisibility(newVisibility);
    }
}
