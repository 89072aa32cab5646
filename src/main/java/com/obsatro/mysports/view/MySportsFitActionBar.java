/*
 * Extends the kit action bar with one watch status icon. initLayout creates the icon, but the icon
 * only appears once showWatchStatusIcon puts it in the right container. The setters pass state,
 * type and click listener to that icon, so they rely on initLayout having run.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obsatro.fitui.view.WatchStatusIcon;
import com.obsatro.fitui.view.actionbar.FitActionBar;
import com.obsatro.mysports.viewkit.R;

/**
 * A MySports extension / specialization for the kit's FitActionBar functionality.
 *
 */
public class MySportsFitActionBar extends FitActionBar {

	private WatchStatusIcon mWatchStatusIcon;


	public MySportsFitActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MySportsFitActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySportsFitActionBar(Context context) {
		super(context);
	}

	@Override
	protected void initLayout() {
		super.initLayout();

		// The icon is built after the base layout and kept in a field until showWatchStatusIcon
		// places it.
		initWatchStatusIcon();
	}

	private void initWatchStatusIcon() {
		mWatchStatusIcon = new WatchStatusIcon(getContext());
		mWatchStatusIcon.setId(R.id.actionbar_watch_status_icon);
	}

	public void showWatchStatusIcon() {
		// Clearing first empties the right container, so only the watch icon is left in it
		// afterwards.
		clearRightContainer();
		addToRightContainer(mWatchStatusIcon);
	}

	public void setWatchStatus(WatchStatusIcon.WatchStatusIconState state) {
		// Works whether or not the icon is shown yet, since the field holds the same instance.
		mWatchStatusIcon.setState(state);
	}

	public void setWatchType(WatchStatusIcon.WatchStatusIconType type) {
		mWatchStatusIcon.setType(type);
	}

	public void setWatchStatusIconClickListener(View.OnClickListener onClickListener) {
		mWatchStatusIcon.setOnClickListener(onClickListener);
	}

}
