/*
 * Draws the green call-to-action button and holds the styling routine shared by the kit's buttons.
 * Both constructors with attributes call init, which passes this button's five colours to style;
 * SecondaryButton calls the same method with its own palette. style builds per-state backgrounds
 * and text colours, then sets the bold kit font, centred text and a minimum height.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.ViewUtil;

/**
 * The main call-to-action button: bold white text on a green fill. Pressed is darker and disabled
 * is grey, so its state shows at a glance.
 */
public class PrimaryButton extends Button {

    /**
     * Converted to pixels per screen: 4 dp at density 2.0 gives an 8 px corner radius.
     */
    private static final int CORNER_RADIUS_DP = 4;
    /**
     * At density 3.0 this gives a minimum height of 144 px.
     */
    private static final int MIN_HEIGHT_DP = 48;

    public PrimaryButton(Context context) {
        this(context, null);
    }

    public PrimaryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrimaryButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        style(this, Color.rgb(82, 178, 8), Color.rgb(62, 138, 6), Color.rgb(189, 189, 189),
                Color.WHITE, Color.WHITE);
    }

    /**
     * Gives a kit button its look: a rounded fill per state, a text colour per state, the bold
     * kit font and centred text.
     */
    static void style(Button button, int normalColor, int pressedColor, int disabledColor,
                      int textColor, int disabledTextColor) {
        // Package-private, so only classes in this package, such as SecondaryButton, can restyle a
        // button this way.
        int radius = ViewUtil.dpToPx(button.getContext(), CORNER_RADIUS_DP);
        StateListDrawable background = new StateListDrawable();
        // A state list takes its first match, so this order matters: disabled comes first so a
        // disabled button that is pressed still shows grey, and the empty state set must stay last
        // as the catch-all.
        background.addState(new int[]{-android.R.attr.state_enabled}, roundedFill(disabledColor, radius));
        background.addState(new int[]{android.R.attr.state_pressed}, roundedFill(pressedColor, radius));
        background.addState(new int[]{}, roundedFill(normalColor, radius));
        button.setBackground(background);
        // The empty state set here is likewise the fallback, so it must follow the disabled entry.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{disabledTextColor, textColor}));
        button.setTypeface(Typefaces.get(button.getContext(), Typefaces.Font.GOTHAM_BOLD));
        // Turns off the upper-case labels that platform button styles may apply, so the text shows
        // as given.
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(ViewUtil.dpToPx(button.getContext(), MIN_HEIGHT_DP));
    }

    private static GradientDrawable roundedFill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
