package com.obsatro.mysports.gui.fragment;

import android.view.View;

import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.mysports.R;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The golfer's rounds list (score history): rounds synced from the watch, deleting one, and the
 * hidden demo rounds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class ScoreHistoryFragmentTest {

    // An empty swing list, so each hole carries a score but no swing records.
    private static final double[] NO_SWINGS = {};

    @Test
    public void syncedRoundsAreListedAndADeletedOneGoes() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.ROUNDS);
        int rounds = FileTransferType.GOLF_ROUNDS.intValue();
        // The two round files are stored under different file numbers of the golf-rounds transfer
        // type, so the sync fetches both before the page opens.
        watch.putFile(rounds, 16, new GolfApp.RoundFile(601, 8, "Dunes", 1714800000, 4, 3).hole(1, 3, 2, NO_SWINGS).bytes());
        watch.putFile(rounds, 17, new GolfApp.RoundFile(602, 9, "Heath", 1715400000, 4, 3).hole(1, 4, 1, NO_SWINGS).bytes());
        HomeActivity home = GolfApp.openAndSync(watch);

        GolfApp.menu(home, R.id.application_menu_rounds);
        View page = GolfApp.page(home, ScoreHistoryFragment.class);
        assertNotNull(AppHarness.findByText(page, "Dunes"));
        View heath = AppHarness.findByText(page, "Heath");
        // Climbs from the course-name text up through its parents until it reaches the row view
        // that holds the delete button; the loop expects such an ancestor to exist.
        while (heath.findViewById(R.id.btn_delete_layout) == null) {
            heath = (View) heath.getParent();
        }
        heath.findViewById(R.id.btn_delete_layout).performClick();
        // Runs the work the click posted to the main thread before the checks below.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(AppHarness.findByText(page, "Heath"));
        assertNotNull(AppHarness.findByText(page, "Dunes"));
        // The deletion reaches both the in-memory rounds and the round folder for the paired
        // watch's serial, and each is left with one round.
        assertEquals(1, GolfRoundsData.getInstance().getRounds().size());
        assertEquals(1, new File(PathUtil.getGolferRoundPath(GolfApp.SERIAL)).list().length);
    }

    @Test
    public void longPressOnTheMenuLoadsTheDemoRounds() throws Exception {
        HomeActivity home = GolfApp.openAndSync(GolfApp.pairWatch(GolfApp.ROUNDS));
        GolfApp.menu(home, R.id.application_menu_rounds);
        View page = GolfApp.page(home, ScoreHistoryFragment.class);
        // No round file was put on the watch, so the page opens empty.
        assertEquals(View.VISIBLE, page.findViewById(R.id.txt_empty_list).getVisibility());

        AppHarness.menuButton(home).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Three demo rounds are loaded; two of them are checked by name.
        assertEquals(3, GolfRoundsData.getInstance().getRounds().size());
        assertNotNull(AppHarness.findByText(page, "Lakeside Demo Nine"));
        assertNotNull(AppHarness.findByText(page, "Greenfield Demo Links"));
    }
}
