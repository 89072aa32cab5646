/*
 * Runs the watch service on its own, without any screen. setUp starts the app harness and creates
 * the service through its controller, and each test then calls initialize. tearDown disconnects,
 * waits until the state is DISCONNECTED and only then destroys the service. The connection state
 * is read from the sticky BleDeviceConnectionStateChanged event on the default EventBus, so
 * state() gives null until one has been posted. One test covers an already bonded watch found by
 * scanning; the other covers a new watch that bonds and is then authenticated by PIN.
 */
package com.obsatro.mysports;

import android.bluetooth.BluetoothAdapter;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.BleDevice.BleDeviceConnectionState;
import com.obsatro.ble.device.event.AuthTokenResponse;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's watch service finding, bonding and authenticating a stand-in watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class SportsWatchServiceWatchTest {

    private ServiceController<SportsWatchService> mController;
    private SportsWatchService mService;

    @Before
    public void setUp() {
        AppHarness.start();
        mController = Robolectric.buildService(SportsWatchService.class).create();
        mService = mController.get();
    }

    @After
    public void tearDown() {
        mService.disconnect();
        StandInWatch.await(10000, () -> state() == BleDeviceConnectionState.DISCONNECTED);
        mController.destroy();
    }

    // Returns the newState of the last sticky connection event, or null if none has been posted.
    private static BleDeviceConnectionState state() {
        BleDevice.BleDeviceConnectionStateChanged event = EventBus.getDefault().getStickyEvent(BleDevice.BleDeviceConnectionStateChanged.class);
        return event == null ? null : event.newState;
    }

    @Test
    public void pairedWatchIsFoundByScanAndReachesReady() {
        StandInWatch watch = StandInWatch.sportsWatch().setPin(424242).setPairing(false).setBonded(true);
        // The stored pairing carries the same PIN the watch expects, 424242. The final assertion
        // checks that the watch received this value as its auth token.
        BleSharedPreferences.addPairedWatch(watch.getAddress(), BleDevice.WatchBluetoothType.V2, 424242);
        final ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());

        mService.initialize();
        // Waits until the service has registered a scan callback, so the advertisement has a scan
        // to reach.
        StandInWatch.await(5000, () -> !adapter.getLeScanCallbacks().isEmpty());
        watch.advertise();

        StandInWatch.await(60000, () -> state() == BleDeviceConnectionState.READY);
        assertEquals(Integer.valueOf(424242), watch.getLastAuthToken());
    }

    @Test
    public void newWatchBondsAndAWrongPinIsRefused() {
        StandInWatch watch = StandInWatch.band().setPin(112233);
        mService.initialize();

        mService.connect(watch.getAddress(), true, BleDevice.WatchBluetoothType.V2);
        // Reaching PAIRING goes with the system adapter listing the watch among its bonded
        // devices.
        StandInWatch.await(30000, () -> state() == BleDeviceConnectionState.PAIRING);
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(watch.getBluetoothDevice()));
        // The wrong PIN, 999999 instead of 112233, has to produce the sticky AUTH_TOKEN_INVALID
        // response and keep the state short of READY. Sending the right PIN then reaches READY and
        // stores the watch's address as the current one.
        mService.setAuthenticationDetails(999999);
        StandInWatch.await(10000, () -> EventBus.getDefault().getStickyEvent(AuthTokenResponse.class) != null);

        assertEquals(AuthTokenResponse.AUTH_TOKEN_INVALID, EventBus.getDefault().getStickyEvent(AuthTokenResponse.class));
        assertNotEquals(BleDeviceConnectionState.READY, state());
        mService.setAuthenticationDetails(112233);
        StandInWatch.await(60000, () -> state() == BleDeviceConnectionState.READY);
        assertEquals(watch.getAddress(), BleSharedPreferences.getCurrentWatchAddress());
    }
}
