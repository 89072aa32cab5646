package com.obsatro.mysports.gui;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.WatchSession;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.web.mysports.MySportsWeb;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static com.obsatro.mysports.WatchSession.EMAIL;
import static com.obsatro.mysports.WatchSession.workout;
import static com.obsatro.mysports.gui.SettingsScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class SessionExpiryTest {


    @Test
    public void a401OnRefreshLogsOutToSignInClearsTheCachesAndStopsTheService() throws Exception {
        WatchSession session = WatchSession.namedSportsWatch();
        session.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        HomeActivity home = session.openHome();
        // Waits for three list items after the one added workout, so the first load has finished
        // before the server starts refusing.
        AppHarness.waitFor(() -> session.activities().getAdapter().getItemCount() == 3, 10000);
        // Kept so that the service Home is bound to can be checked for stopping itself after the
        // logout.
        SportsWatchService service = home.mSportsWatchService;
        // Clears earlier intents, so next() returns the sign-in intent.
        shadowOf(session.app).clearNextStartedActivities();

        session.web.setUnauthorized(true);
        pull((SwipeRefreshLayout) home.findViewById(R.id.workout_list_container));
        AppHarness.waitFor(() -> home.isFinishing(), 10000);

        Intent signIn = next(session.app, SignInActivity.class);
        // Masking with both flags checks that the intent starts a new task and clears the old one,
        // whatever other flags it carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                signIn.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertNull(MySportsSharedPreferences.getUserAuthorizationToken());
        assertNull(BleSharedPreferences.getCurrentWatchAddress());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After a restart the workout count is read afresh, so zero shows that the cache was
        // cleared in storage and not just in memory.
        AppHarness.restart();
        assertEquals(0, MySportsWeb.getInstance().getWorkoutCount());
    }

    @Test
    public void aMergedAccountIsSentToSignInWhichTellsOfTheMerge() throws Exception {
        WatchSession session = WatchSession.namedSportsWatch();
        HomeActivity home = session.openHome();
        // The first activity request and a short settle make sure the initial refresh is over
        // before the merge is set.
        AppHarness.waitFor(() -> !session.web.received("/service/activity").isEmpty(), 10000);
        AppHarness.settle(200);
        shadowOf(session.app).clearNextStartedActivities();

        session.web.mergeAccount(EMAIL);
        pull((SwipeRefreshLayout) home.findViewById(R.id.workout_list_container));
        AppHarness.waitFor(() -> home.isFinishing(), 10000);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next(session.app, SignInActivity.class)).setup().get();
        // The sign-in screen reports the merge in an alert that shows its merge message.
        assertEquals(signIn.getString(R.string.sign_in_accounts_merged_message), AccountScreens.awaitAlert(signIn));
        assertNull(MySportsSharedPreferences.getUserAuthorizationToken());
    }

    /** The layout's pull-to-refresh listener, as the end of a pull calls it. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener field is private, so it is read by reflection. Calling onRefresh runs what
        // a finished pull would run, and a layout with no listener set would throw a
        // NullPointerException here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
