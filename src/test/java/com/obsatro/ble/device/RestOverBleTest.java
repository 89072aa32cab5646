package com.obsatro.ble.device;

import android.bluetooth.BluetoothAdapter;

import com.google.common.io.Files;
import com.obsatro.ble.BleAdapter;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.event.TransferFinishedEvent;
import com.obsatro.ble.service.model.DeviceCapabilitiesObject.DeviceCapabilities;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.restpackager.GenericRestResponse;
import com.obsatro.restpackager.requests.GetAllSettingsRequest;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * REST over BLE between the app's WatchDevice and a paired watch stand-in: failures, a busy
 * watch, a watch without REST, and the watch's own sync requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class RestOverBleTest {

    private static final int PIN = 135790;

    private WatchDevice mDevice;
    // Incremented from onEvent for each TransferFinishedEvent; the sync test waits for it to reach
    // 1.
    private int mSyncs;

    /** What a request ended with: "success <code>", "failure", "not supported" or "cancel". */
    private static class Outcome implements WatchDevice.GenericRestCallback {
        /**
         * Volatile so that a value written from the callback is seen by the test thread that polls
         * it in await; it stays null until a callback fires.
         */
        volatile String result;

        @Override
        public void onSuccess(File responseFile) {
            try {
                // Reads the response file back as a GenericRestResponse and keeps only its status
                // code, for example "success 200".
                result = "success " + new GenericRestResponse(Files.toByteArray(responseFile)).getResponseCode();
            } catch (Exception e) {
                // Any read or parse error is stored as text, so await still ends and the assertion
                // shows the error instead of timing out.
                result = e.toString();
            }
        }

        @Override
        public void onFailure() {
            result = "failure";
        }

        @Override
        public void onRestNotSupported() {
            result = "not supported";
        }

        @Override
        public void onCancel() {
            result = "cancel";
        }
    }

    // Called by EventBus once connect has registered this test.
    public void onEvent(TransferFinishedEvent event) {
        mSyncs++;
    }

    // The preferences file holds the auth token and secret, the pairing is stored under the
    // watch's address, and storage is mounted, all before the device connects. Registering with
    // EventBus before connect means no finished transfer is missed. The method waits up to 30 s
    // for READY.
    private StandInWatch connect(DeviceCapabilities... capabilities) {
        AppHarness.start();
        StandInWatch watch = StandInWatch.sportsWatch().setDeviceInformation("Watch", "SW0000000001", "1.8.42", "2005")
                .setPin(PIN).setPairing(false).setBonded(true).setCapabilities(capabilities);
        watch.putFile(FileTransferType.PREFERENCES.intValue(), 0,
                "<preferences><MySportsAuthToken>a1</MySportsAuthToken><MySportsTokenSecret>b2</MySportsTokenSecret></preferences>".getBytes());
        BleSharedPreferences.addPairedWatch(watch.getAddress(), BleDevice.WatchBluetoothType.V2, PIN);
        AppHarness.mountStorage();
        EventBus.getDefault().register(this);
        mDevice = new BleAdapter(BluetoothAdapter.getDefaultAdapter())
                .getWatchDevice(RuntimeEnvironment.getApplication(), watch.getAddress(), BleDevice.WatchBluetoothType.V2, false);
        mDevice.connect(RuntimeEnvironment.getApplication(), false);
        StandInWatch.await(30000, () -> mDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.READY);
        return watch;
    }

    @After
    public void tearDown() {
        // Null when a test failed before connect finished, and then there is nothing to close.
        if (mDevice != null) {
            mDevice.disconnectClose();
            StandInWatch.await(10000, () -> mDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.DISCONNECTED);
        }
    }

    @Test
    public void aRefusedRequestFailsAndASecondRequestWhileOneRunsFailsAtOnce() throws Exception {
        StandInWatch watch = connect(DeviceCapabilities.REST_API);
        // A watch that refuses REST makes the request end in onFailure rather than onSuccess.
        watch.setRefusesRest(true);
        Outcome refused = new Outcome();
        mDevice.doRestRequestIfNotBusy(new GetAllSettingsRequest(), refused);
        StandInWatch.await(10000, () -> refused.result != null);
        assertEquals("failure", refused.result);

        watch.setRefusesRest(false);
        Outcome first = new Outcome();
        Outcome second = new Outcome();
        mDevice.doRestRequestIfNotBusy(new GetAllSettingsRequest(), first);
        // Issued while the first request is still in flight, so it fails at once: the assertions
        // below run without waiting and find first still unanswered.
        mDevice.doRestRequestIfNotBusy(new GetAllSettingsRequest(), second);
        assertEquals("failure", second.result);
        assertNull(first.result);
        StandInWatch.await(10000, () -> first.result != null);
        assertEquals("success 200", first.result);
    }

    @Test
    public void aWatchWithoutRestIsNeverAsked() throws Exception {
        StandInWatch watch = connect(DeviceCapabilities.NOTIFICATIONS);
        Outcome outcome = new Outcome();
        // No await follows, because the missing REST_API capability leads to onRestNotSupported
        // right away.
        mDevice.doRestRequestIfNotBusy(new GetAllSettingsRequest(), outcome);

        assertEquals("not supported", outcome.result);
        // Nothing was sent, since the watch's recorded REST requests stay empty.
        assertEquals(Collections.emptyList(), watch.getRestRequests());
    }

    @Test
    public void theWatchsOwnSyncRequestCountsOnlyOnceTheConnectionIsEstablished() {
        StandInWatch watch = connect(DeviceCapabilities.REST_API);
        watch.requestSync();
        // After settling, the only request the watch has seen is GET /api/version, so the watch's
        // sync request did not start a sync.
        AppHarness.settle(1000);
        assertEquals(Collections.singletonList("GET /api/version"), watch.getRestRequests());

        // Once the connection is marked established, the same request from the watch runs a full
        // sync, which includes fetching the settings.
        mDevice.connectionEstablished();
        watch.requestSync();
        StandInWatch.await(20000, () -> mSyncs == 1);
        assertTrue(watch.getRestRequests().contains("GET /api/v1/settings"));
    }
}
