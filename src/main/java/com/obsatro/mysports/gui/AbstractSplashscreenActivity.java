/*
 * Shows a splash layout, starts crash reporting when allowed, and logs an "AppStarted" analytics
 * event with device and app details. Each resume schedules a check 2 seconds later. If the device
 * supports BLE, the check calls the subclass's `onBleAvailable`; otherwise it shows a dialog that
 * quits. Pausing cancels the pending check. `startHomeActivity` opens the home screen (starting
 * the watch service first) when both a user token and scheme are stored, otherwise the golf intro,
 * and then closes the splash. The menu callbacks do nothing.
 */
package com.obsatro.mysports.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.mysports.BuildConfig;
import com.obsatro.mysports.R;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.util.MySportsSharedPreferences;

import io.fabric.sdk.android.Fabric;

/**
 * Base Activity class which shows the splash screen for a short delay before continuing
 */
public abstract class AbstractSplashscreenActivity extends BaseActivity {

    protected static final String TAG = "SplashscreenActivity";

    /**
     * The delay is in milliseconds, so the splash shows for 2 seconds on each resume.
     */
    protected static final int SCREENSHOT_DELAY = 2000;

    /**
     * Created during construction, so it posts to the looper of the thread that creates the
     * activity.
     */
    private Handler mDelayHandler = new Handler();
    /**
     * Reset to zero on every `onCreate`.
     */
    protected int mRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startCrashlytics();

        // This runs on every creation of the activity, so each one logs a new event.
        CustomEvent customEvent = new CustomEvent("AppStarted");
        customEvent.putCustomAttribute("Device Brand", Build.BRAND);
        customEvent.putCustomAttribute("Device Name", Build.DEVICE);
        customEvent.putCustomAttribute("Android Version", Build.VERSION.SDK_INT);
        customEvent.putCustomAttribute("App Version Name", BuildConfig.VERSION_NAME);
        customEvent.putCustomAttribute("App Version Code", BuildConfig.VERSION_CODE);
        customEvent.putCustomAttribute("App Build Type", BuildConfig.BUILD_TYPE);
        customEvent.putCustomAttribute("App Flavor", BuildConfig.FLAVOR);
        Answers.getInstance().logCustom(customEvent);

        // Starts again from zero each time the activity is created.
        mRetry = 0;
    }

    protected abstract void onBleAvailable();

    @Override
    protected void onResume() {
        // Each resume reschedules the full delay, so coming back restarts the 2-second wait.
        super.onResume();

        /*
         * Delay the (next) activity a little so the splash screen
         * is shown first.
         */
        mDelayHandler.postDelayed(mAfterSplashScreenRunnable, SCREENSHOT_DELAY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending check, so leaving the splash within 2 seconds stops the next step from
        // running.
        mDelayHandler.removeCallbacks(mAfterSplashScreenRunnable);
    }


    private boolean isBleAvailable() {
        // Both the BLE hardware feature and API level 18 (JELLY_BEAN_MR2) or higher are required.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_splashscreen;
    }

    public void startHomeActivity() {
        Intent intent = null;
        // Both the token and the scheme must be stored. If either is missing, the user goes to the
        // golf intro.
        if(MySportsSharedPreferences.getUserAuthorizationToken() != null && MySportsSharedPreferences.getUserAuthorizationScheme() != null) {
            Intent gattServiceIntent = new Intent(this,SportsWatchService.class);
            // The watch service is started before the home screen is opened.
            startService(gattServiceIntent);
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, GolfIntroActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
    }

    private Runnable mAfterSplashScreenRunnable = new Runnable() {
        public void run() {
            if (isBleAvailable())
            {
                onBleAvailable();
            }
            else
            {
                showNoBleDialog();
            }
        }
    };

    public void showLicenseErrorDialog() {
        // Posting through `runOnUiThread` lets callers on any thread show this dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractSplashscreenActivity.this);

                builder.setMessage(R.string.dialog_license_error_message);

                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Just dismiss this dialog and quit this app
                        dialog.dismiss();
                        AbstractSplashscreenActivity.this.finish();
                    }
                });

                builder.show();
            }
        });
    }

    public void showNoBleDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractSplashscreenActivity.this);
                builder.setTitle(R.string.dialog_no_ble_error_title);
                builder.setMessage(R.string.dialog_no_ble_error_message);
                // Back and outside taps cannot dismiss the dialog, so the quit button, which
                // finishes the activity, is the only way out.
                builder.setCancelable(false);

                builder.setPositiveButton(getString(R.string.dialog_no_ble_error_button_quit), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Just dismiss this dialog and quit this app
                        dialog.dismiss();
                        AbstractSplashscreenActivity.this.finish();
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * This screen offers no menu navigation, so this and the other menu callbacks below are left
     * empty.
     */
    @Override
    protected void onMenuAbout() {

    }

    @Override
    protected void onMenuAccount() {

    }

    @Override
    protected void onMenuWatchStatus() {

    }

    @Override
    protected void onMenuDataSettings() {

    }

    @Override
    protected void onMenuActivities() {

    }

    @Override
    protected void onMenuPreferences() {

    }

    @Override
    protected void onMenuCourseUpdates() {

    }

    @Override
    protected void onMenuScoreHistory() {

    }

    @Override
    protected void onMenuDeviceStatus() {

    }

    @Override
    protected void onMenuGoals() {

    }

    @Override
    protected void onMenuProgress() {
    }

    protected void startCrashlytics() {
        // Skipped for the debug build type (any case) and whenever crash reporting is turned off
        // in preferences.
        if (!BuildConfig.BUILD_TYPE.equalsIgnoreCase("debug") && MySportsSharedPreferences.isCrashlyticsEnabled()) {
            Fabric.with(this, new Crashlytics());
        }
    }

}
