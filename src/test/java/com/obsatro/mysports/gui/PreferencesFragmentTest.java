/*
 * Opens Preferences on Home for a signed-in user with a watch and checks which settings rows it
 * offers and where they lead. Each tap is checked by next() against the activity it should have
 * started.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.view.View;

import com.obsatro.mysports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

    private static HomeActivity preferences(Application app) {
        HomeActivity home = SettingsScreens.home(app);
        SettingsScreens.menu(home, R.id.application_menu_preferences);
        // Clears intents from Home's setup, so each next() below sees only the activity that its
        // own tap started.
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    @Test
    public void preferencesLeadToDataPrivacyAndNotificationSettings() {
        Application app = SettingsScreens.signedInWithWatch("2012", "1.8.42");
        HomeActivity home = preferences(app);

        SettingsScreens.tap(home, R.string.data_settings_preferences_item_title);
        SettingsScreens.next(app, DataSettingsActivity.class);
        SettingsScreens.tap(home, R.string.privacy_preference_item_title);
        SettingsScreens.next(app, PrivacyActivity.class);
        SettingsScreens.tap(home, R.string.phone_notifications_preferences_title);
        SettingsScreens.next(app, NotificationPreferencesActivity.class);
    }

    @Test
    public void notificationSettingsAreHiddenForBandsAndWatchesWithoutNotifications() {
        // Each pair is passed to signedInWithWatch, and for both the notification row must be
        // gone; the first element labels the assertion, so a failure names the case.
        for (String[] watch : new String[][] {{"3001", "1.8.42"}, {"2012", "1.4.99"}}) {
            HomeActivity home = preferences(SettingsScreens.signedInWithWatch(watch[0], watch[1]));
            assertEquals(watch[0], View.GONE, home.findViewById(R.id.notification_preferences_item).getVisibility());
        }
    }
}
