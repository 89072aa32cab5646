package com.obsatro.mysports.gui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obsatro.ble.device.event.rounds.AllRoundsRetrievedEvent;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * What the stroke analysis leaves out: tee shots with no measured distance, and holes without
 * putts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class StrokeAnalysisRulesTest {

    private static View show(Fragment fragment) throws Exception {
        AppHarness.start();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Hole 1 (par 4) tee shot about 223 m and 4 putts; hole 2 (par 5) one swing only and no
        // putts; hole 3 no swings, 1 putt.
        File first = new File(dir, "a.golf2");
        Files.write(first.toPath(), new GolfApp.RoundFile(951, 1, "Rules", 1714800000, 4, 5, 3)
                .hole(1, 2, 4, new double[]{52.0, 52.002}, 1, 2).hole(2, 3, 0, new double[]{52.01}, 1)
                .hole(3, 1, 1, new double[0]).bytes());
        // Hole 1 tee shot about 111 m and 2 putts.
        File second = new File(dir, "b.golf2");
        Files.write(second.toPath(), new GolfApp.RoundFile(952, 1, "Rules", 1715400000, 4, 5, 3)
                .hole(1, 2, 2, new double[]{52.0, 52.001}, 1, 2).bytes());
        EventBus.getDefault().post(new AllRoundsRetrievedEvent(Arrays.asList(first, second), true));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void teeShotsWithoutADistanceAreLeftOut() throws Exception {
        View tee = show(StrokeAnalysisTeeFragment.newInstance());

        // Only the two measured tee shots count, (222.6 + 111.3) / 2, cut to whole metres; the par
        // 5 hole's tee shot has no distance, so there is no par 5 row.
        assertNotNull(AppHarness.findByText(tee, "2 Rounds"));
        assertNotNull(AppHarness.findByText(tee, "166m"));
        assertEquals(View.GONE, tee.findViewById(R.id.avg_5_putts).getVisibility());
    }

    @Test
    public void holesWithoutPuttsAreInNoPuttCount() throws Exception {
        View putting = show(StrokeAnalysisPuttingFragment.newInstance());

        // 5 and 2 putts: 3.50 a round; one hole each of one, two and more than three putts.
        assertNotNull(AppHarness.findByText(putting, "3.50"));
        assertNotNull(AppHarness.findByText(putting, "7"));
        assertEquals(3, countText(putting, "0.5"));
    }

    private static int countText(View view, String text) {
        int count = view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()) ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                count += countText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
        return count;
    }
}
