/*
 * A column header row for a per-hole scorecard list, holding par, tee shot, GIR, putts and score
 * labels. init inflates the layout into this vertical LinearLayout, gives it full-width by
 * content-height params and sets each label to a monospaced typeface without font padding. Each
 * label has two setters: one takes a string and one takes a string resource id.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

/**
 * Custom View for the list header on rounds scorecards listscreen
 */
public class RoundScorecardListHeader extends LinearLayout {

    private TextView mTxtParHeader;
    private TextView mTxtTeeShotHeader;
    private TextView mTxtGirHeader;
    private TextView mTxtPuttsHeader;
    private TextView mTxtScoreHeader;

    public RoundScorecardListHeader(Context context) {
        super(context);
        init();
    }

    public RoundScorecardListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundScorecardListHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.round_scorecards_list_header, this, true);
        setOrientation(LinearLayout.VERTICAL);
        // Default size for when a parent adds the header without supplying params of its own.
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        mTxtParHeader = (TextView) findViewById(R.id.txt_par_header);
        mTxtParHeader.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
        mTxtParHeader.setIncludeFontPadding(false);
        mTxtTeeShotHeader = (TextView) findViewById(R.id.txt_tee_header);
        mTxtTeeShotHeader.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
        mTxtTeeShotHeader.setIncludeFontPadding(false);
        mTxtGirHeader = (TextView) findViewById(R.id.txt_gir_header);
        mTxtGirHeader.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
        mTxtGirHeader.setIncludeFontPadding(false);
        mTxtPuttsHeader = (TextView) findViewById(R.id.txt_putts_header);
        mTxtPuttsHeader.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
        mTxtPuttsHeader.setIncludeFontPadding(false);
        mTxtScoreHeader = (TextView) findViewById(R.id.txt_score_header);
        mTxtScoreHeader.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_MONO));
        mTxtScoreHeader.setIncludeFontPadding(false);
    }

    public void setParHeaderText(String par) {
        mTxtParHeader.setText(par);
    }

    /**
     * The int goes to TextView.setText(int), so it must be a string resource id, not a number to
     * display; an id with no matching resource throws. The other setters ending in TextResource
     * work the same way.
     */
    public void setParHeaderTextResource(int par) {
        mTxtParHeader.setText(par);
    }

    public void setTeeHeaderText(String tee) {
        mTxtTeeShotHeader.setText(tee);
    }

    public void setTeeHeaderTextResource(int tee) {
        mTxtTeeShotHeader.setText(tee);
    }

    public void setGirHeaderText(String gir) {
        mTxtGirHeader.setText(gir);
    }

    public void setGirHeaderTextResource(int gir) {
        mTxtGirHeader.setText(gir);
    }

    public void setPuttsHeaderText(String putts) {
        mTxtPuttsHeader.setText(putts);
    }

    public void setPuttsHeaderTextResource(int putts) {
        mTxtPuttsHeader.setText(putts);
    }

    public void setScoreHeaderText(String score) {
        mTxtScoreHeader.setText(score);
    }

    public void setScoreHeaderTextResource(int score) {
        mTxtScoreHeader.setText(score);
    }
}
