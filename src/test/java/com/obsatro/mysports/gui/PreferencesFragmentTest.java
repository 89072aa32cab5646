package com.obsatro.mysports.gui;

import android.app.Application;
import android.view.View;

import com.obsatro.mysports.R;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

    @Test
    public void preferencesLeadToDataPrivacyAndNotificationSettings() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = SettingsScreens.signedInWithWatch("2012", "1.8.42");
        HomeActivity home = SettingsScreens.home(app);
        SettingsScreens.menu(home, R.id.application_menu_preferences);
        shadowOf(app).clearNextStartedActivities();

        SettingsScreens.tap(home, R.string.data_settings_preferences_item_title);
        SettingsScreens.next(app, DataSettingsActivity.class);
        SettingsScreens.tap(home, R.string.privacy_preference_item_title);
        SettingsScreens.next(app, PrivacyActivity.class);
        SettingsScreens.tap(home, R.string.phone_notifications_preferences_title);
        SettingsScreens.next(app, NotificationPreferencesActivity.class);
    }
}
