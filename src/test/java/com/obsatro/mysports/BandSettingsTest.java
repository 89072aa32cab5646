package com.obsatro.mysports;

import android.widget.Switch;
import android.widget.TextView;

import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The band's settings page: its switches show the band's settings and change them over REST.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class BandSettingsTest {


    @Test
    public void aSwitchChangesTheBandSettingAndShowsTheAnswer() {
        SignedInWatch session = SignedInWatch.band().restart();
        // In these nano protobuf messages a has* flag marks a field as present; sleep tracking is
        // present but left false, so the two switches start in opposite states.
        Settingsprotobufs.SettingsV1 settings = new Settingsprotobufs.SettingsV1();
        settings.system = new Settingsprotobufs.SettingsV1.System();
        settings.system.allDayHrEnabled = true;
        settings.system.hasAllDayHrEnabled = true;
        settings.system.hasSleepTrackingEnabled = true;
        session.watch.setSettings(settings);
        HomeActivity home = session.openHome();
        session.inRange();
        // The switches are read only after the first sync has finished, waiting up to 120 s.
        session.awaitSyncs(1, 120000);

        SignedInWatch.pickMenuItem(home, R.id.application_menu_device_settings);
        Switch allDayHeartRate = (Switch) home.findViewById(R.id.switch_device_setting_all_day_heart_rate);
        Switch sleepTracking = (Switch) home.findViewById(R.id.switch_device_setting_sleep_tracking);
        assertTrue(allDayHeartRate.isChecked());
        assertFalse(sleepTracking.isChecked());
        assertTrue(sleepTracking.isEnabled());

        sleepTracking.performClick();
        // The switch is disabled right after the tap and is enabled again once the request ends,
        // which is what the await below waits for.
        assertFalse(sleepTracking.isEnabled());
        StandInWatch.await(10000, sleepTracking::isEnabled);

        // The band now stores sleep tracking as on, and all-day heart rate must be left as it was
        // by this change.
        assertTrue(session.watch.getSettings().system.sleepTrackingEnabled);
        assertTrue(sleepTracking.isChecked());
        assertTrue(allDayHeartRate.isChecked());
    }

    @Test
    public void aChangeTheBandRefusesPutsTheSwitchBackAndSaysSo() {
        SignedInWatch session = SignedInWatch.band().restart();
        HomeActivity home = session.openHome();
        session.inRange();
        session.awaitSyncs(1, 120000);
        SignedInWatch.pickMenuItem(home, R.id.application_menu_device_settings);
        Switch notifications = (Switch) home.findViewById(R.id.switch_device_setting_phone_notifications);
        assertFalse(notifications.isChecked());

        session.watch.setRefusesRest(true);
        notifications.performClick();
        StandInWatch.await(10000, notifications::isEnabled);

        assertFalse(notifications.isChecked());
        // The null check covers a band whose settings never gained a system section.
        assertFalse(session.watch.getSettings().system != null && session.watch.getSettings().system.phoneNotificationsEnabled);
        TextView error = (TextView) home.findViewById(R.id.text_view_error);
        assertEquals(home.getString(R.string.problem_communicating), error.getText().toString());
    }
}
