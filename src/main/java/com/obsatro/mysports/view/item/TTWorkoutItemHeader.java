/*
 * Builds a month header for the workout list as a RelativeLayout, holding a bold label and a thin
 * coloured bar that both sit on its bottom edge. The constructors call initViews once, which
 * creates both children from a WorkoutItemHeader attribute array and sets the header's minimum
 * height. After that, setText changes the label, and hideData collapses the whole header or
 * restores it.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class TTWorkoutItemHeader extends RelativeLayout {

    View mSeparator;
    TextView mMonthName;

    public TTWorkoutItemHeader(Context context) {
        this(context, null);
    }

    public TTWorkoutItemHeader(Context context, AttributeSet attrs) {
        // It uses the same theme attribute, workoutItemStyle, as the row class, but resolves it
        // against the WorkoutItemHeader styleable, with R.style.WorkoutItemHeader as the fallback
        // style.
        this(context, attrs, R.attr.workoutItemStyle);
    }

    public TTWorkoutItemHeader(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        initViews(context, attrs, defStyle);
    }

    protected void initViews(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray mAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.WorkoutItemHeader, defStyle, R.style.WorkoutItemHeader);

        initSeparatorView(mAttributes);
        initTextView(mAttributes);
        // hideData restores this same dimension when it un-hides the header.
        setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.workout_item_header_height));
        /* Dispose of the typed array now that we're done with it */
        mAttributes.recycle();
    }

    private void initSeparatorView(TypedArray attrs)
    {

        int mSeparatorColor = attrs.getColor(R.styleable.WorkoutItemHeader_workoutItemHeaderSeparator_backgroundColor,
                                              Color.BLACK);
        mSeparator = new View(getContext());
        mSeparator.setId(R.id.workout_item_header_separator);
        mSeparator.setVisibility( VISIBLE );
        mSeparator.setBackgroundColor(mSeparatorColor);
        // Only the colour of the bar comes from attributes. Its height and its left, right and
        // bottom margins come from fixed dimension resources.
        LayoutParams separatorLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.workout_item_header_separator_height));
        separatorLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        separatorLayoutParams
                .setMargins(getResources().getDimensionPixelSize(R.dimen.workout_item_header_separator_margin_left),
                            0,
                            getResources().getDimensionPixelSize(R.dimen.workout_item_header_separator_margin_right),
                            getResources().getDimensionPixelSize(R.dimen.workout_item_header_separator_margin_bottom)
                );
        addView(mSeparator,separatorLayoutParams);
    }

    private void initTextView(TypedArray attrs){

        int mTextColor = attrs.getColor(R.styleable.WorkoutItemHeader_workoutItemHeaderText_textColor,
                                        Color.BLACK);
        float mMonthTextSize = attrs
                .getDimension(R.styleable.WorkoutItemHeader_workoutItemHeaderText_textSize, -1);

        mMonthName = new TextView(getContext());
        mMonthName.setId(R.id.workout_item_header_text);
        mMonthName.setVisibility(VISIBLE);
        mMonthName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMonthTextSize);
        mMonthName.setTextColor(mTextColor);
        mMonthName.setTypeface(Typefaces.get(getContext(),
                Typefaces.Font.GOTHAM_BOLD));
        mMonthName.setSingleLine(true);
        mMonthName.setEllipsize(TextUtils.TruncateAt.END);
        mMonthName.setIncludeFontPadding(false);
        // The bottom padding lifts the label's text above the bottom edge that it shares with the
        // separator bar.
        mMonthName.setPadding(0,0,0,getResources().getDimensionPixelSize(R.dimen.workout_item_header_text_padding_bottom));

        LayoutParams monthLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        monthLayoutParams.addRule(ALIGN_PARENT_LEFT);
        monthLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        monthLayoutParams
                .setMargins(getResources().getDimensionPixelSize(R.dimen.workout_item_header_text_margin_left),
                            0,
                            0,
                            0
                );

        addView(mMonthName,monthLayoutParams);
    }

    public void setText(String month){
        mMonthName.setText(month);
    }

    /**
     * Passing a null Boolean throws NullPointerException when it is unboxed. GONE, unlike
     * INVISIBLE, takes the children out of the layout, and dropping the minimum height to 0 lets
     * the header shrink to nothing instead of leaving an empty gap.
     */
    public void hideData(Boolean state)
    {
        if (state)
        {
            mSeparator.setVisibility( GONE );
            mMonthName.setVisibility(GONE);
            setMinimumHeight(0);
        }
        else
        {
            mSeparator.setVisibility(VISIBLE);
            mMonthName.setVisibility(VISIBLE);
            setMinimumHeight(getContext().getResources().getDimensionPixelSize(R.dimen.workout_item_header_height));
        }
    }
}
