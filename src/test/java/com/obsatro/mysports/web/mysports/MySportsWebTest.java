/*
 * Checks how the dashboard's web singleton turns stubbed server data into the workout list, goal
 * progress and body-composition goals. Each test seeds the web stub of WatchSession.band() with
 * goals or workouts, then calls refresh() and reads results from the MySportsWeb.getInstance()
 * singleton. Results are read only after refresh() has seen the singleton return to IDLE. listed()
 * reduces the recycler data to plain strings so a whole list can be compared in one assertion.
 */
package com.obsatro.mysports.web.mysports;

import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.WatchSession;
import com.obsatro.mysports.web.model.BodyCompositionGoal;
import com.obsatro.mysports.web.model.GoalProgressCalculator;
import com.obsatro.mysports.web.model.GoalTrackingProgress;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.obsatro.mysports.WatchSession.EMAIL;
import static com.obsatro.mysports.WatchSession.trackingWeek;
import static com.obsatro.mysports.WatchSession.workout;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class MySportsWebTest {

    // JSON fragment that opens a targets array holding one target starting at 2020-01-01 and
    // leaves its value string open. Callers append the value, then close the quote, object and
    // array, plus any extra target fields.
    private static final String STARTED = "\"targets\":[{\"start_datetime_user\":\"2020-01-01T00:00:00+0000\",\"value\":\"";

    // Starts a reload, then blocks through AppHarness.waitFor until the state is IDLE again, with
    // 10000 as the bound passed to the wait. Reading before IDLE would see partly loaded data.
    private static MySportsWeb refresh() {
        MySportsWeb web = MySportsWeb.getInstance();
        web.refresh();
        AppHarness.waitFor(() -> web.getState() == MySportsWeb.MySportsState.IDLE, 10000);
        return web;
    }

    /** The list as the dashboard shows it: month headers and workout start times. */
    private static List<String> listed(MySportsWeb web) {
        // Headers contribute their text and workouts their start date. Any other row type is
        // skipped.
        List<String> rows = new ArrayList<>();
        for (MySportsWeb.RecyclerViewData data : web.getRecyclerViewData()) {
            if (data instanceof MySportsWeb.RecyclerViewHeader) {
                rows.add(((MySportsWeb.RecyclerViewHeader) data).text);
            } else if (data instanceof MySportsWeb.RecyclerViewWorkout) {
                // A fixed pattern in Locale.US keeps the dates comparable with the literal strings
                // in the tests. The date is formatted in the default time zone.
                rows.add(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(((MySportsWeb.RecyclerViewWorkout) data).workout.getDate()));
            }
        }
        return rows;
    }

    @Test
    public void workoutsOnSeveralPagesAreGroupedByMonthOfTheirYear() {
        WatchSession band = WatchSession.band();
        band.web.setPageSize(2);
        for (String start : new String[]{"2023-03-10", "2024-03-20", "2024-01-31", "2024-03-05", "2023-12-24"}) {
            band.web.addWorkout(EMAIL, workout(0, start + "T08:00:00+0000", 5000, 1800), null);
        }

        MySportsWeb web = refresh();
        // Workouts come newest first, with a header before each change of month. Headers carry
        // only the month name, so "March" appears once for 2024 and once for 2023.
        assertEquals(Arrays.asList("March", "2024-03-20", "2024-03-05", "January", "2024-01-31",
                "December", "2023-12-24", "March", "2023-03-10"), listed(web));
        assertEquals(3, band.web.received("/service/activity").size());
    }

    // Seven nulls, one per weekday, meaning no value on any day for that per-day series.
    private static final Double[] NONE = new Double[7];

    @Test
    public void aStepsGoalCountsTodayAndTheWeekFromTheUsersWeekStart() {
        WatchSession band = WatchSession.band();
        band.web.addGoal(EMAIL, "{\"type\":\"steps_sum\",\"active\":true,\"full_type\":{\"source\":\"tracking\","
                + "\"metric\":\"steps\",\"period\":\"daily\"}," + STARTED + "10000\"}]}");
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        // Last week's daily steps are the powers of two 1 to 64, so each day's share of any sum
        // can be told apart.
        band.web.addWorkout(EMAIL, trackingWeek(monday.minusWeeks(1), new long[]{1, 2, 4, 8, 16, 32, 64}, NONE, NONE), null);
        // This week's steps are 100 * 2^i for weekday i, with Monday as 0.
        band.web.addWorkout(EMAIL, trackingWeek(monday, new long[]{100, 200, 400, 800, 1600, 3200, 6400}, NONE, NONE), null);

        GoalTrackingProgress progress = refresh().getGoalTrackingProgress();
        // Monday gives 0 and Sunday gives 6.
        int index = today.getDayOfWeek().getValue() - 1;
        // Monday through today sums to 100 * (2^(index+1) - 1). On Wednesday, index 2 gives (200
        // << 2) - 100 = 700 = 100 + 200 + 400.
        long thisWeek = (200L << index) - 100;
        // the user's weeks start on Sunday: last week's Sunday counts unless today is Sunday
        assertEquals(index == 6 ? 6400f : thisWeek + 64f, progress.getCurrentWeeklyValue(), 0f);
        // Today's steps alone, for example 400 on Wednesday.
        assertEquals(100f * (1 << index), progress.getCurrentDailyValue(), 0f);
        // A daily target of 10000 over seven days.
        assertEquals(70000f, progress.getMaxWeeklyValue(), 0f);
    }

    @Test
    public void aDailySportGoalCountsTodaysWorkoutsOfItsSport() {
        WatchSession band = WatchSession.band();
        band.web.addGoal(EMAIL, "{\"type\":\"activities_sum\",\"active\":true,\"full_type\":{\"source\":\"web\","
                + "\"metric\":\"activities\",\"activity\":\"0\",\"period\":\"daily\"}," + STARTED + "2\"}]}");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        long now = System.currentTimeMillis();
        // Two workouts fall today, of sports 0 and 1, and a third of sport 0 falls three days
        // back. Only the first matches both the goal's sport "0" and the daily period, so the
        // count is 1 against a target of 2.
        band.web.addWorkout(EMAIL, workout(0, format.format(new Date(now - 1000)), 5000, 1800), null);
        band.web.addWorkout(EMAIL, workout(1, format.format(new Date(now - 2000)), 20000, 3600), null);
        band.web.addWorkout(EMAIL, workout(0, format.format(new Date(now - 3L * 24 * 3600 * 1000)), 5000, 1800), null);

        MySportsWeb web = refresh();
        assertEquals(1f, web.getWebGoalTrackingProgress().getScaledCurrentValue(), 0f);
        assertEquals(2f, web.getWebGoalTrackingProgress().getScaledMaxValue(), 0f);
    }

    @Test
    public void aBodyGoalStartsFromItsReferenceValueWhenNothingWasMeasuredBeforeIt() {
        WatchSession band = WatchSession.band();
        band.web.addGoal(EMAIL, "{\"type\":\"fat_percentage\",\"active\":true," + STARTED
                + "20\",\"reference_measurement_value\":25.5}]}");
        // A single fat measurement of 24.0 on Tuesday of this week. None lies before the goal's
        // reference, so the initial value is expected to come from reference_measurement_value.
        Double[] fat = {null, 24.0, null, null, null, null, null};
        band.web.addWorkout(EMAIL, trackingWeek(LocalDate.now().with(DayOfWeek.MONDAY), new long[7], fat, NONE), null);

        BodyCompositionGoal goal = refresh().getCurrentBodyCompositionGoal();
        assertEquals(25.5, goal.getInitial(), 0);
        assertEquals(24.0, goal.getCurrent(), 0);
        assertEquals(20.0, goal.getGoal(), 0);
    }

    @Test
    public void aGoalValueWithoutScalingIsShownAsItIs() {
        // NO_SCALLING is the constant's name as declared; the test expects the value to pass
        // through unchanged.
        GoalProgressCalculator calculator = new GoalProgressCalculator(GoalProgressCalculator.ScaleType.NO_SCALLING);
        calculator.setValue(3f);
        assertEquals(3f, calculator.getScaledValue(), 0f);
    }
}
