/*
 * Builds a panel from a layout resource that shows par, tee and score for an ultimate round next
 * to the current round, or a not-enough-rounds message in place of the ultimate row. Every
 * constructor runs init, which inflates the layout into this LinearLayout, looks up each text view
 * and applies the app's typefaces. The setters then forward text or string resource ids to those
 * views, and setUltimateRoundContainerVisibility switches between the ultimate row and the
 * message.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class RegularRoundUltimateSection extends LinearLayout {

    /**
     * Fields are package-private and filled by init; they are null until it has run, which every
     * constructor ensures.
     */
    TextView mTitle;

    /**
     * Message section shown in place of the ultimate row; only setUltimateRoundContainerVisibility
     * changes its visibility.
     */
    View mNotEnoughRoundsSection;
    TextView mNotEnoughRoundsText;

    TextView mParHeader;
    TextView mTeeHeader;
    TextView mScoreHeader;

    /**
     * Container and the separator below it always share one visibility.
     */
    View mUltimateRoundContainer;
    TextView mUltimateTitle;
    TextView mUltimateParValue;
    TextView mUltimateTeeValue;
    TextView mUltimateScoreValue;

    View mUltimateRoundSeparator;

    TextView mThisRoundTitle;
    TextView mRoundParValue;
    TextView mRoundTeeValue;
    TextView mRoundScoreValue;

    /**
     * All three constructors end in init, so views created from code or XML get the same children
     * and fonts.
     */
    public RegularRoundUltimateSection(Context context) {
        super(context);
        init();
    }

    public RegularRoundUltimateSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RegularRoundUltimateSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with this as root attaches the layout's children directly to this view; it
        // must come before the findViewById calls, which would otherwise find nothing.
        LayoutInflater.from(getContext()).inflate(R.layout.regular_round_ultimate_section, this);

        // Stacks the inflated children top to bottom.
        setOrientation(LinearLayout.VERTICAL);

        mTitle = findViewById(R.id.title);
        // The title uses the medium weight, headers and values the book weight, and the two round
        // titles the bold weight.
        mTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_MEDIUM));
        // Disabling font padding drops the extra space above ascent and below descent, so text
        // lines up tightly with neighbouring views.
        mTitle.setIncludeFontPadding(false);

        mNotEnoughRoundsSection = findViewById(R.id.not_enough_rounds_section);
        mNotEnoughRoundsText = findViewById(R.id.txt_not_enough_rounds);
        mNotEnoughRoundsText.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mNotEnoughRoundsText.setIncludeFontPadding(false);

        mParHeader = findViewById(R.id.txt_par_header);
        mParHeader.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mParHeader.setIncludeFontPadding(false);

        mTeeHeader = findViewById(R.id.txt_tee_header);
        mTeeHeader.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTeeHeader.setIncludeFontPadding(false);

        mScoreHeader = findViewById(R.id.txt_score_header);
        mScoreHeader.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mScoreHeader.setIncludeFontPadding(false);

        mUltimateRoundContainer = findViewById(R.id.ultimate_container);
        mUltimateTitle = findViewById(R.id.ultimate_title);
        mUltimateTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mUltimateTitle.setIncludeFontPadding(false);
        mUltimateParValue = findViewById(R.id.txt_ultimate_round_par);
        mUltimateParValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mUltimateParValue.setIncludeFontPadding(false);
        mUltimateTeeValue = findViewById(R.id.txt_ultimate_round_tee);
        mUltimateTeeValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mUltimateTeeValue.setIncludeFontPadding(false);
        mUltimateScoreValue = findViewById(R.id.txt_ultimate_round_score);
        mUltimateScoreValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mUltimateScoreValue.setIncludeFontPadding(false);

        mUltimateRoundSeparator = findViewById(R.id.ultimate_round_separator);

        // The current-round row mirrors the ultimate row, with its own title and par, tee and
        // score values.
        mThisRoundTitle = findViewById(R.id.this_round_title);
        mThisRoundTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOLD));
        mThisRoundTitle.setIncludeFontPadding(false);
        mRoundParValue = findViewById(R.id.txt_par);
        mRoundParValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mRoundParValue.setIncludeFontPadding(false);
        mRoundTeeValue = findViewById(R.id.txt_tee);
        mRoundTeeValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mRoundTeeValue.setIncludeFontPadding(false);
        mRoundScoreValue = findViewById(R.id.txt_score);
        mRoundScoreValue.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_SS_BOOK));
        mRoundScoreValue.setIncludeFontPadding(false);
    }

    /**
     * String overloads set the text as given; int overloads take a string resource id that
     * TextView resolves.
     */
    public void setTitle(String text) {
        mTitle.setText(text);
    }

    public void setTitle(int idRes) {
        mTitle.setText(idRes);
    }

    public void setNotEnoughRoundsText(String text) {
        mNotEnoughRoundsText.setText(text);
    }

    public void setNotEnoughRoundsText(int idRes) {
        mNotEnoughRoundsText.setText(idRes);
    }

    public void setParHeader(String text) {
        mParHeader.setText(text);
    }

    public void setParHeader(int idRes) {
        mParHeader.setText(idRes);
    }

    public void setTeeHeader(String text) {
        mTeeHeader.setText(text);
    }

    public void setTeeHeader(int idRes) {
        mTeeHeader.setText(idRes);
    }

    public void setScoreHeader(String text) {
        mScoreHeader.setText(text);
    }

    public void setScoreHeader(int idRes) {
        mScoreHeader.setText(idRes);
    }

    public void setUltimateTitle(String text) {
        mUltimateTitle.setText(text);
    }

    public void setUltimateTitle(int idRes) {
        mUltimateTitle.setText(idRes);
    }

    /**
     * Value setters take preformatted text only; no int overload exists, so numbers must be
     * converted by the caller.
     */
    public void setUltimateParValue(String text) {
        mUltimateParValue.setText(text);
    }

    public void setUltimateTeeValue(String text) {
        mUltimateTeeValue.setText(text);
    }

    public void setUltimateScoreValue(String text) {
        mUltimateScoreValue.setText(text);
    }

    public void setThisRoundTitle(String text) {
        mThisRoundTitle.setText(text);
    }

    public void setThisRoundTitle(int idRes) {
        mThisRoundTitle.setText(idRes);
    }

    public void setRoundParValue(String text) {
        mRoundParValue.setText(text);
    }

    public void setRoundTeeValue(String text) {
        mRoundTeeValue.setText(text);
    }

    public void setRoundScoreValue(String text) {
        mRoundScoreValue.setText(text);
    }

    /**
     * The ultimate container and its separator take the given visibility, and the message section
     * takes the opposite: VISIBLE hides the message, while INVISIBLE or GONE both show it.
     */
    public void setUltimateRoundContainerVisibility(int visibility) {
        mUltimateRoundContainer.setVisibility(visibility);
        mUltimateRoundSeparator.setVisibility(visibility);

        if(visibility == View.VISIBLE){
            mNotEnoughRoundsSection.setVisibility(View.GONE);
        } else {
            mNotEnoughRoundsSection.setVisibility(View.VISIBLE);
        }
    }
}
