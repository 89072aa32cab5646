package com.obsatro.mysports.gui.fragment;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.PairSession;
import com.obsatro.mysports.gui.ReconnectTipsActivity;
import com.obsatro.mysports.gui.SettingsScreens;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The watch status page of a paired golf watch: its details, reconnect tips, pairing another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class WatchStatusFragmentTest {

    // Ends the pairing session after each test, before the next test sets up its own.
    @After
    public void tearDown() {
        PairSession.close();
    }

    @Test
    public void afterADisconnectThePageShowsTipsThatOpenAllReconnectSteps() {
        StandInWatch watch = StandInWatch.golfWatch();
        Application app = PairSession.signedInWithPairedGolfWatch(watch);
        HomeActivity home = PairSession.home(app).get();
        PairSession.reconnect(watch);
        watch.dropConnection();
        // Polls until the app stores a disconnect date, with 10000 as the limit, so the page is
        // opened only after the drop is recorded.
        StandInWatch.await(10000, () -> BleSharedPreferences.getDisconnectedDate() != null);

        SettingsScreens.menu(home, R.id.application_menu_watch_status);
        View page = home.findViewById(R.id.watch_status_fragment_root);
        // Each expected text is also the assertion message, so a failure names the missing one.
        for (String shown : new String[]{"Fairway", "GW0000000003", "1.4.0", home.getString(R.string.reconnect_tips_title)}) {
            assertNotNull(shown, AppHarness.findByText(page, shown));
        }
        ((ViewPager) home.findViewById(R.id.view_pager_tips)).getChildAt(0).performClick();
        ReconnectTipsActivity tips = PairSession.screen(ReconnectTipsActivity.class,
                SettingsScreens.next(app, ReconnectTipsActivity.class)).get();
        assertNotNull(AppHarness.findByText(tips.getWindow().getDecorView(), tips.getString(R.string.reconnecting_tips_title_watch)));
    }

    @Test
    public void pairingAnotherWatchForgetsThisOne() {
        StandInWatch watch = StandInWatch.golfWatch();
        Application app = PairSession.signedInWithPairedGolfWatch(watch);
        HomeActivity home = PairSession.home(app).get();
        PairSession.reconnect(watch);

        SettingsScreens.menu(home, R.id.application_menu_watch_status);
        home.findViewById(R.id.pair_another_watch_button).performClick();

        StandInWatch.await(10000, () -> !watch.isConnected());
        // Both the stored address and the stored serial number are cleared, and the home screen
        // shows its tap-to-connect area.
        assertNull(BleSharedPreferences.getCurrentWatchAddress());
        assertNull(BleSharedPreferences.getCurrentWatchSerialNumber());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tap_to_connect_container).getVisibility());
    }
}
