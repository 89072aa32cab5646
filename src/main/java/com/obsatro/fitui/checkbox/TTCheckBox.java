package com.obsatro.fitui.checkbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.obsatro.fitui.util.Typefaces;

/**
 * Kit check box: the platform check box with its label in the kit font.
 */
public class TTCheckBox extends CheckBox {

    public TTCheckBox(Context context) {
        this(context, null);
    }

    public TTCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
    }

    public TTCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
    }
}
