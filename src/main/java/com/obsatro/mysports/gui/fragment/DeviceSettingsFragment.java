/*
 * Shows the settings screen for the paired wearable: name, serial number, software version,
 * battery level, three on/off switches for device features and a reconnection tips carousel. A
 * switch tap posts a change request on the EventBus. Device data, preference reloads, connection
 * changes, request responses and battery readings come back through the inner EventBusCallback on
 * the main thread and update the views. The callback is registered for sticky events in onResume
 * and unregistered in onPause. The switches are enabled only while the last known connection state
 * is IDLE.
 */
package com.obsatro.mysports.gui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.event.DeviceSettingChangeRequestEvent;
import com.obsatro.ble.device.event.DeviceSettingChangeResponseEvent;
import com.obsatro.ble.device.event.preferences.PreferencesRetrievedEvent;
import com.obsatro.ble.model.RemoteUiData;
import com.obsatro.ble.service.model.BatteryLevelObject;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.service.model.PreferencesObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.BaseHomeActivity;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.adapter.TipsCarouselAdapter;
import com.obsatro.mysports.model.tips.TipCarouselModel;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * The host activity must be a BaseHomeActivity, because of the casts for firmware and battery
 * calls, and a HomeActivity for the pairing button to work.
 */
public class DeviceSettingsFragment extends BaseFragment {

    public static final String DOWNLOADING_SUFFIX = "Downloading/";
    private static final String TAG = "DeviceSettingsFragment";

    /**
     * Alpha values for the error label's fade animation, not View visibility constants.
     */
    public static final float VISIBLE = 1;
    public static final float INVISIBLE = 0;
    /**
     * Milliseconds the error label stays fully visible before it starts to fade out.
     */
    public static final int FIVE_SECONDS = 5000;
    public static final int BUTTON_ANIMATE_VISIBLE_DURATION = 2300;
    /**
     * Zero start delay, so the error label's animation starts at once.
     */
    public static final int NOW = 0;

    private static final int DISCONNECTED_PERIOD_IN_MINUTES_TO_SHOW_TIPS = 6 * 60;
    private static final int MILLIS_IN_MINUTE = 60 * 1000;

    /**
     * Starts as a default-constructed object, so initViews sets the switches from its defaults
     * until the first RemoteUiData event replaces it.
     */
    private RemoteUiData mRemoteUiData = new RemoteUiData();
    private ImageView mBandImage;
    private LinearLayout mTipsContainer;
    private ViewPager mViewPagerTips;
    private TTLabel mBatteryLevelText;
    private TTLabel mBatteryLevelValue;
    private ImageView mBatteryLevelImage;
    private TTLabel mAboutDevice;
    private View mBusyLayout;
    private PrimaryButton mPairAnotherDeviceButton;

    /**
     * One listener is shared by all three switches; setChecked detaches it while changing a switch
     * from code.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private Switch mAllDayHeartRate;
    private TextView mErrorAllDayHeartRate;
    private Switch mSleepTracking;
    private TextView mErrorSleepTracking;
    private Switch mPhoneNotifications;
    private TextView mErrorPhoneNotifications;
    private TextView mError;
    /**
     * Last value the user tapped, shared by all three switches; a response is read against this
     * single value, so a failure restores its opposite on whichever switch the response names.
     */
    private boolean theRequestedState = false;
    /**
     * Built lazily by getBatteryLevelImagesMap and reused after that.
     */
    private TreeMap<Integer, Integer> mBatteryLevelImagesMap;
    private TTLabel mSoftwareVersionText;
    private TTLabel mSoftwareVersionValue;
    private TTLabel mDeviceIdText;
    private TTLabel mDeviceIdValue;
    private TTLabel mDeviceName;
    private TextView mTipsTitle;
    private TextView mTipsDescription;
    private TextView mTipsPagerHeader;

    public static DeviceSettingsFragment newInstance() {
        return new DeviceSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_device_settings, null);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        // Reads the last sticky connection event without subscribing; it is null if no state has
        // been posted yet.
        BleDevice.BleDeviceConnectionStateChanged eventState = EventBus.getDefault()
                .getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
        // A missing event disables the switches, just as a state other than IDLE does.
        setSwitchesEnabled(mRemoteUiData != null && eventState != null
                && eventState.newState == BleDevice.BleDeviceConnectionState.IDLE);
        Date lastDisconnectedDate = BleSharedPreferences.getDisconnectedDate();
        // Tips show when the state is unknown or DISCONNECTED and a disconnect time is stored; the
        // time is formatted like "Mar 05, 14:30" in the default locale and put into the
        // description.
        if ((eventState == null || eventState.newState == BleDevice.BleDeviceConnectionState.DISCONNECTED)
                && lastDisconnectedDate != null) {
            mTipsDescription.setText(String.format(getString(R.string.reconnecting_tips_description_band),
                    new SimpleDateFormat("MMM dd, HH:mm").format(lastDisconnectedDate)));
            mTipsContainer.setVisibility(View.VISIBLE);
        } else {
            mTipsContainer.setVisibility(View.GONE);
        }

        if (mBandImage != null) {
            // A band image that signals an update is chosen when the host activity reports
            // available firmware.
            if (((BaseHomeActivity) getBaseActivity()).isFirmwareUpdateAvailable()) {
                mBandImage.setImageDrawable(getResources().getDrawable(R.drawable.il_device_update));
            } else {
                mBandImage.setImageDrawable(getResources().getDrawable(R.drawable.il_device_band));
            }
        }
        // Paired with the unregistration in onPause, so the callbacks update these views only
        // while the fragment is resumed.
        EventBusHelper.registerStickySafe(mEventBusCallback);
        super.onResume();
    }

    @Override
    public void onPause() {
        EventBusHelper.unregisterSafe(mEventBusCallback);
        super.onPause();
    }

    /**
     * Finds and styles every view and fills in stored device details. It must run before any other
     * method that touches the view fields. The tips carousel is built only here.
     */
    private void initViews(View parent) {
        DeviceInformationObject deviceInformationObject = BleSharedPreferences.getCurrentWatchDeviceInformation();

        mDeviceName = (TTLabel) parent.findViewById(R.id.label_device_setting_device_name);
        mDeviceName.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOLD));
        mDeviceName.setIncludeFontPadding(false);
        mDeviceIdText = (TTLabel) parent.findViewById(R.id.label_device_setting_device_id);
        mDeviceIdText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mDeviceIdText.setIncludeFontPadding(false);
        mDeviceIdText.setNewText(getString(R.string.activity_band_device_id));
        mDeviceIdValue = (TTLabel) parent.findViewById(R.id.label_device_setting_device_id_value);
        mDeviceIdValue.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mDeviceIdValue.setIncludeFontPadding(false);
        mSoftwareVersionText = (TTLabel) parent.findViewById(R.id.label_device_setting_software_version);
        mSoftwareVersionText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mSoftwareVersionText.setIncludeFontPadding(false);
        mSoftwareVersionText.setNewText(getString(R.string.activity_band_software_version));
        mSoftwareVersionValue = (TTLabel) parent.findViewById(R.id.label_device_setting_software_version_value);
        mSoftwareVersionValue.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mSoftwareVersionValue.setIncludeFontPadding(false);
        mBatteryLevelText = (TTLabel) parent.findViewById(R.id.label_device_setting_battery_text);
        mBatteryLevelText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mBatteryLevelText.setIncludeFontPadding(false);
        mBatteryLevelText.setNewText(getString(R.string.activity_band_battery_level));
        mBatteryLevelValue = (TTLabel) parent.findViewById(R.id.battery_level_value);
        mBatteryLevelValue.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mBatteryLevelValue.setIncludeFontPadding(false);
        mBatteryLevelImage = (ImageView) parent.findViewById(R.id.img_battery_level);

        mAboutDevice = (TTLabel) parent.findViewById(R.id.item_device_setting_about_device);
        mAboutDevice.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mAboutDevice.setIncludeFontPadding(false);
        mAboutDevice.setNewText(getString(R.string.activity_band_about_device));
        mBusyLayout = parent.findViewById(R.id.busy_layout);
        mBusyLayout.setVisibility(View.GONE);
        mError = (TextView) parent.findViewById(R.id.text_view_error);
        mError.setAlpha(0f);

        // A null version or an empty id later hides its whole row in setDeviceSoftwareVersion and
        // setDeviceId.
        String deviceSoftwareVersion = null;
        String deviceId = "";
        if (deviceInformationObject != null) {
            deviceSoftwareVersion = deviceInformationObject.getSoftwareRevision();
            deviceId = deviceInformationObject.getSerialNumber();
        }

        PreferencesObject preferencesObject = BleSharedPreferences.getCurrentWatchPreferencesObject(getActivity().getApplicationContext());
        // Without stored preferences the name falls back to default_device_name; setDeviceName
        // also falls back, to default_band_name, when the stored name is null or empty.
        setDeviceName(preferencesObject != null ? preferencesObject.getWatchName() : getString(R.string.default_device_name));
        setDeviceSoftwareVersion(deviceSoftwareVersion);
        setDeviceId(deviceId);

        // The listener must exist before the first setChecked call below, because setChecked
        // reattaches whatever this field holds.
        mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleSwitch(buttonView, isChecked);
            }
        };

        mAllDayHeartRate = (Switch) parent.findViewById(R.id.switch_device_setting_all_day_heart_rate);
        mAllDayHeartRate.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        // Uses the default RemoteUiData values, since device data has not arrived yet.
        setChecked(mAllDayHeartRate, mRemoteUiData.allDayHeartRate);

        mSleepTracking = (Switch) parent.findViewById(R.id.switch_device_setting_sleep_tracking);
        mSleepTracking.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        setChecked(mSleepTracking, mRemoteUiData.sleepTracking);

        mPhoneNotifications = (Switch) parent.findViewById(R.id.switch_device_setting_phone_notifications);
        mPhoneNotifications.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mPhoneNotifications.setIncludeFontPadding(false);
        setChecked(mPhoneNotifications, mRemoteUiData.phoneNotifications);

        mErrorAllDayHeartRate = (TextView) parent.findViewById(R.id.text_view_error_all_day_heart_rate);
        mErrorSleepTracking = (TextView) parent.findViewById(R.id.text_view_error_sleep_tracking);
        mErrorPhoneNotifications = (TextView) parent.findViewById(R.id.text_view_error_phone_notifications);

        mErrorAllDayHeartRate.setVisibility(View.GONE);
        mErrorSleepTracking.setVisibility(View.GONE);
        mErrorPhoneNotifications.setVisibility(View.GONE);

        mPairAnotherDeviceButton = (PrimaryButton) parent.findViewById(R.id.pair_new_device);

        mPairAnotherDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).pairAnotherWatch();
            }
        });

        mBandImage = (ImageView) parent.findViewById(R.id.image_device_setting);

        mTipsContainer = (LinearLayout) parent.findViewById(R.id.tips_container);
        mViewPagerTips = (ViewPager) parent.findViewById(R.id.view_pager_tips);
        // Turning off padding clipping while adding side padding lets the edges of neighbouring
        // tip pages show beside the current one.
        mViewPagerTips.setClipToPadding(false);
        mViewPagerTips.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_medium), 0, getResources().getDimensionPixelSize(R.dimen.padding_medium), 0);
        mViewPagerTips.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_small));
        ArrayList<TipCarouselModel> tipsList = new ArrayList<>();
        // The phone notifications tip is added only if that switch is off at creation; the list is
        // not rebuilt when the switch changes later.
        if (!mPhoneNotifications.isChecked()) {
            tipsList.add(new TipCarouselModel(R.drawable.graphic_reconnect_phone_notifications, R.string.tips_step_1_band));
        }
        tipsList.add(new TipCarouselModel(R.drawable.graphic_reconnect_tracker_4, R.string.tips_step_2_band));
        mViewPagerTips.setAdapter(new TipsCarouselAdapter(tipsList));

        mTipsTitle = (TextView) parent.findViewById(R.id.tips_title);
        mTipsTitle.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTipsTitle.setIncludeFontPadding(false);

        mTipsDescription = (TextView) parent.findViewById(R.id.tips_descritpion);
        mTipsDescription.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTipsDescription.setIncludeFontPadding(false);

        mTipsPagerHeader = (TextView) parent.findViewById(R.id.tip_pager_header);
        mTipsPagerHeader.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM_SS_BOOK));
        mTipsPagerHeader.setIncludeFontPadding(false);
    }

    /**
     * Handles a user tap. It records the requested value, disables all switches until a response
     * or state change re-enables them, and posts a DeviceSettingChangeRequestEvent of the type
     * matching the tapped switch. The switch is matched by identity, and any other view throws.
     */
    private void toggleSwitch(CompoundButton switchView, boolean isChecked) {
        Animation animation = mError.getAnimation();
        // This checks a view Animation on the error label and cancels it if it is still running.
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
        }
        final CompoundButton buttonView = switchView;
        theRequestedState = isChecked;
        setSwitchesEnabled(false);
        // Applies the tapped value with the listener detached, so the change cannot start a second
        // callback.
        setChecked(buttonView, isChecked);
        if (buttonView == mAllDayHeartRate) {
            EventBus.getDefault().post(new DeviceSettingChangeRequestEvent(DeviceSettingChangeRequestEvent.Type.ALL_DAY_HEART_RATE, isChecked));
        } else if (buttonView == mSleepTracking) {
            EventBus.getDefault().post(new DeviceSettingChangeRequestEvent(DeviceSettingChangeRequestEvent.Type.SLEEP_TRACKING, isChecked));
        } else if (buttonView == mPhoneNotifications) {
            EventBus.getDefault().post(new DeviceSettingChangeRequestEvent(DeviceSettingChangeRequestEvent.Type.PHONE_NOTIFICATIONS, isChecked));
        } else {
            throw new UnsupportedOperationException("Trying to change an unknown switch.");
        }
    }

    /**
     * With no sticky event the state counts as DISCONNECTED. For example, READY or COMMUNICATING
     * also leave the switches disabled, because only IDLE enables them.
     */
    private void setSwitchesEnabledIfNoTransfer() {
        BleDevice.BleDeviceConnectionStateChanged eventState = EventBus.getDefault()
                .getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
        BleDevice.BleDeviceConnectionState currentState = eventState != null ? eventState.newState
                : BleDevice.BleDeviceConnectionState.DISCONNECTED;
        setSwitchesEnabled(currentState == BleDevice.BleDeviceConnectionState.IDLE);
    }

    private void setSwitchesEnabled(boolean enabled) {
        setEnabled(mAllDayHeartRate, enabled);
        setEnabled(mSleepTracking, enabled);
        setEnabled(mPhoneNotifications, enabled);
    }

    /**
     * Four states count as connected; a missing event counts as DISCONNECTED. A connected device
     * can still have disabled switches when its state is not IDLE.
     */
    private boolean isConnectedToDevice() {
        BleDevice.BleDeviceConnectionStateChanged eventState = EventBus.getDefault()
                .getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
        BleDevice.BleDeviceConnectionState currentState = eventState != null ? eventState.newState
                : BleDevice.BleDeviceConnectionState.DISCONNECTED;
        return currentState == BleDevice.BleDeviceConnectionState.CONNECTED ||
                currentState == BleDevice.BleDeviceConnectionState.COMMUNICATING ||
                currentState == BleDevice.BleDeviceConnectionState.READY ||
                currentState == BleDevice.BleDeviceConnectionState.IDLE;
    }

    /**
     * Changes the text colour as well as the enabled flag, so disabled switches look grey rather
     * than black.
     */
    private void setEnabled(CompoundButton buttonView, boolean enabled) {
        buttonView.setEnabled(enabled);
        if (enabled) {
            buttonView.setTextColor(getActivity().getResources().getColor(R.color.black_color));
        } else {
            buttonView.setTextColor(getActivity().getResources().getColor(R.color.light_gray));
        }
        buttonView.invalidate();
    }

    /**
     * Detaches the shared listener around setChecked. Without this, every update from device data
     * or a response would loop back through toggleSwitch and post a new change request.
     */
    private void setChecked(CompoundButton buttonView, boolean checked) {
        buttonView.setOnCheckedChangeListener(null);
        buttonView.setChecked(checked);
        buttonView.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private void setDeviceName(String value) {
        // Null and empty names both become default_band_name; the name is then shown in capitals.
        String name = value == null || value.equals("") ? getString(R.string.default_band_name) : value;
        mDeviceName.setAllCaps(true);
        mDeviceName.setText(name);
        mDeviceName.invalidate();
    }

    private void setDeviceSoftwareVersion(String softwareVersion) {
        // A missing version hides both the caption and the value; otherwise the value is shown
        // after the short_for_version prefix.
        if (softwareVersion == null || softwareVersion.isEmpty()) {
            mSoftwareVersionText.setVisibility(View.GONE);
            mSoftwareVersionValue.setVisibility(View.GONE);
        } else {
            if (mSoftwareVersionText.getVisibility() != View.VISIBLE) {
                mSoftwareVersionText.setVisibility(View.VISIBLE);
                mSoftwareVersionValue.setVisibility(View.VISIBLE);
            }
            mSoftwareVersionValue.setText(getString(R.string.short_for_version) + softwareVersion);
        }
    }

    private void setDeviceId(String deviceId) {
        // An empty id from initViews, used when no device information is stored, hides the id row.
        if (deviceId == null || deviceId.isEmpty()) {
            mDeviceIdText.setVisibility(View.GONE);
            mDeviceIdValue.setVisibility(View.GONE);
        } else {
            if (mDeviceIdText.getVisibility() != View.VISIBLE) {
                mDeviceIdText.setVisibility(View.VISIBLE);
                mDeviceIdValue.setVisibility(View.VISIBLE);
            }
            mDeviceIdValue.setText(deviceId);
        }
    }

    /**
     * Kept in a field so the same instance is given to both registration and unregistration.
     */
    private Object mEventBusCallback = new EventBusCallback();

    // Public, as EventBus needs to call its methods by reflection.
    public class EventBusCallback {
        /**
         * Device data first recomputes switch enabling from the connection state, then sets all
         * three switches without sending requests and hides the busy overlay. Finally it asks the
         * host for the battery level, which comes back through the BatteryLevelObject handler.
         */
        public void onEventMainThread(RemoteUiData remoteUiData) {
            Logger.debug(TAG, String.format("got data from the device %s", remoteUiData));
            setSwitchesEnabledIfNoTransfer();

            mRemoteUiData = remoteUiData;
            mBusyLayout.setVisibility(View.GONE);
            setChecked(mAllDayHeartRate, mRemoteUiData.allDayHeartRate);
            setChecked(mSleepTracking, mRemoteUiData.sleepTracking);
            setChecked(mPhoneNotifications, mRemoteUiData.phoneNotifications);
            mAllDayHeartRate.invalidate();
            mSleepTracking.invalidate();
            mPhoneNotifications.invalidate();
            ((BaseHomeActivity) getBaseActivity()).getBatteryLevel();
        }

        /**
         * The event only triggers the reload; the name is read again from shared preferences, not
         * from the event.
         */
        public void onEventMainThread(PreferencesRetrievedEvent event) {
            PreferencesObject preferencesObject = BleSharedPreferences
                    .getCurrentWatchPreferencesObject(getActivity().getApplicationContext());
            setDeviceName(preferencesObject.getWatchName());
        }

        /**
         * When not connected, it disables the switches and hides the busy overlay. When connected,
         * it shows the overlay only if no device data is held and hides the tips. In both cases it
         * then recomputes enabling, which leaves the switches enabled only for IDLE.
         */
        public void onEventMainThread(BleDevice.BleDeviceConnectionStateChanged connectionStateChanged) {
            if (!isConnectedToDevice()) {
                setSwitchesEnabled(false);
                mBusyLayout.setVisibility(View.GONE);
            } else {
                if (mRemoteUiData == null) {
                    mBusyLayout.setVisibility(View.VISIBLE);
                }
                // hide tips if the device is reconnected
                mTipsContainer.setVisibility(View.GONE);
            }
            setSwitchesEnabledIfNoTransfer();
        }

        /**
         * On success the switch keeps the requested value and the error fades out at once. On
         * failure the switch is set to the opposite value and the error is shown. For example, if
         * the user turns sleep tracking on and the request fails, mSleepTracking is set back to
         * off.
         */
        public void onEventMainThread(DeviceSettingChangeResponseEvent response) {
            String errorText = getResources().getString(R.string.problem_communicating);
            boolean newState;
            if (response.isSuccess()) {
                newState = theRequestedState;
                hideErrorMessage(NOW);
            } else {
                // Puts the switch back to the state it had before the user tapped it.
                newState = !theRequestedState;
                showErrorMessage(errorText);
            }

            if (response.getRequestType() == DeviceSettingChangeRequestEvent.Type.ALL_DAY_HEART_RATE) {
                setChecked(mAllDayHeartRate, newState);
            } else if (response.getRequestType() == DeviceSettingChangeRequestEvent.Type.SLEEP_TRACKING) {
                setChecked(mSleepTracking, newState);
            } else if (response.getRequestType() == DeviceSettingChangeRequestEvent.Type.PHONE_NOTIFICATIONS) {
                setChecked(mPhoneNotifications, newState);
            } else {
                throw new UnsupportedOperationException("Trying to change an unknown switch.");
            }
            // Switches disabled in toggleSwitch become enabled again here only if the device is
            // IDLE.
            setSwitchesEnabledIfNoTransfer();
        }

        /**
         * A successful reading of 0% is not shown; it starts another read through the host
         * activity instead. Other successful readings show the icon and percentage, and a failed
         * reading hides the row but keeps its space (INVISIBLE, not GONE).
         */
        public void onEventMainThread(BatteryLevelObject batteryLevelObject) {
            Logger.debug(TAG, "Is ok: " + batteryLevelObject.isSuccessful() +
                    ", battery level: " + batteryLevelObject.getBatteryLevelPercent());
            if (batteryLevelObject.isSuccessful() && batteryLevelObject.getBatteryLevelPercent() == 0) {
                // If battery level is 0 then we should read the battery level again
                ((BaseHomeActivity) getBaseActivity()).getBatteryLevel();
            } else if (batteryLevelObject.isSuccessful()) {
                mBatteryLevelText.setVisibility(View.VISIBLE);
                mBatteryLevelImage.setVisibility(View.VISIBLE);
                mBatteryLevelValue.setVisibility(View.VISIBLE);
                // Uses floorEntry to pick the band whose lower bound is the highest one not above
                // the percentage; for example, 57% maps to key 51 and so to ic_batterylevel_60.
                mBatteryLevelImage.setImageResource(getBatteryLevelImagesMap().floorEntry(
                        batteryLevelObject.getBatteryLevelPercent()).getValue());
                mBatteryLevelValue.setNewText(batteryLevelObject.getBatteryLevelPercent() + "%");
            } else {
                mBatteryLevelText.setVisibility(View.INVISIBLE);
                mBatteryLevelImage.setVisibility(View.INVISIBLE);
                mBatteryLevelValue.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Fades the label to full alpha with no delay. When the fade-in ends, it schedules a
         * fade-out that starts after FIVE_SECONDS.
         */
        private void showErrorMessage(String errorTextResource) {
            mError.setText(errorTextResource);
            mError.animate().setStartDelay(NOW).alpha(VISIBLE).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    hideErrorMessage(FIVE_SECONDS);
                }
            });
        }

        /**
         * Clearing the listener stops the end of this fade-out from scheduling another hide, as
         * the fade-in's listener would.
         */
        private void hideErrorMessage(int delay) {
            mError.animate()
                  .setStartDelay(delay)
                  .alpha(INVISIBLE)
                  .setListener(null);
        }
    }

    /**
     * Keys are the lower bounds of ten-point bands: 0 to 10 gives ic_batterylevel_10, 11 to 20
     * gives ic_batterylevel_20, and 91 upward, 100 included, gives ic_batterylevel_100.
     */
    private TreeMap<Integer, Integer> getBatteryLevelImagesMap() {
        if (mBatteryLevelImagesMap == null) {
            mBatteryLevelImagesMap = new TreeMap<>();
            mBatteryLevelImagesMap.put(0, R.drawable.ic_batterylevel_10);
            mBatteryLevelImagesMap.put(11, R.drawable.ic_batterylevel_20);
            mBatteryLevelImagesMap.put(21, R.drawable.ic_batterylevel_30);
            mBatteryLevelImagesMap.put(31, R.drawable.ic_batterylevel_40);
            mBatteryLevelImagesMap.put(41, R.drawable.ic_batterylevel_50);
            mBatteryLevelImagesMap.put(51, R.drawable.ic_batterylevel_60);
            mBatteryLevelImagesMap.put(61, R.drawable.ic_batterylevel_70);
            mBatteryLevelImagesMap.put(71, R.drawable.ic_batterylevel_80);
            mBatteryLevelImagesMap.put(81, R.drawable.ic_batterylevel_90);
            mBatteryLevelImagesMap.put(91, R.drawable.ic_batterylevel_100);
        }
        return mBatteryLevelImagesMap;

    }

    @Override
    public void onBleTransferFinished() {
        setSwitchesEnabledIfNoTransfer();
    }

}
