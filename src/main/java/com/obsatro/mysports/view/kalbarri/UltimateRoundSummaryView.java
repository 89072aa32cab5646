/*
 * Builds a vertical summary panel of seven text fields, a title plus value and unit pairs for par,
 * tee distance and score, by inflating a layout into itself and binding each field once. Every
 * constructor runs init before returning, so the setters can assume the fields are bound; after
 * that the class only forwards text to them. Values use the bold face, units the book face and the
 * title the medium face.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class UltimateRoundSummaryView extends LinearLayout {

    /**
     * Bound in init and never reassigned; package-private, so code in the same package can reach
     * the fields directly.
     */
    TextView mTxtTitle;
    TextView mTxtPar;
    TextView mTxtParUnit;
    TextView mTxtTeeDistance;
    TextView mTxtTeeUnit;
    TextView mTxtScore;
    TextView mTxtScoreUnit;

    public UltimateRoundSummaryView(Context context) {
        super(context);
        init();
    }

    public UltimateRoundSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UltimateRoundSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // inflate with a root and no attach flag attaches the layout's views to this view, so
        // findViewById below searches them; the layout must contain all seven ids, or the
        // setTypeface call after a missing one throws NullPointerException.
        LayoutInflater.from(getContext()).inflate(R.layout.ultimate_round_summary, this);

        setOrientation(LinearLayout.VERTICAL);

        // bind view elements
        mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        // Font padding is turned off on every field, trimming the extra space above and below the
        // glyphs so stacked values and units sit tightly.
        mTxtTitle.setIncludeFontPadding(false);

        mTxtPar = (TextView) findViewById(R.id.txt_par);
        mTxtPar.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtPar.setIncludeFontPadding(false);

        mTxtParUnit = (TextView) findViewById(R.id.txt_par_unit);
        mTxtParUnit.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtParUnit.setIncludeFontPadding(false);

        mTxtTeeDistance = (TextView) findViewById(R.id.txt_tee_distance);
        mTxtTeeDistance.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtTeeDistance.setIncludeFontPadding(false);

        mTxtTeeUnit = (TextView) findViewById(R.id.txt_tee_unit);
        mTxtTeeUnit.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtTeeUnit.setIncludeFontPadding(false);

        mTxtScore = (TextView) findViewById(R.id.txt_score);
        mTxtScore.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtScore.setIncludeFontPadding(false);

        mTxtScoreUnit = (TextView) findViewById(R.id.txt_score_unit);
        mTxtScoreUnit.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtScoreUnit.setIncludeFontPadding(false);
    }

    public void setTitle(String title){
        mTxtTitle.setText(title);
    }

    /**
     * Int overloads pass a string resource id to TextView.setText(int), which resolves it through
     * the context's resources, so a number that is not a string resource id makes that lookup
     * throw. Only the title and the three units have this form; the par, tee and score values take
     * strings only.
     */
    public void setTitle(int resString){
        mTxtTitle.setText(resString);
    }

    public void setParText(String par){
        mTxtPar.setText(par);
    }

    public void setParUnit(String parUnit){
        mTxtParUnit.setText(parUnit);
    }

    public void setParUnit(int resString){
        mTxtParUnit.setText(resString);
    }

    public void setTeeDistanceText(String teeDistance){
        mTxtTeeDistance.setText(teeDistance);
    }

    public void setTeeUnit(String teeUnit){
        mTxtTeeUnit.setText(teeUnit);
    }

    public void setTeeUnit(int resString){
        mTxtTeeUnit.setText(resString);
    }

    public void setScoreText(String record){
        mTxtScore.setText(record);
    }

    public void setScoreUnit(String recordUnit){
        mTxtScoreUnit.setText(recordUnit);
    }

    public void setScoreUnit(int resString){
        mTxtScoreUnit.setText(resString);
    }

}
