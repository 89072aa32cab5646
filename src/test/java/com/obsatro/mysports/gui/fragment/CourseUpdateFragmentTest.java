/*
 * The tests pair a golf watch through GolfApp and put a golf manifest file on it. The first test
 * also gives the web service a course file and the phone a GPS fix, then opens Home and syncs. It
 * checks that the course bytes arrive on the watch, that the last update request is
 * UPDATE_GOLF_MAPS, that the manifest request carries the latitude and the manifest bytes, and
 * what the page's status text says. The second checks the no-updates text and that only one
 * manifest request is sent.
 */
package com.obsatro.mysports.gui.fragment;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.mysports.R;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.PairSession;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Course updates: the golf watch's manifest goes to the web with the phone's location, and the
 * course files it is told to take come down and go to the watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class CourseUpdateFragmentTest {

    /** A course file: type 0x10, number 3. */
    private static final int COURSE_FILE = 0x10 << 16 | 3;

    @Test
    public void aNewCourseFileGoesToTheWatchAndThePageSaysSo() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.ROUNDS);
        // The manifest is stored under the GOLF_MANIFEST type with number 6, and its text must
        // reach the web unchanged as the request body.
        watch.putFile(FileTransferType.GOLF_MANIFEST.intValue(), 6, "courses: 1".getBytes(StandardCharsets.US_ASCII));
        byte[] course = new byte[7000];
        // Only the last of the 7000 bytes is set, so a copy that stops short, even if padded with
        // zeros, does not match.
        course[6999] = 42;
        AppHarness.web().addManifestFile(true, COURSE_FILE, course, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.09);
        here.setLongitude(5.12);
        here.setTime(System.currentTimeMillis());
        // The granted permission, an enabled GPS provider and a fresh fix at 52.09, 5.12 give the
        // manifest request its coordinates.
        shadowOf(locations).simulateLocation(here);

        HomeActivity home = GolfApp.openAndSync(watch);
        // The course file reaches the watch during the sync or in a run of its own after it, as the
        // web answers; either way the maps are applied last and the watch is idle again.
        StandInWatch.await(120000, () -> Arrays.equals(course, watch.getFile(0x10, 3))
                && PairSession.state() == BleDevice.BleDeviceConnectionState.IDLE);
        // Remaining main-looper work finishes before the update log is read.
        GolfApp.idle();
        List<String> updates = watch.getUpdateRequests();
        // Only the last update request is checked, so whatever else the sync asks for earlier does
        // not affect the test.
        assertEquals("UPDATE_GOLF_MAPS", updates.get(updates.size() - 1));

        WebServiceStandIn.Received manifest = AppHarness.web().received("/service/manifest/golf").get(0);
        // The latitude query value is the fix's 52.09 written as text.
        assertEquals("52.09", manifest.query.get("latitude"));
        assertArrayEquals("courses: 1".getBytes(StandardCharsets.US_ASCII), manifest.body);
        TextView status = GolfApp.page(home, CourseUpdateFragment.class).findViewById(R.id.txt_course_update_status);
        assertEquals("UPDATE COMPLETED", status.getText().toString());
    }

    @Test
    public void withNothingNewThePageSaysNoUpdates() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.ROUNDS);
        watch.putFile(FileTransferType.GOLF_MANIFEST.intValue(), 6, "courses: 0".getBytes(StandardCharsets.US_ASCII));

        HomeActivity home = GolfApp.openAndSync(watch);

        TextView status = GolfApp.page(home, CourseUpdateFragment.class).findViewById(R.id.txt_course_update_status);
        // The status text is polled for up to 10 seconds, since it changes only after the web
        // answers.
        StandInWatch.await(10000, () -> "NO NEW UPDATES".equals(status.getText().toString()));
        // With nothing new to fetch, the manifest is still sent exactly once.
        assertEquals(1, AppHarness.web().received("/service/manifest/golf").size());
    }
}
