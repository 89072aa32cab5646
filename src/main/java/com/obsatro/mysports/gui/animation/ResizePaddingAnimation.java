/*
 * Animates a view's top and bottom padding linearly, from the values it had when the animation was
 * constructed to the given targets. Left and right padding are kept, and the view is laid out
 * again on each frame.
 */
package com.obsatro.mysports.gui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizePaddingAnimation extends Animation {

  private View mView;
  private int mTopPadding;
  private int mBottomPadding;
  private int mStartTopPadding;
  private int mStartBottomPadding;

  public ResizePaddingAnimation(View view, int topPadding, int bottomPadding) {

    mView = view;
    mTopPadding = topPadding;
    mBottomPadding = bottomPadding;

    mStartTopPadding = mView.getPaddingTop();
    mStartBottomPadding = mView.getPaddingBottom();
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {

    // Example: a starting top padding of 10, a target of 30 and an interpolated time of 0.5 give
    // 10 + (int)(20 x 0.5) = 20; the cast truncates toward zero.
    int newTopPadding = mStartTopPadding + (int) ((mTopPadding - mStartTopPadding) * interpolatedTime);
    int newBottomPadding = mStartBottomPadding + (int) ((mBottomPadding - mStartBottomPadding) * interpolatedTime);
    mView.setPadding(mView.getPaddingLeft(), newTopPadding, mView.getPaddingRight(), newBottomPadding);
    mView.requestLayout();
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {

    super.initialize(width, height, parentWidth, parentHeight);
  }

  @Override
  public boolean willChangeBounds() {

    return true;
  }
}
