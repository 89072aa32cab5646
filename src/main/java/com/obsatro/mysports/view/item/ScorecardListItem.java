/*
 * Shows one horizontal scorecard row with hole number, par and score text views inflated from
 * scorecard_list_item. Unlike the score history row, it reads no styled attributes: each
 * constructor calls init, which applies fixed fonts and colour resources. Callers then override
 * text, typefaces and backgrounds through the setters.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

/**
 * Row item for score card course list. Displays hole number, hole par and hole score.
 */
public class ScorecardListItem extends LinearLayout {

    private TextView mDescription;
    private TextView mPar;
    private TextView mScore;

    public ScorecardListItem(Context context) {
        super(context);

        init(context);
    }

    public ScorecardListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * defStyleAttr reaches only the superclass; init never looks at attrs.
     */
    public ScorecardListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.scorecard_list_item, this);
        mDescription = (TextView) findViewById(R.id.txt_hole_number);
        mPar = (TextView) findViewById(R.id.txt_hole_par);
        mScore = (TextView) findViewById(R.id.txt_hole_score);

        mDescription.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        mDescription.setIncludeFontPadding(false);
        // The hole number and par use the fifty-percent grey; only the score gets the full dark
        // grey.
        mDescription.setTextColor(getResources().getColor(R.color.dark_gray_fifty_percent));

        mPar.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        mPar.setIncludeFontPadding(false);
        mPar.setTextColor(getResources().getColor(R.color.dark_gray_fifty_percent));

        mScore.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        mScore.setIncludeFontPadding(false);
        mScore.setTextColor(getResources().getColor(R.color.dark_gray));
    }

    public void setDescription(final String description) {
        mDescription.setText(description);
    }

    /**
     * Replaces the GOTHAM_MONO face set in init; the par and score typeface setters do the same
     * for their views.
     */
    public void setDescriptionTypeface(final Typeface typeface) {
        mDescription.setTypeface(typeface);
    }

    public void setHolePar(final String holePar) {
        mPar.setText(holePar);
    }

    public void setHoleParTypeface(final Typeface typeface) {
        mPar.setTypeface(typeface);
    }

    public void setHoleScore(final String holeScore) {
        mScore.setText(holeScore);
    }

    /**
     * Colours only the score cell, whereas setItemBackgroundColor colours the whole row.
     */
    public void setHoleScoreBackground(final int color) {
        mScore.setBackgroundColor(color);
    }

    public void setHoleScoreTypeface(final Typeface typeface) {
        mScore.setTypeface(typeface);
    }

    public void setItemBackgroundColor(final int color) {
        setBackgroundColor(color);
    }
}
