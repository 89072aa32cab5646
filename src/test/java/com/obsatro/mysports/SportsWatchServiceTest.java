package com.obsatro.mysports;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obsatro.ble.device.WatchDevice;
import com.obsatro.fitness.protobuf.http.settings.nano.Settingsprotobufs;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.PairSession;
import com.obsatro.mysports.gui.SplashscreenActivity;
import com.obsatro.restpackager.EndpointManager;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch service in the foreground with its status notification, finding the paired watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class SportsWatchServiceTest {

    // Set by startWithPairedWatch, so a test must call it before using these fields.
    private Application mApp;
    private StandInWatch mWatch;
    private SportsWatchService mService;

    /** A golf watch paired in an earlier session; the app is started from the launcher. */
    private void startWithPairedWatch() {
        mWatch = StandInWatch.golfWatch();
        mApp = PairSession.signedInWithPairedGolfWatch(mWatch);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PairSession.screen(SplashscreenActivity.class, null);
        // Moves the main looper's clock on by two seconds, so work the splash screen posted for
        // that time runs before the started service is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getNextStartedService removes and returns the oldest recorded start, so the first
        // service the splash screen started must be SportsWatchService.
        assertEquals(SportsWatchService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        mService = PairSession.startService(mApp);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text extra of the notification posted under id 1337, so both the first check
        // and the 30 s wait in the reconnect test see the latest posted text.
        return shadowOf(manager).getNotification(1337).extras.getCharSequence("android.text").toString();
    }

    @After
    public void tearDown() {
        PairSession.close();
    }

    @Test
    public void theForegroundServiceReconnectsToThePairedWatch() {
        startWithPairedWatch();
        // Before Home is opened and the watch reconnects, the service is already in the
        // foreground, and its notification shows the disconnected text.
        assertEquals(1337, shadowOf(mService).getLastForegroundNotificationId());
        assertEquals(mApp.getString(R.string.notification_body_disconnected), notificationText());

        PairSession.screen(HomeActivity.class, null);
        PairSession.reconnect(mWatch);
        // Polls for up to 30 s until the same notification switches to the connected text.
        StandInWatch.await(30000, () -> mApp.getString(R.string.notification_body_connected).equals(notificationText()));
    }

    @Test
    public void theKillBroadcastStopsTheServiceOnlyWhenForcedWhileConnected() {
        startWithPairedWatch();
        PairSession.screen(HomeActivity.class, null);
        PairSession.reconnect(mWatch);

        // Without the force extra, a kill broadcast leaves the service running while the watch is
        // connected. The settle gives the receiver 100 ms to act before isStoppedBySelf is
        // checked.
        mApp.sendBroadcast(new Intent(SportsWatchService.ACTION_KILL_SERVICE));
        AppHarness.settle(100);
        assertFalse(shadowOf(mService).isStoppedBySelf());
        // With FORCE_DISCONNECT_ON_KILL set to true, the watch is disconnected first, and the
        // service then stops itself and leaves the foreground.
        mApp.sendBroadcast(new Intent(SportsWatchService.ACTION_KILL_SERVICE).putExtra(SportsWatchService.FORCE_DISCONNECT_ON_KILL, true));
        StandInWatch.await(10000, () -> !mWatch.isConnected());
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertTrue(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void aSettingsPatchWithoutKnownEndpointsReportsAFailure() {
        startWithPairedWatch();
        PairSession.screen(HomeActivity.class, null);
        PairSession.reconnect(mWatch);
        // The golf watch serves no REST API, so it sends no endpoints; none are left from before.
        EndpointManager.INSTANCE.destroy();
        // onFailure is the only callback that counts. The assertion runs straight after the call,
        // so the failure must be reported before sendPatchFtuMessage returns.
        final AtomicInteger failures = new AtomicInteger();

        mService.sendPatchFtuMessage(new Settingsprotobufs.SettingsV1(), new WatchDevice.GenericRestCallback() {
            @Override
            public void onSuccess(File responseFile) {
            }

            @Override
            public void onFailure() {
                failures.incrementAndGet();
            }

            @Override
            public void onRestNotSupported() {
            }

            @Override
            public void onCancel() {
            }
        });

        assertEquals(1, failures.get());
    }
}
