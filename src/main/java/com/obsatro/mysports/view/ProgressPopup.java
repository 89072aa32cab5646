package com.obsatro.mysports.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.view.HorizontalProgressBar;
import com.obsatro.fitui.view.QuantityLabel;
import com.obsatro.mysports.viewkit.R;

/**
 * The popup for showing progress.
 * 
 */
public class ProgressPopup extends RelativeLayout {

	/** The duration (in millisec) for set of 1 percent. */
	public static final int DURATION_UNIT_MILLISECONDS = 200;
	/** Maximum progress value. */
	public static final int MAX_PROGRESS = 100;

	/** The label indicating progress. */
	private QuantityLabel mProgressLabel;
	/** The progress bar. */
	private HorizontalProgressBar mProgressBar;
	/** The text displayed in the popup. */
	private TextView mPopupText;
	/** The progress animation started last, if any. */
	private ValueAnimator mProgressAnimator;

	/**
	 * @see android.view.View#View(Context)
	 */
	public ProgressPopup(Context context) {
		super(context);
		init(context);
	}

	/**
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public ProgressPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * @see android.view.View#View(Context, AttributeSet, int)
	 */
	public ProgressPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Initialize the layout.
	 */
	private void init(Context context) {
		// Attaching to this layout makes the inflated views its children, so the lookups below
		// find them by id.
		LayoutInflater.from(context).inflate(R.layout.progress_popup, this, true);
		mProgressLabel = (QuantityLabel) findViewById(R.id.progress_value);
		mProgressBar = (HorizontalProgressBar) findViewById(R.id.update_progress);
		// With a maximum of 100, progress values are percentages.
		mProgressBar.setMax(MAX_PROGRESS);
		mPopupText = (TextView) findViewById(R.id.popup_text);
		invalidate();
	}

	/**
	 * Set popup body text.
	 * 
	 */
	public void setPopupText(CharSequence text) {
		mPopupText.setText(text);
		invalidate();
	}

	/**
	 * Set new progress level with animation from current to a given progress level, with a duration
	 * proportional to the difference between the two levels.
	 * 
	 * @param progress
	 *            progress level. Ignored unless above the current progress.
	 */
	public void setProgressAnimated(int progress) {
		// Only forward moves animate; an equal or lower value does nothing, so use setProgress to
		// go back.
		if (progress > mProgressBar.getProgress()) {
			int progressDifference = progress - mProgressBar.getProgress();

			if (mProgressAnimator != null) {
				mProgressAnimator.cancel();
			}
			// The start value is read from the bar when the call is made, not from any animation
			// still running.
			final ValueAnimator valueAnimator = ValueAnimator.ofInt(mProgressBar.getProgress(), progress);
			mProgressAnimator = valueAnimator;
			// Duration grows linearly, e.g. going from 20 to 50 takes 30 × 200 = 6000 ms.
			valueAnimator.setDuration(progressDifference * DURATION_UNIT_MILLISECONDS);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					Integer value = (Integer) valueAnimator.getAnimatedValue();
					// Each frame goes through setProgress so the label and the bar always show the
					// same value.
					setProgress(value);
				}
			});
			valueAnimator.start();
		}
	}

	/**
	 * Sets the current progress level.
	 * 
	 * @param progress
	 *            progress level
	 */
	public void setProgress(int progress) {
		mProgressLabel.setValue(progress);
		mProgressBar.setProgress(progress);
		invalidate();
	}

}
