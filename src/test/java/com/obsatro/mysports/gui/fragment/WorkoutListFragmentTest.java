package com.obsatro.mysports.gui.fragment;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.mysports.WatchSession;
import com.obsatro.mysports.gui.ShareActivity;
import com.obsatro.mysports.gui.WebViewActivity;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.model.Workout;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.obsatro.mysports.WatchSession.EMAIL;
import static com.obsatro.mysports.WatchSession.texts;
import static com.obsatro.mysports.WatchSession.trackingWeek;
import static com.obsatro.mysports.WatchSession.workout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
/**
 * The Activities dashboard of Home (WorkoutListFragment, WorkoutListAdapter) against the web
 * service stand-in: listing, refresh, detail, delete and goals.
 */
public class WorkoutListFragmentTest {

    @Test
    public void workoutsAreListedByMonthNewestFirst() {
        WatchSession band = WatchSession.band();
        // The workout helper's distance shows divided by 1000 with two decimals, and its duration
        // in seconds shows as h:mm:ss, so 10000 and 3000 appear as 10.00 and 0:50:00.
        band.web.addWorkout(EMAIL, workout(0, "2024-02-03T08:00:00+0000", 10000, 3000), null);
        band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        band.web.addWorkout(EMAIL, workout(1, "2024-02-20T08:00:00+0000", 20000, 3600), null);
        // A raw workout with no distance: its energy of 418680 shows as 100 with kcal, a factor of
        // 4186.8, and its 2700 seconds show as 0:45:00.
        band.web.addWorkout(EMAIL, "{\"activity_type_id_tt\":9,\"start_datetime\":\"2024-02-12T18:00:00+0000\",\"aggregates\":"
                + "{\"distance_total\":0,\"active_time_total\":2700,\"metabolic_energy_total\":418680}}", null);
        band.openHome();
        // Item counts in these tests are one goal-card row, plus one header per month, plus one
        // row per workout: here 1 + 2 + 4 = 7.
        AppHarness.waitFor(() -> band.activities().getAdapter().getItemCount() == 7, 10000);

        List<String> shown = texts(band.activities());
        int march = shown.indexOf("March");
        int february = shown.indexOf("February");
        // March holds the one 5.00 workout, so its header comes first, then that row, then the
        // February header.
        assertTrue(march >= 0 && february > shown.indexOf("5.00") && shown.indexOf("5.00") > march);
        // Within February the newest row comes first: the 20.00 workout of the 20th comes before
        // the 10.00 one of the 3rd.
        assertTrue(shown.indexOf("20.00") > february && shown.indexOf("10.00") > shown.indexOf("20.00"));
        assertTrue(shown.containsAll(Arrays.asList("0:30:00", "1:00:00", "0:50:00", "sun", "0:45:00", "100", "kcal")));
        // The kcal-only workout of the 12th falls between those two by date.
        assertTrue(shown.indexOf("100") > shown.indexOf("20.00") && shown.indexOf("10.00") > shown.indexOf("100"));
        // There is only one February header, though three workouts fall in that month.
        assertEquals(february, shown.lastIndexOf("February"));
        // The first activity request asks for tracking data too.
        assertEquals("true", band.web.received("/service/activity").get(0).query.get("tracking"));
    }

    @Test
    public void anEmptyAccountShowsOnlyTheGoalCards() {
        WatchSession band = WatchSession.band();
        band.openHome();
        // Waits for the goals request, then settles for 500 so any later list update lands before
        // the count is read.
        AppHarness.waitFor(() -> !band.web.received("/service/goals").isEmpty(), 10000);
        AppHarness.settle(500);

        // With nothing on the server, the list holds only the goal-card row, which shows the
        // no-goal message and no distance unit.
        assertEquals(1, band.activities().getAdapter().getItemCount());
        List<String> shown = texts(band.activities());
        assertTrue(shown.contains(band.home.getString(R.string.no_sport_goal_message)));
        assertFalse(shown.contains("km"));
    }

    @Test
    public void pullToRefreshReloadsAWatchWithANamedHardwareRevision() throws ReflectiveOperationException {
        WatchSession watch = WatchSession.namedSportsWatch();
        watch.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        watch.openHome();
        // One workout gives three items: the goal cards, a March header and the workout row.
        AppHarness.waitFor(() -> watch.activities().getAdapter().getItemCount() == 3, 10000);

        // This workout is added on the server after the first load, so only the refresh can bring
        // it in.
        watch.web.addWorkout(EMAIL, workout(0, "2024-03-12T08:00:00+0000", 8000, 2400), null);
        pull((SwipeRefreshLayout) watch.home.findViewById(R.id.workout_list_container));
        AppHarness.waitFor(() -> watch.activities().getAdapter().getItemCount() == 4, 10000);
        assertTrue(texts(watch.activities()).contains("8.00"));
        // There are two activity requests, the first load and the refresh, and no firmware request
        // at all for this watch.
        assertEquals(2, watch.web.received("/service/activity").size());
        assertTrue(watch.web.received("/service/firmware").isEmpty());
    }

    @Test
    public void tappingAWorkoutOpensItsPageWithTheUsersToken() {
        WatchSession band = WatchSession.band();
        int id = band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        band.openHome();
        AppHarness.waitFor(() -> band.activities().getAdapter().getItemCount() == 3, 10000);

        // Position 2 is the first workout row, after the goal card and the month header; the click
        // goes to the row's front view.
        band.activities().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.front).performClick();
        Intent detail = shadowOf(band.app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, detail).setup().get();
        String loaded = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The page URL takes the workout id from the server and the stored bearer token.
        assertEquals(band.web.baseUrl() + "/webapp/activity/" + id + "?token_type=Bearer&token="
                + MySportsSharedPreferences.getUserAuthorizationToken() + "&mobileapp=true", loaded);
    }

    @Test
    public void sharingAfterFollowingALinkToAnotherWorkoutSendsThatWorkout() {
        WatchSession band = WatchSession.band();
        band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        int other = band.web.addWorkout(EMAIL, workout(0, "2024-03-12T08:00:00+0000", 8000, 2400), null);
        band.openHome();
        AppHarness.waitFor(() -> band.activities().getAdapter().getItemCount() == 4, 10000);

        // Rows run newest first, so position 3 is the workout of the 10th and position 2 is the
        // other one.
        band.activities().findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.front).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(band.app).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // Moves the page to the other workout, as following a link would; the token in this URL is
        // a literal.
        web.loadUrl(band.web.baseUrl() + "/webapp/activity/" + other + "?token_type=Bearer&token=a1b2&mobileapp=true");
        // Reports progress 100 on the page's chrome client, as a finished load would.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // The share icon: the bar's last tappable view, right of the back arrow.
        ArrayList<View> icons = new ArrayList<>();
        page.findViewById(R.id.actionbar).addTouchables(icons);
        // The share intent must carry the workout of the page now shown, not the workout of the
        // tapped row.
        icons.get(icons.size() - 1).performClick();
        Workout shared = (Workout) shadowOf(band.app).getNextStartedActivity().getSerializableExtra(ShareActivity.PARAM_WORKOUT);
        assertTrue(shared.getWebviewLink().toString().contains("/webapp/activity/" + other + "?"));
    }

    @Test
    public void swipeDeleteRemovesTheWorkoutOnTheServerAndAFailedDeletePutsItBack() {
        WatchSession band = WatchSession.band();
        int kept = band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        band.web.addWorkout(EMAIL, workout(0, "2024-03-12T08:00:00+0000", 8000, 2400), null);
        band.openHome();
        AppHarness.waitFor(() -> band.activities().getAdapter().getItemCount() == 4, 10000);

        // Deletes the row at position 2, the workout of the 12th, which shows 8.00.
        swipeAndDelete(band);
        AppHarness.waitFor(() -> band.web.workoutIds(EMAIL).size() == 1, 10000);
        assertEquals("DELETE", band.web.received("/service/activity/").get(0).method);
        assertEquals(Collections.singletonList(kept), band.web.workoutIds(EMAIL));
        assertEquals(3, band.activities().getAdapter().getItemCount());
        assertFalse(texts(band.activities()).contains("8.00"));

        band.web.setUnauthorized(true);
        swipeAndDelete(band);
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(3, band.activities().getAdapter().getItemCount());
        assertTrue(texts(band.activities()).contains("5.00"));
        assertEquals(Collections.singletonList(kept), band.web.workoutIds(EMAIL));
    }

    @Test
    public void goalsFromTheServerShowWithTheirProgressAndOpenTheirPages() {
        WatchSession band = WatchSession.band();
        band.web.addGoal(EMAIL, "{\"type\":\"steps_sum\",\"active\":true,\"full_type\":{\"source\":\"tracking\","
                + "\"metric\":\"steps\",\"period\":\"daily\"},\"targets\":[{\"start_datetime_user\":\"2020-01-01T00:00:00+0000\",\"value\":\"10000\"}]}");
        band.web.addGoal(EMAIL, "{\"type\":\"activities_sum\",\"active\":true,\"full_type\":{\"source\":\"web\","
                + "\"metric\":\"activities\",\"activity\":\"0\",\"period\":\"weekly\"},\"targets\":[{\"start_datetime_user\":\"2020-01-01T00:00:00+0000\",\"value\":\"3\"}]}");
        long[] steps = new long[7];
        // Day-of-week values run from 1 for Monday to 7 for Sunday, so today's slot in a week
        // array that starts on Monday is the value minus one; only today has 6000 steps.
        steps[LocalDate.now().getDayOfWeek().getValue() - 1] = 6000;
        band.web.addWorkout(EMAIL, trackingWeek(LocalDate.now().with(DayOfWeek.MONDAY), steps, new Double[7], new Double[7]), null);
        // The workout is one second old, so it falls in the current week and counts toward the
        // weekly activity goal.
        band.web.addWorkout(EMAIL, workout(0, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .format(new Date(System.currentTimeMillis() - 1000)), 5000, 1800), null);
        band.openHome();
        AppHarness.waitFor(() -> band.activities().getAdapter().getItemCount() == 3, 10000);

        List<String> shown = texts(band.activities());
        // The weekly steps goal is the daily 10000 times seven, which gives 70000.
        assertTrue(shown.containsAll(Arrays.asList("Steps", "Daily goal 10000 steps", "Weekly goal 70000 steps",
                "Running goal", "This week", "Goal 3 activities")));
        // Today's 6000 steps are the daily progress, and the one workout this week gives a scaled
        // weekly-activity value of 1.
        assertEquals(6000f, MySportsWeb.getInstance().getGoalTrackingProgress().getCurrentDailyValue(), 0f);
        assertEquals(1f, MySportsWeb.getInstance().getWebGoalTrackingProgress().getScaledCurrentValue(), 0f);
        String token = MySportsSharedPreferences.getUserAuthorizationToken();

        band.activities().findViewById(R.id.circle_view).performClick();
        Intent progress = shadowOf(band.app).getNextStartedActivity();
        // The steps circle opens today's progress page with the watch serial and the token, passed
        // as the intent's URL extra.
        assertEquals(band.web.baseUrl() + "/webapp/progress/100/steps/day/" + LocalDate.now() + "?muid=" + band.serial
                + "&token_type=Bearer&token=" + token + "&mobileapp=true", progress.getStringExtra(WebViewActivity.URL));

        band.menu(R.id.application_menu_goals);
        // The goals menu loads the goals page, with the token, into a web view somewhere in the
        // home window.
        assertTrue(loaded(band.home.getWindow().getDecorView(), band.web.baseUrl() + "/webapp/goals?token_type=Bearer&token=" + token));
    }

    /** Pulls the list down as a finger would; the spinner's end, which Robolectric does not draw, calls the listener. */
    private static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Moves down from y 20 to y 1200 in steps of 40, with event times growing along with y.
        for (int y = 40; y <= 1200; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        // The gesture alone must leave the layout refreshing before the listener is called.
        assertTrue(layout.isRefreshing());
        // The listener field is private, so it is read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Opens the first workout row with a swipe and taps its delete button. */
    private static void swipeAndDelete(WatchSession band) {
        // Position 2 is the first workout row; its delete button must be enabled before the tap.
        View delete = band.swipeOpen(2).findViewById(R.id.delete_button);
        assertTrue(delete.isEnabled());
        delete.performClick();
    }

    /** Whether a web view below the view has loaded a page starting with the prefix. */
    private static boolean loaded(View view, String prefix) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            return url != null && url.startsWith(prefix);
        }
        // The loop ends at once for views that are not groups, so a leaf that is not a web view
        // returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (loaded(((ViewGroup) view).getChildAt(i), prefix)) {
                return true;
            }
        }
        return false;
    }
}
