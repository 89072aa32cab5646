/*
 * Builds a circular icon button whose background comes from a pressed-state list of two oval
 * fills. Both constructors with attributes call init, so a button from XML or from code gets the
 * same disc; setImage only forwards to setImageDrawable.
 */
package com.obsatro.fitui.roundbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Circular icon button: the image sits centred on a white disc that greys while pressed.
 */
public class RoundButton extends ImageButton {

    public RoundButton(Context context) {
        this(context, null);
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The list takes the first entry whose states match, so the pressed disc must come before
        // the empty catch-all entry, or the catch-all would always win.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, disc(Color.rgb(224, 224, 224)));
        background.addState(new int[]{}, disc(Color.WHITE));
        setBackground(background);
        // CENTER_INSIDE only scales an image down, never up, so a small icon keeps its size in the
        // middle of the disc.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    private static GradientDrawable disc(int color) {
        GradientDrawable drawable = new GradientDrawable();
        // An OVAL fills the view's bounds, so the disc is a true circle only while the button is
        // square; a wider view gets an ellipse.
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    public void setImage(Drawable image) {
        setImageDrawable(image);
    }
}
