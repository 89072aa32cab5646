/*
 * Runs a device pairing flow in four screens (tap to connect, searching, connecting, ready), with
 * mFragmentState holding the current one and showScreen switching the visible containers. Picking
 * watch or band starts a Bluetooth LE scan; bleScanCallback filters advertisements and hands each
 * match to addDevice, which posts it to the UI thread and into the list adapter. Tapping a
 * discovered entry asks the hosting BaseHomeActivity to connect and starts two timers on a
 * main-looper Handler: a 30 s timeout that forces a disconnect, and an 8 s window during which a
 * random disconnect is reported. EventBus events, subscribed from onResume to onPause, then move
 * the flow to READY or back to tap to connect. The Bluetooth adapter is set up in
 * onActivityCreated, so no scan can start before that callback.
 */
package com.obsatro.mysports.gui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.ble.BleAdapter;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.BleManager;
import com.obsatro.ble.BleScanResult;
import com.obsatro.ble.device.SportsWatchData;
import com.obsatro.ble.device.UnsupportedWatchOSType;
import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.event.DeviceInformationObjectEvent;
import com.obsatro.ble.device.event.MasterNameDeletedEvent;
import com.obsatro.ble.device.event.MasterNameSetEvent;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.util.BleLogging;
import com.obsatro.ble.util.ScanRecordDecoder;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.ActivateTipsActivity;
import com.obsatro.mysports.gui.BaseHomeActivity;
import com.obsatro.mysports.gui.BiaTutorialActivity;
import com.obsatro.mysports.gui.adapter.WatchScanAdapter;
import com.obsatro.mysports.util.EnableLocationSettingsEvent;
import com.obsatro.mysports.util.FastnetMigrationUtil;
import com.obsatro.mysports.util.LocationEnabledEvent;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.util.PairingErrorManager;
import com.obsatro.mysports.view.PairingProgressBar;
import com.obsatro.mysports.view.WatchProgressBar;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.util.LocaleUtil;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.mysports.event.IsMyDeviceEvent;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PairingFragment extends BaseFragment implements ListView.OnItemClickListener {
    /**
     * Length of the window, 8000 ms, after connecting starts during which
     * shouldShowRandomDisconnectError returns true.
     */
    private static final int RANDOM_DISCONNECT_ERROR_IN_MILISECONDS = 8000;
    /**
     * Screen state values; showScreen switches on them, and any other value is only stored without
     * changing views.
     */
    public static final int TAP_TO_CONNECT = 0;
    public static final int SEARCHING = 1;
    public static final int CONNECTING = 2;
    public static final int READY = 3;
    /**
     * 30000 ms, so a connection not confirmed within 30 s is cut off by mTimeoutFailureRunnable.
     */
    private static final int TIMEOUT_ERROR_IN_MILISECONDS = 30000;
    /**
     * Request codes let onActivityResult tell the Bluetooth enable prompt apart from the tutorial
     * screen launched by the done button.
     */
    private static final int REQUEST_CODE_ENABLE_BT = 1;
    private static final int REQUEST_CODE_PAIRING_DONE = 2;
    /**
     * Current screen; starts at TAP_TO_CONNECT and is written by showScreen, and by
     * pairingFinished, which resets it without redrawing any view.
     */
    int mFragmentState = TAP_TO_CONNECT;
    RelativeLayout mTapToConnectContainer;
    RelativeLayout mSearchingContainer;
    RelativeLayout mReadyContainer;
    TextView mTitleTextView;
    WatchScanAdapter mWatchAdapter;
    ListView mWatchListView;
    BleAdapter mBluetoothAdapter;
    TextView mSearchingLabel;
    PairingProgressBar mProgressBar;
    LinearLayout mTopContainer;
    TextView mReadyTextView;
    PrimaryButton mReadyDoneButton;
    TextView mNoWatchLink;
    RelativeLayout mNoWatchContainer;
    /**
     * True from startBleScan until stopBleScan or showReady; startSearching checks it so a second
     * scan is not started, and showTapToConnect does nothing while it is set.
     */
    boolean mIsScanning;
    ViewGroup mSelectionLayoutGolf;
    private LinearLayout mSelectionLayout;
    private LinearLayout mSelectionWatch;
    private LinearLayout mSelectionBand;
    private TextView mTextBelowProgress;
    private TextView mTextTipsLink;
    private LinearLayout mTipsContainer;
    /**
     * Chosen in the picker; startBleScan reads it to limit the list to ACTIVITY_BAND devices, and
     * showConnecting reads it to pick the band or watch drawable.
     */
    private boolean mIsBandSelected;
    /**
     * Text shown under the progress bar on the searching screen; both picker handlers set it
     * before startSearching, because showSearching reads it.
     */
    private String mPairingMessage;
    private boolean mShowNotificationWarning = true;
    public static final String TAG = PairingFragment.class.getSimpleName();
    private ImageView mTipsIcon;

    /**
     * Maps a raw error code to a dialog type in showPairingError and keeps an error counter, which
     * the golf-only device check resets.
     */
    private PairingErrorManager mPairingErrorManager = new PairingErrorManager();
    /**
     * Bound to the main looper so both runnables run on the UI thread, where they change views;
     * removeCallbacks on it cancels every pending post of a runnable.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires TIMEOUT_ERROR_IN_MILISECONDS (30 s) after connecting starts, unless a READY, cancel or
     * pause path removes it first. It forces a disconnect with error code 2 and shows that error.
     */
    private Runnable mTimeoutFailureRunnable = new Runnable() {
        @Override
        public void run() {
            // forceDisconnect resets the screen to tap to connect first, so the error dialog
            // appears over the initial screen.
            forceDisconnect(2);
            showPairingError(2);
        }
    };

    /**
     * Closes the random disconnect window when it fires, 8 s after
     * startTimerForRandomDisconnectPairingError posted it.
     */
    private Runnable mRandomDisconnectFailureRunnable = new Runnable() {
        @Override
        public void run() {
            mShouldShowPairingRandomDisconnectError = false;
        }
    };

    /**
     * Set to true when the window opens and cleared by the runnable firing or by
     * stopTimerForRandomDisconnectPairingError.
     */
    private boolean mShouldShowPairingRandomDisconnectError;
    private ImageView mSelectionWatchGolf;

    // BLE stuff
    public BluetoothAdapter.LeScanCallback bleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Parses the raw advertisement bytes to get the device type and pairing flag.
            ScanRecordDecoder scanRecordDecoder = new ScanRecordDecoder(scanRecord);
            boolean isPairing;
            // V1 and UNKNOWN advertisements are always treated as pairing; V2 only when the
            // advertisement itself reports pairing mode; any other value throws.
            switch (scanRecordDecoder.getTomTomDeviceBluetoothType()) {
                case V1:
                    isPairing = true;
                    break;
                case V2:
                    isPairing = scanRecordDecoder.isPairing();
                    break;
                case UNKNOWN:
                    isPairing = true;
                    break;
                default:
                    throw new IllegalStateException("Invalid Watch Bluetooth Type.");
            }

            // Both tests are needed: UNKNOWN sets isPairing to true, so the device check is what
            // keeps unrelated advertisers out of the list.
            if (scanRecordDecoder.isTomTomDevice() && isPairing) {
                addDevice(device, scanRecordDecoder.getTomTomDeviceBluetoothType());
            }
        }
    };
    /**
     * Set by initFastnetRolloutActive; selects the golf views in adjustViewsRolloutGolf and makes
     * the action bar cancel act as back.
     */
    private boolean mIsFastnetRolloutGolfActive;

    public static PairingFragment newInstance() {
        PairingFragment frag = new PairingFragment();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // applied by this call.
        View view = inflater.inflate(R.layout.fragment_pairing, null);

        // All view fields are bound here; every later method uses them without null checks, so
        // nothing that touches views may run before onCreateView.
        initViews(view);
        return view;
    }

    /**
     * Determines whether the golf rollout flow is active.
     */
    private void initFastnetRolloutActive() {
        Logger.debug(TAG, "Fastnet: init of adjustment values");
        boolean fastnetRolloutActive = MySportsSharedPreferences.getFastnetMigrationRolloutActive();
        boolean fastnetRolloutGolfSelected = MySportsSharedPreferences.getFastnetMigrationRolloutGolfSelected();
        // True when any of three sources says so: the rollout flag, the golf selection flag, or
        // the web layer reporting the other application as installed.
        mIsFastnetRolloutGolfActive =
                fastnetRolloutActive || fastnetRolloutGolfSelected ||
                        MySportsWeb.getInstance().isFastnetApplicationInstalled();
    }

    /**
     * Adjust views for Golf rollout
     */
    private void adjustViewsRolloutGolf() {
        Logger.debug(TAG, "Fastnet: adjusting views golf: golf selected: " +
                MySportsSharedPreferences.getFastnetMigrationRolloutGolfSelected());

        // With the rollout on but no token or no scheme stored, only the device type picker is
        // shown and the views are left as they are.
        boolean fastnetRolloutActive = MySportsSharedPreferences.getFastnetMigrationRolloutActive();
        if (fastnetRolloutActive && (MySportsSharedPreferences.getUserAuthorizationToken() == null ||
                MySportsSharedPreferences.getUserAuthorizationScheme() == null)) {
            Logger.debug(TAG, "Fastnet: no user logged in or no watch connected");
            // Show the device type picker if no authorization token or scheme is available.
            FastnetMigrationUtil.showDeviceTypePicker(getActivity());
        } else {
            // Recomputed on each call because the preferences may have changed since
            // onActivityCreated.
            initFastnetRolloutActive();
            if (mIsFastnetRolloutGolfActive ||
                    FastnetMigrationUtil.isGolfOnlyApp()) {
                Logger.debug(TAG, "Fastnet: adjusting views golf");

                // Adjust rollout strings for golf
                mSelectionLayout.setVisibility(View.GONE);
                mSelectionWatchGolf.setVisibility(View.VISIBLE);
                mTitleTextView.setText(getString(R.string.fastnet_mig_redirect_pairing_title));
                mTextBelowProgress.setText(getString(R.string.fastnet_mig_redirect_pairing_subtitle));

                // Show action bar
                showActionBar();

                // The golf picker appears only on the tap to connect screen; in any other state it
                // stays hidden so it does not cover the searching, connecting or ready views.
                if (mFragmentState == TAP_TO_CONNECT) {
                    mSelectionLayoutGolf.setVisibility(View.VISIBLE);
                } else {
                    mSelectionLayoutGolf.setVisibility(View.GONE);
                }

            } else {
                Logger.debug(TAG, "Fastnet: adjusting views general");
                mSelectionLayoutGolf.setVisibility(View.GONE);
                // Same rule for the general watch and band picker as for the golf one above.
                if (mFragmentState == TAP_TO_CONNECT) {
                    mSelectionLayout.setVisibility(View.VISIBLE);
                } else {
                    // Do not show the watch picker
                    mSelectionLayout.setVisibility(View.GONE);
                }
                mTextBelowProgress.setText(getString(R.string.tap_to_connect_selection_message));
            }
        }
    }

    /**
     * Looks up every view in the inflated layout and attaches the click handlers; the golf button
     * is found inside the golf layout rather than the root.
     */
    private void initViews(View view) {
        mTopContainer = (LinearLayout) view.findViewById(R.id.top_container);
        mProgressBar = (PairingProgressBar) view.findViewById(R.id.progress_bar);
        mTitleTextView = (TextView) view.findViewById(R.id.pairing_title);
        mTitleTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_BOLD));
        // Tap to connect screen.
        mTapToConnectContainer = (RelativeLayout) view
                .findViewById(R.id.tap_to_connect_container);
        mSelectionLayout = (LinearLayout ) view.findViewById(R.id.device_selection_layout);
        mSelectionLayoutGolf = (ViewGroup) view.findViewById(R.id.device_selection_layout_golf);
        mSelectionWatch = (LinearLayout) view.findViewById(R.id.device_selection_watch);
        mSelectionBand = (LinearLayout) view.findViewById(R.id.device_selection_band);
        mSelectionWatchGolf = (ImageView) mSelectionLayoutGolf.findViewById(R.id.bluetooth_button);

        mTipsContainer = (LinearLayout) view.findViewById(R.id.tips_link_container);
        mTextBelowProgress = (TextView) view.findViewById(R.id.text_below_progress);
        mTextTipsLink = (TextView) view.findViewById(R.id.link_view_tips);
        mTipsIcon = (ImageView) view.findViewById(R.id.tips_icon_image);
        mTextBelowProgress.setTypeface(Typefaces.get(getActivity(),
                Typefaces.Font.GOTHAM));
        mTextTipsLink.setTypeface(Typefaces.get(getActivity(),
                Typefaces.Font.GOTHAM));
        // The underline spans the whole string, from index 0 to its length, so the tips text reads
        // as a link.
        SpannableString content = new SpannableString(getString(R.string.tap_to_connect_tips));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mTextTipsLink.setText(content);

        mSelectionWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionWatchOnClick();
            }
        });

        // Starts the same watch search as the general picker and then hides the golf button so it
        // cannot be tapped twice.
        mSelectionWatchGolf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionWatchOnClick();
                mSelectionWatchGolf.setVisibility(View.GONE);
            }
        });

        // Mirrors selectionWatchOnClick with band values; mIsBandSelected is set before
        // startSearching because startBleScan reads it when building the adapter.
        mSelectionBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsBandSelected = true;
                mPairingMessage = getString(R.string.pairing_message_band);
                startSearching();
                mTipsIcon.setBackgroundResource(R.drawable.ic_tracker24x24_green);
                // The tips listener is replaced on every pick, so the tips screen always gets the
                // isWatch extra of the last choice, false here.
                mTextTipsLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ActivateTipsActivity.class);
                        i.putExtra("isWatch", false);
                        startActivity(i);
                    }
                });
            }
        });

        mNoWatchLink = (TextView) view.findViewById(R.id.no_watch_link);
        mNoWatchLink.setTypeface(Typefaces.get(getActivity(),
                Typefaces.Font.GOTHAM_BOLD));
        mNoWatchContainer = (RelativeLayout) view.findViewById(R.id.no_watch_container);
        // Opens the site URL from resources in whatever app handles ACTION_VIEW.
        mNoWatchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSportsSite = new Intent(Intent.ACTION_VIEW);
                openSportsSite.setData(Uri.parse(getActivity().getString(R.string.url_sports_site)));
                startActivity(openSportsSite);
            }
        });

        // Searching screen.
        mSearchingContainer = (RelativeLayout) view.findViewById(R.id
                .searching_container);
        mWatchListView = (ListView) view.findViewById(R.id.watch_list);
        mSearchingLabel = (TextView) view.findViewById(R.id.label_select_watch);
        mSearchingLabel.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_BOLD));

        // Ready to go screen.
        mReadyContainer = (RelativeLayout) view.findViewById(R.id.ready_to_go_container);
        mReadyTextView = (TextView) view.findViewById(R.id.ready_to_go_body);
        mReadyTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        mReadyDoneButton = (PrimaryButton) view.findViewById(R.id.button_done);
        mReadyDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the device type from a sticky event; with none posted this is null and the
                // else branch finishes pairing directly.
                final WatchDevice.WatchDeviceType deviceType = EventBus.getDefault()
                        .getStickyEvent(WatchDevice.WatchDeviceType.class);
                // The month check runs before savePairingDate in both branches, so it sees the
                // date stored by the previous pairing.
                if(deviceType == WatchDevice.WatchDeviceType.ACTIVITY_BAND && isFirstPairingInLastMonth()) {
                    // If this is first time pairing in a month, start tutorial for BIA
                    MySportsSharedPreferences.savePairingDate();
                    Intent i = new Intent(getActivity(), BiaTutorialActivity.class);
                    // onActivityResult calls pairingFinished for this request code whatever the
                    // result code is, so leaving the tutorial always ends pairing.
                    startActivityForResult(i, REQUEST_CODE_PAIRING_DONE);
                } else {
                    // In other cases directly finish pairing fragment
                    MySportsSharedPreferences.savePairingDate();
                    pairingFinished();
                }
            }
        });
    }

    /**
     * Watch pick: clears mIsBandSelected so the adapter gets a null type and shows all devices,
     * and sets the message before startSearching reads it.
     */
    private void selectionWatchOnClick() {
        mIsBandSelected = false;
        mPairingMessage = getString(R.string.pairing_message_watch);
        startSearching();
        mTipsIcon.setBackgroundResource(R.drawable.ic_watch24x24_green);
        mTextTipsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ActivateTipsActivity.class);
                i.putExtra("isWatch", true);
                startActivity(i);
            }
        });
    }

    /**
     * Checks if this is first pairing in last 30 days
     *
     * @return true if this is first pairing in last 30 days, false otherwise
     */
    private boolean isFirstPairingInLastMonth() {
        // A stored time of -1 means no earlier pairing, so the result stays true. With 30 days =
        // 2,592,000,000 ms, a pairing 10 days ago gives 864,000,000 ms and returns false, while
        // one 31 days ago returns true; a stored time in the future gives a negative difference
        // and also returns false.
        boolean isFirstPairing = true;
        long recent = MySportsSharedPreferences.getLastPairedTimeMilis();
        if(recent != -1) {
            long difference = System.currentTimeMillis() - recent;
            long miliSecondsInAMonth = TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS);
            if(difference <= miliSecondsInAMonth) {
                isFirstPairing = false;
            }
        }
        return isFirstPairing;
    }

    /**
     * Start searching for watch (or band) if bluetooth is on
     */
    private void startSearching() {
        // Skipped entirely while a scan runs, so repeated taps do not start a second scan.
        if(!mIsScanning) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With Bluetooth on, the activity is told pairing started and the location check
            // follows; with it off, the system enable prompt is shown and onActivityResult
            // continues the flow if the user accepts.
            if (bluetoothAdapter.isEnabled()) {
                ((BaseHomeActivity)getActivity()).pairingStarted();
                checkLocationServicesAndStartBleScan();
            } else {
                handleBluetoothOff();
            }
        }
    }

    /**
     * Call this method when no need in this Fragment anymore, has to be called after the pairing process is complete.
     */
    public void pairingFinished() {
        // Hands control back to the activity, closes the random disconnect window and clears the
        // user visible hint; onResume and the event handlers check that hint, so they stop acting
        // on this fragment.
        Logger.debug(TAG, "Fastnet: pairing finshed call from PairingFragment");
        ((BaseHomeActivity) getActivity()).pairingDone();
        stopTimerForRandomDisconnectPairingError();
        mFragmentState = TAP_TO_CONNECT;
        setUserVisibleHint(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before any scan, since startBleScan, stopBleScan and showReady
        // use it directly.
        initBluetoothAdapter();
        initFastnetRolloutActive();
        if (mIsFastnetRolloutGolfActive) {
            showActionBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration delivers sticky events already posted, such as LocationEnabledEvent,
        // as soon as the fragment registers.
        EventBusHelper.registerStickySafe(this);

        if (getUserVisibleHint()) {
            // If preferences were finished while the fragment was paused, the flow jumps straight
            // to READY and both timers are cancelled.
            if (SportsWatchData.isPreferenceFinished()) {
                BleLogging.getInstance().setBlePairingState(BleLogging.BlePairingState.CONNECTED);
                stopTimerForTimeoutPairingError();
                stopTimerForRandomDisconnectPairingError();
                showScreen(READY);
            } else {
                // onPause removed both timers, so a resumed CONNECTING state re-arms them with
                // their full 30 s and 8 s; READY cancels both, and the other states cancel only
                // the timeout.
                if (mFragmentState == CONNECTING) {
                    startTimerForTimeoutPairingError();
                    startTimerForRandomDisconnectPairingError();
                } else if (mFragmentState == READY) {
                    stopTimerForTimeoutPairingError();
                    stopTimerForRandomDisconnectPairingError();
                } else {
                    stopTimerForTimeoutPairingError();
                }

                showScreen(mFragmentState);
                // Failures reported while paused were not delivered to the handlers, so the sticky
                // copies are checked here instead.
                final DeviceInformationObject deviceInformationObject = EventBus.getDefault().getStickyEvent(DeviceInformationObject.class);
                final MasterNameSetEvent masterNameSetEvent = EventBus.getDefault().getStickyEvent(MasterNameSetEvent.class);
                final MasterNameDeletedEvent masterNameDeletedEvent = EventBus.getDefault().getStickyEvent(MasterNameDeletedEvent.class);

                final boolean isDeviceInformationObjectFailed = deviceInformationObject != null && !deviceInformationObject.isSuccessful();
                final boolean isMasterNameSetEventFailed = masterNameSetEvent != null && !masterNameSetEvent.isSuccessful();
                // && binds tighter than ||, so the master name deleted part counts only when that
                // event exists and failed.
                final boolean isFailedEvent = isDeviceInformationObjectFailed || isMasterNameSetEventFailed || masterNameDeletedEvent != null && !masterNameDeletedEvent.isSuccessful();
                if (isFailedEvent) {
                    failedWatchConnection();
                }
                // The two master name events are removed so the next resume does not report them
                // again; the device information object stays in place.
                EventBus.getDefault().removeStickyEvent(MasterNameDeletedEvent.class);
                EventBus.getDefault().removeStickyEvent(MasterNameSetEvent.class);
            }
        }
        // Runs on every resume, visible or not, so the picker and title match the current rollout
        // settings.
        adjustViewsRolloutGolf();
    }

    @Override
    public void onPause() {
        // Unsubscribing and removing both timers keeps events and time-outs from acting while the
        // fragment is not in the foreground.
        EventBusHelper.unregisterSafe(this);
        stopTimerForTimeoutPairingError();
        stopTimerForRandomDisconnectPairingError();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stopBleScan clears mIsScanning first, which lets showTapToConnect pass its guard when a
        // searching screen is reset.
        stopBleScan();
        if (mFragmentState == SEARCHING) {
            this.showScreen(TAP_TO_CONNECT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_BT) {
            // A refused Bluetooth prompt leaves the screen unchanged; only RESULT_OK continues to
            // the location check.
            if (resultCode == Activity.RESULT_OK) {
                checkLocationServicesAndStartBleScan();
            }
        } else if(requestCode == REQUEST_CODE_PAIRING_DONE) {
            pairingFinished();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initializes Bluetooth adapter.
     */
    private void initBluetoothAdapter() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BleManager bleMan = new BleManager(bluetoothManager);
        mBluetoothAdapter = bleMan.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.error(TAG, "Bluetooth not supported!");
        }
    }

    private void handleBluetoothOff() {
        showBluetoothEnableDialog();
    }

    private void checkLocationServicesAndStartBleScan() {
        LocationManager lm = (LocationManager) getActivity().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // On Android M and above Bluetooth needs location services to be able to discover devices
        // Check gps status, otherwise ask the user turns it on
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            EventBus.getDefault().post(new EnableLocationSettingsEvent());
        } else {
            startBleScan();
        }
    }

    private void startBleScan() {
        // A new adapter is made for each scan, so results from an earlier scan are dropped; the
        // item listener is attached again because onItemClick removes it.
        mProgressBar.setState(PairingProgressBar.PairingState.SEARCHING);
        showScreen(SEARCHING);
        mShowNotificationWarning = false;

        mWatchAdapter = new WatchScanAdapter(getActivity(), mIsBandSelected ? WatchDevice
                .WatchDeviceType.ACTIVITY_BAND : null);
        mWatchListView.setAdapter(mWatchAdapter);
        mWatchListView.setOnItemClickListener(this);
        mIsScanning = true;
        mBluetoothAdapter.startLeScan(bleScanCallback);
    }

    public void stopBleScan() {
        // Also puts the progress bar back in its tap to connect state and clears the scanning
        // flag.
        mBluetoothAdapter.stopLeScan(bleScanCallback);
        mProgressBar.setState(PairingProgressBar.PairingState.TAP_TO_CONNECT);
        mIsScanning = false;
    }

    private void showBluetoothEnableDialog() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        this.startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
    }

    public void showScreen(int screen) {
        // The state is stored before the switch, so the show methods and later checks already see
        // the new value.
        mFragmentState = screen;
        switch (screen) {
            case TAP_TO_CONNECT: {
                showTapToConnect();
                break;
            }
            case SEARCHING: {
                showSearching();
                break;
            }
            case CONNECTING: {
                showConnecting();
                break;
            }
            case READY: {
                showReady();
                break;
            }
        }
    }

    /**
     * Shows tap to connect state to user interface.
     */
    private void showTapToConnect() {
        // While a scan runs nothing is changed, so every path that returns here calls stopBleScan
        // before showScreen(TAP_TO_CONNECT).
        if(!mIsScanning) {
            mMySportsActionBar.clearActionBar();
            mTopContainer.setClickable(true);
            mTapToConnectContainer.setVisibility(View.VISIBLE);
            mSearchingContainer.setVisibility(View.GONE);
            mReadyContainer.setVisibility(View.GONE);
            mTitleTextView.setText(R.string.tap_to_connect_title);
            mProgressBar.setState(PairingProgressBar.PairingState.TAP_TO_CONNECT);
            mProgressBar.setVisibility(View.GONE);
            mSelectionLayout.setVisibility(View.VISIBLE);
            mTextBelowProgress.setText(getString(R.string.tap_to_connect_selection_message));
            mTextBelowProgress.setVisibility(View.VISIBLE);
            mTipsContainer.setVisibility(View.GONE);

            //This call should be the last one of this method
            adjustViewsRolloutGolf();
        }
    }

    /**
     * Shows searching state to user interface.
     */
    private void showSearching() {
        mTopContainer.setClickable(false);
        mTapToConnectContainer.setVisibility(View.GONE);
        mSearchingContainer.setVisibility(View.VISIBLE);
        mReadyContainer.setVisibility(View.GONE);
        mTitleTextView.setText(R.string.searching_title);
        Logger.info(TAG, "Searching screen is in layout.");
        // Installs the cancel and help buttons that let the user leave the search.
        showActionBar();
        mTipsContainer.setVisibility(View.VISIBLE);
        mSelectionLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextBelowProgress.setText(mPairingMessage);
        mTextBelowProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows action bar cancel button, if pressed it stops searching. Shows action bar help button,
     * if pressed, it directs user to watch support web site.
     */
    private void showActionBar() {
        // A missing action bar is logged as an exception and no buttons are added.
        if (mMySportsActionBar == null) {
            Logger.exception(new Exception("Action bar is null, when it shouldn't be. Handled."));
        } else {
            mMySportsActionBar.clearActionBar();
            mMySportsActionBar.setLeftText(getString(R.string.actionbar_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // In the golf rollout cancel behaves like back; otherwise it
                            // disconnects, stops scanning and both timers, and returns to tap to
                            // connect.
                            if (mIsFastnetRolloutGolfActive) {
                                onBackPressed();
                            } else {
                                ((BaseHomeActivity)getActivity()).disconnectWatch();
                                stopBleScan();
                                mMySportsActionBar.clearActionBar();
                                stopTimerForTimeoutPairingError();
                                stopTimerForRandomDisconnectPairingError();
                                showScreen(TAP_TO_CONNECT);
                            }
                        }
                    });
            mMySportsActionBar.setRightText(getString(R.string.actionbar_help), new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The support URL is the base string plus LocaleUtil's code for the device
                    // country, or its default code when that country is not supported.
                    String country = Locale.getDefault().getCountry();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    StringBuilder builder =
                            new StringBuilder(getActivity().getString(R.string.url_support));

                    if (LocaleUtil.isLocaleSupported(country)) {
                        builder.append(LocaleUtil.getCode(country));
                    } else {
                        builder.append(LocaleUtil.getDefaultCode());
                    }
                    intent.setData(Uri.parse(builder.toString()));
                    startActivity(intent);

                    // If a scan was running, the flow is reset so the user comes back from the
                    // help page to the tap to connect screen.
                    if (mIsScanning) {
                        ((BaseHomeActivity)getActivity()).disconnectWatch();
                        stopBleScan();
                        stopTimerForTimeoutPairingError();
                        stopTimerForRandomDisconnectPairingError();
                        showScreen(TAP_TO_CONNECT);
                    }
                }
            });
        }
    }

    /**
     * Shows connecting state in user interface.
     */
    private void showConnecting() {
        // Only the title, progress bar and text change here; the searching container stays as
        // showSearching left it.
        mTitleTextView.setText(R.string.connecting_title);
        mProgressBar.setConnectingDrawable(mIsBandSelected ?
                getResources().getDrawable(R.drawable.ic_connect_band) :
                getResources().getDrawable(R.drawable.ic_connect));
        mProgressBar.setState(PairingProgressBar.PairingState.CONNECTING);
        mTextBelowProgress.setVisibility(View.GONE);
        mTipsContainer.setVisibility(View.GONE);
        mSelectionLayout.setVisibility(View.GONE);
        mSelectionLayoutGolf.setVisibility(View.GONE);
    }

    /**
     * Shows ready state in user interface.
     */
    private void showReady() {
        // Stops the scan straight on the adapter and clears the flag, then clears each side of the
        // action bar so no cancel or help button stays.
        mBluetoothAdapter.stopLeScan(bleScanCallback);
        mIsScanning = false;
        mTopContainer.setClickable(false);
        mProgressBar.setState(PairingProgressBar.PairingState.READY_TO_GO);
        mMySportsActionBar.clearLeftContainer();
        mMySportsActionBar.clearRightContainer();
        mTapToConnectContainer.setVisibility(View.GONE);
        mSearchingContainer.setVisibility(View.GONE);
        mReadyContainer.setVisibility(View.VISIBLE);
        mTitleTextView.setText(R.string.ready_to_go_title);
        mTextBelowProgress.setVisibility(View.GONE);
        mTipsContainer.setVisibility(View.GONE);
        mSelectionLayout.setVisibility(View.GONE);
        mSelectionLayoutGolf.setVisibility(View.GONE);
    }

    /**
     * Callback to handle list item clicks representing real watches. If watch
     * is discovered, connection is started with that device.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the list.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries that are not marked as discovered are ignored and the list stays clickable.
        BleScanResult bleScanResult = mWatchAdapter.getWatch(position);

        if (bleScanResult.isDiscovered()) {
            Logger.info(TAG, "Watch is reachable, connecting started.");
            // The listener is removed so a second tap cannot start a second connection;
            // startBleScan attaches it again.
            mWatchListView.setOnItemClickListener(null);
            WatchProgressBar progressBar = (WatchProgressBar) view.findViewById(R.id
                    .watch_progress_bar);
            progressBar.setState(WatchProgressBar.WatchState.CONNECTING);
            mBluetoothAdapter.stopLeScan(bleScanCallback);

            // A non-null result means this Bluetooth type is not supported on the running SDK
            // level, so the connection is not attempted and a dialog is shown instead.
            UnsupportedWatchOSType unsupportedWatchOSType = UnsupportedWatchOSType.find(bleScanResult
                    .getWatchBluetoothType(), Build.VERSION.SDK_INT);

            if (unsupportedWatchOSType != null) {
                ((BaseHomeActivity) getBaseActivity()).disconnectWatch();
                stopBleScan();
                showNotSupportedWatchMessage();
            } else {
                ((BaseHomeActivity) getActivity()).connectToWatch(bleScanResult.getAddress(), bleScanResult.getWatchBluetoothType());
                showScreen(CONNECTING);
                startTimerForTimeoutPairingError();
                startTimerForRandomDisconnectPairingError();
            }
        }
    }

    private void addDevice(final BluetoothDevice device, final BleDevice.WatchBluetoothType
            watchBluetoothType) {
        // Once the fragment is detached, getActivity returns null and the scan result is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String name = device.getName();

                    // A device with no advertised name gets a fixed label and the case is logged.
                    if (name == null) {
                        name = "TomTom SportsWatch";
                        Logger.exception(new Exception("Watch name from scan result is null!"));
                    }

                    // The third argument marks the entry as discovered, which onItemClick requires
                    // before connecting.
                    BleScanResult bleDevice = new BleScanResult(name, device.getAddress(), true, watchBluetoothType);
                    addBleDeviceToAdapter(bleDevice);
                }
            });
        }
    }

    /**
     * Synchronized on the fragment; addDevice calls it on the UI thread, and the adapter it writes
     * to is replaced on each startBleScan.
     */
    public synchronized void addBleDeviceToAdapter(BleScanResult foundDevice) {
        mWatchAdapter.addWatch(foundDevice);
    }

    /**
     * We use back button internally for moving around the screens.
     */
    @Override
    public boolean isHandlingBack() {
        // Returning true makes the host send back presses to onBackPressed(Activity), which steps
        // between screens.
        return true;
    }

    /**
     * Used by the golf cancel button; a null activity is logged and nothing else happens.
     */
    private void onBackPressed() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            onBackPressed(activity);
        } else {
            Logger.exception(new Exception("Fragment activity is null. Handled the case."));
        }
    }

    @Override
    public void onBackPressed(Activity activity) {
        // Only tap to connect and searching react here; in CONNECTING and READY back does nothing
        // beyond the base class.
        super.onBackPressed(activity);
        switch (mFragmentState) {
            case TAP_TO_CONNECT: {
                // user has pressed back on pairing screen - go to app picker flow
                if (mIsFastnetRolloutGolfActive &&
                        !FastnetMigrationUtil.isGolfOnlyApp()) {
                    Logger.debug(TAG, "Fastnet: showing device type picker.");
                    FastnetMigrationUtil.showDeviceTypePicker(getActivity());
                }
                activity.finish();
                break;
            }
            case SEARCHING: {
                ((BaseHomeActivity)getActivity()).disconnectWatch();
                stopBleScan();
                mMySportsActionBar.clearActionBar();
                showScreen(TAP_TO_CONNECT);
                break;
            }
        }
    }

    public void onEvent(LocationEnabledEvent locationEnabledEvent) {
        // The sticky event is removed first so a later sticky registration in onResume does not
        // start the scan a second time.
        EventBus.getDefault().removeStickyEvent(locationEnabledEvent);
        startBleScan();
    }

    public void onEventMainThread(IsMyDeviceEvent event) {
        // Confirms the connected device: only a visible fragment and a successful result lead to
        // READY, and both timers are cancelled first.
        if (getUserVisibleHint() && event.isSuccessful()) {
            Logger.info(TAG, "debugLog: ismydevice = true");
            BleLogging.getInstance().setBlePairingState(BleLogging.BlePairingState.CONNECTED);
            stopTimerForTimeoutPairingError();
            stopTimerForRandomDisconnectPairingError();
            showScreen(READY);
        }
    }

    public void onEventMainThread(DeviceInformationObject devInfObject) {
        if(devInfObject != null) {
            // A failed device information read while visible ends the attempt;
            // failedWatchConnection acts only in CONNECTING.
            if (getUserVisibleHint() && !devInfObject.isSuccessful()) {
                failedWatchConnection();
            }
        }
    }

    public void onEventMainThread(DeviceInformationObjectEvent dioEvt) {
        if ((dioEvt != null) && (dioEvt.getDIO() != null)) {
            final WatchDevice.WatchDeviceType deviceType = dioEvt.getDIO().getWatchDeviceType();
            // In the golf-only app any device type other than the three golf types is cut off with
            // error code 8, after the error counter is reset; this handler does not check
            // visibility.
            if (FastnetMigrationUtil.isGolfOnlyApp()
                    && deviceType != WatchDevice.WatchDeviceType.GOLF_WATCH
                    && deviceType != WatchDevice.WatchDeviceType.GOLF_WATCH_2
                    && deviceType != WatchDevice.WatchDeviceType.GOLF_WATCH_3) {
                Logger.debug(TAG, "Golf: trying to connect non-golf watch and the picker flow is active. Disconnecting...");
                mPairingErrorManager.resetErrorCounter();
                forceDisconnect(8);
            }
        }
    }

    public void onEventMainThread(MasterNameSetEvent masterNameSetEvent) {
        if(getUserVisibleHint() && !masterNameSetEvent.isSuccessful()) {
            failedWatchConnection();
        }
        // Removed whatever the result, so onResume does not read this event again.
        EventBus.getDefault().removeStickyEvent(MasterNameSetEvent.class);
    }

    public void onEventMainThread(MasterNameDeletedEvent masterNameDeletedEvent) {
        if(getUserVisibleHint() && !masterNameDeletedEvent.isSuccessful()) {
            final FileTransferObject fileTransferObject = masterNameDeletedEvent.getFileTransferObject();

            if (fileTransferObject != null) {
                // A failure whose transfer status is DOES_NOT_EXIST is not counted, and neither is
                // one without a transfer object.
                final boolean fileTransferObjectIsNotDeleted = fileTransferObject.getFileTransferStatus() != AbstractFileTransferGattService.FileTransferStatus.DOES_NOT_EXIST;
                if (fileTransferObjectIsNotDeleted) {
                    failedWatchConnection();
                }
            }
        }
        EventBus.getDefault().removeStickyEvent(MasterNameDeletedEvent.class);
    }

    private void failedWatchConnection() {
        // Acts only while connecting: it disconnects, stops scanning, returns to tap to connect,
        // cancels the timeout and shows a dismissible dialog.
        if(mFragmentState == CONNECTING) {
            ((BaseHomeActivity) getBaseActivity()).disconnectWatch();
            stopBleScan();
            mMySportsActionBar.clearActionBar();
            showScreen(TAP_TO_CONNECT);
            stopTimerForTimeoutPairingError();
            new AlertDialog.Builder(getActivity()).setTitle(R.string
                    .connecting_title).setMessage(R.string
                    .connecting_error_text).setCancelable(true).setNegativeButton(R.string
                    .connecting_error_dismiss_button, new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
        }
    }


    private void showNotSupportedWatchMessage() {
        // Reached after onItemClick has stopped the scan, so showScreen can reset the views.
        mMySportsActionBar.clearActionBar();
        showScreen(TAP_TO_CONNECT);

        // do NOT start timer for timeout pairing error becase this watch is not supported
        stopTimerForTimeoutPairingError();
        new AlertDialog.Builder(getActivity()).setTitle(R.string
                .unsupported_error_title).setMessage(R.string
                .unsupported_error_text).setCancelable(true).setNegativeButton(R.string
                .actionbar_cancel, new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Method to show error msgs in pairing stage
     *
     * @param errorType all available error types (pairing, connecting, etc.)
     */
    public void showPairingError(int errorType) {
        // The manager turns the raw error code into a dialog type, using its own error count.
        final int pairingErrorDialogType = mPairingErrorManager.getPairingErrorDialogType(errorType);

        final PairingErrorDialogFragment pairingErrorDialog = PairingErrorDialogFragment.newInstance(pairingErrorDialogType);
        pairingErrorDialog.show(getFragmentManager(), "PairingErrorDialogFragment");
    }

    /**
     * Return true if random disconnect error on pairing needs to be shown if connection is terminated
     *
     * @return return pairing if random disconnect error needs to be shown
     */
    public boolean shouldShowRandomDisconnectError() {
        // True only between the start of a connection and either 8 s later, a stop call or a
        // pause.
        return mShouldShowPairingRandomDisconnectError;
    }

    /**
     * Stop timer for timeout pairing error
     */
    public void stopTimerForTimeoutPairingError() {
        // Removes every pending post of the timeout runnable; with none pending it does nothing.
        mHandler.removeCallbacks(mTimeoutFailureRunnable);
    }

    /**
     * Start timer for timeout pairing error; when it fires the watch is force disconnected
     */
    private void startTimerForTimeoutPairingError() {
        // onPause removes it before onResume posts it again, so re-arming does not leave two
        // copies pending.
        mHandler.postDelayed(mTimeoutFailureRunnable, TIMEOUT_ERROR_IN_MILISECONDS);
    }

    /**
     * Start timer for random disconnect pairing error; the error is shown only until it fires
     */
    private void startTimerForRandomDisconnectPairingError() {
        // The flag is raised before posting, so the window is open from this call until the
        // runnable clears it 8 s later.
        mShouldShowPairingRandomDisconnectError = true;
        mHandler.postDelayed(mRandomDisconnectFailureRunnable, RANDOM_DISCONNECT_ERROR_IN_MILISECONDS);
    }

    /**
     * Stop timer for random disconnect pairing error
     */
    public void stopTimerForRandomDisconnectPairingError() {
        // Clears the flag too, so cancelling closes the window at once instead of waiting for the
        // runnable.
        mShouldShowPairingRandomDisconnectError = false;
        mHandler.removeCallbacks(mRandomDisconnectFailureRunnable);
    }

    /**
     * Force disconnection from watch
     * @param errorCode disconnect error code
     */
    private void forceDisconnect(int errorCode) {
        // The disconnect is skipped without a base activity, but the scan is still stopped and the
        // screen reset to tap to connect.
        if (getBaseActivity() != null) {
            ((BaseHomeActivity) getBaseActivity()).disconnectWatch(errorCode);
        }

        stopBleScan();
        mMySportsActionBar.clearActionBar();
        showScreen(TAP_TO_CONNECT);
    }
}
