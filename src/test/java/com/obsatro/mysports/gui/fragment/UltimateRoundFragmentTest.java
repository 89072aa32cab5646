package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.view.View;

import com.obsatro.mysports.R;
import com.obsatro.mysports.golf.FrameworkTabHost;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.RoundDetailActivity;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ultimate round of a course played twice: the best score of each hole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class, FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class UltimateRoundFragmentTest {

    @Test
    public void theUltimateRoundTakesTheBestHolesAndOpens() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.ROUNDS);
        // Stores the same two-round fixture that the stroke analysis test uses.
        GolfApp.putTwoRoundsOnOneCourse(watch);
        HomeActivity home = GolfApp.openAndSync(watch);

        GolfApp.menu(home, R.id.application_menu_ultimate_round);
        View page = GolfApp.page(home, UltimateRoundFragment.class);
        // Hole 1 of the first round (4), hole 2 of the second (2), seven holes of 5: 41, par 36.
        assertNotNull(AppHarness.findByText(page, "41"));
        // +5 is the total of 41 less the par of 36.
        assertNotNull(AppHarness.findByText(page, "+5"));

        GolfApp.tapRow(page, "Harbour");
        // Robolectric records the started intent instead of launching it, so the detail activity
        // is built from that intent by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The row's intent carries the ultimate-round flag; the detail screen built from this
        // intent must then show the ultimate-round image and summary.
        assertTrue(intent.getBooleanExtra(RoundDetailActivity.IS_ULTIMATE_ROUND_EXTRA, false));
        RoundDetailActivity detail = Robolectric.buildActivity(RoundDetailActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.img_ultimate_round).getVisibility());
        View summary = detail.findViewById(R.id.ultimate_round_summary);
        assertNotNull(AppHarness.findByText(summary, "41"));
        assertNotNull(AppHarness.findByText(summary, "223"));
    }
}
