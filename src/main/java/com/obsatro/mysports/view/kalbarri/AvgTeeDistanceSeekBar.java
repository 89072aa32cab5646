/*
 * A `SeekBar` that can be made read-only. Once the fixed flag is set, it declines every touch
 * event, so its progress changes only through code.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class AvgTeeDistanceSeekBar extends SeekBar {

    private boolean mIsFixed;

    public AvgTeeDistanceSeekBar(Context context) {
        super(context);
    }

    public AvgTeeDistanceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvgTeeDistanceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsFixed(boolean isFixed) {
        mIsFixed = isFixed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsFixed) {
            // Returning false declines the gesture, so the bar neither moves nor gets the rest of
            // that touch sequence, and the event can go to a parent.
            return false;
        }
        return super.onTouchEvent(event);
    }
}
