package com.obsatro.mysports;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.device.event.TransferFinishedEvent;
import com.obsatro.ble.service.model.DeviceCapabilitiesObject.DeviceCapabilities;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class SyncExploreTest {
    public static class Sub { volatile boolean done; public void onEvent(TransferFinishedEvent e) { done = true; } }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        Application app = AppHarness.start();
        WebServiceStandIn web = AppHarness.web();
        web.addAccount("a@example.com", "secret123");
        MySportsSharedPreferences.setUserAuthorizationToken(web.issueToken("a@example.com"));
        MySportsSharedPreferences.setUserAuthorizationScheme("Bearer");
        StandInWatch watch = StandInWatch.sportsWatch().setPin(135790).setPairing(false).setBonded(true)
                .setCapabilities(DeviceCapabilities.REST_API, DeviceCapabilities.NOTIFICATIONS, DeviceCapabilities.QUICK_GPS,
                        DeviceCapabilities.SET_UTC_TIME, DeviceCapabilities.SPORTS_ACTIVITIES);
        String serial = "SW0000000001";
        String[] creds = web.addDevice("a@example.com", serial);
        String prefs = "<preferences><MySportsAuthToken>" + SportsWatchPreferencesHelper.encryptData(creds[0], serial)
                + "</MySportsAuthToken><MySportsTokenSecret>" + SportsWatchPreferencesHelper.encryptData(creds[1], serial)
                + "</MySportsTokenSecret></preferences>";
        watch.putFile(FileTransferType.PREFERENCES.intValue(), 0, prefs.getBytes(StandardCharsets.UTF_8));
        BleSharedPreferences.addPairedWatch(watch.getAddress(), BleDevice.WatchBluetoothType.V2, 135790);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : new File[]{app.getCacheDir(), Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(dir, 1000000, 500000, 500000);
        }
        app = AppHarness.restart();
        Sub sub = new Sub();
        EventBus.getDefault().register(sub);
        ServiceController<SportsWatchService> service = Robolectric.buildService(SportsWatchService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class),
                service.get().onBind(new Intent(app, SportsWatchService.class)));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        StandInWatch.await(5000, () -> !shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        watch.advertise();
        StandInWatch.await(60000, () -> sub.done);
        System.out.println("REST: " + watch.getRestRequests());
        System.out.println("SETTINGS: " + watch.getSettings());
        System.out.println("EPH: " + watch.listFiles(FileTransferType.EPHEMERIS.intValue()));
        System.out.println("WEB: " + web.received("/service/"));
    }
}
