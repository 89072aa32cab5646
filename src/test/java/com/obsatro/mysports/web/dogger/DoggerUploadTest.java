/*
 * Robolectric tests of workout uploads with the watch's GATT and device classes shadowed. The
 * first test lets a connected band hand over a workout and a step bucket and checks both POSTs,
 * their query values and bodies, and the resulting activity list. The later tests skip the watch
 * transfer: a helper writes a file into the watch's workout folder and posts
 * WorkoutRetrievedEvent, and the tests then step the main looper clock. With this, they check that
 * uploads wait on mobile data or while offline under network setting 2, and that a refused upload
 * is retried with growing waits and then set aside.
 */
package com.obsatro.mysports.web.dogger;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.common.io.Files;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.device.event.workout.WorkoutRetrievedEvent;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.mysports.WatchSession;
import com.obsatro.mysports.model.UploadItemState;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.mysports.view.item.TTWorkoutUploadItemStripe;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import de.greenrobot.event.EventBus;

import static com.obsatro.mysports.WatchSession.EMAIL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class DoggerUploadTest {

    // A seeded generator gives each payload fixed, distinct content, so uploads can be matched to
    // their source.
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    @Test
    public void workoutAndStepBucketFromTheBandAreUploadedPolledAndListed() {
        WatchSession band = WatchSession.band();
        byte[] workout = bytes(3000, 1);
        byte[] steps = bytes(700, 2);
        band.watch.putFile(FileTransferType.WORKOUT.intValue(), 1, workout);
        band.watch.putFile(FileTransferType.STEP_BUCKET.intValue(), 1, steps);
        band.openHome();
        TTWorkoutUploadItemStripe strip = band.home.findViewById(R.id.workout_upload_item_strip);
        // The strip's state is sampled on every poll, because UPLOADING is passing and a single
        // check at the end would miss it.
        Set<TTWorkoutUploadItemStripe.WorkoutUploadingState> shown = new HashSet<>();
        band.connectWatch();

        StandInWatch.await(60000, () -> {
            shown.add(strip.getWorkoutUploadingState());
            return band.web.received("/service/upload/activity/").size() >= 2 && band.activities().getAdapter().getItemCount() == 3;
        });
        assertEquals(2, band.web.received("/service/upload/activity/").size());
        List<WebServiceStandIn.Received> uploads = band.web.received("/service/upload/activity");
        // Only POST requests count as uploads, so other methods to that path are removed.
        uploads.removeIf(received -> !received.method.equals("POST"));
        assertEquals(2, uploads.size());
        for (WebServiceStandIn.Received upload : uploads) {
            assertEquals(band.serial, upload.query.get("serial"));
            assertEquals("3001", upload.query.get("hw_revision"));
            // Type 145 must carry the workout bytes, and any other type must carry the step bytes.
            assertArrayEquals("145".equals(upload.query.get("type")) ? workout : steps, upload.body);
        }
        // The two uploads must be one of each type, 145 and 177, in either order.
        assertEquals(new HashSet<>(Arrays.asList("145", "177")),
                new HashSet<>(Arrays.asList(uploads.get(0).query.get("type"), uploads.get(1).query.get("type"))));
        // The account lists a single workout, so the step bucket does not show up as a workout of
        // its own.
        assertEquals(1, band.web.workoutIds(EMAIL).size());
        assertTrue(WatchSession.texts(band.activities()).contains("0.00"));
        assertTrue(shown.containsAll(Arrays.asList(TTWorkoutUploadItemStripe.WorkoutUploadingState.UPLOADING,
                TTWorkoutUploadItemStripe.WorkoutUploadingState.ALL_DONE)));
    }

    /** The phone's connection changes as Android reports it: -1 offline, else a ConnectivityManager type. */
    private static void network(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; otherwise the network is a connected NetworkInfo of
        // the given type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast and the main looper idle let the receivers see the change before this
        // method returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The band handler's hand-over of a workout it has downloaded into the watch's folders, which it makes. */
    private static File downloaded(WatchSession watch, byte[] data) throws Exception {
        File folder = new File(PathUtil.getWorkoutPath(watch.app, watch.serial));
        // The uploaded and failed folders are made up front, since the tests later expect the file
        // to be moved into one of them.
        new File(PathUtil.getUploadedWorkoutPath(watch.app, watch.serial)).mkdirs();
        new File(PathUtil.getFailedUploadWorkoutPath(watch.app, watch.serial)).mkdirs();
        // nanoTime keeps the file names distinct between calls within one test.
        File file = new File(folder, "00010001_" + System.nanoTime() + ".ttbin");
        Files.write(data, file);
        FileTransferObject transfer = new FileTransferObject();
        transfer.setFile(file);
        // Posting the event on the default EventBus hands the file to whatever listens for
        // retrieved workouts.
        EventBus.getDefault().post(new WorkoutRetrievedEvent(transfer));
        return file;
    }

    private static int posts(WebServiceStandIn web) {
        // Filters a copy, so the list that received returns is left as it is.
        List<WebServiceStandIn.Received> uploads = new ArrayList<>(web.received("/service/upload/activity"));
        uploads.removeIf(received -> !received.method.equals("POST"));
        return uploads.size();
    }

    private static void runFor(int seconds) {
        // Moves the main looper's clock on by the given seconds, running tasks that come due, then
        // lets other work settle through AppHarness.settle(300).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppHarness.settle(300);
    }

    @Test
    public void wifiOnlyHoldsUploadsOnMobileDataAndOfflineHoldsThemUntilOnline() throws Exception {
        WatchSession band = WatchSession.band();
        // Setting 2 is the value this test expects to allow uploads only on Wi-Fi.
        MySportsSharedPreferences.setUploadActivitiesNetworkSettings(2);
        network(band.app, ConnectivityManager.TYPE_MOBILE);

        File first = downloaded(band, bytes(1000, 3));
        runFor(3);
        assertEquals(0, posts(band.web));
        // The item stays queued in WAITING_FOR_CONNECTION instead of being sent over mobile data.
        assertEquals(UploadItemState.WAITING_FOR_CONNECTION, DoggerUpload.getInstance().getUploadItems().iterator().next().getState());

        network(band.app, ConnectivityManager.TYPE_WIFI);
        // Each poll moves the clock on 2 s, and the wait ends once the upload queue is empty.
        AppHarness.waitFor(() -> { runFor(2); return DoggerUpload.getInstance().getUploadItems().isEmpty(); }, 20000);
        assertEquals(1, posts(band.web));
        // After a successful upload the file is found in the uploaded folder under the same name.
        assertTrue(new File(PathUtil.getUploadedWorkoutPath(band.app, band.serial), first.getName()).exists());

        // Going offline with the same setting must also hold the second file until Wi-Fi returns.
        network(band.app, -1);
        downloaded(band, bytes(1200, 4));
        runFor(3);
        assertEquals(1, posts(band.web));
        network(band.app, ConnectivityManager.TYPE_WIFI);
        AppHarness.waitFor(() -> { runFor(2); return DoggerUpload.getInstance().getUploadItems().isEmpty(); }, 20000);
        assertEquals(2, posts(band.web));
        assertEquals(2, band.web.workoutIds(EMAIL).size());
    }

    @Test
    public void aRefusedUploadIsRetriedThirteenTimesAndThenSetAside() throws Exception {
        WatchSession band = WatchSession.band();
        // From here on the web service refuses every upload.
        band.web.setUnauthorized(true);
        File workout = downloaded(band, bytes(900, 5));

        // 14 requests are expected: the first attempt plus 13 retries. After each one the loop
        // runs 2 s and then jumps the clock (2^attempt)×30 s, e.g. 60 s after the first and 245760
        // s after the 13th, so any retry scheduled within that time comes due.
        for (int attempt = 1; attempt <= 14; attempt++) {
            final int expected = attempt;
            AppHarness.waitFor(() -> { runFor(1); return posts(band.web) >= expected; }, 10000);
            runFor(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((1L << attempt) * 30));
        }
        // Once the item is given up, it leaves the upload queue.
        AppHarness.waitFor(() -> DoggerUpload.getInstance().getUploadItems().isEmpty(), 10000);
        // A further week of clock time must not bring a fifteenth request.
        runFor(60 * 60 * 24 * 7);
        assertEquals(14, posts(band.web));
        // The file that was set aside ends up in the failed folder under its own name.
        assertTrue(new File(PathUtil.getFailedUploadWorkoutPath(band.app, band.serial), workout.getName()).exists());
    }
}
