/*
 * Shows a rotating spinner with a centred icon that depends on what is loading.
 * initAdditionalViews sets the spinner drawable, adds the icon view and starts rotation. setState
 * then swaps the icon through setImage, and setInitialState shows the account icon. start and stop
 * pair rotation with visibility.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.StateProgressBar;
import com.obsatro.mysports.viewkit.R;

public class LoadingProgressBar extends StateProgressBar {

	public enum LoadingState {
		ACTIVITY_RUN,
		ACTIVITY_SWIM,
		ACTIVITY_CYCLE,
		ACTIVITY_TREADMILL,
		ACTIVITY_FREESTYLE,
		ACTIVITY_GYM,
		ACTIVITY_VELO,
		ACTIVITY_TRAIL_RUNNING,
		ACTIVITY_SKIING,
		ACTIVITY_SNOWBOARDING,
		ACTIVITY_HIKE,
		USER_ACCOUNT,
		GOAL_SETTINGS,
	}

	ImageView mImageView;


	public LoadingProgressBar(Context context) {
		super(context);
	}

	public LoadingProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initAdditionalViews(Context context) {
		setProgressBarDrawable(R.drawable.spinner_large);

		mImageView = new ImageView(context);
		mImageView.setId(R.id.loading_progress_bar_icon);
		RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mImageView, imageLayout);

		// Rotation begins as soon as the views are built, so the spinner is already turning before
		// start is ever called.
		startRotation();
	}

	public void setState(LoadingState state) {
		// Each handled constant maps to one drawable; a null state throws NullPointerException
		// from the switch.
		switch (state) {
			case ACTIVITY_RUN:
				setImage(R.drawable.ic_spinner_run);
				break;
			case ACTIVITY_SWIM:
				setImage(R.drawable.ic_spinner_swim);
				break;
			case ACTIVITY_CYCLE:
				setImage(R.drawable.ic_spinner_cycle);
				break;
			case ACTIVITY_TREADMILL:
				setImage(R.drawable.ic_spinner_treadmill);
				break;
			case ACTIVITY_FREESTYLE:
				setImage(R.drawable.ic_spinner_freestyle);
				break;
			case USER_ACCOUNT:
				setImage(R.drawable.ic_spinner_account);
				break;
			case ACTIVITY_GYM:
				setImage(R.drawable.ic_spinner_gym);
				break;
			case ACTIVITY_VELO:
				// VELO is shown with the indoor cycling icon, distinct from the CYCLE icon.
				setImage(R.drawable.ic_spinner_indoor_cycling);
				break;
			case ACTIVITY_TRAIL_RUNNING:
				setImage(R.drawable.ic_spinner_trail_run);
				break;
			case ACTIVITY_SKIING:
				setImage(R.drawable.ic_spinner_ski);
				break;
			case ACTIVITY_SNOWBOARDING:
				setImage(R.drawable.ic_spinner_snowboard);
				break;
			case GOAL_SETTINGS:
				setImage(R.drawable.ic_spinner_goals);
				break;
		}
	}

	@Override
	protected void setInitialState() {
		// This reaches setImage, so it needs mImageView, which is only set in initAdditionalViews.
		setState(LoadingState.USER_ACCOUNT);
	}

	private void setImage(int image) {
		// Dereferences mImageView, so setState called before initAdditionalViews fails with a
		// NullPointerException.
		mImageView.setImageDrawable(getResources().getDrawable(image));
	}

	public void stop() {
		// Hides the view first, then halts rotation. start does the reverse, so the spinner is
		// turning by the time it becomes visible.
		setVisibility(View.GONE);
		stopRotation();
	}

	public void start() {
		startRotation();
		setVisibility(View.VISIBLE);
	}
}
