/*
 * A white vertical card with an all-caps title, a subtitle, a `PercentageCircleView` and a bottom
 * image. Construction inflates the layout, then reads the title, subtitle, image, arc width and
 * nine arc colours from styled attributes and pushes them into the circle's doughnut. Most public
 * setters only forward to the circle view, so this class holds no data of its own beyond its child
 * views.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.viewkit.R;

public class PercentageLayout extends LinearLayout {

    private TextView mTxtTitle;

    private TextView mTxtSubtitle;

    private PercentageCircleView mPercentageCircleView;

    private ImageView mBottomBackgroundImage;

    public PercentageLayout(Context context) {
        this(context, null);
    }

    public PercentageLayout(Context context, AttributeSet attrs) {
        // Uses a theme attribute as the default style, so a theme can supply titles, images and
        // arc colours for every instance.
        this(context, attrs, R.attr.percentageLayoutStyle);
    }

    public PercentageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.percentage_layout, this);

        setOrientation(VERTICAL);
        // The white background is set here on every construction; `setBackground(int)` replaces it
        // later.
        setBackgroundResource(R.color.white_color);

        mTxtTitle = (TextView) findViewById(R.id.txt_percentage_title);
        mTxtTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_BOLD));
        mTxtTitle.setIncludeFontPadding(false);
        // All-caps is a transformation on the view, so text set later through `setTitle` is
        // capitalised too.
        mTxtTitle.setAllCaps(true);

        mTxtSubtitle = (TextView) findViewById(R.id.txt_percentage_subtitle);
        mTxtSubtitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_SS_BOOK));
        mTxtSubtitle.setIncludeFontPadding(false);

        mPercentageCircleView = (PercentageCircleView) findViewById(R.id.percentage_circle_view);

        mBottomBackgroundImage = (ImageView) findViewById(R.id.bottom_background_image);

        // The default style resource is 0, so attributes missing from both the XML and the theme's
        // style take the defaults given in each call below.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PercentageLayout, defStyle, 0);
        // `getString` returns null when the attribute is absent, and `setText(null)` leaves the
        // title empty.
        mTxtTitle.setText(attributes.getString(R.styleable.PercentageLayout_percentage_title));
        mTxtSubtitle.setText(attributes.getString(R.styleable.PercentageLayout_percentage_subtitle));
        // When no image is given, the resource id defaults to 0.
        mBottomBackgroundImage.setImageResource(attributes.getResourceId(R.styleable.PercentageLayout_percentage_bottom_background_image, 0));

        // `getDimension` returns pixels as a float; the dimension resource supplies the width when
        // no attribute sets it.
        mPercentageCircleView.getRatioDoughnutView().setArcWidth(attributes.getDimension(R.styleable.PercentageLayout_percentage_arcWidth, getResources().getDimension(R.dimen.percentage_circle_default_arc_width)));
        // Every colour defaults to 0, which as an ARGB int is fully transparent.
        mPercentageCircleView.getRatioDoughnutView().setBackgroundColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcBackground, 0));
        mPercentageCircleView.getRatioDoughnutView().setFirstForegroundColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcForegroundFirst, 0));
        mPercentageCircleView.getRatioDoughnutView().setSecondForegroundColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcForegroundSecond, 0));
        mPercentageCircleView.getRatioDoughnutView().setThirdForegroundColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcForegroundThird, 0));
        mPercentageCircleView.getRatioDoughnutView().setFourthForegroundColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcForegroundFourth, 0));
        mPercentageCircleView.getRatioDoughnutView().setFirstEndPointColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcEndPointColorFirst, 0));
        mPercentageCircleView.getRatioDoughnutView().setSecondEndPointColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcEndPointColorSecond, 0));
        mPercentageCircleView.getRatioDoughnutView().setThirdEndPointColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcEndPointColorThird, 0));
        mPercentageCircleView.getRatioDoughnutView().setFourthEndPointColour(attributes.getColor(R.styleable.PercentageLayout_percentage_arcEndPointColorFourth, 0));

        // Recycled only after all the reads above, since a recycled array can no longer be read.
        attributes.recycle();
    }

    /**
     * This overload takes a resource id and so does not override `View.setBackground(Drawable)`.
     */
    public void setBackground(int res) {
        setBackgroundResource(res);
    }

    public void setTitle(String girTitle) {
        mTxtTitle.setText(girTitle);
    }

    public void setTitle(int stringRes) {
        mTxtTitle.setText(stringRes);
    }

    /**
     * Expects a colour resource id; a raw ARGB value would fail the resource lookup.
     */
    public void setTitleColor(int colorRes) {
        mTxtTitle.setTextColor(getResources().getColor(colorRes));
    }

    public void setSubtitle(String text) {
        mTxtSubtitle.setText(text);
    }

    /**
     * Updates the percentage text, the fraction and the arc together, with arguments in (total,
     * value) order.
     */
    public void setPercentageData(float total, float value) {
        mPercentageCircleView.setPercentageData(total, value);
    }

    /**
     * Draws the arc only; the texts keep whatever was set before.
     */
    public void setData(float total, float value) {
        mPercentageCircleView.setData(total, value);
    }

    /**
     * Splits the ring into four segments against one total; the colours come from the attributes
     * read in `init`.
     */
    public void setData(float firstValue, float secondValue, float thirdValue, float forthValue, float total) {
        mPercentageCircleView.setData(firstValue, secondValue, thirdValue, forthValue, total);
    }

    public void setDescription(int stringRes) {
        mPercentageCircleView.setDescription(stringRes);
    }

    public void setDescription(String text) {
        mPercentageCircleView.setDescription(text);
    }

    public void setMainText(String text) {
        mPercentageCircleView.setMainText(text);
    }

    public void setFractionText(String text) {
        mPercentageCircleView.setFractionText(text);
    }

    public void setBottomBackgroundImage(int imageRes) {
        mBottomBackgroundImage.setImageResource(imageRes);
    }

    public void setDescriptionTextVisibility(int visibility) {
        mPercentageCircleView.setDescriptionTextVisibility(visibility);
    }

    public void setFractionTextVisibility(int visibility) {
        mPercentageCircleView.setFractionTextVisibility(visibility);
    }

    /**
     * The subtitle belongs to this layout, while description and fraction visibility are forwarded
     * to the circle view.
     */
    public void setSubtitleVisibility(int visibility) {
        mTxtSubtitle.setVisibility(visibility);
    }
}
