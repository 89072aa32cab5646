package com.obsatro.mysports.gui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Shows a hidden layout by growing its height from 0 to the height its content needs. The layout
 * is made visible (at height 0) when the animation is built, and ends up wrapping its content.
 */
public class ExpandAnimation extends Animation {

    private final LinearLayout mView;
    private final int mTargetHeight;

    public ExpandAnimation(LinearLayout view) {
        mView = view;
        View parent = (View) view.getParent();
        int parentWidth = parent != null ? parent.getWidth() : 0;
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mTargetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.getLayoutParams().height = interpolatedTime >= 1f
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : (int) (mTargetHeight * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
