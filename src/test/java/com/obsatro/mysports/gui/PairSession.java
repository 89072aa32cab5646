package com.obsatro.mysports.gui;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.mysports.R;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.StandInWatch;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for pairing: a user signed in against the web stand-in, Home with the
 * watch service started and bound as the system would do it, and the pairing page's own steps.
 * Tests using watches need @Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class}).
 */
public final class PairSession {

    public static final String EMAIL = "pair@example.com";

    private static final List<Object> sOpen = new ArrayList<>();


    private PairSession() {
    }

    /** Stores what sign-in stores (token, scheme, the device picker flag) and starts the process again. */
    public static Application signedIn() {
        AppHarness.start();
        AppHarness.storeSignedIn(EMAIL, "secret1");
        MySportsSharedPreferences.setDevicePickerFlowActive(true);
        Application app = AppHarness.restart();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /** A V2 golf watch (hardware revision 2011), which pairs with a PIN. */
    public static StandInWatch golfWatch2() {
        return new StandInWatch("E4:04:39:00:00:04", "Golf Watch 2", BleDevice.WatchBluetoothType.V2)
                .setDeviceInformation("GolfWatch2", "GW0000000004", "2.0.0", "2011");
    }

    /** Puts preferences on the watch with the credentials of a device registered to the account. */
    public static String registerTo(String email, StandInWatch watch, String serial) {
        String[] device = AppHarness.web().addDevice(email, serial);
        String prefs = SportsWatchPreferencesHelper.getPatchedPreferencesWithNewTokens("<preferences><watchName>Fairway</watchName>"
                + "<MySportsAuthToken>0</MySportsAuthToken><MySportsTokenSecret>0</MySportsTokenSecret></preferences>",
                device[0], device[1], serial);
        watch.putFile(FileTransferType.PREFERENCES.intValue(), 0, prefs.getBytes(StandardCharsets.UTF_8));
        return prefs;
    }

    /**
     * Signed in, with a golf watch (bonded, not in pairing mode) paired and registered in an
     * earlier session, stored as the app stores it; then the process starts again.
     */
    public static Application signedInWithPairedGolfWatch(StandInWatch watch) {
        signedIn();
        watch.setPairing(false).setBonded(true);
        String prefs = registerTo(EMAIL, watch, "GW0000000003");
        storePairedWatch(watch.getAddress(), "GW0000000003", "1101");
        BleSharedPreferences.setCurrentWatchPreferences(prefs);
        return AppHarness.restart();
    }

    /** Stores a V1 watch as pairing leaves it; a null hardware revision: no device information yet. */
    public static void storePairedWatch(String address, String serial, String hardwareRevision) {
        BleSharedPreferences.addPairedWatch(address, BleDevice.WatchBluetoothType.V1, 0);
        BleSharedPreferences.setCurrentWatchSerialNumber(serial);
        if (hardwareRevision != null) {
            BleSharedPreferences.setCurrentWatchDeviceInformation(DeviceInformationObject.fromJson(
                    "{\"serNum\":\"" + serial + "\",\"hwRev\":\"" + hardwareRevision + "\",\"swRev\":\"1.4.0\"}"));
        }
    }

    /** Lets the watch advertise once the watch service scans for it, and waits for the link. */
    public static void reconnect(StandInWatch watch) {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        StandInWatch.await(10000, () -> !adapter.getLeScanCallbacks().isEmpty());
        watch.advertise();
        StandInWatch.await(30000, watch::isConnected);
    }

    /** Starts the watch service (in the foreground) and lets bindService reach it. */
    public static SportsWatchService startService(Application app) {
        ServiceController<SportsWatchService> service = Robolectric.buildService(SportsWatchService.class).create().startCommand(0, 1);
        sOpen.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class),
                service.get().onBind(new Intent()));
        // As on a phone, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return service.get();
    }

    public static ActivityController<HomeActivity> home(Application app) {
        startService(app);
        return screen(HomeActivity.class, null);
    }

    /** Opens a screen; close() ends it. */
    public static <T extends Activity> ActivityController<T> screen(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sOpen.add(controller);
        return controller;
    }

    /** Ends the screens and the service a test opened, so none stays subscribed to the event bus. */
    public static void close() {
        for (Object open : sOpen) {
            if (open instanceof ServiceController) {
                ((ServiceController<?>) open).destroy();
            } else if (!((ActivityController<?>) open).get().isDestroyed()) {
                ((ActivityController<?>) open).pause().stop().destroy();
            }
        }
        sOpen.clear();
    }

    /** On the pairing page: tap to connect, the watch advertises, tap its row. */
    public static void pick(HomeActivity home, StandInWatch watch) {
        AppHarness.settle(100);
        home.findViewById(R.id.bluetooth_button).performClick();
        watch.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf((ListView) home.findViewById(R.id.watch_list)).clickFirstItemContainingText(watch.getBluetoothDevice().getName());
    }

    public static BleDevice.BleDeviceConnectionState state() {
        BleDevice.BleDeviceConnectionStateChanged event = EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
        return event == null ? null : event.newState;
    }
}
