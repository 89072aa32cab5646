package com.obsatro.fitui.view.item;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Settings row: the setting's name over its current choice (e.g. "Wi-Fi only"); tapping it opens
 * the choice. Takes android:title and android:summary in XML like TTTwoLineItem.
 */
public class TTDataSettingsItem extends TTTwoLineItem {

    public TTDataSettingsItem(Context context) {
        this(context, null);
    }

    public TTDataSettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public TTDataSettingsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }
}
