package com.obsatro.mysports.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.mysports.WatchSession;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import static com.obsatro.mysports.WatchSession.EMAIL;
import static com.obsatro.mysports.WatchSession.texts;
import static com.obsatro.mysports.WatchSession.trackingWeek;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Activities dashboard's body composition card of a band, and the BIA tutorial it leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class BiaTutorialActivityTest {

    @Test
    public void theCardShowsTheLastMeasurement() {
        WatchSession band = WatchSession.band();
        // Seven daily slots, null where nothing was measured; only slot 2 carries fat and muscle,
        // and the step counts are all zero.
        Double[] fat = new Double[7];
        Double[] muscle = new Double[7];
        fat[2] = 24.5;
        muscle[2] = 38.2;
        // The week starts three weeks before this week's Monday: on a Thursday, with goes back
        // three days, then minusWeeks another 21.
        band.web.addWorkout(EMAIL, trackingWeek(LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(3), new long[7], fat, muscle), null);
        band.openHome();
        AppHarness.waitFor(() -> texts(band.activities()).contains("24.5"), 10000);

        List<String> shown = texts(band.activities());
        assertTrue(shown.containsAll(Arrays.asList("Body composition", "38.2", "Body fat", "Muscle",
                band.home.getString(R.string.dashboard_body_composition_last_measurement_weeks_ago))));
    }

    @Test
    public void withoutMeasurementsTheCardLeadsThroughTheTutorialSteps() {
        WatchSession band = WatchSession.band();
        band.openHome();
        // The card is searched only after the app has asked for goals and the looper has run 300
        // ms more.
        AppHarness.waitFor(() -> !band.web.received("/service/goals").isEmpty(), 10000);
        AppHarness.settle(300);
        AppHarness.findByText(band.activities(), band.home.getString(R.string.dashboard_body_composition_start_message_link)).performClick();
        Intent open = shadowOf(band.app).getNextStartedActivity();
        assertEquals(BiaTutorialActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<BiaTutorialActivity> controller = Robolectric.buildActivity(BiaTutorialActivity.class, open).setup();
        BiaTutorialActivity tutorial = controller.get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        VideoView video = tutorial.findViewById(R.id.bia_video);
        int[] steps = {R.string.bia_tutorial_1, R.string.bia_tutorial_2, R.string.bia_tutorial_3, R.string.bia_tutorial_4, R.string.bia_tutorial_5};
        int[] clips = {R.raw.bia_tutorial_step_1, R.raw.bia_tutorial_step_2, R.raw.bia_tutorial_step_3, R.raw.bia_tutorial_step_4, R.raw.bia_tutorial_step_5};
        for (int step = 0; step < 5; step++) {
            if (step > 0) {
                swipeToNext(pager);
            }
            assertEquals(step, pager.getCurrentItem());
            // Each page carries its position as its tag; the boxed step equals it, so
            // findViewWithTag finds that page.
            assertTrue(texts(pager.findViewWithTag(step)).contains(tutorial.getString(steps[step])));
            assertEquals("android.resource://com.obsatro.mysports/" + clips[step], shadowOf(video).getVideoURIString());
        }
        pager.findViewWithTag(4).findViewById(R.id.bia_ok).performClick();
        assertTrue(tutorial.isFinishing());
    }

    /** Drags the pager to the left as a finger would and lets it settle, drawing it as the screen would. */
    private static void swipeToNext(ViewPager pager) {
        long now = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        int right = pager.getWidth() - 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, y, 0));
        // For a 360 px pager, right is 350: moves at x 350, 330, ... 10 (18 events) are stamped 0
        // to 85 ms, and the up at 87 ms, a quick drag to the left.
        for (int x = right; x >= 10; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + (right - x) / 4, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + right / 4, MotionEvent.ACTION_UP, 10, y, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        View root = pager.getRootView();
        // ViewPager advances its settling scroll as it is drawn, so each of 40 frames idles the
        // looper 20 ms and then draws the root, 800 ms in all.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }
}
