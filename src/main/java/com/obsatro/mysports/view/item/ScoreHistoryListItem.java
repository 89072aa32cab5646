/*
 * Builds a vertical score-history row by inflating score_history_list_item into itself, then
 * applying fonts and text colours to its seven text views. The three-argument constructor resolves
 * the ScoreHistoryListItem attributes, hands them to init and recycles them once init returns, so
 * every attribute read must happen inside init. After that, the public setters only replace the
 * text of the views that init bound.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

/**
 * Score history list row item. Displays course name, date, total score and par results.
 */
public class ScoreHistoryListItem extends LinearLayout {
    /**
     * Every field here is bound by findViewById in init; an id absent from the inflated layout
     * yields null and fails at the first styling call.
     */
    private TextView mCourseTitle;
    private TextView mDate;
    private TextView mDateUnit;
    private TextView mPar;
    private TextView mParUnit;
    private TextView mScore;
    private TextView mScoreUnit;

    public ScoreHistoryListItem(Context context) {
        this(context, null);
    }

    public ScoreHistoryListItem(Context context, AttributeSet attrs) {
        // Falls back to the theme attribute scoreHistoryItemStyle, with the ScoreHistoryListItem
        // style as the last resort in the three-argument constructor.
        this(context, attrs, R.attr.scoreHistoryItemStyle);
    }

    public ScoreHistoryListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Obtain theme attributes
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScoreHistoryListItem, defStyle,
                R.style.ScoreHistoryListItem);

        init(attributes, context);
        // Safe to recycle here only because init reads every colour before returning; any later
        // attribute read would need to move into init.
        attributes.recycle();
    }

    private void init(final TypedArray attributes, final Context context) {
        // The inflated children are added straight into this LinearLayout, so its orientation
        // decides how they stack.
        setOrientation(VERTICAL);
        // A root is passed, so the layout is attached to this view; the findViewById calls below
        // depend on this happening first.
        LayoutInflater.from(context).inflate(R.layout.score_history_list_item, this);
        mCourseTitle = (TextView) findViewById(R.id.txt_course_name);
        mDate = (TextView) findViewById(R.id.txt_date);
        mDateUnit = (TextView) findViewById(R.id.txt_day);
        mPar = (TextView) findViewById(R.id.txt_par);
        mParUnit = (TextView) findViewById(R.id.txt_par_unit);
        mScore = (TextView) findViewById(R.id.txt_score);
        mScoreUnit = (TextView) findViewById(R.id.txt_score_unit);

        // Each text view gets the same three steps: a Gotham face, no extra font padding, and a
        // colour from the style or a colour resource fallback.
        mCourseTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mCourseTitle.setIncludeFontPadding(false);
        // The fallback getColor is an argument, so it is evaluated even when the style supplies
        // the attribute.
        mCourseTitle.setTextColor(attributes
                .getColor(R.styleable.ScoreHistoryListItem_scorecard_course_name_text_color,
                        getResources().getColor(R.color.dark_gray)));

        mDate.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_MONO));
        mDate.setIncludeFontPadding(false);
        mDate.setTextColor(attributes
                .getColor(R.styleable.ScoreHistoryListItem_score_section_date_text_color,
                        getResources().getColor(R.color.dark_gray)));

        mDateUnit.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mDateUnit.setIncludeFontPadding(false);
        // The three unit labels share score_section_unit_text_color and its fifty-percent grey
        // fallback, so one style value recolours all of them.
        mDateUnit.setTextColor(attributes
                .getColor(R.styleable.ScoreHistoryListItem_score_section_unit_text_color,
                        getResources().getColor(R.color.dark_gray_fifty_percent)));

        mPar.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD_MONO));
        mPar.setIncludeFontPadding(false);
        mPar.setTextColor(attributes
                .getColor(R.styleable.ScoreHistoryListItem_score_section_par_text_color,
                        getResources().getColor(R.color.dark_gray)));

        mParUnit.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mParUnit.setIncludeFontPadding(false);
        mParUnit.setTextColor(attributes
                .getColor(R.styleable.ScoreHistoryListItem_score_section_unit_text_color,
                        getResources().getColor(R.color.dark_gray_fifty_percent)));

        mScore.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD_MONO));
        mScore.setIncludeFontPadding(false);
        mScore.setTextColor(attributes
                .getColor(R.styleable.ScoreHistoryListItem_score_section_score_text_color,
                        getResources().getColor(R.color.dark_gray)));

        mScoreUnit.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mScoreUnit.setIncludeFontPadding(false);
        mScoreUnit.setTextColor(attributes
                .getColor(R.styleable.ScoreHistoryListItem_score_section_unit_text_color,
                        getResources().getColor(R.color.dark_gray_fifty_percent)));
    }

    /**
     * The setters only replace text and can be called any time after construction, since init
     * binds every view.
     */
    public void setCourseTitle(final String courseTitle) {
        mCourseTitle.setText(courseTitle);
    }

    public void setDateText(final String date) {
        mDate.setText(date);
    }

    public void setDateUnitText(final String dateUnit) {
        mDateUnit.setText(dateUnit);
    }

    public void setParText(final String par) {
        mPar.setText(par);
    }

    public void setParUnitText(final String parUnit) {
        mParUnit.setText(parUnit);
    }

    public void setScoreText(final String score) {
        mScore.setText(score);
    }

    public void setScoreUnitText(final String scoreUnit) {
        mScoreUnit.setText(scoreUnit);
    }
}
