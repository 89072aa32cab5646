package com.obsatro.fitui.radiobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.obsatro.fitui.util.Typefaces;

/**
 * Kit radio button: the platform radio button with its label in the kit font.
 */
public class TTRadioButton extends RadioButton {

    public TTRadioButton(Context context) {
        this(context, null);
    }

    public TTRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
    }

    public TTRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
    }
}
