/*
 * Start support for running the app under Robolectric (tests and the start runner): it plays the
 * part of the device's process start, which Robolectric can't repeat within one JVM. It clears the
 * app's process-wide singletons and EventBus, starts the web service stand-in, points the app at it
 * through the app's own non-release server switch (URLProvider.setServerState) and runs the
 * manifest's Application.onCreate, as a process start would.
 */
package com.obsatro.stubs;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obsatro.ble.device.callback.TTGattCallback;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.ws.URLProvider;
import com.obsatro.ws.mysports.event.ConfigFinishedEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

public final class AppHarness {

    /**
     * Static fields that hold the app's process-wide state, cleared on each start.
     */
    private static final String[][] PROCESS_STATE = {
            {"de.greenrobot.event.EventBus", "defaultInstance"},
            {"com.obsatro.mysports.web.mysports.MySportsWeb", "sInstance"},
            {"com.obsatro.mysports.web.dogger.DoggerUpload", "sInstance"},
            {"com.obsatro.mysports.scorecards.data.GolfRoundsData", "sInstance"},
            {"com.obsatro.mysports.scorecards.data.GolfScorecardData", "sInstance"},
            {"com.obsatro.ble.util.BleLogging", "sInstance"},
            {"com.obsatro.ble.ephemeris.EphemerisData", "sInstance"},
            {"com.obsatro.ble.device.SportsWatchData", "sWorkoutList"},
            {"com.obsatro.ble.device.SportsWatchData", "sStepBucketList"},
            {"com.obsatro.ws.MySportsWebService", "sInstance"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    private static WebServiceStandIn sWeb;

    private AppHarness() {
    }

    /**
     * The web service stand-in of the current start.
     */
    public static WebServiceStandIn web() {
        return sWeb;
    }

    /**
     * A first start on a fresh install, against a new, empty web service stand-in.
     */
    public static Application start() {
        try {
            if (sWeb != null) {
                sWeb.stop();
            }
            sWeb = WebServiceStandIn.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return restart();
    }

    /**
     * Starts the app process again with what it has stored (preferences, files) and the same web
     * service stand-in, and waits until the config request has been answered.
     */
    public static Application restart() {
        // The previous process ends: the stand-in watches stop answering it, and the GATT
        // callback's subscribers, held by an enum singleton that can't be made anew, are cleared.
        StandInWatch.endLinks();
        TTGattCallback.INSTANCE.clear();
        final Object oldEphemeris = staticField("com.obsatro.ble.ephemeris.EphemerisData", "sInstance");
        if (oldEphemeris != null) {
            final Object timer = field(oldEphemeris, "timer");
            if (timer instanceof Timer) {
                ((Timer) timer).cancel();
            }
        }
        for (String[] state : PROCESS_STATE) {
            setStaticField(state[0], state[1], null);
        }
        // The migration screens' process-wide flags (atomics, cleared in place), and the file
        // provider's paths, which hold the previous test's data directory.
        for (String flag : new String[] {"mIsMessageShown", "mIsFragmentVisible"}) {
            ((AtomicBoolean) staticField("com.obsatro.mysports.util.FastnetMigrationUtil", flag)).set(false);
        }
        ((Map<?, ?>) staticField("android.support.v4.content.FileProvider", "sCache")).clear();
        // The watch data's transfer counters and flags start at zero.
        try {
            for (Field field : Class.forName("com.obsatro.ble.device.SportsWatchData").getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType().isPrimitive() && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : (Object) 0);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final Application app = RuntimeEnvironment.getApplication();
        // The app's own environment switch (SignInActivity's radio group, non-release builds)
        // stores a CUSTOM server with this config URL.
        com.obsatro.util.security.SecureSharedPreferences.init(app);
        URLProvider.setServerState(sWeb.configUrl());
        final ConfigWaiter waiter = new ConfigWaiter();
        EventBusHelper.registerSafe(waiter);
        app.onCreate();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return waiter.mFinished;
            }
        }, 20000);
        EventBusHelper.unregisterSafe(waiter);
        return app;
    }

    /**
     * What a sign-in leaves: an account on the web stand-in and its bearer token stored by the app.
     */
    public static void storeSignedIn(final String email, final String password) {
        sWeb.addAccount(email, password);
        MySportsSharedPreferences.setUserAuthorizationToken(sWeb.issueToken(email));
        MySportsSharedPreferences.setUserAuthorizationScheme("Bearer");
    }

    /**
     * A phone with its storage mounted and space to spare.
     */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : new File[] {RuntimeEnvironment.getApplication().getCacheDir(),
                Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(dir, 1000000, 500000, 500000);
        }
    }

    /**
     * Runs the main looper until the condition holds, while background threads (HTTP, BLE) work.
     */
    public static void waitFor(final Callable<Boolean> condition, final long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + condition);
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets background threads and the main looper run for a while.
     */
    public static void settle(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        }, millis + 60000);
    }

    /**
     * The first shown view below root whose text is the given text, or null.
     */
    public static View findByText(final View root, final String text) {
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
                return root;
            }
            if (root instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) root;
                for (int i = 0; i < group.getChildCount(); i++) {
                    final View found = findByText(group.getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view showing the text in the activity's window, as a person would tap it.
     */
    public static void clickText(final Activity activity, final String text) {
        final View view = findByText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No view shows \"" + text + "\"");
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the shown text where a person would: on the nearest view that takes clicks, or on its
     * list row.
     */
    public static void tapText(final View root, final String text) {
        View view = findByText(root, text);
        if (view == null) {
            throw new AssertionError("No view shows \"" + text + "\"");
        }
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            final AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        }
    }

    /**
     * The action bar's menu button.
     */
    public static View menuButton(final Activity activity) {
        final ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.actionbar).findViewsWithText(found, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * Opens the action bar's menu and picks the item, as a person taps the menu button and then the
     * item.
     */
    public static void pickMenuItem(final Activity activity, final int itemId) {
        menuButton(activity).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
    }

    public static final class ConfigWaiter {
        volatile boolean mFinished;

        public void onEvent(ConfigFinishedEvent event) {
            mFinished = true;
        }
    }

    private static Object staticField(final String className, final String name) {
        try {
            final Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStaticField(final String className, final String name, final Object value) {
        try {
            final Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(final Object target, final String name) {
        try {
            final Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
