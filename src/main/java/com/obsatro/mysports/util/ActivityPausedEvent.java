/*
 * Immutable event carrying whether an activity is paused, fixed at construction.
 */
package com.obsatro.mysports.util;

public class ActivityPausedEvent {

	private boolean mIsPaused;

	public ActivityPausedEvent(boolean isPaused) {
		mIsPaused = isPaused;
	}

	public boolean isPaused() {
		return mIsPaused;
	}
}
