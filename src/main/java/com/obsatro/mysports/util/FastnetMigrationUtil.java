/*
 * Drives the move of users to the Fastnet app. It routes to the picker, sign-in, home or redirect
 * screens, launches the installed Fastnet app after stopping this app's watch service, and logs
 * each migration step as an analytics event carrying phone and watch details. checkMigrationStatus
 * stores rollout state in shared preferences, taking the golf-only branch while mIsGolfOnlyApp is
 * set. setupFastnetMigrationAction either shows the non-dismissable screen at once or registers a
 * nagger callback. That callback is gated by two static atomic flags set through messageShow,
 * messageDismiss and setContainerVisible.
 */
package com.obsatro.mysports.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.AnswersEventHelper;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.gui.BaseActivity;
import com.obsatro.mysports.gui.FastnetDeviceTypePickerActivity;
import com.obsatro.mysports.gui.FastnetEolSwipeActivity;
import com.obsatro.mysports.gui.FastnetRedirectActivity;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.SignInActivity;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.ws.MySportsWebService;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class to ensure correct logic flows when performing migration of sync.
 */
public class FastnetMigrationUtil {

	private static final String TAG = "FastnetMigrationUtil";

	// Holds the value for checking if dialog is already shown to prevent double dialogs.
	private static AtomicBoolean mIsMessageShown = new AtomicBoolean(false);
	/**
	 * Set through setContainerVisible; while false, the nagger callback skips showing anything.
	 */
	private static AtomicBoolean mIsFragmentVisible = new AtomicBoolean(false);

	/**
	 * Lock held by the nagger callback so that checking and setting mIsMessageShown happen as one
	 * step, and two concurrent callbacks cannot both launch a screen.
	 */
	private static Object mSyncObj = new Object();

	// ---------------------------------------------------
	// Golf-only build: migration to Fastnet is not allowed.
	private static boolean mIsGolfOnlyApp = true;
	// ---------------------------------------------------

	private static final int FASTNET_MIGRATION_NAGGING_PERIOD_DAYS = 3;
	/**
	 * 86,400,000 ms, which fits in an int; dividing a long millisecond difference by it truncates
	 * to whole days.
	 */
	private static final int MILLIS_IN_DAY = 1000 * 60 * 60 * 24;

	// -----------------------------------------------------------------------------------------------------------------------------------

	public static void showDeviceTypePicker(Activity activity) {
		// A null activity is ignored; otherwise the picker opens inside the current task.
		if (activity != null) {
			showDeviceTypePicker(activity, false);
		}
	}

	public static void showDeviceTypePicker(Activity activity, boolean isTopTask) {
		if (activity != null) {
			Logger.debug(TAG, "Fastnet: showDeviceTypePicker. isTopTask: " + isTopTask);

			Intent intent = new Intent(activity, FastnetDeviceTypePickerActivity.class);

			// These flags start the picker in a fresh task and clear the old one, so it becomes
			// the only screen and Back leaves the app instead of returning to the caller.
			if (isTopTask) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			activity.startActivity(intent);
		}
	}

	public static void showGolfPairing(Activity activity) {
		if (activity != null) {
			Logger.debug(TAG, "Fastnet: showGolfPairing");

			// Records golf as the chosen path before navigating, whichever screen follows.
			MySportsSharedPreferences.setFastnetMigrationRolloutGolfSelected(true);

			Intent intent = null;

			// Both the token and its scheme must be stored to count as signed in; if either is
			// null, the user is sent to sign-in.
			if ((MySportsSharedPreferences.getUserAuthorizationToken() != null) &&
				(MySportsSharedPreferences.getUserAuthorizationScheme() != null)) {
				intent = new Intent(activity, HomeActivity.class);
				Logger.debug(TAG, "Fastnet: showGolfPairing tokens present, skipping picker.");

				// Set so that the picker is skipped after pairing successfully.
				intent.putExtra("fnSkipPicker", true);
				// The same extra is set by showRedirectActivity, marking that the navigation came
				// from this class.
				intent.putExtra("fnUtilRedirect", true);
			} else {
				Logger.debug(TAG, "Fastnet: showGolfPairing tokens absent.");
				intent = new Intent(activity, SignInActivity.class);
			}

			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			activity.startActivity(intent);
		}
	}

	public static void showRedirectActivity(Activity activity) {
		if (activity != null) {
			Logger.debug(TAG, "Fastnet: showRedirectActivity");

			// Clears the golf choice, the opposite of showGolfPairing, before opening the redirect
			// screen.
			MySportsSharedPreferences.setFastnetMigrationRolloutGolfSelected(false);

			Intent intent = new Intent(activity, FastnetRedirectActivity.class);
			intent.putExtra("fastnet_redirect_link_golf", true);
			intent.putExtra("fnUtilRedirect", true);

			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			activity.startActivity(intent);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------------------

	public static void startFastnetApp(Activity activity) {
		if (activity != null) {

			Logger.debug(TAG, "Fastnet: startFastnetApp");

			// The installed Fastnet package name comes from MySportsWeb and is used to ask the
			// package manager for its launch intent.
			String fastnetAppInstalledPackageName = MySportsWeb.getInstance().getFastnetPackageNameInstalled();

			Intent fnIntent = activity.getPackageManager().getLaunchIntentForPackage(fastnetAppInstalledPackageName);
			Logger.debug(TAG, "Fastnet: Starting Fastnet App package: " + fastnetAppInstalledPackageName);

			// Logs the start and stops the watch service before launching, so the service is not
			// left running when this app's activities close.
			fabricFnMigrationAppStarted();
			stopServices(activity);

			activity.startActivity(fnIntent);
			// finishAffinity closes this activity and those below it in the task that share its
			// affinity, leaving the Fastnet app in front.
			activity.finishAffinity();
		}

	}

	private static void stopServices(Activity activity) {
		if (activity != null) {
			Logger.debug(TAG, "Fastnet: stopServices");

			// The broadcast asks the running service to shut down and force-disconnect the watch;
			// stopService then stops it through the platform as well.
			Intent intentKill = new Intent("com.obsatro.mysports.kill_service");
			intentKill.putExtra("forceDisconnectOnKill", true);
			activity.sendBroadcast(intentKill);

			Intent stopIntent = new Intent(activity, SportsWatchService.class);
			activity.stopService(stopIntent);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------------------

	public static void checkMigrationStatus(Context context) {

		// With the golf-only flag set, only the golf-selected flag is written; no other rollout
		// flag is touched and no web call is made.
		if (mIsGolfOnlyApp) {
			Logger.debug(TAG, "Fastnet: checking migration status - NOT ALLOWED! Golfer only app...");
			MySportsSharedPreferences.setFastnetMigrationRolloutGolfSelected(true);
		} else {
			MySportsSharedPreferences.setFastnetMigrationRolloutGolfSelected(false);

			boolean migrationActive = false;
			boolean playstoreInstalled = isPlayStoreInstalled(context);

			// Without the Play Store, the rollout is marked inactive and the percentage is never
			// fetched.
			if (!playstoreInstalled) {
				Logger.debug(TAG, "Fastnet: checking migration status, playstore missing");
				MySportsSharedPreferences.setFastnetMigrationRolloutActive(false);
			} else {
				MySportsSharedPreferences.setFastnetMigrationPlaystoreInstalled(playstoreInstalled);

				int migrationPercentage = MySportsWebService.getInstance().getFastnetMigrationPercentage();
				Logger.debug(TAG, "Fastnet after percentage: " + migrationPercentage);

				// Any percentage above zero marks the rollout active; for example, 0 gives false
				// and 10 gives true.
				if (migrationPercentage > 0) {
					migrationActive = true;
				}

				Logger.debug(TAG, "Fastnet: Setting migration values MigrationActive: " + migrationActive);
				MySportsSharedPreferences.setFastnetMigrationRolloutActive(migrationActive);
			}
		}
	}

	private static boolean isPlayStoreInstalled(Context context) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which maps
			// to false.
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------------------

	public static void messageShow() {
		Logger.debug(TAG, "Fastnet: Util.messageShow");
		// This is the flag the nagger callback checks, so a second screen is not launched while
		// one is up.
		mIsMessageShown.set(true);
	}

	public static void messageDismiss() {
		Logger.debug(TAG, "Fastnet: Util.messageDismiss");
		mIsMessageShown.set(false);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------

	public static void fabricFnMigrationNagBanner() {
		fabricLog("Nagged-Banner");
	}

	public static void fabricFnMigrationNagFullScreen() {
		fabricLog("Nagged-FullScreen");
	}

	public static void fabricFnMigrationNagFullScreenEol() {
		fabricLog("Nagged-FullScreenEOL");
	}

	public static void fabricFnMigrationNagCancelled() {
		fabricLog("Cancelled");
	}

	public static void fabricFnMigrationNagRedirected() {
		fabricLog("Redirected");
	}

	public static void fabricFnMigrationSuccess() {
		fabricLog("Success");
	}

	public static void fabricFnMigrationFail(int errorCode) {
		String err;
		// Codes 0 to 6 map to names; any other code falls to Unknown.
		switch (errorCode) {
			case (0):
				err = "Unknown";
				break;
			case (1):
				err = "NoInternet";
				break;
			case (2):
				err = "UploadToWeb";
				break;
			case (3):
				err = "UnknownAppStartedMigration";
				break;
			case (4):
				err = "FileNotCreated";
				break;
			case (5):
				err = "BackPressCancel";
				break;
			case (6):
				err = "FileNotShared";
				break;
			default:
				err = "Unknown";
				break;
		}
		// This takes precedence to all other values, so applying assignment.
		if (errorCode == 101) {
			// 101 first lands in default as Unknown and is renamed here, so it logs
			// "FastnetMigration: Failed. Error: MaxRetries".
			err = "MaxRetries";
		}
		fabricLog("Failed. Error: " + err);
	}

	public static void fabricFnMigrationAppStarted() {
		fabricLog("Started app");
	}

	private static void fabricLog(String migrationEvent) {
		// Every event name gets the prefix; for example, Cancelled becomes "FastnetMigration:
		// Cancelled".
		String eventType = "FastnetMigration: " + migrationEvent;
		Logger.debug(TAG, "Fastnet: fabric event: " + eventType);

		CustomEvent event = new CustomEvent(eventType);
		// Phone model and OS release are joined with a space and attached to every event.
		event.putCustomAttribute("Phone Information", StringHelper.join(android.os.Build.MODEL, " ", android.os.Build.VERSION.RELEASE));
		DeviceInformationObject dio = BleSharedPreferences.getCurrentWatchDeviceInformation();
		// Without stored watch information, a marker attribute is sent instead of the device name
		// and revisions.
		if (dio != null) {
			event.putCustomAttribute("Device name", dio.getWatchDeviceType().name());
			event.putCustomAttribute("HW revision", dio.getHardwareRevision());
			event.putCustomAttribute("SW revision", dio.getSoftwareRevision());
		} else {
			event.putCustomAttribute("DIO not found", "");
		}

		AnswersEventHelper.logEvent(event);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------

	public static boolean isGolfOnlyApp() {
		return mIsGolfOnlyApp;
	}

	public static boolean isGolfWatch() {
		// Starts as NONE, so missing device information counts as not a golf watch.
		WatchDevice.WatchDeviceType deviceType = WatchDevice.WatchDeviceType.NONE;

		if (BleSharedPreferences.getCurrentWatchDeviceInformation() != null) {
			deviceType = BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType();
		}

		// Only the three golf watch types count; a null type read from stored information also
		// gives false.
		return (deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH) ||
			   (deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH_2) ||
			   (deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH_3);
	}

	public static boolean isGolfWatch(DeviceInformationObject dio) {
		WatchDevice.WatchDeviceType deviceType = WatchDevice.WatchDeviceType.NONE;

		boolean isGolf;

		// Falls back to the stored current watch when dio or its type is null.
		if ((dio != null) && (dio.getWatchDeviceType() != null)) {
			deviceType = dio.getWatchDeviceType();
			isGolf = (deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH) ||
					 (deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH_2) ||
					 (deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH_3);

		} else {
			isGolf = isGolfWatch();
		}
		return isGolf;
	}

	public static void setContainerVisible(boolean isVisible) {
		// Written from outside and read under mSyncObj in the nagger callback.
		mIsFragmentVisible.set(isVisible);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------

	public static void setupFastnetMigrationAction(final BaseActivity baseActivity) {

		// Golf watches use the golfer percentage and others use the general one; zero means
		// migration is off for this user.
		final int perc = isGolfWatch() ? MySportsWebService.getInstance().getFastnetGolferMigrationPercentage()
				: MySportsWebService.getInstance().getFastnetMigrationPercentage();
		if (perc == 0) {
			// A zero percentage clears earlier nagging state: the permanent full-screen flag, the
			// discard timestamp and the discard count.
			Logger.debug(TAG, "Fastnet: Resetting values.");
			// reset all values.
			// reset value to show dialog (in case the migration was reverted, and a full screen has been shown)
			MySportsSharedPreferences.setFastnetMigrationFullScreenPermanent(false);
			// reset the discarded message timestamp and count.
			MySportsSharedPreferences.setFastnetMessageDiscardedTimestamp(new Date(0));
			MySportsSharedPreferences.resetFastnetMessageDiscardedCount();
			if (!MySportsWeb.getInstance().isFastnetApplicationInstalled()) {
				// Fastnet app not installed, so the user is no longer treated as migrated.
				Logger.debug(TAG, "Fastnet: FN app not found while resetting.");
				MySportsSharedPreferences.setUserMigratedToFastnet(false);
			}
		}

		// Once the permanent flag is stored, each call shows the non-dismissable screen
		// immediately and no nagger is registered.
		boolean isFullScreenPermanent = MySportsSharedPreferences.getFastnetMigrationFullScreenPermanent();

		if (isFullScreenPermanent) {
			showFastnetMigrationFullDontAllowExit(baseActivity);
		} else {
			// Registers a callback with MySportsWeb, which decides when showMessage runs; the
			// screen launches below go through runOnUiThread, so they work from any thread.
			MySportsWeb.getInstance().setFastnetMigrationNagger(new MySportsWeb.IFastnetMigrationNagger() {

				@Override
				public void showMessage() {
					// Checks run in order: the container is visible, no message is already shown,
					// then Fastnet is not installed and an activity is present.
					synchronized (mSyncObj) {
						if (mIsFragmentVisible.get() == false) {
							Logger.debug(TAG, "Fastnet: fragment not visible. Skipping.");
						}
						// Cancel showing message if message is already shown.
						else if (mIsMessageShown.get()) {
							Logger.debug(TAG, "Fastnet: showing message already...");
						}
						// Cancel showing message if FN is installed, or the base activity is null.
						else if (!MySportsWeb.getInstance().isFastnetApplicationInstalled() && (baseActivity != null)) {
							// This percentage comes from MySportsWeb, not from the web service
							// value chosen above.
							int percentage = MySportsWeb.getInstance().getMigrationPercentage();
							Logger.debug(TAG, "Fastnet: showing message...checking banner pause and show count. Perc: "
											  + percentage);

							// Computed before branching but only used when the percentage is under
							// 100.
							boolean dismissablePauseExpired = timeConditionsToShowDismissableFulfilled();

							// NON DISMISSABLE checks. If percentage is 100 or more, then make non-dismissable.
							if (percentage >= 100) {
								Logger.debug(TAG, "Fastnet: showing NON DISMISSABLE message...");

								if (!mIsMessageShown.get()) {
									// Mark the full-screen message as permanent.
									MySportsSharedPreferences.setFastnetMigrationFullScreenPermanent(true);
									// show full screen message.
									FastnetMigrationUtil.messageShow();
									// The permanent flag stored just above makes later
									// setupFastnetMigrationAction calls show this screen directly
									// instead of waiting for the nagger.
									FastnetMigrationUtil.showFastnetMigrationFullDontAllowExit(baseActivity);
								}
							} else if (dismissablePauseExpired) {
								Logger.debug(TAG, "Fastnet: banner pause expired: show full screen dismissible.");
								if (!mIsMessageShown.get()) {
									// Show full screen message once the nagging pause has expired.
									FastnetMigrationUtil.messageShow();
									FastnetMigrationUtil.showFastnetMigrationFullAllowExit(baseActivity);
									// Storing the current time as the discard time restarts the
									// pause, so the next dismissable screen waits another three
									// days.
									Logger.debug(TAG, "Fastnet: setting new timestamp. ");
									// setting new timestamp.
									MySportsSharedPreferences.setFastnetMessageDiscardedTimestamp(Calendar.getInstance().getTime());
								}
							}
						} else {
							Logger.debug(TAG,
									"Fastnet: showing message cancelled, FN is installed, or the base activity is null");
							// Clears a leftover shown flag when Fastnet is installed or there is
							// no activity.
							if (mIsMessageShown.get()) {
								FastnetMigrationUtil.messageDismiss();
							}
						}
					}
				}
			});
		}
	}

	private static boolean timeConditionsToShowDismissableFulfilled() {
		long lastDiscardedTimestamp = MySportsSharedPreferences.getFastnetMessageDiscardedTimestamp();
		// Elapsed ms since the stored discard time; whole days come from integer division, so 2.5
		// days (216,000,000 ms) gives 2, which is not expired, while 259,200,000 ms gives 3, which
		// is expired.
		long timeDiff = new Date().getTime() - lastDiscardedTimestamp;

		long bannerShownTimeDiffDays = timeDiff / MILLIS_IN_DAY;

		boolean pauseExpired = false;
		if (bannerShownTimeDiffDays >= FASTNET_MIGRATION_NAGGING_PERIOD_DAYS) {
			pauseExpired = true;
		}

		Logger.debug(TAG, "Fastnet: timestamp found: " + lastDiscardedTimestamp);
		Logger.debug(TAG, "Fastnet: time left: " + timeDiff + "ms, In days: " + bannerShownTimeDiffDays);
		Logger.debug(TAG, "Fastnet: bannerTimeDiff: " + bannerShownTimeDiffDays + " bannerPauseExpired: " + pauseExpired);

		// Only a positive timestamp is formatted as a date for the log.
		if (lastDiscardedTimestamp > 0) {
			Date dt = new Date(lastDiscardedTimestamp);
			Logger.debug(TAG, "Fastnet: date found: " + dt.toString());
		}

		return pauseExpired;
	}

	private static void showFastnetMigrationFullAllowExit(final BaseActivity baseActivity) {

		if (baseActivity == null) {
			Logger.info(TAG, "Fastnet: base activity null. Skipping.");
			// Nothing was launched, so the shown flag is cleared and later attempts are not
			// blocked.
			messageDismiss();
		} else {
			baseActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fabricFnMigrationNagFullScreen();

					Intent intent = new Intent(baseActivity, FastnetEolSwipeActivity.class);
					baseActivity.startActivity(intent);
				}
			});
		}
	}

	private static void showFastnetMigrationFullDontAllowExit(final BaseActivity baseActivity) {

		if (baseActivity == null) {
			Logger.info(TAG, "Fastnet: base activity null. Skipping.");
			messageDismiss();
		} else {

			baseActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fabricFnMigrationNagFullScreenEol();
					Logger.debug(TAG, "Fastnet: finish and redirect");

					Intent intent = new Intent(baseActivity, FastnetEolSwipeActivity.class);
					// Same screen as the dismissable path, but with is_modal set.
					intent.putExtra("is_modal", true);

					baseActivity.startActivity(intent);
					// Finishing the calling activity removes it from the back stack behind the
					// modal screen.
					baseActivity.finish();
				}
			});
		}
	}

}
