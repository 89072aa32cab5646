package com.obsatro.util;

import android.os.SystemClock;

/**
 * Detects double clicks, and three double clicks in a row, from a stream of clicks.
 */
public class MultipleClickUtil {

    /**
     * Two clicks at most this far apart make a double click.
     */
    private static final long DOUBLE_CLICK_MILLIS = 400;

    /**
     * A double click at most this long after the previous one continues the series.
     */
    private static final long SERIES_MILLIS = 1500;

    private static final int DOUBLE_CLICKS_IN_SERIES = 3;

    public interface OnMultipleClickListener {
        void onDoubleClick();

        void onTripleDoubleClick();
    }

    private final OnMultipleClickListener mListener;
    private long mLastClickTime = -1;
    private long mLastDoubleClickTime = -1;
    private int mDoubleClickCount = 0;

    public MultipleClickUtil(final OnMultipleClickListener listener) {
        mListener = listener;
    }

    public void checkMultipleClicks() {
        final long now = SystemClock.uptimeMillis();
        if (mLastClickTime >= 0 && now - mLastClickTime <= DOUBLE_CLICK_MILLIS) {
            // The click that closes a double click does not open the next one.
            mLastClickTime = -1;
            if (mLastDoubleClickTime < 0 || now - mLastDoubleClickTime > SERIES_MILLIS) {
                mDoubleClickCount = 0;
            }
            mDoubleClickCount++;
            mLastDoubleClickTime = now;
            if (mListener != null) {
                mListener.onDoubleClick();
            }
            if (mDoubleClickCount == DOUBLE_CLICKS_IN_SERIES) {
                mDoubleClickCount = 0;
                mLastDoubleClickTime = -1;
                if (mListener != null) {
                    mListener.onTripleDoubleClick();
                }
            }
        } else {
            mLastClickTime = now;
        }
    }
}
