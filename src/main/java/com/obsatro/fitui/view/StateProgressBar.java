package com.obsatro.fitui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Round progress indicator: a progress drawable (ring or spinner) that can spin, with the views of
 * a subclass on top. Subclasses add their views in initAdditionalViews and pick a start state in
 * setInitialState; both run from the constructor.
 */
public abstract class StateProgressBar extends RelativeLayout {

    /** One full turn of the spinner, in milliseconds. */
    private static final int ROTATION_DURATION_MS = 1000;

    protected final String TAG = getClass().getSimpleName();

    private ImageView mProgressImage;
    private boolean mRotating;

    public StateProgressBar(Context context) {
        super(context);
        init(context);
    }

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mProgressImage = new ImageView(context);
        mProgressImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mProgressImage, params);

        initAdditionalViews(context);
        setInitialState();
    }

    protected abstract void initAdditionalViews(Context context);

    protected abstract void setInitialState();

    protected void setProgressBarDrawable(int drawableResource) {
        mProgressImage.setImageResource(drawableResource);
    }

    protected void showProgressBar() {
        mProgressImage.setVisibility(VISIBLE);
    }

    protected void hideProgressBar() {
        mProgressImage.setVisibility(GONE);
    }

    /**
     * Spins the progress drawable around its centre until stopRotation. Calling it again while
     * spinning does not restart the turn.
     */
    protected void startRotation() {
        if (mRotating) {
            return;
        }
        RotateAnimation rotation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(ROTATION_DURATION_MS);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        mProgressImage.startAnimation(rotation);
        mRotating = true;
    }

    protected void stopRotation() {
        mProgressImage.clearAnimation();
        mRotating = false;
    }
}
