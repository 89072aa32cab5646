/*
 * Runs the home screen: a pager of fourteen pages that can't be swiped, which menu handlers, bus
 * events and activity results switch between, with the action bar title and watch icon kept in
 * step. While resumed it binds to SportsWatchService, listens for bus events and listens for
 * Bluetooth on/off changes; onPause undoes all three. On create and on resume it decides between
 * the pairing page, the device-type picker, the Fastnet redirect screens or the post-pairing
 * pages. Device ownership runs as a chain of events: a 403 IsMyDeviceEvent leads to
 * startDeviceRegistration, then the DeviceTokenEvent reply, an uploaded preferences file,
 * PreferencesFileSentEvent, registerDevice and RegisterDeviceEvent. Along that chain,
 * mCurrentPrefs, mUpdatedPrefs, mDeviceTokenEvent and mRegistrationInProgress carry state from one
 * handler to the next.
 */
package com.obsatro.mysports.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.BluetoothStateReceiver;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.callback.BluetoothStateReceiverCallback;
import com.obsatro.ble.device.event.AuthTokenRequest;
import com.obsatro.ble.device.event.AuthTokenResponse;
import com.obsatro.ble.device.event.PreferencesFileSentEvent;
import com.obsatro.ble.device.event.TransferFinishedEvent;
import com.obsatro.ble.device.event.WatchDeviceTransferFinishedEvent;
import com.obsatro.ble.device.event.preferences.NoCredentialsEvent;
import com.obsatro.ble.device.event.preferences.PreferencesRetrievalErrorEvent;
import com.obsatro.ble.device.event.workout.TransferCancelledEvent;
import com.obsatro.ble.device.event.workout.WorkoutProgressEvent;
import com.obsatro.ble.model.RemoteUiData;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.service.model.PreferencesObject;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.PreferencesFileUtil;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.CustomViewPager;
import com.obsatro.fitui.view.RecyclableImageView;
import com.obsatro.fitui.view.WatchStatusIcon;
import com.obsatro.http.HttpResponseEvent;
import com.obsatro.mysports.R;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.gui.fragment.AboutFragment;
import com.obsatro.mysports.gui.fragment.AlertFullScreenDialogFragment;
import com.obsatro.mysports.gui.fragment.BaseFragment;
import com.obsatro.mysports.gui.fragment.BluetoothOffFragment;
import com.obsatro.mysports.gui.fragment.CourseUpdateFragment;
import com.obsatro.mysports.gui.fragment.DeviceSettingsFragment;
import com.obsatro.mysports.gui.fragment.PairingFragment;
import com.obsatro.mysports.gui.fragment.PreferencesFragment;
import com.obsatro.mysports.gui.fragment.ScoreHistoryFragment;
import com.obsatro.mysports.gui.fragment.StrokeAnalysisFragment;
import com.obsatro.mysports.gui.fragment.UltimateRoundFragment;
import com.obsatro.mysports.gui.fragment.WatchStatusFragment;
import com.obsatro.mysports.gui.fragment.WebViewFragment;
import com.obsatro.mysports.gui.fragment.WorkoutListFragment;
import com.obsatro.mysports.util.EnableLocationSettingsEvent;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.util.XmlCreatorUtil;
import com.obsatro.mysports.view.LoadingProgressBar;
import com.obsatro.mysports.web.model.GoalTrackingProgress;
import com.obsatro.mysports.web.model.WorkoutTracking;
import com.obsatro.mysports.web.mysports.LoginScreenEvent;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.DateHelper;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.URLProvider;
import com.obsatro.ws.UrlProvider2;
import com.obsatro.ws.mysports.event.DeviceTokenEvent;
import com.obsatro.ws.mysports.event.IsMyDeviceEvent;
import com.obsatro.ws.mysports.event.RegisterDeviceEvent;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns off the lint check that flags an activity class not declared in the manifest. The instance
 * is handed to BluetoothStateReceiver as its callback, so Bluetooth state changes come back
 * through onBluetoothStateChanged.
 */
@SuppressLint("Registered")
public class BaseHomeActivity extends BaseActivity implements BluetoothStateReceiverCallback {

    public static final String TAG = "BaseHomeActivity";
    /**
     * Boolean intent extra read by initIntentData; when true, proceedPickerPairing sends a
     * watchless user to the pairing page even while the Fastnet rollout is active.
     */
    public static final String FN_SKIP_PICKER = "fnSkipPicker";
    /**
     * Boolean intent extra read by initIntentData; when true, proceedOrRedirect calls
     * pairAnotherWatch instead of showing the redirect screen for a non-golf watch with Fastnet
     * installed.
     */
    public static final String FN_UTIL_REDIRECT = "fnUtilRedirect";

    /**
     * Placeholder text that the generated preferences XML carries where the secret goes;
     * onEvent(DeviceTokenEvent) replaces it with the encrypted secret.
     */
    private static final String ACCESS_SECRET_NAME = "accessSecret";
    /**
     * Placeholder for the access token, swapped for the encrypted token the same way as the secret
     * placeholder above.
     */
    private static final String ACCESS_TOKEN_NAME = "accessToken";
    /**
     * Returned by the adapter's getCount and must equal the number of page indexes below (0 to
     * 13); getItem returns null for any position outside them.
     */
    private static final int FRAGMENT_COUNT = 14;

    /**
     * Request code for a Bluetooth settings round trip; onActivityResult handles it by moving to a
     * status page if Bluetooth is on when the user comes back.
     */
    public static final int REQUEST_CODE_GO_TO_BLUETOOTH_SETTINGS = 1234;

    /**
     * Page indexes into the pager. Each one needs a case in getItem and in
     * setActionBarForFragment, and each is part of the fragment tag that getViewPagerFragment
     * looks up.
     */
    private static final int FRAGMENT_PAIRING = 0;
    private static final int FRAGMENT_BLUETOOTH_OFF = 1;
    private static final int FRAGMENT_WATCH_STATUS = 2;
    private static final int FRAGMENT_ACCOUNT = 3;
    private static final int FRAGMENT_ABOUT = 4;
    private static final int FRAGMENT_PREFERENCES = 5;
    private static final int FRAGMENT_ACTIVITIES = 6;
    private static final int FRAGMENT_COURSE_UPDATE = 7;
    private static final int FRAGMENT_SCORE_HISTORY = 8;
    private static final int FRAGMENT_DEVICE_SETTINGS = 9;
    private static final int FRAGMENT_STROKE_ANALYSIS = 10;
    private static final int FRAGMENT_ULTIMATE_ROUND = 11;
    private static final int FRAGMENT_GOALS = 12;
    private static final int FRAGMENT_PROGRESS = 13;

    /**
     * Request code for AuthenticationActivity, started from onEventMainThread(AuthTokenRequest)
     * and handled in onActivityResult.
     */
    private static final int REQUEST_CODE_AUTHENTICATION = 101;

    CustomViewPager mViewPager;
    HomeActivityFragmentAdapter mFragmentAdapter;

    /**
     * Null until onServiceConnected runs for the first time. On later resumes it still holds the
     * previous instance, because unbinding in onPause does not clear it.
     */
    SportsWatchService mSportsWatchService;
    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired, because
     * unregistering a receiver that isn't registered throws IllegalArgumentException.
     */
    BluetoothStateReceiver mBluetoothStateReceiver = new BluetoothStateReceiver(this);

    // Error type of the last disconnect, used when showing pairing errors.
    private int mDisconnectErrorType = 0;

    /**
     * Written through setIsFirmwareUpdateAvailable and read back only through its getter.
     */
    private boolean mIsFirmwareUpdateAvailable;

    /**
     * True from onServiceConnected until unbindService or onServiceDisconnected. It guards
     * unbindService in onPause and onDestroy, so the service is not unbound twice.
     */
    private boolean mIsServiceBound = false;
    /**
     * Set by startDeviceRegistration and cleared on a failed token request or in
     * onEvent(RegisterDeviceEvent). PreferencesFileSentEvent uses it to choose between registering
     * the device on the web and only refreshing.
     */
    private boolean mRegistrationInProgress;
    /**
     * The preferences XML that was built and sent to the watch. PreferencesFileSentEvent stores it
     * as the current watch preferences once the transfer succeeds; pairAnotherWatch and a
     * preferences retrieval error clear it.
     */
    private String mUpdatedPrefs = null;
    /**
     * Copy of the stored watch preferences taken in the IsMyDeviceEvent handler, before the 403
     * branch wipes them. The token reply patches this copy.
     */
    private String mCurrentPrefs = null;
    /**
     * Holds the device-token reply, whose getAuth() value is sent with registerDevice after the
     * new preferences reach the watch.
     */
    private DeviceTokenEvent mDeviceTokenEvent;

    /**
     * Set true by pairingStarted and false by pairingDone, disconnectWatch and a successful
     * authentication result.
     */
    private AtomicBoolean mPairingInProgress = new AtomicBoolean(false);
    /**
     * Guards against stacking location-settings dialogs; see switchOnLocationServicesDialog.
     */
    private boolean mTurnOnLocationServicesDialogShown;
    /**
     * Index of the last selected page. onPageSelected reads it to find the page it must pause,
     * then overwrites it.
     */
    private int mCurrentPagerPosition;

    /**
     * Both flags come from the launching intent and are refreshed by onNewIntent.
     */
    private boolean mIsSkipPicker;
    private boolean mIsRedirected;
    /**
     * Refreshed on every resume by proceedOrRedirect and read when a disconnect during pairing
     * decides whether to show the redirect screen.
     */
    private boolean mIsGolfWatch;

    /**
     * Connection used by bindService in onResume. The cast in onServiceConnected depends on the
     * service returning its LocalBinder from onBind.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mSportsWatchService = ((SportsWatchService.LocalBinder) service).getService();
            mIsServiceBound = true;
            // If the service can't initialise Bluetooth, the home screen closes, because every
            // page depends on it.
            if (!mSportsWatchService.initialize()) {
                Logger.error(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service is lost unexpectedly, not after
            // unbindService, so the reference is dropped here and nowhere else.
            mIsServiceBound = false;
            mSportsWatchService = null;
        }
    };

    /**
     * Raised in onResume and consumed once by isActivityResumedGetAndReset.
     */
    private boolean mIsActivityResumed = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

        // Clear action bar on start
        mActionBar.clearActionBar();

        mFragmentAdapter = new HomeActivityFragmentAdapter(getSupportFragmentManager());
        mViewPager = (CustomViewPager) findViewById(R.id.fragment_container);
        // With swiping off, the page changes only through setCurrentItem calls made by the menu
        // handlers and the event handlers below.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mFragmentAdapter);
        // Pages kept alive by the pager stay resumed while hidden, so this listener passes
        // visibility hints and onPause/onResume to the outgoing and incoming pages by hand.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int currentPagerPosition) {
                // Both pages are looked up before mCurrentPagerPosition is updated, since the old
                // value is the only record of which page to pause.
                BaseFragment fragmentOnPreviousPosition = (BaseFragment) getViewPagerFragment(mCurrentPagerPosition);
                BaseFragment fragmentOnCurrentPosition = (BaseFragment) getViewPagerFragment(currentPagerPosition);

                if (fragmentOnPreviousPosition != null) {
                    fragmentOnPreviousPosition.setUserVisibleHint(false);
                    fragmentOnPreviousPosition.onPause();
                }

                // A page whose layout is not initialised yet gets no visible hint or onResume
                // here.
                if ((fragmentOnCurrentPosition != null) && fragmentOnCurrentPosition.isLayoutInitialised()) {
                    fragmentOnCurrentPosition.setUserVisibleHint(true);
                    fragmentOnCurrentPosition.onResume();
                }

                // Stored only after both pages are handled, so the next page change pauses this
                // page.
                mCurrentPagerPosition = currentPagerPosition;
                setActionBarForFragment(currentPagerPosition);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Starting the service, not just binding to it, keeps it running after onPause unbinds,
        // because a started service outlives its bindings.
        Intent gattServiceIntent = new Intent(BaseHomeActivity.this, SportsWatchService.class);
        startService(gattServiceIntent);

        // Always start with actionBar visible
        mActionBar.setVisibility(View.VISIBLE);

        setTabletBackground();
        // The flags must be in place before proceedPickerPairing runs on the next line.
        initIntentData(getIntent());

        proceedPickerPairing();
        // Home knows the config and the current watch: an upgrade the web service asks for.
        KillSwitchDialog.showIfRequired(this);
    }

    /**
     * Both extras default to false when missing. Called from onCreate and onNewIntent, so a
     * relaunch with new extras replaces the old values.
     */
    private void initIntentData(Intent intent) {
        mIsSkipPicker = intent.getBooleanExtra(FN_SKIP_PICKER, false);
        mIsRedirected = intent.getBooleanExtra(FN_UTIL_REDIRECT, false);
    }

    /**
     * Routes on the stored watch address. With no address, the device-picker flow being active
     * always leads to the picker. Otherwise pairing is shown when the Fastnet rollout is off, the
     * skip flag is set or the user has a token. For example, rollout on, no skip flag and an empty
     * token leads to the picker. With an address, pairing is treated as already done.
     */
    private void proceedPickerPairing() {
        if (BleSharedPreferences.getCurrentWatchAddress() == null) {
            // A user counts as logged in only when the stored token is both non-null and
            // non-empty.
            boolean isUserLogged = !(MySportsSharedPreferences.getUserAuthorizationToken() == null
                    || MySportsSharedPreferences.getUserAuthorizationToken().isEmpty());
            if (!MySportsSharedPreferences.isDevicePickerFlowActive()
                    && (!MySportsSharedPreferences.getFastnetMigrationRolloutActive() || mIsSkipPicker || isUserLogged)) {
                Logger.debug(TAG, "Fastnet: redirecting to pairing.");
                mViewPager.setCurrentItem(FRAGMENT_PAIRING, false);
            } else {
                Logger.debug(TAG, "Fastnet: redirecting to device type picker.");
                FastnetMigrationUtil.showDeviceTypePicker(BaseHomeActivity.this);
            }
        } else {
            Logger.debug(TAG, "Fastnet: redirecting to pairing DONE.");
            pairingDone();
        }
    }

    /**
     * Handles the web answer to whether the current watch belongs to the signed-in account.
     * Success logs the web service in with the stored token and scheme, then starts the watch
     * handler. A 403 offers registration, 401 and any other non-negative code open the login, and
     * a negative code does nothing.
     */
    public void onEventMainThread(IsMyDeviceEvent event) {
        Logger.info(TAG, "debugLog: onEvent: IsMyDeviceEvent");
        // Snapshot taken before the 403 branch clears the stored preferences; the DeviceTokenEvent
        // handler patches this copy with the new tokens.
        mCurrentPrefs = BleSharedPreferences.getCurrentWatchPreferences();
        Logger.info(TAG, "debugLog: onEvent: IsMyDeviceEvent.isSuccessful = " + event.isSuccessful());

        if (event.isSuccessful()) {
            Logger.warning(TAG, "debugLog: isMyDeviceEvent: this is my device! body = " + event.getBodyString());
            MySportsWebService.getInstance().loggedIn(MySportsSharedPreferences.getUserAuthorizationToken(), MySportsSharedPreferences.getUserAuthorizationScheme());
            mSportsWatchService.startWatchHandler();
        } else {
            int responseCode = event.getResponseCode();
            Logger.warning(TAG, "isMyDeviceEvent: Error " + event + " code=" + responseCode);
            Logger.info(TAG, "debugLog: onEvent: IsMyDeviceEvent.getResponseCode = " + responseCode);
            switch (responseCode) {
                case 403:
                    // The dialog is built first, while the stored preferences still exist, so it
                    // picks the re-registration text with the watch name; they are cleared only
                    // afterwards.
                    showDeviceRegistrationDialog(BleSharedPreferences.getCurrentWatchPreferences());
                    BleSharedPreferences.setCurrentWatchPreferences(null);
                    break;

                case 401:
                    Logger.info(TAG, "debugLog: BaseHomeActivity: IsMyDeviceEvent show login as credential used were invalid");
                    login();
                    break;

                default:
                    if (responseCode >= 0) {
                        // not recognised error code, show login
                        Logger.info(TAG, "debugLog: BaseHomeActivity: IsMyDeviceEvent show login as response code is not recognised");
                        login();
                    }
                    break;
            }
        }
    }

    /**
     * Sends the user to the login flow run by MySportsWeb.
     */
    private void login() {
        Logger.info(TAG, "debugLog: calling login from BaseHomeActivity");
        MySportsWeb.getInstance().login();
    }

    /**
     * Non-null preferences give a "re-register" message prefixed with the stored watch name; null
     * gives the new-registration message. The positive button starts registration and the negative
     * button unpairs and returns to pairing, each dismissing the dialog. Because the dialog is
     * cancelable, back dismisses it with neither action.
     */
    private void showDeviceRegistrationDialog(String currentPreferences) {
        final AlertFullScreenDialogFragment alertDialogFragment = new AlertFullScreenDialogFragment();
        alertDialogFragment.setAlertTitle(R.string.device_re_registration_title);

        String alertMessage;
        if (currentPreferences != null) {
            String watchName = BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchName();
            alertMessage = StringHelper.join(watchName, " ", getResources().getString(R.string.device_re_registration_message));
        } else {
            alertMessage = getResources().getString(R.string.device_new_registration_message);
        }
        alertDialogFragment.setAlertMessage(alertMessage);

        alertDialogFragment.setCancelable(true);
        alertDialogFragment.setPositiveButtonTextId(R.string.device_re_registration_positive_button);
        alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
        alertDialogFragment.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceRegistration();
                alertDialogFragment.dismiss();
            }
        });
        alertDialogFragment.setNegativeButton(R.string.actionbar_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pairAnotherWatch();
                alertDialogFragment.dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setTabletBackground();
    }

    /**
     * Does nothing on phones. On tablets it picks a portrait or landscape image; any other
     * orientation value keeps the current image, which is still made visible.
     */
    private void setTabletBackground() {
        int orientation = getResources().getConfiguration().orientation;
        if (DeviceUtil.isTabletDevice(this)) {
            RecyclableImageView backgroundImage = (RecyclableImageView) findViewById(R.id.home_activity_background_image);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                backgroundImage.setImageResource(R.drawable.default_background_golf);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                backgroundImage.setImageResource(R.drawable.default_background_golf_landscape);
            }
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the action bar title for a page index; the pairing page gets an empty title, and the
     * Bluetooth-off page shares the watch status title.
     */
    private void setActionBarForFragment(int currentPagerPosition) {
        switch (currentPagerPosition) {
            case FRAGMENT_PAIRING:
                mActionBar.setTitle("");
                break;
            case FRAGMENT_BLUETOOTH_OFF:
                mActionBar.setTitle(getString(R.string.application_menu_watch_status));
                break;
            case FRAGMENT_WATCH_STATUS:
                mActionBar.setTitle(getString(R.string.application_menu_watch_status));
                break;
            case FRAGMENT_ACCOUNT:
                mActionBar.setTitle(getString(R.string.application_menu_account));
                break;
            case FRAGMENT_ABOUT:
                mActionBar.setTitle(getString(R.string.application_menu_about));
                break;
            case FRAGMENT_PREFERENCES:
                mActionBar.setTitle(getString(R.string.application_menu_preferences));
                break;
            case FRAGMENT_ACTIVITIES:
                mActionBar.setTitle(getString(R.string.application_menu_activities));
                break;
            case FRAGMENT_COURSE_UPDATE:
                mActionBar.setTitle(getString(R.string.application_menu_course_updates));
                break;
            case FRAGMENT_SCORE_HISTORY:
                // The device type comes from the sticky bus event. Golf watch 2 and 3 get the
                // "rounds" title; any other type, or no sticky type at all, gets "score history".
                WatchDevice.WatchDeviceType deviceType = EventBus.getDefault().getStickyEvent(WatchDevice.WatchDeviceType.class);
                if (deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH_2 || deviceType == WatchDevice.WatchDeviceType.GOLF_WATCH_3) {
                    mActionBar.setTitle(getString(R.string.application_menu_rounds));
                } else {
                    mActionBar.setTitle(getString(R.string.application_menu_score_history));
                }
                break;
            case FRAGMENT_DEVICE_SETTINGS:
                mActionBar.setTitle(getString(R.string.application_menu_device_settings));
                break;
            case FRAGMENT_STROKE_ANALYSIS:
                mActionBar.setTitle(getString(R.string.application_menu_stroke_analysis));
                break;
            case FRAGMENT_ULTIMATE_ROUND:
                mActionBar.setTitle(getString(R.string.round_ultimate_rounds_overview));
                break;
            case FRAGMENT_GOALS:
                mActionBar.setTitle(getString(R.string.application_menu_goals));
                break;
            case FRAGMENT_PROGRESS:
                mActionBar.setTitle(getString(R.string.application_menu_progress));
                break;
            default:
                break;
        }
    }

    /**
     * One-shot read of the resume flag: the first call after onResume returns true and clears it,
     * and further calls return false until the next resume.
     */
    public boolean isActivityResumedGetAndReset() {
        boolean isActivityResumed = false;
        if (mIsActivityResumed) {
            mIsActivityResumed = false;
            isActivityResumed = true;
        }
        return isActivityResumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarWatchConnectionState();

        setPairingIfNoWatchAddress();

        Logger.info(TAG, "onResume");
        Intent gattServiceIntent = new Intent(BaseHomeActivity.this, SportsWatchService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Registers for bus events, sticky ones included, so the latest connection state and
        // device information reach the handlers as soon as the screen resumes.
        EventBusHelper.registerStickySafe(this);
        registerReceiver(mBluetoothStateReceiver, BluetoothStateReceiver.getIntentFilter());

        mIsActivityResumed = true;

        // The redirect result is not used here; the call matters only for its navigation side
        // effects.
        proceedOrRedirect();
    }

    /**
     * Routes on two facts, whether the watch is a golf watch and whether the Fastnet app is
     * installed. A non-golf watch with Fastnet installed goes back to pairing if redirected or in
     * the golf-only app, and otherwise to the redirect screen; this case returns false. A non-golf
     * watch without Fastnet stays here and returns true. A golf watch gets the redirect screen
     * when Fastnet is installed, or the migration action when it isn't; both return true.
     */
    private boolean proceedOrRedirect() {
        boolean isRedirecting = false;

        // Defaults to NONE so the log line below never calls name() on a missing type when no
        // device information is stored.
        WatchDevice.WatchDeviceType watchType = WatchDevice.WatchDeviceType.NONE;
        if (BleSharedPreferences.getCurrentWatchDeviceInformation() != null) {
            watchType = BleSharedPreferences.getCurrentWatchDeviceInformation().getWatchDeviceType();
        }
        Logger.debug(TAG, "Fastnet: watch type: " + watchType.name());

        // Kept in a field because showDisconnectedWhilePairing later uses it to pick the
        // wrong-watch redirect.
        mIsGolfWatch = FastnetMigrationUtil.isGolfWatch();

        if (!mIsGolfWatch) {
            if (MySportsWeb.getInstance().isFastnetApplicationInstalled()) {
                Logger.debug(TAG, "Fastnet: onResume-redirect, fastnet IS installed or the migration IS done. Redirect: " + mIsRedirected);
                if (mIsRedirected) {
                    Logger.debug(TAG, "Fastnet: onResume-redirect -> pairing another watch");
                    pairAnotherWatch();
                } else {
                    if (FastnetMigrationUtil.isGolfOnlyApp()) {
                        Logger.debug(TAG, "Fastnet: onResume-redirect golf only -> pairing another watch");
                        pairAnotherWatch();
                    } else {
                        Logger.debug(TAG, "Fastnet: onResume-redirect -> showing redirect activity");
                        FastnetMigrationUtil.showRedirectActivity(this);
                    }
                }
            } else {
                isRedirecting = true;
            }
        } else {
            if (MySportsWeb.getInstance().isFastnetApplicationInstalled()) {
                Logger.debug(TAG, "Fastnet: onResume-redirect -> showing redirect for golf watch connected");
                FastnetMigrationUtil.showRedirectActivity(this);
                isRedirecting = true;

            } else {
                Logger.debug(TAG, "Fastnet: onResume-redirect -> showing EOL for golf watch connected");
                FastnetMigrationUtil.setupFastnetMigrationAction(this);
                isRedirecting = true;
            }
        }

        return isRedirecting;
    }

    /**
     * With no paired address, jumps straight to the pairing page without animation.
     */
    private void setPairingIfNoWatchAddress() {
        if (BleSharedPreferences.getCurrentWatchAddress() == null) {
            mViewPager.setCurrentItem(FRAGMENT_PAIRING, false);
        }
    }

    /**
     * Reads the last sticky connection state: READY and IDLE show connected, and any other state,
     * or no sticky event, shows disconnected. This is stricter than the live handler below, which
     * also shows connecting and pairing states as connected.
     */
    private void setActionBarWatchConnectionState() {
        // Set the correct watch status icon to action bar
        BleDevice.BleDeviceConnectionStateChanged eventState = EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
        if (eventState != null) {
            switch (eventState.newState) {
                case READY:
                case IDLE:
                    mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.CONNECTED);
                    break;
                default:
                    mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.DISCONNECTED);
                    break;
            }
        } else {
            mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.DISCONNECTED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(TAG, "onPause");
        EventBusHelper.unregisterSafe(this);
        // Unbind from service when exiting and entering inactive state
        if (mIsServiceBound && mServiceConnection != null) {
            unbindService(mServiceConnection);
            mIsServiceBound = false;
        } else {
            Logger.warning(TAG, "Unable to unbidn service. Is service bound: " + mIsServiceBound + ", mServiceConnection: " + mServiceConnection);
        }

        unregisterReceiver(mBluetoothStateReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initIntentData(intent);
        Logger.info(TAG, "onNewIntent Action: " + intent.getAction() + " Instance: " + this.toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        // Unbind from service when exiting application
        if (mIsServiceBound && mServiceConnection != null) {
            unbindService(mServiceConnection);
            mIsServiceBound = false;
        }
        Logger.info(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Clears the recorded watch states before recording this as a manual connect, so the log
     * starts fresh for the attempt. mSportsWatchService must already be bound here.
     */
    public void connectToWatch(String deviceId, BleDevice.WatchBluetoothType watchBluetoothType) {
        // Clear all saved watch states.
        BleLogging.getInstance().clearAllStates();
        // Save user connect action.
        BleLogging.getInstance().setConnectActionState(BleLogging.ConnectActionState.MANUAL_CONNECT);

        mSportsWatchService.connect(deviceId, true, watchBluetoothType);
    }

    /**
     * Resets everything tied to the current watch: the action bar, the stored pairing, web data,
     * the web service URLs (passed a null config) and the live connection if the service is bound.
     * It then drops any pending preferences and returns to the pairing page with an animated
     * scroll.
     */
    public void pairAnotherWatch() {
        // Save user connect action.
        BleLogging.getInstance().setConnectActionState(BleLogging.ConnectActionState.MANUAL_CONNECT);

        mActionBar.clearActionBar();

        BleSharedPreferences.unpairCurrentWatch();
        MySportsWeb.getInstance().clear();
        Logger.info(TAG, "debugLog: initUrlProvider called from BaseHomeActivity.pairAnotherWatch with null config");
        MySportsWebService.getInstance().initUrlProvider(null);
        if (mSportsWatchService != null) {
            mSportsWatchService.disconnect();
        }
        mUpdatedPrefs = null;

        mViewPager.setCurrentItem(FRAGMENT_PAIRING);
        setTabletBackground();
    }

    /**
     * Drops the connection and marks pairing as no longer in progress. The resulting DISCONNECTED
     * state arrives through the connection-state handler.
     */
    public void disconnectWatch() {
        Logger.error(TAG, "Disconnecting");
        mSportsWatchService.disconnect();
        mPairingInProgress.set(false);
    }

    /**
     * Records the error type before disconnecting, so it is already set when the
     * disconnect-while-pairing handling reads it.
     */
    public void disconnectWatch(int errorType) {
        Logger.error(TAG, "Disconnecting with type: " + errorType);
        mDisconnectErrorType = errorType;
        disconnectWatch();
    }

    /**
     * Maps each connection state to the action bar icon. DISCONNECTED while on the pairing page
     * runs the pairing cleanup instead of changing the icon. Any state without a case throws
     * IllegalStateException, so new states need a case here.
     */
    public void onEventMainThread(BleDevice.BleDeviceConnectionStateChanged connectionStateChanged) {
        Logger.error(TAG, "!!!!!!EventBus sticky connection state:" + connectionStateChanged.newState);
        switch (connectionStateChanged.newState) {
            case READY:
                mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.CONNECTED);
                break;
            case IDLE:
                mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.CONNECTED);
                break;
            case NOT_PAIRED:
                mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.DISCONNECTED);
                break;
            case CONNECTING:
            case CONNECTED:
            case PAIRING:
            case PAIRED:
                mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.CONNECTED);
                break;
            case DISCONNECTING:
                mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.DISCONNECTED);
                break;
            case DISCONNECTED:
                if (isOnPairingScreen()) {
                    showDisconnectedWhilePairing();
                } else {
                    mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.DISCONNECTED);
                }
                break;
            case COMMUNICATING:
                mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.UPLOADING);
                break;
            case RECONNECT:
                mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.DISCONNECTED);
                break;
            case WAITING_FOR_BONDED:
                mActionBar.setWatchStatus(WatchStatusIcon.WatchStatusIconState.DISCONNECTED);
                break;
            default:
                throw new IllegalStateException("Unknown BleDeviceConnectionState:" + connectionStateChanged.newState);
        }
    }

    /**
     * With an address stored, pairing had finished, so the pairing page is told so; otherwise its
     * scan and timeout timer are stopped and it goes back to tap-to-connect. If the page reports a
     * random disconnect, the redirect screen is chosen when the recorded error type is 8, or when
     * a non-golf watch is used in the golf-only app (&& binds tighter than ||); otherwise pairing
     * error 1 is shown.
     */
    private void showDisconnectedWhilePairing() {
        PairingFragment pairingFragment = (PairingFragment) getViewPagerFragment(FRAGMENT_PAIRING);
        if (pairingFragment != null) {
            if (BleSharedPreferences.getCurrentWatchAddress() != null) {
                // Pairing completed, stop any pairing stuff
                pairingFragment.pairingFinished();
            } else {
                pairingFragment.stopBleScan();
                pairingFragment.stopTimerForTimeoutPairingError();
                pairingFragment.showScreen(PairingFragment.TAP_TO_CONNECT);
            }
            if (pairingFragment.shouldShowRandomDisconnectError()) {
                pairingFragment.stopTimerForRandomDisconnectPairingError();
                if (mDisconnectErrorType == 8 ||
                        !mIsGolfWatch && FastnetMigrationUtil.isGolfOnlyApp()) {
                    Logger.debug(TAG, "Golf: Wrong watch type connected. Redirecting to 'redirect' screen.");
                    FastnetMigrationUtil.showRedirectActivity(this);
                } else {
                    pairingFragment.showPairingError(1);
                }
            }
        }
    }

    /**
     * Makes sure the watch service is started; starting one that is already running just delivers
     * another start command. It then opens the authentication screen for a result, flagging when
     * the watch type is needed because Fastnet is installed.
     */
    public void onEventMainThread(AuthTokenRequest event) {
        Logger.debug(TAG, "Fastnet: SportsWatchService not running. Start it.");
        Intent srv = new Intent(BaseHomeActivity.this, SportsWatchService.class);
        startService(srv);

        Logger.debug(TAG, "Showing the pin fragment.");
        Intent i = new Intent(this, AuthenticationActivity.class);

        if (MySportsWeb.getInstance().isFastnetApplicationInstalled()) {
            Logger.debug(TAG, "Fastnet: Authentication params added: watch type needed.");
            i.putExtra("EXTRA_AUTHENTICATION_WATCH_TYPE_NEEDED", true);
        }
        startActivityForResult(i, REQUEST_CODE_AUTHENTICATION);
    }

    /**
     * Runs on the thread that posted the event. Each of two pages gets its own reset signal: the
     * watch status page a disconnected ephemeris state, the activities page an empty workout
     * progress event. Other pages are left alone.
     */
    public void onEvent(TransferCancelledEvent transferCancelledEvent) {
        Logger.debug(TAG, "TransferCancelledEvent");
        if (mViewPager.getCurrentItem() == FRAGMENT_WATCH_STATUS) {
            EventBus.getDefault().post(WatchDevice.WatchEphemerisState.DISCONNECTED);
        } else if (mViewPager.getCurrentItem() == FRAGMENT_ACTIVITIES) {
            EventBus.getDefault().post(new WorkoutProgressEvent(null));
        }
    }

    /**
     * Passes the finished transfer to whichever page is showing; the cast requires every page
     * fragment to extend BaseFragment.
     */
    public void onEventMainThread(TransferFinishedEvent transferFinishedEvent) {
        BaseFragment currentFragment = (BaseFragment) getViewPagerFragment(mViewPager.getCurrentItem());
        currentFragment.onBleTransferFinished();
    }

    /**
     * Forwards a request from elsewhere in the app to show the location-services dialog.
     */
    public void onEventMainThread(EnableLocationSettingsEvent enableLocationSettingsEvent) {
        switchOnLocationServicesDialog();
    }

    private void switchOnLocationServicesDialog() {
        // The flag stops a second dialog from stacking on top of one already shown; each button
        // or cancelling the dialog clears it.
        if (!mTurnOnLocationServicesDialogShown) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.location_off_title)
                    .setMessage(R.string.location_off_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.location_off_allow, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            mTurnOnLocationServicesDialogShown = false;
                            // Opens the system location settings page.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.actionbar_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            mTurnOnLocationServicesDialogShown = false;
                        }
                    });
            // show() returns the AlertDialog, so the cancel listener attached here also clears the
            // flag when the dialog is dismissed with back or a touch outside.
            dialog.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    mTurnOnLocationServicesDialogShown = false;
                }
            });
            // Set after show() so that later requests are ignored while this dialog is open.
            mTurnOnLocationServicesDialogShown = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_AUTHENTICATION) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Logger.debug(TAG, "onActivityResult:RESULT_OK");
                    mPairingInProgress.set(false);
                    break;
                case Activity.RESULT_CANCELED:
                    Logger.debug(TAG, "onActivityResult:RESULT_CANCELED");
                    mSportsWatchService.disconnect();
                    PairingFragment pairingFragment = (PairingFragment) getViewPagerFragment(FRAGMENT_PAIRING);
                    if (pairingFragment != null) {
                        pairingFragment.showScreen(PairingFragment.TAP_TO_CONNECT);
                    }
                    break;
                case Activity.RESULT_FIRST_USER:
                    Logger.debug(TAG, "onActivityResult:RESULT_FIRST_USER");
                    // RESULT_FIRST_USER must come with data carrying this extra; getting it from a
                    // null intent would throw.
                    AuthTokenResponse status = (AuthTokenResponse) data.getSerializableExtra("EXTRA_AUTHENTICATION_TOKEN_RESPONSE");
                    if (status == AuthTokenResponse.AUTH_TOKEN_RECONNECT) {
                        mSportsWatchService.disconnect();
                        PairingFragment pairingFragment1 = (PairingFragment) getViewPagerFragment(FRAGMENT_PAIRING);
                        if (pairingFragment1 != null) {
                            pairingFragment1.showScreen(PairingFragment.TAP_TO_CONNECT);
                        }
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown resultCode:" + resultCode);
            }
            Logger.debug(TAG, "onActivityResult:resultCode:" + resultCode);
        } else if (requestCode == REQUEST_CODE_GO_TO_BLUETOOTH_SETTINGS) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                WatchDevice.WatchDeviceType deviceType = EventBus.getDefault().getStickyEvent(WatchDevice.WatchDeviceType.class);
                if (deviceType != null) {
                    if (WatchDevice.isDeviceBand(deviceType)) {
                        onMenuDeviceStatus();
                    } else {
                        onMenuWatchStatus();
                    }
                } else {
                    mViewPager.setCurrentItem(FRAGMENT_PAIRING);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment currentFragment = (BaseFragment) getViewPagerFragment(mViewPager.getCurrentItem());
        if (currentFragment.isHandlingBack() && !FastnetMigrationUtil.isGolfOnlyApp()) {
            Logger.info(TAG, "Fragment handling back button");
            currentFragment.onBackPressed(this);
        } else {
            Logger.info(TAG, "Fragment not handling back, use activity back logic");
            super.onBackPressed();
        }
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<viewId>:<position>", for example
     * "android:switcher:<pager id>:2" for watch status. A miss runs pending fragment transactions,
     * so a page that was just added can be found on the second lookup; a page never built still
     * returns null.
     */
    private Fragment getViewPagerFragment(int index) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + index);
        if (fragment == null) {
            Logger.error(TAG, "Failed getting fragment by tag android:switcher:" + mViewPager.getId() + ":" + index);
            if (getSupportFragmentManager().executePendingTransactions()) {
                Logger.info(TAG, "Executed pending transactions.");
            } else {
                Logger.info(TAG, "No pending transactions to execute.");
            }
        }
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + index);
    }

    /**
     * Marks a pairing attempt as running; cleared by pairingDone, disconnectWatch or a successful
     * authentication.
     */
    public void pairingStarted() {
        Logger.debug(TAG, "Fastnet: pairing started");
        mPairingInProgress.set(true);
    }

    /**
     * Sets up the connected UI and then chooses the first page by device type from the sticky
     * device information. Bands and sports watches open activities, and golf watches get the
     * Gotham title font and course updates. An unknown type shows the unknown icon and stays put,
     * and missing or unsuccessful information is only logged.
     */
    public void pairingDone() {
        Logger.debug(TAG, "Fastnet: pairing done");
        mPairingInProgress.set(false);
        setTabletBackground();
        initActionBar();
        // FragmentPagerAdapter keeps POSITION_UNCHANGED for every page by default, so this refresh
        // keeps the pages already built.
        mFragmentAdapter.notifyDataSetChanged();
        connectedActionBar();

        DeviceInformationObject devInfObj = EventBus.getDefault().getStickyEvent(DeviceInformationObject.class);
        if (devInfObj != null && devInfObj.isSuccessful()) {
            WatchDevice.WatchDeviceType watchDeviceType = devInfObj.getWatchDeviceType();
            switch (watchDeviceType) {
                case ACTIVITY_BAND:
                case ACTIVITY_BAND_2:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.BAND);
                    onMenuActivities();
                    break;

                case SPORTS_WATCH:
                case SPORTS_WATCH_2:
                case SPORTS_WATCH_3:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.WATCH);
                    onMenuActivities();
                    break;

                case GOLF_WATCH:
                case GOLF_WATCH_2:
                case GOLF_WATCH_3:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.WATCH);
                    mActionBar.setTitleTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_SS_MEDIUM));
                    onMenuCourseUpdates();
                    break;

                default:
                    mActionBar.setWatchType(WatchStatusIcon.WatchStatusIconType.UNKNOWN);
                    Logger.error(TAG, "Unknown watch device type.");
                    break;
            }
        } else {
            Logger.error(TAG, "Device information is null or corrupted!");
        }
    }

    /**
     * Shows the watch status icon and the menu button.
     */
    public void connectedActionBar() {
        mActionBar.showWatchStatusIcon();
        mActionBar.showMenuButton();
    }

    @Override
    protected void onMenuAbout() {
        // Animated jump to the about page; the title follows through onPageSelected.
        mViewPager.setCurrentItem(FRAGMENT_ABOUT);
    }

    @Override
    protected void onMenuAccount() {
        // Animated jump to the account page, whose web view URL was built when the page was first
        // created.
        mViewPager.setCurrentItem(FRAGMENT_ACCOUNT);
    }

    @Override
    protected void onMenuGoals() {
        // Animated jump to the goals page.
        mViewPager.setCurrentItem(FRAGMENT_GOALS);
    }

    @Override
    protected void onMenuProgress() {
        // Animated jump to the progress page, whose URL comes from getProgressUrl at first
        // creation.
        mViewPager.setCurrentItem(FRAGMENT_PROGRESS);
    }

    @Override
    protected void onMenuWatchStatus() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Bluetooth is enabled
            if (BleSharedPreferences.getCurrentWatchAddress() != null) {
                // Watch is paired
                Logger.info(TAG, "Showing watch status");
                mViewPager.setCurrentItem(FRAGMENT_WATCH_STATUS);
            } else {
                Logger.info(TAG, "Show pairing fragment");
                mViewPager.setCurrentItem(FRAGMENT_PAIRING);
            }
        } else {
            // Bluetooth is not enabled
            Logger.info(TAG, "Show Bluetooth off fragment");
            mViewPager.setCurrentItem(FRAGMENT_BLUETOOTH_OFF);
        }
    }

    @Override
    public void onBluetoothStateChanged() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            if (mViewPager.getCurrentItem() == FRAGMENT_BLUETOOTH_OFF) {
                WatchDevice.WatchDeviceType deviceType = EventBus.getDefault().getStickyEvent(WatchDevice.WatchDeviceType.class);
                if (deviceType != null) {
                    if (WatchDevice.isDeviceBand(deviceType)) {
                        onMenuDeviceStatus();
                    } else {
                        onMenuWatchStatus();
                    }
                } else {
                    mViewPager.setCurrentItem(FRAGMENT_PAIRING);
                }
            }
        } else {
            if (mViewPager.getCurrentItem() == FRAGMENT_DEVICE_SETTINGS || mViewPager.getCurrentItem() == FRAGMENT_WATCH_STATUS) {
                mViewPager.setCurrentItem(FRAGMENT_BLUETOOTH_OFF);
            }
        }
    }

    @Override
    protected void onMenuDataSettings() {
    }

    @Override
    protected void onMenuActivities() {
        showFragmentActivities();
    }

    /**
     * Opens the activities page and, when the caller reports no connection, also shows the
     * connection alert on top of it.
     */
    public void forceShowFragmentActivities(boolean isConnectionAvailable) {
        showFragmentActivities();
        if (!isConnectionAvailable) {
            showNoConnectionAlertDialog();
        }
    }

    /**
     * The title is set here as well, because setCurrentItem to the page already shown fires no
     * page-selected callback.
     */
    private void showFragmentActivities() {
        mActionBar.setTitle(getResources().getString(R.string.application_menu_activities));
        mViewPager.setCurrentItem(FRAGMENT_ACTIVITIES, false);
    }

    /**
     * Device settings needs Bluetooth, so with the adapter off the Bluetooth-off page is shown
     * instead.
     */
    @Override
    protected void onMenuDeviceStatus() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            mViewPager.setCurrentItem(FRAGMENT_DEVICE_SETTINGS);
        } else {
            mViewPager.setCurrentItem(FRAGMENT_BLUETOOTH_OFF);
        }
    }

    @Override
    protected void onMenuPreferences() {
        mActionBar.setTitle(getResources().getString(R.string.application_menu_preferences));
        mViewPager.setCurrentItem(FRAGMENT_PREFERENCES, false);
    }

    @Override
    protected void onMenuCourseUpdates() {
        mViewPager.setCurrentItem(FRAGMENT_COURSE_UPDATE, false);
    }

    @Override
    protected void onMenuScoreHistory() {
        // Jump without animation; the title depends on the golf watch model (see
        // setActionBarForFragment).
        mViewPager.setCurrentItem(FRAGMENT_SCORE_HISTORY, false);
    }

    @Override
    protected void onMenuStrokeAnalysis() {
        mViewPager.setCurrentItem(FRAGMENT_STROKE_ANALYSIS, false);
    }

    @Override
    protected void onMenuUltimateRound() {
        mViewPager.setCurrentItem(FRAGMENT_ULTIMATE_ROUND, false);
    }

    /**
     * First step of registering the watch to this account: requests a device token for the stored
     * serial, and the reply is handled by onEvent(DeviceTokenEvent). A null or empty serial aborts
     * at once and clears the in-progress flag.
     */
    public void startDeviceRegistration() {
        Logger.info(TAG, "debugLog: Not your device !!!");
        mRegistrationInProgress = true;
        String deviceID = BleSharedPreferences.getCurrentWatchSerialNumber();

        if ((deviceID != null) && (!deviceID.isEmpty())) {
            mDeviceTokenEvent = new DeviceTokenEvent();
            MySportsWebService.getInstance().getDeviceToken(deviceID, mDeviceTokenEvent);
        } else {
            Logger.error(TAG, "DeviceID not present. Aborting.");
            mRegistrationInProgress = false;
        }
    }

    /**
     * Runs on the posting thread. On success, the new token and secret are written into
     * preferences, which are saved, uploaded to the watch and kept in mUpdatedPrefs for
     * PreferencesFileSentEvent. On failure it clears the flag and, on the UI thread because it
     * touches views, forgets the device information and returns to pairing.
     */
    public void onEvent(DeviceTokenEvent event) {
        mDeviceTokenEvent = event;

        if (event.getResponseState() == HttpResponseEvent.ResponseState.SUCCESS) {
            Logger.info(TAG, "device token response success");

            String accessSecret = event.getSecret();
            String accessToken = event.getToken();
            String watchSerial = BleSharedPreferences.getCurrentWatchSerialNumber();
            // The patch step receives the plain token and secret along with the serial; the
            // fallback below encrypts them itself.
            String updatedPrefs = SportsWatchPreferencesHelper.getPatchedPreferencesWithNewTokens(
                    mCurrentPrefs, accessToken, accessSecret, watchSerial);

            // when patching fails - create a simple default file
            if (updatedPrefs == null) {
                Logger.info(TAG, "debugLog: Cannot patch preferences, so creating new file");
                DeviceInformationObject dio = EventBus.getDefault().getStickyEvent(DeviceInformationObject.class);

                // The default name depends on whether the device is a band. The sticky device
                // information is removed and posted again, so later readers of the sticky event
                // see the new name.
                WatchDevice.WatchDeviceType watchDeviceType = dio.getWatchDeviceType();
                String defaultName;
                if (WatchDevice.isDeviceBand(watchDeviceType)) {
                    defaultName = getString(R.string.default_band_name);
                } else {
                    defaultName = getString(R.string.default_watch_name);
                }
                dio.setWatchName(defaultName);
                EventBus.getDefault().removeStickyEvent(DeviceInformationObject.class);
                EventBus.getDefault().postSticky(dio);

                // The template carries the two placeholder names where the credentials go. Each is
                // replaced with its value encrypted with the watch serial, so "accessToken" in the
                // XML becomes the encrypted token.
                updatedPrefs = XmlCreatorUtil.createWatchPrefXML(defaultName, URLProvider.getConfigURL(), ACCESS_TOKEN_NAME, ACCESS_SECRET_NAME, watchSerial);
                accessToken = SportsWatchPreferencesHelper.encryptData(accessToken, watchSerial);
                accessSecret = SportsWatchPreferencesHelper.encryptData(accessSecret, watchSerial);
                updatedPrefs = updatedPrefs.replace(ACCESS_SECRET_NAME, accessSecret)
                        .replace(ACCESS_TOKEN_NAME, accessToken);
            }
            Logger.info(TAG, "debugLog: updated preferences prepared");

            // Saved to a file first, since the service uploads the saved preferences file.
            PreferencesFileUtil.savePreferencesXmlToFile(this, updatedPrefs);
            mSportsWatchService.uploadPreferenceFile();

            mUpdatedPrefs = updatedPrefs;
        } else {
            mRegistrationInProgress = false;
            Logger.info(TAG, "getDeviceToken error");
            runOnUiThread(new Runnable() {
                public void run() {
                    BleSharedPreferences.setCurrentWatchDeviceInformation(null);
                    pairAnotherWatch();
                }
            });
        }
    }

    /**
     * Posts a made-up successful ownership answer, so the IsMyDeviceEvent handler logs the web
     * service in and starts the watch handler without a web round trip.
     */
    private void sendIsMyDeviceEventSuccess() {
        IsMyDeviceEvent isMyDeviceEvent = new IsMyDeviceEvent();
        isMyDeviceEvent.setResponseState(HttpResponseEvent.ResponseState.SUCCESS);
        EventBus.getDefault().post(isMyDeviceEvent);
    }

    /**
     * Without readable preferences there is nothing to patch, so both copies are dropped and the
     * dialog shows the new-registration text.
     */
    public void onEvent(PreferencesRetrievalErrorEvent event) {
        Logger.info(TAG, "debugLog: PreferencesRetrievalErrorEvent ");
        mCurrentPrefs = null;
        mUpdatedPrefs = null;
        showDeviceRegistrationDialog(null);
    }

    /**
     * A pager that doesn't exist yet counts as the pairing screen.
     */
    public boolean isOnPairingScreen() {
        return (mViewPager == null || mViewPager.getCurrentItem() == FRAGMENT_PAIRING);
    }

    /**
     * Passes the request on to the bound service.
     */
    public void getBatteryLevel() {
        mSportsWatchService.getBatteryLevel();
    }

    /**
     * A successful upload makes mUpdatedPrefs the stored preferences. During registration it then
     * links the device on the web with the serial, the token reply's auth value and the hardware
     * revision; otherwise it refreshes web data and reports ownership as confirmed. A failed
     * transfer shows pairing error 3 on the pairing page, and any other outcome posts
     * NoCredentialsEvent. The sticky event is removed in every case, so the next sticky
     * registration does not handle it again.
     */
    public void onEventMainThread(PreferencesFileSentEvent event) {
        if (event.getFileTransferObject().isTransferOk()) {
            BleSharedPreferences.setCurrentWatchPreferences(mUpdatedPrefs);

            if (mRegistrationInProgress) {
                Logger.info(TAG, "final step - link device to account on web");

                try {
                    DeviceInformationObject dio = EventBus.getDefault().getStickyEvent(DeviceInformationObject.class);
                    MySportsWebService.getInstance().registerDevice(BleSharedPreferences.getCurrentWatchSerialNumber(), mDeviceTokenEvent.getAuth(),
                            dio.getHardwareRevision(), new RegisterDeviceEvent());
                } catch (Exception e) {
                    Logger.error(TAG, "register device failed, exception " + e.getMessage());
                    if (isOnPairingScreen()) {
                        PairingFragment pairingFragment = (PairingFragment) getViewPagerFragment(FRAGMENT_PAIRING);
                        if (pairingFragment != null) {
                            pairingFragment.stopTimerForRandomDisconnectPairingError();
                            pairingFragment.stopTimerForTimeoutPairingError();
                            pairingFragment.showPairingError(3);
                        }
                    }
                }
            } else {
                Logger.info(TAG, "debugLog: calling MySportsWeb.refresh from PreferenceFileSentEvent");
                MySportsWeb.getInstance().refresh();
                sendIsMyDeviceEventSuccess();
            }
        } else {
            if (event.getFileTransferObject().isTransferFailed()) {
                if (isOnPairingScreen()) {
                    PairingFragment pairingFragment = (PairingFragment) getViewPagerFragment(FRAGMENT_PAIRING);
                    if (pairingFragment != null) {
                        pairingFragment.stopTimerForRandomDisconnectPairingError();
                        pairingFragment.stopTimerForTimeoutPairingError();
                        pairingFragment.showPairingError(3);
                    }
                }
            } else {
                Logger.info(TAG, "debugLog: posting NoCredentialsEvent from PreferenceFileSentEvent FileTransfer failed");
                EventBus.getDefault().post(new NoCredentialsEvent());
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Runs on the posting thread and acts the same way whatever the response code. It stores the
     * sticky device information, ends registration, and asks the web service again whether the
     * device is on the account, using the tokens from the preferences just stored.
     */
    public void onEvent(final RegisterDeviceEvent registerDeviceEvent) {
        Logger.info(TAG, "RegisterDeviceEvent " + registerDeviceEvent.getBodyString() + " " + registerDeviceEvent.getResponseCode() + " "
                + registerDeviceEvent.getResponseMessage());
        DeviceInformationObject dio = EventBus.getDefault().getStickyEvent(DeviceInformationObject.class);
        BleSharedPreferences.setCurrentWatchDeviceInformation(dio);
        mRegistrationInProgress = false;
        PreferencesObject prefs = BleSharedPreferences.getCurrentWatchPreferencesObject(getApplicationContext());
        MySportsWebService.getInstance().isDeviceOnMyAccount(prefs.getMySportsAuthToken(), prefs.getMySportsTokenSecret());
    }

    /**
     * With no network, ownership can't be checked on the web, so a success is posted locally and
     * the watch handler still starts.
     */
    public void onEventMainThread(WatchDeviceTransferFinishedEvent event) {
        if (!NetworkUtil.checkConnectivity(getApplicationContext())) {
            sendIsMyDeviceEventSuccess();
        }
    }

    /**
     * Drops the watch connection when the login screen is shown, if the service is bound.
     */
    public void onEvent(LoginScreenEvent event) {
        if (mSportsWatchService != null) {
            Logger.debug(TAG, "Fastnet: forcing disconnect - LoginScreen");
            mSportsWatchService.disconnect();
        }
    }

    /**
     * Saves the phone-notifications setting carried by the remote UI data.
     */
    public void onEvent(RemoteUiData remoteUiData) {
        MySportsSharedPreferences.setPhoneNotificationsEnabled(remoteUiData.phoneNotifications);
    }

    /**
     * Passes a file path to the service to send to the watch; ignored while no service is bound.
     */
    public void uploadTestFileToWatch(String filePath) {
        Logger.debug(TAG, "PerformTest: BaseHomeActivity forwarding...");
        if (mSportsWatchService != null) {
            mSportsWatchService.sendMockFile(filePath);
        }
    }

    public boolean isWatchDeviceAvailable() {
        // False while no service is bound.
        return mSportsWatchService != null ? mSportsWatchService.isWatchDeviceAvailable() : false;
    }

    public boolean startWatchHandler() {
        // Returns the service's result, or false while no service is bound.
        return mSportsWatchService != null ? mSportsWatchService.startWatchHandler() : false;
    }

    public void setIsFirmwareUpdateAvailable(boolean firmwareUpdateAvailable) {
        mIsFirmwareUpdateAvailable = firmwareUpdateAvailable;
    }

    public boolean isFirmwareUpdateAvailable() {
        return mIsFirmwareUpdateAvailable;
    }

    /**
     * Without goal tracking, the URL is built with -2, the duration type and the all-time period.
     * With goal tracking it uses 100, the goal's own type and the week period. Both add today's
     * date, the auth scheme and token, and the watch serial.
     */
    private String getProgressUrl() {
        String url;
        GoalTrackingProgress goalTracking = MySportsWeb.getInstance().getGoalTrackingProgress();
        if (goalTracking == null) {
            url = UrlProvider2.getProgressWebPageUrl(-2,
                    WorkoutTracking.Type.DURATION.getWebserviceName(),
                    WorkoutTracking.PeriodType.ALL.getWebserviceName(),
                    DateHelper.getFormatedTodaysDate(), MySportsSharedPreferences.getUserAuthorizationScheme(),
                    MySportsSharedPreferences.getUserAuthorizationToken(),
                    BleSharedPreferences.getCurrentWatchSerialNumber());
        } else {
            url = UrlProvider2.getProgressWebPageUrl(100,
                    goalTracking.getType().getWebserviceName(),
                    WorkoutTracking.PeriodType.WEEK.getWebserviceName(),
                    DateHelper.getFormatedTodaysDate(), MySportsSharedPreferences.getUserAuthorizationScheme(),
                    MySportsSharedPreferences.getUserAuthorizationToken(),
                    BleSharedPreferences.getCurrentWatchSerialNumber());
        }
        return url;
    }

    /**
     * Single-button alert shown when the MySports server can't be reached; the button only
     * dismisses it.
     */
    public void showNoConnectionAlertDialog() {
        // Create alert builder
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.failed_connect_mysports_title);
        alertDialog.setMessage(R.string.failed_connect_mysports_message);

        alertDialog.setPositiveButton(R.string.failed_connect_mysports_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Show the alert
        alertDialog.show();
    }

    /**
     * FragmentPagerAdapter keeps each page once built and calls getItem only when no fragment with
     * that page's tag exists. The account, goals and progress URLs therefore keep the token and
     * settings from the moment each page was first created.
     */
    private class HomeActivityFragmentAdapter extends FragmentPagerAdapter {

        public HomeActivityFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment;
            switch (pos) {
                case FRAGMENT_PAIRING:
                    fragment = PairingFragment.newInstance();
                    break;
                case FRAGMENT_BLUETOOTH_OFF:
                    fragment = BluetoothOffFragment.newInstance();
                    break;
                case FRAGMENT_WATCH_STATUS:
                    fragment = WatchStatusFragment.newInstance();
                    break;
                case FRAGMENT_ACCOUNT:
                    // The account page is a web view whose URL carries the user's auth scheme and
                    // token.
                    String deviceUrl = UrlProvider2.getMySportsAccountUrl(
                            MySportsSharedPreferences.getUserAuthorizationScheme(),
                            MySportsSharedPreferences.getUserAuthorizationToken());
                    fragment = WebViewFragment.newInstance(LoadingProgressBar.LoadingState.USER_ACCOUNT, deviceUrl, false);
                    break;
                case FRAGMENT_ABOUT:
                    fragment = AboutFragment.newInstance();
                    break;
                case FRAGMENT_PREFERENCES:
                    fragment = PreferencesFragment.newInstance();
                    break;
                case FRAGMENT_ACTIVITIES:
                    fragment = WorkoutListFragment.newInstance();
                    break;
                case FRAGMENT_COURSE_UPDATE:
                    fragment = CourseUpdateFragment.newInstance();
                    break;
                case FRAGMENT_SCORE_HISTORY:
                    fragment = ScoreHistoryFragment.newInstance();
                    break;
                case FRAGMENT_DEVICE_SETTINGS:
                    fragment = DeviceSettingsFragment.newInstance();
                    break;
                case FRAGMENT_STROKE_ANALYSIS:
                    fragment = StrokeAnalysisFragment.newInstance();
                    break;
                case FRAGMENT_ULTIMATE_ROUND:
                    fragment = UltimateRoundFragment.newInstance();
                    break;
                case FRAGMENT_GOALS:
                    String goalsUrl = UrlProvider2.getGoalSettingsUrl(
                            MySportsSharedPreferences.getUserAuthorizationScheme(),
                            MySportsSharedPreferences.getUserAuthorizationToken());
                    fragment = WebViewFragment.newInstance(LoadingProgressBar.LoadingState.GOAL_SETTINGS, goalsUrl, false);
                    break;
                case FRAGMENT_PROGRESS:
                    // The progress URL is fixed when this page is first built, so it reflects goal
                    // tracking at that moment.
                    String progressUrl = getProgressUrl();
                    fragment = WebViewFragment.newInstance(LoadingProgressBar.LoadingState.GOAL_SETTINGS, progressUrl, false);
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Bounds the positions the pager asks for, so getItem's null default is not reached
            // through normal paging.
            return FRAGMENT_COUNT;
        }
    }

}
