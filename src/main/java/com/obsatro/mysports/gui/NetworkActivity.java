/*
 * Lets the user choose between Wi-Fi only and Wi-Fi or mobile data for one of two settings:
 * activity uploads or quick GPS fix updates. The int extra NETWORK_ACTIVITY_STATE selects which
 * setting, and that sets the title, the footer text and the radio button shown as checked. A click
 * on a checked radio button stores the choice in the matching preferences. For uploads it also
 * posts a NetworkSettingsChangedEvent on the default EventBus.
 */
package com.obsatro.mysports.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.fitui.radiobutton.TTRadioButton;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.RecyclableImageView;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.util.DeviceUtil;
import com.obsatro.util.Logger;
import com.obsatro.util.connectivity.NetworkSettingsChangedEvent;
import com.obsatro.util.connectivity.NetworkUtil;

import de.greenrobot.event.EventBus;

public class NetworkActivity extends SlideInOutActivity implements View.OnClickListener {

    public static final String NETWORK_ACTIVITY_STATE = "NETWORK_ACTIVITY_STATE";

    TextView mFooterView;

    RadioGroup mRadioGroup;

    TTRadioButton mWiFiOnly;

    TTRadioButton mWiFiOrMobileData;

    /**
     * Decides which preference a radio click writes. It must be set before any click, otherwise
     * the switch in setChecked fails.
     */
    NetworkActivityState mState;

    public enum NetworkActivityState {
        /**
         * The numbers are the values callers put in the NETWORK_ACTIVITY_STATE extra.
         */
        UPLOAD_ACTIVITES(1),
        UPDATE_QUICKGPSFIX(2);

        private int numValue;

        NetworkActivityState(int numValue) {
            this.numValue = numValue;
        }

        public int getNumValue() {
            return numValue;
        }
    }

    private static final String TAG = "NetworkActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before the state is applied, because applying it sets the footer text
        // and checks a radio button.
        initViews();
        prepareNetworkActivityState();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network;
    }


    @SuppressWarnings("checkstyle:magicnumber")
    private void initViews() {
        showBackButton();
        mRadioGroup = (RadioGroup) findViewById(R.id.network_choice_radio_group);
        mWiFiOnly = (TTRadioButton) findViewById(R.id.wifi_only_radio_button);
        mWiFiOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Acts only when the button is checked after the click, so only a real selection
                // is stored.
                if (((TTRadioButton)view).isChecked()) {
                    Logger.info(TAG, "Only WiFi checked");
                    setChecked(NetworkUtil.CONNECTION_WIFI_ONLY);
                }
            }
        });
        mWiFiOrMobileData = (TTRadioButton) findViewById(R.id.wifi_or_mobile_data_radio_button);
        mWiFiOrMobileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (((TTRadioButton)view).isChecked()) {
                    Logger.info(TAG, "WiFi or Mobile checked");
                    setChecked(NetworkUtil.CONNECTION_WIFI_OR_MOBILE);
                }
            }
        });
        mFooterView = (TextView) findViewById(R.id.network_footer_textview);
        mFooterView.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
        // On tablets a background image is loaded and made visible; on other devices it is left as
        // the layout defines it.
        if (DeviceUtil.isTabletDevice(this)) {
            RecyclableImageView backgroundImage = (RecyclableImageView) findViewById(R.id.network_activity_background_image);
            backgroundImage.setImageResource(R.drawable.default_background_golf);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When this activity is used as a click listener, any click closes it.
     */
    @Override
    public void onClick(final View v) {
        finish();
    }

    private void setChecked(final int state) {
        // Only uploads announce the change on the EventBus; the quick GPS choice is just saved.
        switch (mState) {
            case UPLOAD_ACTIVITES:
                MySportsSharedPreferences.setUploadActivitiesNetworkSettings(state);
                EventBus.getDefault().post(new NetworkSettingsChangedEvent());
                break;
            case UPDATE_QUICKGPSFIX:
                BleSharedPreferences.setEphemerisDataNetworkSettings(state);
                break;
            default:
                Logger.info(TAG, "Wrong Network activity state");
        }
    }

    /**
     * Sends an intent that carries only the action through LocalBroadcastManager, so only
     * receivers inside this app's process get it.
     */
    private void broadcast(final String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Logger.info(TAG, "Sent local broadcast " + action);
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private void prepareRadioGroup(final int state) {
        // Any stored value other than the two known constants leaves the radio group as the layout
        // set it.
        if (state == NetworkUtil.CONNECTION_WIFI_OR_MOBILE) {
            mRadioGroup.check(R.id.wifi_or_mobile_data_radio_button);
        } else if (state == NetworkUtil.CONNECTION_WIFI_ONLY) {
            mRadioGroup.check(R.id.wifi_only_radio_button);
        } else {
            Logger.info(TAG, "Wrong Network activity choice value");
        }
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private void prepareNetworkActivityState() {
        // getExtras() must not be null here, so the starting intent has to carry extras. A missing
        // key reads as 0, and any value other than 1 selects the quick GPS fix setting.
        int state = getIntent().getExtras().getInt(NETWORK_ACTIVITY_STATE);
        if (state ==  NetworkActivityState.UPLOAD_ACTIVITES.getNumValue()) {
            setNetworkActivityState(NetworkActivityState.UPLOAD_ACTIVITES);
        } else {
            setNetworkActivityState(NetworkActivityState.UPDATE_QUICKGPSFIX);
        }
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private void setNetworkActivityState(final NetworkActivityState state) {
        // Stored before the views are updated so that later radio clicks write the same setting
        // shown in the title.
        mState = state;
        switch (state) {
            case UPLOAD_ACTIVITES:
                mActionBar.setTitle(getResources().getString(R.string.network_activity_upload_activities_title));
                mFooterView.setText(getResources().getString(R.string.network_activity_info));
                int value = MySportsSharedPreferences.getUploadActivitiesNetworkSettings();
                prepareRadioGroup(value);
                break;
            case UPDATE_QUICKGPSFIX:
                mActionBar.setTitle(getResources().getString(R.string.network_activity_update_quickgps_title));
                mFooterView.setText(getResources().getString(R.string.network_activity_info_quickgps));
                value = BleSharedPreferences.getEphemerisDataNetworkSettings();
                prepareRadioGroup(value);
                break;
            default:
                Logger.info(TAG, "Wrong Network activity state");
        }
    }

	/**
	 * The menu callbacks from SlideInOutActivity take no action on this screen.
	 */
	@Override
	protected void onMenuWatchStatus() {
		// Nothing to do...
	}

	@Override
	protected void onMenuDataSettings() {
		// Nothing to do.
	}

    @Override
    protected void onMenuActivities() {
        // Nothing to do.
    }

    @Override
    protected void onMenuPreferences() {
        // Nothing to do.
    }

	@Override
	protected void onMenuCourseUpdates() {
		// Nothing to do.
	}

	@Override
	protected void onMenuScoreHistory() {
		// Nothing to do.
	}

	@Override
	protected void onMenuDeviceStatus() {
		// Nothing to do.
	}

	@Override
	protected void onMenuGoals() {
		// Nothing to do.
	}

	@Override
	protected void onMenuProgress() {
		// Nothing to do.
	}

	@Override
	protected void onMenuAccount() {
		// Nothing to do.
	}

	@Override
	protected void onMenuAbout() {
		// Nothing to do.
	}
}
