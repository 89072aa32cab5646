/*
 * Styles a centred hole-score label by comparing a score with the hole's par. Each constructor
 * applies the font, removes font padding and centres the text, and updateUI then picks a
 * background and text colour for the given score.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class TTGolfHoleScoreView extends TextView{
    public TTGolfHoleScoreView(Context context) {
        super(context);
        init();
    }

    public TTGolfHoleScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TTGolfHoleScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);
    }

    /**
     * With par 4, a score of 6 or more gets the grey stroked square and 5 gets the filled grey
     * square. A score of 4 gets no background, 3 gets the filled green circle, and 2 or less gets
     * the green stroked circle.
     */
    public void updateUI(int score, int par){

        // -1 is tested first, so it always gets the plain style; with par 1, -1 would otherwise
        // fall into the par - 2 branch.
        if (score == -1){
            setBackground(null);
            setTextColor(getResources().getColor(R.color.dark_gray_2));
        }
        else if (score >= par + 2){
            setBackground(getResources().getDrawable(R.drawable.round_hole_score_square_grey_stroke));
            setTextColor(getResources().getColor(R.color.white_color));
        }
        else if (score == par + 1){
            setBackground(getResources().getDrawable(R.drawable.round_score_square_grey));
            setTextColor(getResources().getColor(R.color.white_color));
        }
        else if (score == par){
            setBackground(null);
            setTextColor(getResources().getColor(R.color.dark_gray_2));
        }
        else if (score == par - 1){
            setBackground(getResources().getDrawable(R.drawable.round_hole_score_circle_green));
            setTextColor(getResources().getColor(R.color.white_color));
        }
        else if (score <= par -2){
            setBackground(getResources().getDrawable(R.drawable.round_hole_score_green_circle_stroke));
            setTextColor(getResources().getColor(R.color.white_color));
        }

    }
}
