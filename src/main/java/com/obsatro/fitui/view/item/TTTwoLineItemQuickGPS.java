/*
 * Extends the two-line row with a status display: init appends a hidden progress bar with max 100
 * below the title and subtitle. setQuickGPSUpdatingStatus stores the status, shows or hides the
 * bar and sets the title's trailing mark. setUpdatingProgress only moves the bar.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.fitui.util.ViewUtil;
import com.obsatro.fitui.view.HorizontalProgressBar;

/**
 * Two-line row for the QuickGPS update. While IN_PROGRESS a progress bar (0-100) shows under the
 * subtitle; SUCCESS puts a green mark and FAILED a red mark after the title.
 */
public class TTTwoLineItemQuickGPS extends TTTwoLineItem {

    public enum QuickGPSUpdatingStatus {
        IN_PROGRESS, SUCCESS, FAILED
    }

    private HorizontalProgressBar mProgressBar;
    /**
     * Null until setQuickGPSUpdatingStatus is first called.
     */
    private QuickGPSUpdatingStatus mStatus;

    public TTTwoLineItemQuickGPS(Context context) {
        this(context, null);
    }

    public TTTwoLineItemQuickGPS(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TTTwoLineItemQuickGPS(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mProgressBar = new HorizontalProgressBar(context);
        // With max 100 the progress values act as percentages; setUpdatingProgress(40) fills 40%
        // of the bar.
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(View.GONE);
        // Added after the parent's init, so the bar comes third, under the subtitle, 8dp tall.
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtil.dpToPx(context, 8)));
    }

    public QuickGPSUpdatingStatus getQuickGPSUpdatingStatus() {
        return mStatus;
    }

    /**
     * Entering IN_PROGRESS starts the bar at 0.
     */
    public void setQuickGPSUpdatingStatus(QuickGPSUpdatingStatus status) {
        mStatus = status;
        // Stays 0 for IN_PROGRESS, which clears any mark left by an earlier SUCCESS or FAILED.
        int mark = 0;
        // status must not be null, since switching on a null enum throws NullPointerException.
        switch (status) {
            case IN_PROGRESS:
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                mProgressBar.setVisibility(View.GONE);
                mark = android.R.drawable.presence_online;
                break;
            case FAILED:
                mProgressBar.setVisibility(View.GONE);
                mark = android.R.drawable.presence_busy;
                break;
        }
        // The mark goes in the right-hand slot at its intrinsic size; 0 in any slot means no
        // drawable.
        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, mark, 0);
    }

    public void setUpdatingProgress(int progress) {
        // Does not check the status, so it also moves the bar while the bar is hidden.
        mProgressBar.setProgress(progress);
    }
}
