package com.obsatro.mysports.web.dogger;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.SportsWatchService;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class DoggerUploadTest {

    private static final String EMAIL = "runner@example.com";
    private static final int PIN = 135790;

    @Test
    public void workoutFromTheWatchIsUploadedPolledAndListed() {
        Application app = AppHarness.start();
        WebServiceStandIn web = AppHarness.web();
        web.addAccount(EMAIL, "secret123");
        MySportsSharedPreferences.setUserAuthorizationToken(web.issueToken(EMAIL));
        MySportsSharedPreferences.setUserAuthorizationScheme("Bearer");
        StandInWatch watch = StandInWatch.band().setPin(PIN).setPairing(false).setBonded(true);
        String[] device = web.addDevice(EMAIL, "BD0000000002");
        String prefs = SportsWatchPreferencesHelper.getPatchedPreferencesWithNewTokens(
                "<preferences><MySportsAuthToken>0</MySportsAuthToken><MySportsTokenSecret>0</MySportsTokenSecret></preferences>",
                device[0], device[1], "BD0000000002");
        watch.putFile(FileTransferType.PREFERENCES.intValue(), 0, prefs.getBytes(StandardCharsets.UTF_8));
        byte[] workout = new byte[3000];
        new Random(3).nextBytes(workout);
        watch.putFile(FileTransferType.WORKOUT.intValue(), 1, workout);
        BleSharedPreferences.addPairedWatch(watch.getAddress(), BleDevice.WatchBluetoothType.V2, PIN);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : new File[]{app.getCacheDir(), Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(dir, 1000000, 500000, 500000);
        }
        app = AppHarness.restart();

        SportsWatchService service = Robolectric.buildService(SportsWatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class), service.onBind(new Intent()));
        Robolectric.buildActivity(HomeActivity.class).setup();
        StandInWatch.await(5000, () -> true);
        watch.advertise();
        StandInWatch.await(60000, () -> !web.received("/service/upload/activity/").isEmpty());
        StandInWatch.await(30000, () -> web.workoutIds(EMAIL).size() == 1);
        assertEquals(1, web.workoutIds(EMAIL).size());
    }
}
