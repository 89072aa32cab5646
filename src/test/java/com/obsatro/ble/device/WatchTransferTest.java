package com.obsatro.ble.device;

import android.bluetooth.BluetoothAdapter;

import com.obsatro.ble.BleAdapter;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.event.workout.WorkoutRetrievedEvent;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

/**
 * File transfers of the app's WatchDevice, handlers and file transfer service with a paired
 * stand-in sports watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class WatchTransferTest {

    private static final int PIN = 135790;
    private static final String PREFERENCES = "<preferences><MySportsAuthToken>a1</MySportsAuthToken>"
            + "<MySportsTokenSecret>b2</MySportsTokenSecret></preferences>";

    private StandInWatch mWatch;
    private WatchDevice mDevice;
    private final Subscriber mSubscriber = new Subscriber();

    // Keeps the last WorkoutRetrievedEvent posted on the default EventBus; the field is volatile
    // so the polling await in a test sees a value set by whichever thread posts the event.
    public static class Subscriber {
        volatile WorkoutRetrievedEvent workout;

        public void onEvent(WorkoutRetrievedEvent event) {
            workout = event;
        }
    }

    @Before
    public void setUp() {
        AppHarness.start();
        mWatch = StandInWatch.sportsWatch().setPin(PIN).setPairing(false).setBonded(true);
        mWatch.putFile(FileTransferType.PREFERENCES.intValue(), 0, PREFERENCES.getBytes(StandardCharsets.UTF_8));
        BleSharedPreferences.addPairedWatch(mWatch.getAddress(), BleDevice.WatchBluetoothType.V2, PIN);
        // Registered before any connection exists, so no event from a test's first sync can be
        // missed.
        EventBus.getDefault().register(mSubscriber);
        AppHarness.mountStorage();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(mSubscriber);
        // mDevice stays null in a test that never calls connect; otherwise the link is closed and
        // awaited, so each test starts from a disconnected device.
        if (mDevice != null) {
            mDevice.disconnectClose();
            StandInWatch.await(10000, () -> mDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.DISCONNECTED);
        }
    }

    private void connect() {
        mDevice = new BleAdapter(BluetoothAdapter.getDefaultAdapter())
                .getWatchDevice(RuntimeEnvironment.getApplication(), mWatch.getAddress(), BleDevice.WatchBluetoothType.V2, false);
        mDevice.connect(RuntimeEnvironment.getApplication(), false);
        // Blocks for up to 30 s; a test must call this before it talks to the watch.
        StandInWatch.await(30000, () -> mDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.READY);
    }

    @Test
    public void syncListsAndDownloadsWorkout() throws IOException {
        // The random content comes from a fixed seed, so a failing run can be repeated byte for
        // byte.
        byte[] workout = new byte[6000];
        new Random(7).nextBytes(workout);
        mWatch.putFile(FileTransferType.WORKOUT.intValue(), 3, workout);
        connect();

        mDevice.startWatchHandler();
        // Both conditions are needed: the event shows the phone received the file, and an empty
        // workout list shows the watch's copy was removed after the download.
        StandInWatch.await(30000, () -> mSubscriber.workout != null
                && mWatch.listFiles(FileTransferType.WORKOUT.intValue()).isEmpty());

        File downloaded = mSubscriber.workout.getFileTransferObject().getFile();
        assertArrayEquals(workout, Files.readAllBytes(downloaded.toPath()));
        // The downloaded file keeps the number, 3, under which it was stored on the watch.
        assertEquals(3, mSubscriber.workout.getFileTransferObject().getFileTransferNumber().intValue());
    }

    @Test
    public void notificationIsUploadedAndShown() throws IOException {
        connect();
        byte[] notification = "SMS from 0123: see you at the track".getBytes(StandardCharsets.UTF_8);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notification.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(notification);
        }

        mDevice.sendNotification(new NotificationWrapper(file.getPath(), System.currentTimeMillis(),
                NotificationWrapper.NOTIFICATION_TYPE_SMS));
        StandInWatch.await(20000, () -> !mWatch.getUiProdCommands().isEmpty());

        assertEquals(Collections.singletonList(0), mWatch.listFiles(FileTransferType.NOTIFICATION.intValue()));
        assertArrayEquals(notification, mWatch.getFile(FileTransferType.NOTIFICATION.intValue(), 0));
    }

    @Test
    public void droppedLinkMidTransferLeavesWorkoutOnWatch() {
        byte[] workout = new byte[12000];
        new Random(9).nextBytes(workout);
        mWatch.putFile(FileTransferType.WORKOUT.intValue(), 4, workout);
        connect();

        mWatch.dropConnectionAfterPackets(300);
        mDevice.startWatchHandler();
        StandInWatch.await(30000, () -> mDevice.getConnectionState() == BleDevice.BleDeviceConnectionState.DISCONNECTED);

        // A broken download must not count as retrieved: no event is posted, the link is closed,
        // and the watch keeps its whole copy under number 4.
        assertNull(mSubscriber.workout);
        assertFalse(mWatch.isConnected());
        assertArrayEquals(workout, mWatch.getFile(FileTransferType.WORKOUT.intValue(), 4));
    }
}
