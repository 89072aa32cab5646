package com.obsatro.mysports;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.device.event.TransferFinishedEvent;
import com.obsatro.ble.service.model.DeviceCapabilitiesObject.DeviceCapabilities;
import com.obsatro.ble.service.model.DeviceInformationObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * A user signed in against the web stand-in whose watch stand-in was paired and registered in an
 * earlier session, and the app started again with its Home screen bound to the watch service.
 */
public final class SignedInWatch {

    static final String EMAIL = "runner@example.com";
    static final int PIN = 246810;

    final WebServiceStandIn web;
    final StandInWatch watch;
    final String serial;
    Application app;
    ServiceController<SportsWatchService> service;
    ActivityController<HomeActivity> home;
    private final AtomicInteger mSyncs = new AtomicInteger();

    /** A sports watch (hardware 2005) with REST over BLE and QuickGPS. */
    static SignedInWatch sportsWatch() {
        return new SignedInWatch(StandInWatch.sportsWatch(), "SW0000000001", "2005",
                DeviceCapabilities.REST_API, DeviceCapabilities.NOTIFICATIONS, DeviceCapabilities.QUICK_GPS,
                DeviceCapabilities.SET_UTC_TIME, DeviceCapabilities.SPORTS_ACTIVITIES);
    }

    /** A band (hardware 3002) with REST over BLE and over-the-air firmware updates. */
    static SignedInWatch band() {
        return new SignedInWatch(StandInWatch.band(), "BD0000000002", "3002",
                DeviceCapabilities.REST_API, DeviceCapabilities.NOTIFICATIONS, DeviceCapabilities.SET_UTC_TIME,
                DeviceCapabilities.SPORTS_ACTIVITIES, DeviceCapabilities.STEP_COUNTING, DeviceCapabilities.OTA_FIRMWARE_UPDATE);
    }

    private SignedInWatch(StandInWatch watch, String serial, String hardwareRevision, DeviceCapabilities... capabilities) {
        app = AppHarness.start();
        web = AppHarness.web();
        this.watch = watch.setDeviceInformation("Device", serial, "1.8.42", hardwareRevision)
                .setPin(PIN).setPairing(false).setBonded(true).setCapabilities(capabilities);
        this.serial = serial;
        AppHarness.storeSignedIn(EMAIL, "secret123");
        String[] credentials = web.addDevice(EMAIL, serial);
        String preferences = "<preferences><MySportsAuthToken>" + SportsWatchPreferencesHelper.encryptData(credentials[0], serial)
                + "</MySportsAuthToken><MySportsTokenSecret>" + SportsWatchPreferencesHelper.encryptData(credentials[1], serial)
                + "</MySportsTokenSecret></preferences>";
        watch.putFile(FileTransferType.PREFERENCES.intValue(), 0, preferences.getBytes(StandardCharsets.UTF_8));
        // what the earlier session stored
        BleSharedPreferences.addPairedWatch(watch.getAddress(), BleDevice.WatchBluetoothType.V2, PIN);
        BleSharedPreferences.setCurrentWatchSerialNumber(serial);
        DeviceInformationObject information = new DeviceInformationObject();
        information.setSerialNumber(serial);
        information.setHardwareRevision(hardwareRevision);
        information.setSoftwareRevision("1.8.42");
        information.setSuccessful(true);
        BleSharedPreferences.setCurrentWatchDeviceInformation(information);
        BleSharedPreferences.setCurrentWatchPreferences(preferences);
        AppHarness.mountStorage();
    }

    /** Starts the app process again and its watch service, as the launcher does, without a screen. */
    SignedInWatch restart() {
        app = AppHarness.restart();
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(SportsWatchService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class),
                service.get().onBind(new Intent(app, SportsWatchService.class)));
        return this;
    }

    /** Opens Home, which binds the service; the service scans for the watch. */
    HomeActivity openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        return home.get();
    }

    /** The watch advertises once the service scans for it. */
    void inRange() {
        StandInWatch.await(5000, () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        watch.advertise();
    }

    /** Waits for the given number of finished sync sessions since the restart. */
    void awaitSyncs(int count, long timeoutMillis) {
        StandInWatch.await(timeoutMillis, () -> mSyncs.get() >= count);
    }

    public void onEvent(TransferFinishedEvent event) {
        mSyncs.incrementAndGet();
    }

    /** Picks an item of the action bar's menu, as a person taps the menu button and then the item. */
    static void pickMenuItem(Activity activity, int itemId) {
        AppHarness.pickMenuItem(activity, itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
