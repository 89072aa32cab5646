package com.obsatro.fitui.inputfield;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obsatro.fitui.util.Typefaces;

/**
 * Kit text field. In WARN mode its text and underline turn red until the user edits the text,
 * which puts it back to NORMAL.
 */
public class TTInputField extends EditText implements TTInputFieldInterface {

    private static final int WARN_COLOR = Color.rgb(211, 47, 47);

    private InputFieldMode mMode = InputFieldMode.NORMAL;
    private ColorStateList mNormalTextColors;

    public TTInputField(Context context) {
        this(context, null);
    }

    public TTInputField(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public TTInputField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mNormalTextColors = getTextColors();
        setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
    }

    @Override
    public void setMode(InputFieldMode mode) {
        mMode = mode;
        if (mode == InputFieldMode.WARN) {
            setTextColor(WARN_COLOR);
            setBackgroundTintList(ColorStateList.valueOf(WARN_COLOR));
        } else {
            setTextColor(mNormalTextColors);
            setBackgroundTintList(null);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the EditText constructor too, before the fields are set.
        if (mMode == InputFieldMode.WARN) {
            setMode(InputFieldMode.NORMAL);
        }
    }
}
