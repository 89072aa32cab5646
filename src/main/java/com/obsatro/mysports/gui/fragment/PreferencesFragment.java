/*
 * Shows the main preferences screen: three rows, each opening its own activity when tapped. The
 * notification row appears only when stored information about the current watch says it supports
 * notifications and the device is not a band. With no stored information the row stays hidden.
 */
package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.DeviceCapabilitiesUtil;
import com.obsatro.ble.util.VersionInfo;
import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.DataSettingsActivity;
import com.obsatro.mysports.gui.NotificationPreferencesActivity;
import com.obsatro.mysports.gui.PrivacyActivity;

/**
 * The main screen of preferences section.
 */
public class PreferencesFragment extends BaseFragment {

    TTAboutItem mDataSettings;
    TTAboutItem mPrivacy;
    TTAboutItem mNotificationPreferences;

    /**
     * No arguments are needed, so the factory just constructs the fragment.
     */
    public static PreferencesFragment newInstance() {
        PreferencesFragment preferencesFragment = new PreferencesFragment();
        return preferencesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is ignored; only the layout inflated below is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflating with a null parent means layout_* attributes on the layout's root are not
        // applied; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_preferences, null);
        initView(view);
        return view;
    }

    /**
     * Looks up each row, sets its title from resources and wires its click, then decides whether
     * the notification row is visible.
     */
    private void initView(View view) {
        mDataSettings = (TTAboutItem) view.findViewById(R.id.data_settings_preferences_item);
        mDataSettings.setTitle(getResources().getString(R.string.data_settings_preferences_item_title));
        mDataSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseActivity(), DataSettingsActivity.class);
                startActivity(intent);
            }
        });

        mPrivacy = (TTAboutItem) view.findViewById(R.id.privacy_preferences_item);
        mPrivacy.setTitle(getResources().getString(R.string.privacy_preference_item_title));
        mPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseActivity(), PrivacyActivity.class);
                startActivity(intent);
            }
        });

        mNotificationPreferences = (TTAboutItem) view.findViewById(R.id.notification_preferences_item);
        mNotificationPreferences.setTitle(getResources().getString(R.string.phone_notifications_preferences_title));
        mNotificationPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseActivity(), NotificationPreferencesActivity.class);
                startActivity(intent);
            }
        });

        // Returns null when no watch information has been stored, which hides the notification row
        // in the else branch.
        DeviceInformationObject dio = BleSharedPreferences.getCurrentWatchDeviceInformation();
        if (dio != null) {
            // Show notifications preference only if supported by watch
            if (DeviceCapabilitiesUtil.supportsNotifications(dio.getHardwareRevision(), new VersionInfo(dio.getSoftwareRevision()))
                    && !WatchDevice.isDeviceBand(dio.getWatchDeviceType())) {
                mNotificationPreferences.setVisibility(View.VISIBLE);
            } else {
                mNotificationPreferences.setVisibility(View.GONE);
            }
        }else{
            mNotificationPreferences.setVisibility(View.GONE);
        }

    }

}
