/*
 * Extends StateProgressBar with a centred watch icon and maps three watch states onto it. A
 * discovered watch shows the icon enabled, an undiscovered one shows it disabled, and connecting
 * hides the icon behind a rotating small spinner.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.StateProgressBar;
import com.obsatro.mysports.viewkit.R;

public class WatchProgressBar extends StateProgressBar {

    public WatchProgressBar(Context context) {
        super(context);
    }

    public WatchProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ImageView mWatchIcon;

    /**
     * Creates the icon that setIcon and setState work on; mWatchIcon stays null until this has
     * run.
     */
    @Override
    protected void initAdditionalViews(Context context) {
        mWatchIcon = new ImageView(context);
        // A selector drawable, so the enabled flag that setState sets can change how the icon is
        // drawn.
        mWatchIcon.setImageDrawable(getResources().getDrawable(R.drawable.selector_watch_progress_icon));

        mWatchIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mWatchIcon, params);

    }

    public void setIcon(Drawable watchIcon){
        mWatchIcon.setImageDrawable(watchIcon);
    }

    @Override
    protected void setInitialState() {
    }

    public enum WatchState {
        DISCOVERED,
        NOT_DISCOVERED,
        CONNECTING
    }

    /**
     * Sets the state of the progress bar based on the given watch state.
     * @param pState
     */
    public void setState(WatchState pState){
        // A null state throws NullPointerException at this switch.
        switch (pState) {
            case DISCOVERED:
                mWatchIcon.setVisibility(View.VISIBLE);
                mWatchIcon.setEnabled(true);
                hideProgressBar();
                stopRotation();
                break;
            case NOT_DISCOVERED:
                mWatchIcon.setVisibility(View.VISIBLE);
                mWatchIcon.setEnabled(false);
                hideProgressBar();
                stopRotation();
                break;
            case CONNECTING:
                // The spinner drawable is set before the bar is shown and rotation starts, so it
                // is in place when it appears.
                setProgressBarDrawable(R.drawable.spinner_small);
                mWatchIcon.setVisibility(View.GONE);
                showProgressBar();
                startRotation();
                break;
            default:
                break;
        }
    }

}
