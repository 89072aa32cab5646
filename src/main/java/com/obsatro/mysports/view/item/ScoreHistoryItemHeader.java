/*
 * Builds a month header row in code, without a layout file: a separator line along the bottom
 * edge, and a single-line bold label drawn over it. Both take their styling from
 * ScoreHistoryItemHeader attributes. The constructors all lead to initViews, which reads two typed
 * arrays, creates the separator and then the label, sets the minimum height from the style's
 * layout_height and recycles both arrays. After construction, setText fills the label and hideData
 * collapses or restores the whole header; both work on the child fields that initViews created.
 */
package com.obsatro.mysports.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class ScoreHistoryItemHeader extends RelativeLayout {

    /**
     * Created in initTextView and shared by setText and hideData.
     */
    TextView mMonthName;
    View mSeparator;

    public ScoreHistoryItemHeader(final Context context) {
        this(context, null);
    }

    public ScoreHistoryItemHeader(final Context context, final AttributeSet attrs) {
        // Uses the theme attribute scoreHistoryItemHeaderStyle as the default, so a theme can
        // restyle every header that has no explicit style.
        this(context, attrs, R.attr.scoreHistoryItemHeaderStyle);
    }

    public ScoreHistoryItemHeader(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initViews(context, attrs, defStyle);
    }

    /**
     * Protected and called from the constructor, so an overriding subclass runs before its own
     * field initialisers have been applied.
     */
    protected void initViews(final Context context, final AttributeSet attrs, final int defStyle) {
        // Obtain attributes
        final TypedArray mAttributes = context
                .obtainStyledAttributes(attrs, R.styleable.ScoreHistoryItemHeader, defStyle,
                        R.style.ScoreHistoryItemHeader);

        // The view's own layout_width and layout_height are read from the default style and theme
        // only, because null is passed instead of the XML attrs.
        final int[] attrArr = new int[] {
                android.R.attr.layout_width,
                android.R.attr.layout_height
        };
        final TypedArray widthHeightAttrs = context
                .getTheme()
                .obtainStyledAttributes(null, attrArr, defStyle,
                        R.style.ScoreHistoryItemHeader);

        // Separator setup
        initSeparatorView(mAttributes);

        // Text setup
        initTextView(mAttributes);

        // Index 1 is the second entry of attrArr, layout_height. A dimension such as 48dp comes
        // back in pixels; if no style sets it, the fallback is WRAP_CONTENT.
        setMinimumHeight(widthHeightAttrs.getLayoutDimension(1 /* android:layout_height */,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Recycled only after both init helpers have finished reading, since a TypedArray must not
        // be read after recycle.
        mAttributes.recycle();
        widthHeightAttrs.recycle();
    }

    private void initSeparatorView(final TypedArray attributes) {
        // The separator colour falls back to black when no style supplies one.
        final int backgroundColor = attributes
                .getColor(R.styleable.ScoreHistoryItemHeader_scoreHistoryHeaderSeparator_backgroundColor,
                        Color.BLACK);
        mSeparator = new View(getContext());
        mSeparator.setId(R.id.score_history_header_separator);
        mSeparator.setVisibility(View.VISIBLE);
        mSeparator.setBackgroundColor(backgroundColor);

        // The height is a fixed dimension resource; only the colour comes from the style.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.score_history_header_separator_height));

        // Pinned to the bottom edge with left, right and bottom insets, lining up under the label,
        // which is also bottom-aligned.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.score_history_header_separator_margin_left),
                0,
                getResources().getDimensionPixelSize(R.dimen.score_history_header_separator_margin_right),
                getResources().getDimensionPixelSize(R.dimen.score_history_header_separator_margin_bottom)
        );

        addView(mSeparator, layoutParams);
    }

    private void initTextView(final TypedArray attributes) {
        final int textColor = attributes
                .getColor(R.styleable.ScoreHistoryItemHeader_scoreHistoryHeaderText_textColor,
                        Color.BLACK);
        // getDimensionPixelSize already converts to pixels, which is why setTextSize below is
        // given COMPLEX_UNIT_PX instead of the default sp scaling.
        final float monthTextSize = attributes
                .getDimensionPixelSize(R.styleable.ScoreHistoryItemHeader_scoreHistoryHeaderText_textSize, -1);
        final int monthTextBottomPadding = attributes
                .getDimensionPixelSize(R.styleable.ScoreHistoryItemHeader_scoreHistoryHeaderText_paddingBottom, -1);
        final int monthTextMarginLeft = attributes
                .getDimensionPixelSize(R.styleable.ScoreHistoryItemHeader_scoreHistoryHeaderText_marginLeft, -1);

        mMonthName = new TextView(getContext());
        mMonthName.setId(R.id.score_history_item_header_text);
        mMonthName.setVisibility(View.VISIBLE);
        mMonthName.setTextSize(TypedValue.COMPLEX_UNIT_PX, monthTextSize);
        mMonthName.setTextColor(textColor);
        mMonthName.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        // One line, cut with an ending ellipsis, so a long label cannot make the header taller.
        mMonthName.setSingleLine(true);
        mMonthName.setEllipsize(TextUtils.TruncateAt.END);
        // Without font padding, the bottom padding alone decides the gap between the glyphs and
        // the bottom edge.
        mMonthName.setIncludeFontPadding(false);
        mMonthName.setPadding(0, 0, 0, monthTextBottomPadding);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Added after the separator and aligned to the same bottom edge, so the label is drawn
        // over the line and its bottom padding lifts the text above it.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(monthTextMarginLeft, 0, 0, 0);

        addView(mMonthName, layoutParams);
    }

    public void setText(final String text) {
        mMonthName.setText(text);
    }

    /**
     * The Boolean is unboxed by the if, so null throws NullPointerException. Hiding sets both
     * children GONE and the minimum height to 0 so the row collapses. Showing restores them with
     * score_history_header_height, a dimension resource, not the style height that initViews read.
     */
    public void hideData(Boolean shouldHide) {
        if (shouldHide) {
            mSeparator.setVisibility(View.GONE);
            mMonthName.setVisibility(View.GONE);
            setMinimumHeight(0);

        } else {
            mSeparator.setVisibility(View.VISIBLE);
            mMonthName.setVisibility(View.VISIBLE);
            setMinimumHeight(getContext().getResources().getDimensionPixelSize(R.dimen.score_history_header_height));
        }
    }
}
