/*
 * Settings screen with two items: one uploads activities (retitled for course updates on a golf
 * watch) and one updates the QuickGPS fix. Each item shows its current network choice as a
 * subtitle, and a tap opens NetworkActivity with a numeric state extra. The device type comes from
 * the sticky WatchDeviceType event when the views are built, and band devices hide the QuickGPS
 * item. Subtitles are read from shared preferences both at view creation and on every resume, so a
 * choice changed elsewhere appears on return.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.device.WatchDevice.WatchDeviceType;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.fitui.view.item.TTDataSettingsItem;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.NetworkActivity;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.util.Logger;
import com.obsatro.util.connectivity.NetworkUtil;

import de.greenrobot.event.EventBus;

public class DataSettingsFragment extends BaseFragment {
    public static final String TAG = "DataSettingsFragment";

    /**
     * Both items are assigned in initViews during onCreateView, which runs before onResume
     * refreshes them, so they are set by the time the refresh happens.
     */
    TTDataSettingsItem mUploadingActivities;
    TTDataSettingsItem mUpdateQuickGPSFix;

    public static DataSettingsFragment newInstance() {
        DataSettingsFragment dataSettingsFragment = new DataSettingsFragment();
        return dataSettingsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_settings, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshNetworkActivityData();
    }

    private void initViews(View view) {
        mUploadingActivities = (TTDataSettingsItem) view.findViewById(R.id.upload_activities_data_settings_item);

        // Without a sticky device type, the item keeps its layout title; the band check below
        // still receives the null value.
        WatchDeviceType watchDeviceType = EventBus.getDefault().getStickyEvent(WatchDeviceType.class);
        if (watchDeviceType != null) {
            switch (watchDeviceType) {
                case GOLF_WATCH:
                    mUploadingActivities.setTitle(getResources().getString(R.string.data_settins_update_courses_title));

                    break;
                case SPORTS_WATCH:
                case SPORTS_WATCH_2:
                case SPORTS_WATCH_3:
                case ACTIVITY_BAND:
                case ACTIVITY_BAND_2:

                    mUploadingActivities.setTitle(getResources().getString(R.string.data_settins_upload_activities_title));
                    break;
                default:
                    Logger.error(TAG, "Unknown watch device type: " + watchDeviceType);
            }
        }

        mUploadingActivities.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NetworkActivity.class);
                // The state is passed as its numeric value under this key; the QuickGPS item uses
                // the same key with a different state.
                intent.putExtra("NETWORK_ACTIVITY_STATE",
                        NetworkActivity.NetworkActivityState.UPLOAD_ACTIVITES.getNumValue());
                startActivity(intent);
            }
        });

        mUpdateQuickGPSFix = (TTDataSettingsItem) view.findViewById(R.id.update_quickgpsfix_data_settings_item);
        mUpdateQuickGPSFix.setTitle(getResources().getString(R.string.data_settings_update_quick_gps_fix_title));
        mUpdateQuickGPSFix.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NetworkActivity.class);
                intent.putExtra("NETWORK_ACTIVITY_STATE",
                        NetworkActivity.NetworkActivityState.UPDATE_QUICKGPSFIX.getNumValue());
                startActivity(intent);
            }
        });

        // Hiding only changes visibility; the item's listener and subtitle are still set and
        // refreshed.
        if (WatchDevice.isDeviceBand(watchDeviceType)) {
            mUpdateQuickGPSFix.setVisibility(View.GONE);
        }
        refreshNetworkActivityData();
    }

    /**
     * The activity upload choice and the QuickGPS choice come from two separate preference stores,
     * the app's own and the BLE library's.
     */
    private void refreshNetworkActivityData() {
        mUploadingActivities
                .setSubTitle(getResources().getString(
                        getNetworkActivityChoiceStringResource(MySportsSharedPreferences
                                .getUploadActivitiesNetworkSettings())));
        mUpdateQuickGPSFix.setSubTitle(getResources().getString(
                getNetworkActivityChoiceStringResource(BleSharedPreferences.getEphemerisDataNetworkSettings())));
    }

    // 1 = Wi-Fi or mobile data, 2 = Wi-Fi only; anything else falls back to Wi-Fi or mobile data
    private int getNetworkActivityChoiceStringResource(int networkChoice) {
        if (networkChoice == NetworkUtil.CONNECTION_WIFI_OR_MOBILE) {
            return R.string.radio_group_wifi_or_mobile_data;
        }
        else if (networkChoice == NetworkUtil.CONNECTION_WIFI_ONLY) {
            return R.string.radio_group_wifi_only;
        }
        return R.string.radio_group_wifi_or_mobile_data;
    }
}
