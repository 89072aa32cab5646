/*
 * Styles a lighter grey button by passing its own colours to the shared styling in PrimaryButton.
 * It therefore gets the same corner radius, minimum height, bold kit font and state order as the
 * primary button, with dark text that greys out while disabled.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The less prominent button: dark text on a light grey fill, next to a PrimaryButton.
 */
public class SecondaryButton extends Button {

    public SecondaryButton(Context context) {
        this(context, null);
    }

    public SecondaryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SecondaryButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        PrimaryButton.style(this, Color.rgb(224, 224, 224), Color.rgb(189, 189, 189),
                Color.rgb(238, 238, 238), Color.rgb(51, 51, 51), Color.rgb(158, 158, 158));
    }
}
