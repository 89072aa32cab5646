/*
 * A vertical list row that shows a course title, a location, and par and score values, each value
 * with its own unit label. The three-argument constructor looks up text colours from the styled
 * attributes, inflates the row layout into itself, and sets the typeface and colour of each text
 * view in `init`. The public setters then only push strings, or a par colour, into the text views
 * cached there. Every setter needs `init` to have run first, and all constructors lead into it.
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

public class UltimateRoundListItem extends LinearLayout {

    private TextView mCourseTitle;
    private TextView mCourseLocation;
    private TextView mPar;
    private TextView mParUnit;
    private TextView mScore;
    private TextView mScoreUnit;

    public UltimateRoundListItem(Context context) {
        // Passes null attributes, so colours come only from the theme's style attribute, the
        // fallback style or the hard-coded gray defaults.
        this(context, null);
    }

    public UltimateRoundListItem(Context context, AttributeSet attrs) {
        // Supplies the theme attribute as the default style, so a theme can restyle every row
        // without per-view XML.
        this(context, attrs, R.attr.ultimateRoundListItemStyle);
    }

    public UltimateRoundListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Values resolve in this order: attributes set on the view, then the style the theme names
        // under `defStyle`, then the fixed fallback style resource.
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.UltimateRoundListItem,
                defStyle,
                R.style.UltimateRoundListItemStyle);
        init(attributes, context);
        // The array is recycled only after `init`, because `init` reads every colour from it and a
        // recycled array can no longer be read.
        attributes.recycle();
    }


    private void init(final TypedArray attributes, final Context context) {
        setOrientation(VERTICAL);
        // Only top padding is applied, taken from a dimension resource in pixels; the sides and
        // bottom stay at zero.
        setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.round_list_item_padding_top), 0, 0);
        // Inflating with this view as root attaches the layout's children directly under this
        // `LinearLayout`, which is why the `findViewById` calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.ultimate_round_list_item, this);

        mCourseTitle = (TextView) findViewById(R.id.txt_course_name);
        mCourseLocation = (TextView) findViewById(R.id.txt_course_location);
        mPar = (TextView) findViewById(R.id.txt_par);
        mParUnit = (TextView) findViewById(R.id.txt_par_unit);
        mScore = (TextView) findViewById(R.id.txt_score);
        mScoreUnit = (TextView) findViewById(R.id.txt_score_unit);

        mCourseTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        // Disabling font padding drops the extra ascent and descent space, so the label sits tight
        // against its neighbours.
        mCourseTitle.setIncludeFontPadding(false);
        // Each colour falls back to a gray resource when neither the view's attributes nor either
        // style define it.
        mCourseTitle.setTextColor(attributes.getColor(R.styleable.UltimateRoundListItem_ultimate_round_course_name_text_color, getResources().getColor(R.color.dark_gray_2)));

        mCourseLocation.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mCourseLocation.setIncludeFontPadding(false);
        mCourseLocation.setTextColor(attributes.getColor(R.styleable.UltimateRoundListItem_ultimate_round_location_text_color, getResources().getColor(R.color.dark_gray_3)));

        mPar.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mPar.setIncludeFontPadding(false);
        mPar.setTextColor(attributes.getColor(R.styleable.UltimateRoundListItem_ultimate_round_score_section_par_text_color, getResources().getColor(R.color.dark_gray_2)));
        mParUnit.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mParUnit.setIncludeFontPadding(false);
        // Both unit labels read the same attribute, so one style value colours par and score units
        // alike.
        mParUnit.setTextColor(attributes.getColor(R.styleable.UltimateRoundListItem_ultimate_round_section_unit_text_color, getResources().getColor(R.color.dark_gray_3)));

        mScore.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mScore.setIncludeFontPadding(false);
        mScore.setTextColor(attributes.getColor(R.styleable.UltimateRoundListItem_ultimate_round_score_section_score_text_color, getResources().getColor(R.color.dark_gray_2)));
        mScoreUnit.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        mScoreUnit.setIncludeFontPadding(false);
        mScoreUnit.setTextColor(attributes.getColor(R.styleable.UltimateRoundListItem_ultimate_round_section_unit_text_color, getResources().getColor(R.color.dark_gray_3)));

    }

    public void setCourseTitle(final String courseTitle) {
        mCourseTitle.setText(courseTitle);
    }

    public void setCourseLocation(final String courseLocation) {
        mCourseLocation.setText(courseLocation);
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

    /**
     * Par is the only text whose colour can change after construction; this call replaces the
     * styled colour set in `init`.
     */
    public void setParTextColor(final int color) {
        mPar.setTextColor(color);
    }

}
