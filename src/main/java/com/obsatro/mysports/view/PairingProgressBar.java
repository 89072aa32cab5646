/*
 * Drives a pairing indicator through four states. Tap to connect and ready to go show a still
 * ready ring with a bluetooth or check icon. Searching spins the large spinner with the bluetooth
 * icon, and connecting only swaps the icon to a replaceable drawable. setInitialState starts at
 * tap to connect.
 */
package com.obsatro.mysports.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.StateProgressBar;
import com.obsatro.mysports.viewkit.R;

public class PairingProgressBar extends StateProgressBar {

	public enum PairingState {
		TAP_TO_CONNECT,
		SEARCHING,
		CONNECTING,
		READY_TO_GO,
	}

	ImageView icon;
	Drawable mConnectingDrawable;


	public PairingProgressBar(Context context) {
		super(context);
		// Each constructor loads the default connecting icon after super returns;
		// setConnectingDrawable can replace it later.
		mConnectingDrawable = getResources().getDrawable(R.drawable.ic_connect);
	}

	public PairingProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mConnectingDrawable = getResources().getDrawable(R.drawable.ic_connect);
	}

	public PairingProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mConnectingDrawable = getResources().getDrawable(R.drawable.ic_connect);
	}

	@Override
	protected void initAdditionalViews(Context context) {
		icon = new ImageView(context);
		icon.setId(R.id.pairing_progress_bar_icon);
		RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(icon, imageLayout);
	}

	public void setState(PairingState pairingState) {
		// A null state throws NullPointerException from the switch.
		switch (pairingState) {
		case TAP_TO_CONNECT:
			tapToConnect();
			break;
		case SEARCHING:
			searching();
			break;
		case CONNECTING:
			connecting();
			break;
		case READY_TO_GO:
			readyToGo();
			break;
		}
	}

	private void tapToConnect() {
		// setState can be called in any order, so rotation left running by searching is stopped
		// here.
		stopRotation();
		setProgressBarDrawable(R.drawable.graphic_circle_ready);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_large));
	}

	private void searching() {
		setProgressBarDrawable(R.drawable.spinner_large);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_large));
		startRotation();
	}

	private void connecting() {
		// The ring drawable and rotation stay as the previous state left them. For example, after
		// searching the spinner keeps turning with the connecting icon on it.
		icon.setImageDrawable(mConnectingDrawable);
	}

	private void readyToGo() {
		stopRotation();
		setProgressBarDrawable(R.drawable.graphic_circle_ready);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_large));
	}

	@Override
	protected void setInitialState() {
		setState(PairingState.TAP_TO_CONNECT);
	}

	public void setConnectingDrawable(Drawable drawable) {
		// Takes effect on the next connecting call; an icon already on screen is not changed.
		mConnectingDrawable = drawable;
	}
}
