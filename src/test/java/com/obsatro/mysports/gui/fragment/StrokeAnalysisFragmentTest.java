package com.obsatro.mysports.gui.fragment;

import android.view.View;

import com.obsatro.mysports.R;
import com.obsatro.mysports.golf.FrameworkTabHost;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;

/**
 * Stroke analysis over the rounds held: tee shots, greens in regulation and putts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class, FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class StrokeAnalysisFragmentTest {

    @Test
    public void teeApproachAndPuttingFiguresComeFromTheRounds() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.ROUNDS);
        GolfApp.putTwoRoundsOnOneCourse(watch);
        HomeActivity home = GolfApp.openAndSync(watch);

        GolfApp.menu(home, R.id.application_menu_stroke_analysis);
        View screen = home.getWindow().getDecorView();
        View tee = GolfApp.page(home, StrokeAnalysisTeeFragment.class);
        // Tee shots of about 223, 145 and 267 m; the two on par 4 holes average 244.7 m.
        assertNotNull(AppHarness.findByText(tee, "211m"));
        assertNotNull(AppHarness.findByText(tee, "244m"));

        GolfApp.tapRow(screen, "Approach");
        View approach = GolfApp.page(home, StrokeAnalysisApproachFragment.class);
        // Greens hit: holes 1, 2, 5 and 9 of the first round, 2, 5 and 9 of the second.
        assertNotNull(AppHarness.findByText(approach, "7"));
        assertNotNull(AppHarness.findByText(approach, "38.9%"));

        GolfApp.tapRow(screen, "Putting");
        View putting = GolfApp.page(home, StrokeAnalysisPuttingFragment.class);
        // 18 and 17 putts: 17.50 a round; one one-putt hole in two rounds.
        assertNotNull(AppHarness.findByText(putting, "17.50"));
        assertNotNull(AppHarness.findByText(putting, "0.5"));
    }
}
