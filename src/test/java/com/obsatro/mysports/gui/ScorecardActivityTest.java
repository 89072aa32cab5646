package com.obsatro.mysports.gui;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.ble.device.FileTransferType;
import com.obsatro.mysports.R;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.mysports.gui.fragment.ScoreHistoryFragment;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * A scorecard of the golf watch opened from the score history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class ScorecardActivityTest {

    @Test
    public void aScorecardOpensWithItsScoreAndHoles() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.SCORECARDS);
        // Each int array has three entries, one per hole, which is why the hole list below has
        // three rows.
        watch.putFile(FileTransferType.GOLF_SCORECARDS.intValue(), 0,
                GolfApp.scorecards("Links", 2024, 5, 4, new int[]{4, 2, 3}, new int[]{3, 1, 2}, new int[]{5, 0, 0}));
        HomeActivity home = GolfApp.openAndSync(watch);
        GolfApp.menu(home, R.id.application_menu_score_history);

        GolfApp.tapRow(GolfApp.page(home, ScoreHistoryFragment.class), "Links");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ScorecardActivity scorecard = Robolectric.buildActivity(ScorecardActivity.class, intent).setup().get();

        assertEquals("Links", ((TextView) scorecard.findViewById(R.id.txt_course_name)).getText().toString());
        // The score field shows 8; the par field below shows the difference from par, not the par
        // itself.
        assertEquals("8", ((TextView) scorecard.findViewById(R.id.txt_score)).getText().toString());
        // The unplayed third hole's par is left out: 8 over par 7.
        assertEquals("1", ((TextView) scorecard.findViewById(R.id.txt_par)).getText().toString());
        assertNotNull(AppHarness.findByText(scorecard.getWindow().getDecorView(), "Total"));
        // Three rows, so the unplayed hole is still listed even though its par is left out of the
        // total.
        assertEquals(3, ((ListView) scorecard.findViewById(R.id.lst_holes)).getAdapter().getCount());
    }
}
