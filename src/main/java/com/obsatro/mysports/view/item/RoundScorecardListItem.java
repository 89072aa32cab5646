/*
 * One row of a per-hole scorecard list: hole number, par, tee shot, a GIR cell, putts, a
 * TTGolfHoleScoreView for the score and the date the hole was played. The GIR cell shows either an
 * image or fallback text. init inflates the layout, sets full-width by content-height params and
 * vertical orientation, finds each child and gives the text labels their typefaces. The row is
 * then filled through the setters, and the GIR setters switch visibility between the image and the
 * fallback text.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.view.TTGolfHoleScoreView;
import com.obsatro.mysports.viewkit.R;

/**
 * Custom View for the list item on rounds scorecards listscreen
 */
public class RoundScorecardListItem extends LinearLayout {

    private TextView mTxtHoleNumber;
    private TextView mTxtPar;
    private TextView mTxtTeeShot;
    private ImageView mImgGir;
    private TextView mTxtGirUnavailable;
    private TextView mTxtPutts;
    private TTGolfHoleScoreView mTxtScore;
    private TextView mTxtHolePlayedDate;

    public RoundScorecardListItem(Context context) {
        super(context);
        init();
    }

    public RoundScorecardListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundScorecardListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.round_scorecard_list_item, this, true);

        // Default size for when a parent adds the row without supplying params of its own.
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        setOrientation(LinearLayout.VERTICAL);

        mTxtHoleNumber = (TextView) findViewById(R.id.txt_hole_number);
        mTxtHoleNumber.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtHoleNumber.setIncludeFontPadding(false);
        mTxtPar = (TextView) findViewById(R.id.txt_par);
        mTxtPar.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtPar.setIncludeFontPadding(false);
        mTxtTeeShot = (TextView) findViewById(R.id.txt_tee);
        mTxtTeeShot.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtTeeShot.setIncludeFontPadding(false);
        // The GIR image and the score view are not given a typeface here.
        mImgGir = (ImageView) findViewById(R.id.img_gir);
        mTxtPutts = (TextView) findViewById(R.id.txt_putts);
        mTxtPutts.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtPutts.setIncludeFontPadding(false);
        mTxtScore = (TTGolfHoleScoreView) findViewById(R.id.txt_score);
        mTxtGirUnavailable = (TextView) findViewById(R.id.txt_gir_unavailable);
        mTxtGirUnavailable.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtGirUnavailable.setIncludeFontPadding(false);
        mTxtHolePlayedDate = (TextView) findViewById(R.id.txt_hole_played_date);
        mTxtHolePlayedDate.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtHolePlayedDate.setIncludeFontPadding(false);
    }

    public void setHoleNumberText(String holeNumber) {
        mTxtHoleNumber.setText(holeNumber);
    }

    /**
     * Takes a drawable resource id, not a color.
     */
    public void setHoleNumberTextBackground(int resBackground) {
        mTxtHoleNumber.setBackgroundResource(resBackground);
    }

    public void setHoleNumberTextColor(int color) {
        mTxtHoleNumber.setTextColor(color);
    }

    /**
     * Values are in pixels.
     */
    public void setHoleNumberTextPadding(int left, int top, int right, int bottom) {
        mTxtHoleNumber.setPadding(left, top, right, bottom);
    }

    public void setParText(String par) {
        mTxtPar.setText(par);
    }

    public void setTeeShotText(String teeShot) {
        mTxtTeeShot.setText(teeShot);
    }

    /**
     * Each image setter makes the image visible again, undoing the GONE set by
     * setGirUnavailableText, but none hides the fallback text. When a row goes from unavailable to
     * an image, call setGirUnavailableText(null) as well.
     */
    public void setGirDrawable(Drawable girDrawable) {
        mImgGir.setVisibility(VISIBLE);
        mImgGir.setImageDrawable(girDrawable);
    }

    public void setGirBitmap(Bitmap girBitmap) {
        mImgGir.setVisibility(VISIBLE);
        mImgGir.setImageBitmap(girBitmap);
    }

    public void setGirImageResource(int resId) {
        mImgGir.setVisibility(VISIBLE);
        mImgGir.setImageResource(resId);
    }

    /**
     * Non-null text shows the fallback label and hides the image. Null hides only the label and
     * leaves the image's visibility as it was, so follow it with an image setter to show an image.
     */
    public void setGirUnavailableText(String gir) {
        if (gir != null) {
            mTxtGirUnavailable.setText(gir);
            mTxtGirUnavailable.setVisibility(VISIBLE);
            mImgGir.setVisibility(GONE);
        } else {
            mTxtGirUnavailable.setVisibility(GONE);
        }
    }

    public void setPuttsText(String putts) {
        mTxtPutts.setText(putts);
    }

    public void setScoreText(String score) {
        mTxtScore.setText(score);
    }

    /**
     * Both values go to the score view's updateUI, which decides how the score is drawn against
     * par.
     */
    public void setScoreUI(int score, int par) {
        mTxtScore.updateUI(score, par);
    }

    public void setHolePlayedDate(String date) {
        mTxtHolePlayedDate.setText(date);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setHolePlayedDateVisibility(int visibility) {
        mTxtHolePlayedDate.setVisibility(visibility);
    }
}
