package com.obsatro.mysports.gui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.stubs.AppHarness;

import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in user whose watch was paired before, reaching Home from the launcher (test helper).
 */
public final class SettingsScreens {

    public static final String EMAIL = "golfer@example.com";
    public static final String WATCH = "E4:04:39:00:01:00";

    private SettingsScreens() {
    }

    /**
     * A first start, then what sign-in and pairing leave stored (token; watch address, serial,
     * device information with the given hardware and software revision, preferences); the caller
     * sets up the web service and starts the process again (AppHarness.restart()).
     */
    public static void signedInWithWatch(final String email, final String hardwareRevision, final String softwareRevision) {
        AppHarness.start();
        AppHarness.storeSignedIn(email, "secret1");
        if (hardwareRevision != null) {
            BleSharedPreferences.addPairedWatch(WATCH, BleDevice.WatchBluetoothType.V2, 123456);
            BleSharedPreferences.setCurrentWatchSerialNumber("SW0000000001");
            BleSharedPreferences.setCurrentWatchDeviceInformation(DeviceInformationObject.fromJson(
                    "{\"serNum\":\"SW0000000001\",\"hwRev\":\"" + hardwareRevision + "\",\"swRev\":\""
                            + softwareRevision + "\",\"watchName\":\"My watch\"}"));
            BleSharedPreferences.setCurrentWatchPreferences("<preferences/>");
        }
    }

    public static Application signedInWithWatch(final String hardwareRevision, final String softwareRevision) {
        signedInWithWatch(EMAIL, hardwareRevision, softwareRevision);
        return AppHarness.restart();
    }

    /** Launcher -> splash -> Home (with the watch service bound). */
    public static HomeActivity home(final Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        idle(2);
        final Intent home = next(app, HomeActivity.class);
        next(app, null);
        final SportsWatchService service = Robolectric.buildService(SportsWatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class),
                service.onBind(new Intent()));
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    /** Opens the action bar menu and picks the item. */
    public static void menu(final Activity activity, final int itemId) {
        AppHarness.pickMenuItem(activity, itemId);
        idle(1);
    }

    /** Taps the shown text where a person would: on the nearest view that takes clicks. */
    public static void tap(final Activity activity, final int textId) {
        AppHarness.tapText(activity.getWindow().getDecorView(), activity.getString(textId));
        idle(1);
    }

    public static void idle(final int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The next screen started; with a null screen, just drops it (e.g. a service). */
    public static Intent next(final Application app, final Class<?> screen) {
        final Intent intent = screen == null ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
        if (screen != null) {
            assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        }
        return intent;
    }
}
