/*
 * Builds the table's heading: an optional title line above three column titles. init inflates the
 * stroke_analysis_table_header layout into this vertical container, then looks up and styles the
 * four text views; every later setter writes text, a string resource or a visibility to exactly
 * one of them. Overloads taking an int pass it to TextView as a string resource id, while String
 * overloads set the text as given.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class PuttingStatsTableHeader extends LinearLayout {

    TextView mHeaderTitle;

    TextView mFirstColumnTitle;

    TextView mSecondColumnTitle;

    TextView mThirdColumnTitle;

    public PuttingStatsTableHeader(Context context) {
        super(context);
        init();
    }

    public PuttingStatsTableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PuttingStatsTableHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The inflated children become children of this view, so the lookups below find them; each
        // id must exist in that layout, or findViewById returns null and the setTypeface call that
        // follows throws.
        LayoutInflater.from(getContext()).inflate(R.layout.stroke_analysis_table_header, this);

        setOrientation(LinearLayout.VERTICAL);

        mHeaderTitle = (TextView) findViewById(R.id.txt_header_title);
        // The title is bold while the three column titles use the book face; font padding is off
        // on all four.
        mHeaderTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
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

    public void setHeaderTitleText(String title) {
        mHeaderTitle.setText(title);
    }

    /**
     * GONE removes the title line so the column titles sit at the top; INVISIBLE keeps its space
     * empty.
     */
    public void setHeaderTitleVisibility(int visibility) {
        mHeaderTitle.setVisibility(visibility);
    }

    public void setFirstColumnTitle(String title) {
        mFirstColumnTitle.setText(title);
    }

    /**
     * The int is looked up as a string resource; the table view passes String values read from its
     * attributes, so those reach the String overload instead.
     */
    public void setFirstColumnTitle(int titleRes) {
        mFirstColumnTitle.setText(titleRes);
    }

    public void setSecondColumnTitle(String title) {
        mSecondColumnTitle.setText(title);
    }

    public void setSecondColumnTitle(int titleRes) {
        mSecondColumnTitle.setText(titleRes);
    }

    public void setThirdColumnTitle(String title) {
        mThirdColumnTitle.setText(title);
    }

    public void setThirdColumnTitle(int titleRes) {
        mThirdColumnTitle.setText(titleRes);
    }

    public void setFirstColumnTitleVisibility(int visibility) {
        mFirstColumnTitle.setVisibility(visibility);
    }

    public void setSecondColumnTitleVisibility(int visibility) {
        mSecondColumnTitle.setVisibility(visibility);
    }

    public void setThirdColumnTitleVisibility(int visibility) {
        mThirdColumnTitle.setVisibility(visibility);
    }
}
