/*
 * Shows a formatted number and a unit as two text views in a horizontal row aligned on their
 * baseline. The number is kept as a float and a decimal count, and every change to either of them
 * reformats the text through showValue. The unit's pixel size is always the value's pixel size
 * times a stored fraction, so the value size and the fraction may be set in either order.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A number followed by its unit, e.g. "42%", on one baseline. The unit text size follows the value
 * size as a fraction (setUnitPercentageSize), and the value shows a fixed count of decimals.
 */
public class QuantityLabel extends LinearLayout {

    private TextView mValueView;
    private TextView mUnitView;
    /**
     * Starts at 0 with no decimals, so a new label shows "0".
     */
    private float mValue;
    private int mDecimalPlaces;
    /**
     * The default of 1.0 keeps the unit the same size as the value until setUnitPercentageSize is
     * called.
     */
    private float mUnitSizeFraction = 1.0f;

    public QuantityLabel(Context context) {
        this(context, null);
    }

    public QuantityLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuantityLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // Places the unit's baseline on the value's, so a smaller unit sits on the number's line
        // instead of being centred against it.
        setBaselineAligned(true);
        setGravity(Gravity.CENTER);
        mValueView = new TextView(context);
        // Without font padding the text starts at the glyphs, so the two views line up more
        // closely on their baseline.
        mValueView.setIncludeFontPadding(false);
        mUnitView = new TextView(context);
        mUnitView.setIncludeFontPadding(false);
        addView(mValueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mUnitView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showValue();
    }

    public void setValue(float value) {
        mValue = value;
        showValue();
    }

    /**
     * Decimals shown for the value; 0 shows 42.6 as "43".
     */
    public void setUnitDecimalPlaces(int decimalPlaces) {
        mDecimalPlaces = decimalPlaces;
        showValue();
    }

    public void setUnitText(String unit) {
        mUnitView.setText(unit);
    }

    public void setValueTextSize(float sizePx) {
        mValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        // Example: 40 px with a fraction of 0.5 sets the unit to 20 px.
        mUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * mUnitSizeFraction);
    }

    /**
     * Unit size as a fraction of the value size: 1.0 is the same size, 0.5 half.
     */
    public void setUnitPercentageSize(float fraction) {
        mUnitSizeFraction = fraction;
        // Reads the value's current pixel size, so calling this after setValueTextSize gives the
        // same result as calling it before.
        mUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mValueView.getTextSize() * fraction);
    }

    public void setValueTextColor(int color) {
        mValueView.setTextColor(color);
    }

    public void setUnitTextColor(int color) {
        mUnitView.setTextColor(color);
    }

    public void setValueTypeface(Typeface typeface) {
        mValueView.setTypeface(typeface);
    }

    public void setUnitTypeface(Typeface typeface) {
        mUnitView.setTypeface(typeface);
    }

    private void showValue() {
        // Builds a pattern such as "%.2f" from the decimal count; with the default locale the
        // decimal separator follows the device language, so 42.5 with one decimal may show as
        // "42,5".
        mValueView.setText(String.format(Locale.getDefault(), "%." + mDecimalPlaces + "f", mValue));
    }
}
