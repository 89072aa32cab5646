/*
 * Shows a round update indicator whose look is set by an UpdateStatus value: a spinning or still
 * ring, a centered icon, or a percentage label. initAdditionalViews adds two children, an image
 * view that fills the ring and a wrapped QuantityLabel, and setUpdateStatus picks which of them is
 * visible. mPreviousUpdateStatus keeps the last status applied, so a repeated status does nothing.
 * It also lets a move between UPDATING and CONNECTING_TO_BLE keep the spinner running instead of
 * restarting it. setProgress changes only the label's number, so the number is seen only while the
 * status is UPDATING.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.QuantityLabel;
import com.obsatro.fitui.view.StateProgressBar;
import com.obsatro.mysports.viewkit.R;
import com.obsatro.util.Logger;

public class CourseUpdateProgressBar extends StateProgressBar {

    private static final String PERCENTAGE_SYMBOL = "%";

    /**
     * Null until setUpdateStatus first runs, so the first call always applies its branch, whatever
     * the status.
     */
    private UpdateStatus mPreviousUpdateStatus;

    /**
     * Centered icon (check or bluetooth) for the finished and bluetooth states; hidden while the
     * percentage label shows.
     */
    ImageView mProgressBarImage;

    QuantityLabel mTextPercentage;

    public CourseUpdateProgressBar(Context context) {
        super(context);
    }

    public CourseUpdateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CourseUpdateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAdditionalViews(Context context) {

        // Fills the ring, minus the tiny margin on each of the four sides, so the icon sits inside
        // the circle background.
        mProgressBarImage = new ImageView(context);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

        int marginTiny = getResources().getDimensionPixelSize(R.dimen.margin_tiny);
        rlp.bottomMargin = marginTiny;
        rlp.topMargin = marginTiny;
        rlp.leftMargin = marginTiny;
        rlp.rightMargin = marginTiny;
        addView(mProgressBarImage, rlp);

        // Starts at 0 and hidden; only the UPDATING branch of setUpdateStatus makes it visible.
        mTextPercentage = new QuantityLabel(context);

        mTextPercentage.setValue(0f);
        mTextPercentage.setUnitText(PERCENTAGE_SYMBOL);
        mTextPercentage.setVisibility(GONE);

        mTextPercentage.setValueTextSize(getResources().getDimension(R.dimen.text_small));
        mTextPercentage.setValueTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));

        mTextPercentage.setUnitPercentageSize(1.0f);
        mTextPercentage.setUnitTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));

        mTextPercentage.setUnitTextColor(Color.BLACK);
        mTextPercentage.setValueTextColor(Color.BLACK);
        mTextPercentage.setUnitDecimalPlaces(0);


        // The label sits in its own wrap-content RelativeLayout that is centered in the bar, and
        // the small margin is applied to that wrapper rather than to the label.
        RelativeLayout qLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams qParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        int marginSmall = getResources().getDimensionPixelSize(R.dimen.margin_small);
        qParams.bottomMargin = marginSmall;
        qParams.topMargin = marginSmall;
        qParams.leftMargin = marginSmall;
        qParams.rightMargin = marginSmall;

        qLayout.addView(mTextPercentage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(qLayout, qParams);
    }

    @Override
    protected void setInitialState() {
        // This runs the UPDATING branch, which touches both child views, so initAdditionalViews
        // must already have created them. Because mPreviousUpdateStatus is still null here, the
        // spinner drawable and rotation are started.
        setUpdateStatus(UpdateStatus.UPDATING);
        mPreviousUpdateStatus = UpdateStatus.UPDATING;
    }

    public void setUpdateStatus(UpdateStatus updateStatus) {

        // The same status twice is a no-op, so callers may report the status repeatedly without
        // restarting the rotation or resetting the label.
        if (mPreviousUpdateStatus == updateStatus) {
            return;
        }

        switch (updateStatus) {
            case UPDATING:
                // UPDATING and CONNECTING_TO_BLE use the same spinner drawable, background and
                // rotation. Coming from CONNECTING_TO_BLE, the spinner is already running, so only
                // the center content is swapped.
                if (mPreviousUpdateStatus != UpdateStatus.CONNECTING_TO_BLE) {
                    setProgressBarDrawable(R.drawable.spinner_large);
                    setBackgroundResource(R.drawable.white_circle_shape);
                    startRotation();
                }

                mProgressBarImage.setVisibility(GONE);

                // Resets to 0 on each entry, so a percentage from an earlier update is not shown
                // before the next setProgress call.
                mTextPercentage.setValue(0f);
                mTextPercentage.setVisibility(VISIBLE);

                break;
            case UPDATE_COMPLETED:
            case NO_NEW_UPDATES:
                // Both finished states stop the spinner and show the static ready ring with a
                // check icon.
                stopRotation();
                setBackgroundResource(R.drawable.white_circle_shape);
                setProgressBarDrawable(R.drawable.graphic_circle_ready);

                Drawable check = getResources().getDrawable(R.drawable.ic_check_large);
                mProgressBarImage.setImageDrawable(check);

                mProgressBarImage.setVisibility(VISIBLE);
                mTextPercentage.setVisibility(GONE);
                break;
            case WAITING_FOR_CONNECTION:
                // Unlike the other states, this one sets a plain white background color instead of
                // the circle shape, and shows neither child view.
                stopRotation();
                setProgressBarDrawable(R.drawable.graphic_oops_error);
                setBackgroundColor(Color.WHITE);

                mProgressBarImage.setVisibility(GONE);
                mTextPercentage.setVisibility(GONE);

                break;
            case CONNECTING_TO_BLE:
                // This is the mirror of the UPDATING check: a spinner already running for UPDATING
                // is kept, and only the bluetooth icon replaces the label.
                if (mPreviousUpdateStatus != UpdateStatus.UPDATING) {
                    setProgressBarDrawable(R.drawable.spinner_large);
                    setBackgroundResource(R.drawable.white_circle_shape);
                    startRotation();
                }

                Drawable bluetooth = getResources().getDrawable(R.drawable.ic_bluetooth_large);
                mProgressBarImage.setImageDrawable(bluetooth);

                mProgressBarImage.setVisibility(VISIBLE);
                mTextPercentage.setVisibility(GONE);

                break;
            case DISCONNECTED:
                // Same ready ring and bluetooth icon as the connecting state, but still, with no
                // rotation.
                stopRotation();

                setProgressBarDrawable(R.drawable.graphic_circle_ready);
                setBackgroundResource(R.drawable.white_circle_shape);

                Drawable bluetoothDisconnected = getResources().getDrawable(R.drawable.ic_bluetooth_large);
                mProgressBarImage.setImageDrawable(bluetoothDisconnected);

                mProgressBarImage.setVisibility(VISIBLE);
                mTextPercentage.setVisibility(GONE);

                break;
            default:
                Logger.error(TAG, "Not valid status provided: " + updateStatus);
                break;
        }

        // Recorded after the switch, including the default branch, so the next call compares
        // against this status.
        mPreviousUpdateStatus = updateStatus;
    }

    /**
     * The int is stored as the label's float value; visibility is left to setUpdateStatus.
     */
    public void setProgress(int progress) {
        mTextPercentage.setValue(progress);
    }


    public enum UpdateStatus {
        UPDATING,
        UPDATE_COMPLETED,
        NO_NEW_UPDATES,
        WAITING_FOR_CONNECTION,
        CONNECTING_TO_BLE,
        DISCONNECTED
    }
}
