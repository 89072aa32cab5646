package com.obsatro.fitui.label;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;

/**
 * Kit text label in the kit font.
 */
public class TTLabel extends TextView {

    public TTLabel(Context context) {
        this(context, null);
    }

    public TTLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TTLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
    }

    /**
     * Replaces the text, e.g. the layout's placeholder with the real label.
     */
    public void setNewText(String text) {
        setText(text);
    }
}
