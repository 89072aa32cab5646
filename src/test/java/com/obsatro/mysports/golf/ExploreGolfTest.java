package com.obsatro.mysports.golf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.device.event.TransferFinishedEvent;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.SplashscreenActivity;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class ExploreGolfTest {
    public static class Sub { volatile boolean done; public void onEvent(TransferFinishedEvent e) { done = true; } }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Application app = AppHarness.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : new File[]{app.getCacheDir(), Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(dir, 1000000, 500000, 500000);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        String serial = "GW0000000003";
        AppHarness.web().addAccount("golfer@example.com", "pw");
        MySportsSharedPreferences.setUserAuthorizationToken(AppHarness.web().issueToken("golfer@example.com"));
        MySportsSharedPreferences.setUserAuthorizationScheme("Bearer");
        String[] creds = AppHarness.web().addDevice("golfer@example.com", serial);
        StandInWatch watch = StandInWatch.golfWatch().setPairing(false).setBonded(true)
                .setDeviceInformation("GolfWatch", serial, "1.4.0", "2022");
        String prefs = "<preferences><watchName>Golf</watchName><ConfigURL>" + AppHarness.web().configUrl() + "</ConfigURL><MySportsAuthToken>"
                + SportsWatchPreferencesHelper.encryptData(creds[0], serial) + "</MySportsAuthToken><MySportsTokenSecret>"
                + SportsWatchPreferencesHelper.encryptData(creds[1], serial) + "</MySportsTokenSecret></preferences>";
        watch.putFile(FileTransferType.PREFERENCES.intValue(), 0, prefs.getBytes(StandardCharsets.UTF_8));
        watch.putFile(FileTransferType.GOLF_ROUNDS.intValue(), 16, java.nio.file.Files.readAllBytes(new File("src/main/assets/kalbarri/round_20240504_081000.golf2").toPath()));
        BleSharedPreferences.addPairedWatch(watch.getAddress(), BleDevice.WatchBluetoothType.V1, 0);
        app = AppHarness.restart();
        Sub sub = new Sub();
        EventBus.getDefault().register(sub);

        SportsWatchService service = Robolectric.buildService(SportsWatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class), service.onBind(new Intent()));
        watch.putFile(FileTransferType.EPHEMERIS.intValue(), 256, java.nio.file.Files.readAllBytes(new File(com.obsatro.ble.ephemeris.EphemerisData.getInstance().getGpsFilePath()).toPath()));
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent home = shadowOf(app).getNextStartedActivity();
        System.out.println("NEXT: " + home);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        org.robolectric.shadows.ShadowBluetoothAdapter adapter = org.robolectric.shadow.api.Shadow.extract(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        AppHarness.waitFor(() -> !adapter.getLeScanCallbacks().isEmpty() || !shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 10000);
        watch.advertise();
        StandInWatch.await(60000, () -> sub.done);
        System.out.println("rounds on watch: " + watch.listFiles(FileTransferType.GOLF_ROUNDS.intValue()));
        AppHarness.settle(3000);
        System.out.println("uploads: " + AppHarness.web().received("/service/upload").size() + " manifest " + AppHarness.web().received("/service/manifest").size());
    }
    static boolean adapterScanned() { return true; }
}
