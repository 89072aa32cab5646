/*
 * Shows the progress of golf course downloads to the watch and of QuickGPS (ephemeris) updates,
 * driven by EventBus events handled on the main thread while the fragment is resumed.
 * Connection-state, course-update-state, file-progress and ephemeris events each set the progress
 * bar's status and an upper-cased status line. Course states go through setCourseUpdateStatusView,
 * which first checks the sticky connection event and shows the wake-up message when the watch is
 * disconnected or has no known state. While ephemeris work is running it takes over the display;
 * when it ends, the view falls back to the sticky course-update state. initView caches the views
 * once, and the handlers rely on those fields.
 */
package com.obsatro.mysports.gui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.ble.BleDevice.BleDeviceConnectionState;
import com.obsatro.ble.BleDevice.BleDeviceConnectionStateChanged;
import com.obsatro.ble.device.GolfWatchHandler.GolfWatchCourseUpdateState;
import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.WatchDevice.WatchEphemerisState;
import com.obsatro.ble.device.event.ephemeris.EphemerisProgressEvent;
import com.obsatro.ble.device.event.manifest.ManifestableFileProgressEvent;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.view.CourseUpdateProgressBar;
import com.obsatro.mysports.view.CourseUpdateProgressBar.UpdateStatus;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class CourseUpdateFragment extends BaseFragment {
	private static final String TAG = "CourseUpdateFragment";

	// Viewgroups
	private View mCourseUpdateContainer;
	/**
	 * Shown in place of the course update container only for the UNAUTHORIZED state; every call to
	 * setCourseUpdateStatusView first hides it again.
	 */
	private View mInvalidCredentialsContainer;
	// View objects
	private TextView mTextUpdateProgressStatus;
	private CourseUpdateProgressBar mCourseUpdateProgressBar;

	public static CourseUpdateFragment newInstance() {
		CourseUpdateFragment frag = new CourseUpdateFragment();
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_course_update, null);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause means the handlers below only touch
		// the views while the fragment is in the foreground, after initView has set the fields.
		EventBusHelper.registerStickySafe(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusHelper.unregisterSafe(this);
	}

	public void onEventMainThread(BleDeviceConnectionStateChanged connectionStateChanged) {
		Logger.info(TAG, "Event: connection state changed to : " + connectionStateChanged.newState.name());

		// Only DISCONNECTED and CONNECTING change the display; any other state is only logged, so
		// the last course or ephemeris status stays on screen.
		if (connectionStateChanged.newState == BleDeviceConnectionState.DISCONNECTED) {
			Logger.info(TAG, "state disconnected");

			mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.DISCONNECTED);
			// Upper-casing with a fixed locale gives the same result whatever the device language
			// is.
			mTextUpdateProgressStatus.setText(getResources().getString(R.string.course_update_wake_up_watch)
					.toUpperCase(Locale.UK));
		}
		else if (connectionStateChanged.newState == BleDeviceConnectionState.CONNECTING) {
			Logger.info(TAG, "state connecting");
			mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.CONNECTING_TO_BLE);
			mTextUpdateProgressStatus.setText(getResources()
					.getString(R.string.course_update_connecting_to_watch_title).toUpperCase(Locale.UK));
		}
		else {
			Logger.info(TAG, "state something else");
		}
	}

	/**
	 * Caches the views the event handlers update and sets their typefaces; it runs on every
	 * onCreateView, so the fields always point at the current view hierarchy.
	 */
	private void initView(View view) {
		mCourseUpdateContainer = view.findViewById(R.id.course_update_container);
		mInvalidCredentialsContainer = view.findViewById(R.id.course_update_invalid_credentials_container);

		TextView invalidCredentialsTitle = (TextView) view.findViewById(R.id.invalid_credentials_title);
		invalidCredentialsTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_BOLD));

		TextView invalidCredentialsDesc = (TextView) view.findViewById(R.id.invalid_credentials_description);
		invalidCredentialsDesc.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

		mCourseUpdateProgressBar = (CourseUpdateProgressBar) view.findViewById(R.id.progress_bar);

		mTextUpdateProgressStatus = (TextView) view.findViewById(R.id.txt_course_update_status);
		mTextUpdateProgressStatus.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_BOLD));
	}

	/**
	 * Resets both containers to the course progress view before mapping the state, so moving away
	 * from UNAUTHORIZED restores the normal layout.
	 */
	private void setCourseUpdateStatusView(GolfWatchCourseUpdateState updateState) {
		mCourseUpdateContainer.setVisibility(View.VISIBLE);
		mInvalidCredentialsContainer.setVisibility(View.GONE);

		Logger.info(TAG, "Setting Course update Text for state = "
				+ ((updateState == null) ? "null" : updateState.name()));
		// The latest sticky connection event gates the whole mapping: if none has been posted yet,
		// or it is DISCONNECTED, the wake-up message is shown whatever updateState is.
		BleDeviceConnectionStateChanged changedState = EventBus.getDefault().getStickyEvent(
				BleDeviceConnectionStateChanged.class);
		if ((changedState != null) && (changedState.newState != BleDeviceConnectionState.DISCONNECTED)) {

			// A null or unlisted updateState matches none of these branches, so the bar and text
			// keep their previous values even though the containers were reset.
			if (updateState == GolfWatchCourseUpdateState.NO_UPDATES) {

				mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.NO_NEW_UPDATES);
				mTextUpdateProgressStatus.setText(getResources().getString(R.string.course_update_no_updates)
						.toUpperCase(Locale.UK));
			}
			else if (updateState == GolfWatchCourseUpdateState.UPDATE_COMPLETED) {
				mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.UPDATE_COMPLETED);
				mTextUpdateProgressStatus.setText(getResources().getString(R.string.course_update_completed)
						.toUpperCase(Locale.UK));
			}
			else if (updateState == GolfWatchCourseUpdateState.UPDATING) {
				mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.UPDATING);
				mTextUpdateProgressStatus.setText(getResources()
						.getString(R.string.watch_status_quickgps_item_updating).toUpperCase(Locale.UK));
				// Seeds the bar from the progress stored in SportsWatchData, so a freshly resumed
				// screen shows the current fraction without waiting for the next progress event.
				mCourseUpdateProgressBar.setProgress(SportsWatchData.getGolfCourseUpdateProgress());

			}
			else if (updateState == GolfWatchCourseUpdateState.WAITING_FOR_CONNECTION) {
				mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.WAITING_FOR_CONNECTION);
				mTextUpdateProgressStatus.setText(getResources()
						.getString(R.string.ttworkout_upload_item_waiting_for_connection).toUpperCase(Locale.UK));
			}
			else if (updateState == GolfWatchCourseUpdateState.GENERAL_NETWORK_ERROR) {
				// A general network error is shown exactly like waiting for connection.
				mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.WAITING_FOR_CONNECTION);
				mTextUpdateProgressStatus.setText(getResources()
						.getString(R.string.ttworkout_upload_item_waiting_for_connection).toUpperCase(Locale.UK));
			}
			else if (updateState == GolfWatchCourseUpdateState.UNAUTHORIZED) {
				// Swaps to the invalid credentials panel and leaves the status text as it was,
				// which is what the log line below then reports.
				mCourseUpdateContainer.setVisibility(View.GONE);
				mInvalidCredentialsContainer.setVisibility(View.VISIBLE);
			}
			Logger.info(TAG, "Course update text set to = " + mTextUpdateProgressStatus.getText());
		}
		else {
			mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.DISCONNECTED);
			Logger.info(TAG, "Oops! can't set course update text ble device disconnected");
			mTextUpdateProgressStatus.setText(getResources().getString(R.string.course_update_wake_up_watch)
					.toUpperCase(Locale.UK));
		}
	}

	/**
	 * Each file progress event forces the UPDATING display and then overwrites the stored progress
	 * with the event's own value, so the event value always wins. When the sticky connection is
	 * disconnected, the wake-up text is shown but the progress value is still applied.
	 */
	public void onEventMainThread(ManifestableFileProgressEvent manifestableFileProgressEvent) {
		Logger.info(TAG,
				"Event: ManifestableFileProgressEvent, progress = "
						+ manifestableFileProgressEvent.getProgressObject().getProgress());
		// directly get the progress and do a set
		setCourseUpdateStatusView(GolfWatchCourseUpdateState.UPDATING);
		mCourseUpdateProgressBar.setProgress(manifestableFileProgressEvent.getProgressObject().getProgress());
	}

	public void onEventMainThread(GolfWatchCourseUpdateState updateState) {
		Logger.info(TAG, "Event: GolfWatchCourseUpdateState state = " + updateState.name());
		setCourseUpdateStatusView(updateState);
	}

	public void onEventMainThread(WatchEphemerisState ephemerisState) {
		Logger.info(TAG, "Event: WatchEphemerisState ephemerisState = " + ephemerisState.name());
		// These three ephemeris states count as ongoing QuickGPS work and show the quick GPS text
		// with UPDATING status; any other state hands the display back to the course update state.
		if ((ephemerisState == WatchEphemerisState.UPDATING) || (ephemerisState == WatchEphemerisState.SENDING_TO_WATCH)
				|| (ephemerisState == WatchEphemerisState.WATCH_NOT_UP_TO_DATE)) {
			Logger.info(TAG, "setting ephemeris state to updating");
			mCourseUpdateProgressBar.setUpdateStatus(UpdateStatus.UPDATING);
			mTextUpdateProgressStatus.setText(getResources().getString(R.string.course_update_quick_gps)
					.toUpperCase(Locale.UK));
		}
		else {
			// The sticky course state is null if none has been posted, and
			// setCourseUpdateStatusView then treats it as an unmatched state.
			setCourseUpdateStatusView(EventBus.getDefault().getStickyEvent(GolfWatchCourseUpdateState.class));
		}
	}

	/**
	 * Only the bar value changes; status and text stay as the last ephemeris state event set them.
	 */
	public void onEventMainThread(EphemerisProgressEvent ephemerisProgressEvent) {
		Logger.info(TAG, "Ephemeris progress set to " + ephemerisProgressEvent.getProgress());
		mCourseUpdateProgressBar.setProgress(ephemerisProgressEvent.getProgress());
	}

}
