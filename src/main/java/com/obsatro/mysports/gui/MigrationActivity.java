/*
 * Runs a migration screen that moves this app's user and watch data to the calling app, and
 * returns the result through the activity result. A background ProgressThread drives the whole
 * flow and fills the progress bar in three phases: 0–20 while it checks the caller and
 * connectivity, 20–60 while data comes from the watch, and 60–100 while it goes to the server. On
 * success the data is written as JSON to a private file and handed back as a content URI with read
 * permission. On failure or back press the result is RESULT_CANCELED, with an error code under
 * MIGRATION_EXTRA_BUNDLE. mProgressValue is shared between the thread and the UI updates posted
 * through mHandler.
 */
package com.obsatro.mysports.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.mysports.R;
import com.obsatro.mysports.model.MigrationToFastnetModel;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.Logger;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.security.Crypto;
import com.obsatro.ws.model.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MigrationActivity extends FragmentActivity {

	/**
	 * Only callers whose package equals one of these seven ids may run the migration;
	 * checkIsFnCaller compares against them.
	 */
	private static final String SPORTSAPP_PERSONAL_BUNDLE_ID = "com.obsatro.sportsapp.personal";

	private static final String SPORTS_BETA_BUNDLE_ID = "com.obsatro.Sports.beta";

	private static final String SPORTS_DEVELOP_BUNDLE_ID = "com.obsatro.Sports.develop";

    private static final String SPORTS_PERSONAL_BUNDLE_ID = "com.obsatro.Sports.personal";

	private static final String SPORTS_PRODUCT_BUNDLE_ID = "com.obsatro.Sports";

	/**
	 * Key value to pass error number during migration.
	 */
	private static final String MIGRATION_EXTRA_BUNDLE = "com.obsatro.mysports.migrationExtra";

	/**
	 * Action of the result intent; the same intent carries either the file URI or an error code.
	 */
	private static final String ACTION_RETURN_MIGRATION_FILE = "com.obsatro.mysports.ACTION_RETURN_FILE";

	private static final String SPORTSAPP_DEVELOP_BUNDLE_ID = "com.obsatro.sportsapp.develop";

	private static final String SPORTSAPP_BETA_BUNDLE_ID = "com.obsatro.sportsapp.beta";

	private static final String TAG = "MigrationActivity";

	/**
	 * Migration constants
	 */
	private static final int MIN_TRANSFER_FROM_WATCH_PROGRESS = 20;
	/**
	 * The phase bounds split the bar as 0–20, 20–60 and 60–100. The server phase starts where the
	 * watch phase ends, so the phases join without a gap.
	 */
	private static final int MAX_TRANSFER_FROM_WATCH_PROGRESS = 60;
	private static final int MIN_TRANSFER_TO_SERVER_PROGRESS = MAX_TRANSFER_FROM_WATCH_PROGRESS;
	private static final int MAX_PROGRESS = 100;

	public static final String MIGRATION_FILE_DIR = "migration";
	public static final String MIGRATION_FILE_NAME = "fastnet.txt";

	/**
	 * Error codes placed in the result extra. The MigrationError annotation restricts the
	 * parameter of handleMigrationError to exactly these seven values.
	 */
	public static final @MigrationError int UNKNOWN_ERROR = 0;
	public static final @MigrationError int NO_INTERNET_ERROR = 1;
	public static final @MigrationError int UPLOAD_TO_WEB_FAILED_ERROR = 2;
	public static final @MigrationError int UNKNOWN_APP_STARTED_MIGRATION_ERROR = 3;
	public static final @MigrationError int MIGRATION_FILE_NOT_CREATED_ERROR = 4;
	public static final @MigrationError int MIGRATION_BACK_PRESS_CANCEL_ERROR = 5;
	public static final @MigrationError int MIGRATION_FILE_NOT_SHARED_ERROR = 6;

	private ProgressThread mThread;

	/**
	 * Current bar value, 0 to MAX_PROGRESS. It is written by the progress thread in postProgress
	 * and read on the UI thread. Because of the checks in postProgress it never decreases.
	 */
	private int mProgressValue;

	private ProgressBar mProgress;

	private Intent mResultIntent;

	/**
	 * Built with the activity, so posted runnables run on the thread that created it, where the
	 * ProgressBar may be touched.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_migration);
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		TextView title = (TextView) findViewById(R.id.migration_title);
		title.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOLD));
		title.setIncludeFontPadding(false);
		TextView message = (TextView) findViewById(R.id.migration_message);
		message.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOOK));
		message.setIncludeFontPadding(false);
		TextView warning = (TextView) findViewById(R.id.migration_warning);
		warning.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_BOOK));
		warning.setIncludeFontPadding(false);
		// Starting the thread is the only thing that begins the migration. Every later step,
		// including setting the result and finishing, happens from it.
		mThread = new ProgressThread();
		mThread.start();
		// A single result intent is kept for the whole run. Whichever path ends the activity adds
		// its extras to it before calling setResult.
		mResultIntent = new Intent(ACTION_RETURN_MIGRATION_FILE);
	}

	@Override
	public void onBackPressed() {
		// The thread is stopped first, so its loops end and it does not send a success result
		// after the cancel below.
		if (mThread != null) {
			mThread.stopProgress();
		}
		mResultIntent.putExtra(MIGRATION_EXTRA_BUNDLE, MIGRATION_BACK_PRESS_CANCEL_ERROR);
		setResult(RESULT_CANCELED, mResultIntent);
		super.onBackPressed();
	}

	/**
	 * Method to handle result of migration when error has occured.
	 * @param errorNumber Error id.
	 */
	private void handleMigrationError(@MigrationError final int errorNumber) {
		mResultIntent.putExtra(MIGRATION_EXTRA_BUNDLE, errorNumber);
		setResult(RESULT_CANCELED, mResultIntent);
		FastnetMigrationUtil.fabricFnMigrationFail(errorNumber);
		finish();
	}

	private void sendResultUriToFN() {
        // A file is needed before a URI can be built. If the file is missing the error is
        // MIGRATION_FILE_NOT_CREATED_ERROR; if the file exists but can't be shared it is
        // MIGRATION_FILE_NOT_SHARED_ERROR.
        String json = createFnJson();
        File file = saveFastnetDataToFile(json);

        if (file != null) {

            Uri uri = null;
            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for this FileProvider authority. uri then stays null and leads
                // to the "not shared" error.
                uri = FileProvider.getUriForFile(this, "com.obsatro.mysports.fileprovider", file);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "The migration file can't be shared: ");
            }

            if (uri != null) {
                Logger.info(TAG, "send migration result");
                // The migration-started flag is saved only on this success path, before the result
                // is returned.
                MySportsSharedPreferences.setMigrationStarted(true);
                // Lets the receiving app read the content URI without holding a permission of its
                // own.
                mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mResultIntent.setDataAndType(uri, getContentResolver().getType(uri));
                setResult(RESULT_OK, mResultIntent);
                finish();
            } else {
                handleMigrationError(MIGRATION_FILE_NOT_SHARED_ERROR);
            }
        } else {
            handleMigrationError(MIGRATION_FILE_NOT_CREATED_ERROR);

        }
	}

	private boolean checkIfGolfUser() {
		// True if either named file exists according to PathUtil; the result goes into the JSON as
		// the golf flag.
		return PathUtil.fileExists(this, "scorecards") || PathUtil.fileExists(this, "golf_rounds");
	}

	private boolean checkIsFnCaller() {
		// getCallingPackage is non-null only when the activity was started for a result. A plain
		// start therefore fails every comparison and ends in UNKNOWN_APP_STARTED_MIGRATION_ERROR.
		final String callingPackage = getCallingPackage();
		return SPORTSAPP_PERSONAL_BUNDLE_ID.equals(callingPackage)
				|| SPORTSAPP_DEVELOP_BUNDLE_ID.equals(callingPackage)
				|| SPORTSAPP_BETA_BUNDLE_ID.equals(callingPackage)
				|| SPORTS_DEVELOP_BUNDLE_ID.equals(callingPackage)
				|| SPORTS_BETA_BUNDLE_ID.equals(callingPackage)
				|| SPORTS_PERSONAL_BUNDLE_ID.equals(callingPackage)
				|| SPORTS_PRODUCT_BUNDLE_ID.equals(callingPackage);
	}

	private class ProgressThread extends Thread {

		private static final int SLEEP_TIME_IN_MILIS = 200;

		private static final int DELAYED_SLEEP_TIME_IN_MILIS = 500;

		private static final int PROGRESS_STEP_OF_TWO = 2;

        private static final int PROGRESS_STEP_OF_FIVE = 5;

		/**
		 * Volatile so that a stopProgress call from the UI thread is seen by the loops running on
		 * this thread.
		 */
		private volatile boolean mIsAlive = true;

		void stopProgress() {
			mIsAlive = false;
		}

		@Override
		public void run() {
			//0-20% progress while check for Fastnet and Internet connectivity
			while (mProgressValue < MIN_TRANSFER_FROM_WATCH_PROGRESS && mIsAlive) {
				// Steps of 2 every 200 ms, so reaching 20 takes ten passes, about two seconds.
				postProgress(mProgressValue + PROGRESS_STEP_OF_TWO, MIN_TRANSFER_FROM_WATCH_PROGRESS, SLEEP_TIME_IN_MILIS);
			}
			if (!checkIsFnCaller()){
				handleMigrationError(UNKNOWN_APP_STARTED_MIGRATION_ERROR);
				return;
			}

			if (!NetworkUtil.checkConnectivity(MigrationActivity.this)){
				handleMigrationError(NO_INTERNET_ERROR);
				return;
			}
			//20-60% progress while data downloading from watch
			while (mProgressValue < MAX_TRANSFER_FROM_WATCH_PROGRESS && mIsAlive) {
					// Once the watch transfer is complete the bar runs to 60 in steps of 5 every
					// 200 ms. Until then it follows the transfer count and is polled every 500 ms.
					if (SportsWatchData.isTransferFromWatchComplete()) {
						postProgress(mProgressValue + PROGRESS_STEP_OF_FIVE, MAX_TRANSFER_FROM_WATCH_PROGRESS, SLEEP_TIME_IN_MILIS);
					} else {
						postProgress(getWatchTransferProgress(), MAX_TRANSFER_FROM_WATCH_PROGRESS, DELAYED_SLEEP_TIME_IN_MILIS);
					}
			}
			if (!NetworkUtil.checkConnectivity(MigrationActivity.this)){
				handleMigrationError(NO_INTERNET_ERROR);
				return;
			}
			//60-100% progress while uploading to web
			while (mProgressValue < MAX_PROGRESS && mIsAlive) {
				if (SportsWatchData.isTransferToServerComplete()) {
					postProgress(mProgressValue + PROGRESS_STEP_OF_FIVE, MAX_PROGRESS, SLEEP_TIME_IN_MILIS);
				} else {
					postProgress(getWebProgress(), MAX_PROGRESS, DELAYED_SLEEP_TIME_IN_MILIS);
				}
                // Checked after every step, so a server-side error ends the run even if the bar is
                // still below 100.
                if (MySportsWeb.getInstance().isWebTransferError()) {
                    handleMigrationError(UPLOAD_TO_WEB_FAILED_ERROR);
                    return;
                }
			}
			// Reached only after the bar hits 100, or after the loops end early. A run ended by
			// back press stops here without sending a result.
			if (!mIsAlive) {
				return;
			}
			sendResultUriToFN();
		}
	}

	/**
	 * Sleeps first, which sets the pace of the loops. It then clamps: any value above
	 * maxProgressValue becomes that maximum, and any value not above the current one is ignored.
	 * Example: current 58, value 63, max 60 gives 60; current 40, value 32 keeps 40. An interrupt
	 * skips the update, but the current value is still posted to the bar.
	 */
	private void postProgress(final int progressValue, final int maxProgressValue, final int sleepTime) {
		try {
			Thread.sleep(sleepTime);
			if(progressValue > maxProgressValue) {
				mProgressValue = maxProgressValue;
			} else if(progressValue > mProgressValue){
				mProgressValue = progressValue;
			}
		} catch (InterruptedException e) {
			Logger.exception(e);
		}
		mHandler.post(new Runnable() {
			public void run() {
				mProgress.setProgress(mProgressValue);
			}
		});
	}

	/**
	 * Writes the JSON to files/migration/fastnet.txt in the app's private storage. A new
	 * FileWriter replaces any earlier content. Returns null when the directory can't be made or
	 * writing throws, and the writer is closed on every path that opened it.
	 */
	private File saveFastnetDataToFile(final String jsonString) {
		FileWriter writer = null;
		try {
			File migrationDirectory = new File(getFilesDir(), MIGRATION_FILE_DIR);
			File fnDataFile = new File(migrationDirectory, MIGRATION_FILE_NAME);
			if (!migrationDirectory.isDirectory()) {
				Logger.info(TAG, "migration directory doesnt exist");
				boolean directoryCreated = migrationDirectory.mkdirs();
				Logger.info(TAG, "migration directory created: "+ directoryCreated);
				if (!directoryCreated) {
					return null;
				}
			} else {
				Logger.info(TAG, "migration directory already exist");
			}
			writer = new FileWriter(fnDataFile);
			writer.write(jsonString);
			return fnDataFile;
		} catch (FileNotFoundException e) {
			Logger.exception(e);
		} catch (IOException e) {
			Logger.exception(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Logger.exception(e);
				}
			}
		}
		return null;
	}

	/**
	 * Each value goes through Crypto.encryptAesCbc before it is put into the model. Values that
	 * are null in preferences stay null, while the watch type, the watch token text and the golf
	 * flag are always passed through the call.
	 */
	private String createFnJson() {
        String userAuthorizationToken = MySportsSharedPreferences.getUserAuthorizationToken();
        if (userAuthorizationToken != null) {
            userAuthorizationToken = Crypto.encryptAesCbc(userAuthorizationToken);
        }

        String userEmail = MySportsSharedPreferences.getUserEmail();
        // When no email is stored directly, the email of the saved User is used instead, if there
        // is one.
        if (userEmail != null) {
            userEmail = Crypto.encryptAesCbc(userEmail);
        } else {
            User user = MySportsSharedPreferences.getUser();
            if (user != null) {
                userEmail = user.getEmail();
                if (userEmail != null) {
                    userEmail = Crypto.encryptAesCbc(userEmail);
                }
            }
        }

        String userAuthorizationScheme = MySportsSharedPreferences.getUserAuthorizationScheme();
        String deviceType = Crypto.encryptAesCbc(BleSharedPreferences.getCurrentWatchType().name());
        if (userAuthorizationScheme != null) {
            userAuthorizationScheme = Crypto.encryptAesCbc(userAuthorizationScheme);
        }

        String watchAddress = BleSharedPreferences.getCurrentWatchAddress();
        if (watchAddress != null) {
            watchAddress = Crypto.encryptAesCbc(watchAddress);
        }
        String watchAuthToken = Crypto.encryptAesCbc(String.valueOf(BleSharedPreferences.getCurrentWatchAuthToken()));

        String serialNumber = BleSharedPreferences.getCurrentWatchSerialNumber();
        if (serialNumber != null) {
            serialNumber = Crypto.encryptAesCbc(serialNumber);
        }

        String deviceInfo = null;
        DeviceInformationObject informationObject = BleSharedPreferences.getCurrentWatchDeviceInformation();
        if (informationObject != null) {
            deviceInfo = Crypto.encryptAesCbc(informationObject.toJsonString());
        }

        String isGoldUser = Crypto.encryptAesCbc(String.valueOf(checkIfGolfUser()));

        return new MigrationToFastnetModel.Builder()
                .setUserAuthorisationToken(userAuthorizationToken)
                .setUserAuthorisationScheme(userAuthorizationScheme)
                .setUserEmail(userEmail)
                .setWatchAdress(watchAddress)
                .setWatchAuthorisationToken(watchAuthToken)
                .setDeviceBluetoothType(deviceType)
                .setDeviceSn(serialNumber)
                .setIsGolfUser(isGoldUser)
                .setDeviceInfo(deviceInfo)
                .build()
                .toJson();
	}

	/**
	 * Maps the count of items sent to the server onto the 60–100 part of the bar.
	 */
	private int getWebProgress() {
		return getTransferProgress(SportsWatchData.getCurrentTransferToServer(),
				MIN_TRANSFER_TO_SERVER_PROGRESS, MAX_PROGRESS, mProgressValue);
	}

	/**
	 * Maps the count of items taken from the watch onto the 20–60 part of the bar.
	 */
	private int getWatchTransferProgress() {
		return getTransferProgress(SportsWatchData.getCurrentTransferFromWatch(),
				MIN_TRANSFER_FROM_WATCH_PROGRESS, MAX_TRANSFER_FROM_WATCH_PROGRESS, mProgressValue);
	}

	private boolean isDeviceSupportTracking() {
		WatchDevice.WatchDeviceType watchDeviceType;
		// With no saved device information this returns true, so step buckets are counted in the
		// total.
		if (BleSharedPreferences.getCurrentWatchDeviceInformation() != null){
			watchDeviceType = BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType();
			return watchDeviceType.supportsTracking();
		}
		return true;
	}

	/**
	 * Scales currentIndex out of the item total onto minProgress..maxProgress. Within one item's
	 * slice it creeps up by one per call. Example: min 20, max 60, total 10, index 3 gives result
	 * 32 and next 36. With current 33 it returns 34; with 36 it returns 36; with 25 it returns 32.
	 * With 40 it also returns 32, which postProgress ignores.
	 */
	private int getTransferProgress(int currentIndex, int minProgress, int maxProgress, int currentProgressValue) {
		int deviceTransferCount ;
		if (isDeviceSupportTracking()) {
			deviceTransferCount = SportsWatchData.getWorkoutListInitialCount() + SportsWatchData.getStepBucketListInitialCount();
		} else{
			deviceTransferCount = SportsWatchData.getWorkoutListInitialCount();
		}
		if (deviceTransferCount > 0) {
			int result = Math.round(minProgress + ((float) currentIndex / deviceTransferCount) * (maxProgress - minProgress));
			int next = Math.round(minProgress + ((float) (currentIndex + 1) / deviceTransferCount) * (maxProgress - minProgress));
			if (result <= currentProgressValue && currentProgressValue < next) {
				return currentProgressValue+1;
			} else if (currentProgressValue == next){
				return next;
			} else {
				return result;
			}
		} else {
			// With nothing to transfer the phase jumps straight to its end.
			return maxProgress;
		}
	}

	/**
	 * Source-retention IntDef: only lint checks it, and it leaves nothing at runtime.
	 */
	@IntDef({MIGRATION_FILE_NOT_CREATED_ERROR, UNKNOWN_APP_STARTED_MIGRATION_ERROR, NO_INTERNET_ERROR, UPLOAD_TO_WEB_FAILED_ERROR, MIGRATION_BACK_PRESS_CANCEL_ERROR, UNKNOWN_ERROR, MIGRATION_FILE_NOT_SHARED_ERROR})
	@Retention(RetentionPolicy.SOURCE)
	public @interface MigrationError {}
}
