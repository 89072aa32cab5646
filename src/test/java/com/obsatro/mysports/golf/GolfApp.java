package com.obsatro.mysports.golf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.protobuf.nano.MessageNano;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.device.event.TransferFinishedEvent;
import com.obsatro.ble.ephemeris.EphemerisData;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.SportsWatchPreferencesHelper;
import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent.GolfMsg;
import com.obsatro.mysports.R;
import com.obsatro.mysports.SportsWatchService;
import com.obsatro.mysports.gui.HomeActivity;
import com.obsatro.mysports.gui.SplashscreenActivity;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a golfer uses it: signed in, a golf watch stand-in paired, the app opened from its
 * launcher, the watch found and synced, and Done tapped on the page that shows it connected.
 */
public final class GolfApp {

    public static final String EMAIL = "golfer@example.com";
    public static final String SERIAL = "GW0000000003";
    /** Hardware revisions: a golf watch with scorecards, and one with rounds. */
    public static final String SCORECARDS = "1101";
    public static final String ROUNDS = "2022";

    public static final class SyncEnd {
        volatile boolean mDone;

        public void onEvent(TransferFinishedEvent event) {
            mDone = true;
        }
    }

    private GolfApp() {
    }

    /**
     * A first start, signed in, with the golf watch paired; the phone has storage to spare and the
     * watch holds its preferences (with its web credentials) and the app's current QuickGPS file.
     */
    public static StandInWatch pairWatch(String hardwareRevision) throws IOException {
        Application app = AppHarness.start();
        AppHarness.mountStorage();
        AppHarness.storeSignedIn(EMAIL, "secret");
        String[] device = AppHarness.web().addDevice(EMAIL, SERIAL);
        StandInWatch watch = StandInWatch.golfWatch().setPairing(false).setBonded(true)
                .setDeviceInformation("GolfWatch", SERIAL, "1.4.0", hardwareRevision);
        String preferences = "<preferences><watchName>Golf</watchName><ConfigURL>" + AppHarness.web().configUrl()
                + "</ConfigURL><MySportsAuthToken>" + SportsWatchPreferencesHelper.encryptData(device[0], SERIAL)
                + "</MySportsAuthToken><MySportsTokenSecret>" + SportsWatchPreferencesHelper.encryptData(device[1], SERIAL)
                + "</MySportsTokenSecret></preferences>";
        watch.putFile(FileTransferType.PREFERENCES.intValue(), 0, preferences.getBytes(StandardCharsets.UTF_8));
        BleSharedPreferences.addPairedWatch(watch.getAddress(), BleDevice.WatchBluetoothType.V1, 0);
        AppHarness.restart();
        File quickGps = new File(EphemerisData.getInstance().getGpsFilePath());
        StandInWatch.await(10000, quickGps::exists);
        watch.putFile(FileTransferType.EPHEMERIS.intValue(), 256, Files.readAllBytes(quickGps.toPath()));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return watch;
    }

    /**
     * Opens the app from its launcher with the watch in range and returns Home once the sync has
     * ended and Done was tapped.
     */
    public static HomeActivity openAndSync(StandInWatch watch) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric runs no service on its own: the app's bind gets the real service's binder.
        SportsWatchService service = Robolectric.buildService(SportsWatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SportsWatchService.class),
                service.onBind(new Intent()));
        SyncEnd syncEnd = new SyncEnd();
        EventBus.getDefault().register(syncEnd);
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        final ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        StandInWatch.await(10000, () -> !adapter.getLeScanCallbacks().isEmpty());
        watch.advertise();
        StandInWatch.await(120000, () -> syncEnd.mDone);
        EventBus.getDefault().unregister(syncEnd);
        home.findViewById(R.id.button_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The files uploaded to the web so far (polls left out). */
    public static List<WebServiceStandIn.Received> uploads() {
        List<WebServiceStandIn.Received> uploads = new ArrayList<>();
        for (WebServiceStandIn.Received received : AppHarness.web().received("/service/upload/activity")) {
            if ("POST".equals(received.method)) {
                uploads.add(received);
            }
        }
        return uploads;
    }

    /** Picks an entry of the action bar's menu. */
    public static void menu(Activity activity, int itemId) {
        AppHarness.pickMenuItem(activity, itemId);
        idle();
    }

    /** The view of the Home page (or page within a page) of that fragment class. */
    public static View page(HomeActivity home, Class<? extends Fragment> type) {
        View view = find(home.getSupportFragmentManager().getFragments(), type);
        if (view == null) {
            throw new AssertionError("No page " + type.getSimpleName());
        }
        return view;
    }

    private static View find(List<Fragment> fragments, Class<? extends Fragment> type) {
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            View view = fragment == null ? null : type.isInstance(fragment) ? fragment.getView()
                    : find(fragment.getChildFragmentManager().getFragments(), type);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** Taps the list row (or tab) that shows the text, as a person would. */
    public static void tapRow(View root, String text) {
        AppHarness.tapText(root, text);
        idle();
    }

    /** Lets the main looper run, with time for layout and short delays. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A round file as the watch writes it. Swings are given per hole by latitude (longitude 4.9),
     * the first one the tee shot; 0.001 degree of latitude is about 111 m.
     */
    public static final class RoundFile {
        private final List<GolfMsg.PacketWrapper> mPackets = new ArrayList<>();
        private final int mRoundId;
        private int mTime;

        /** The file the watch goes on with after a round was resumed: no start of round. */
        public RoundFile(int roundId, int time) {
            mRoundId = roundId;
            mTime = time;
        }

        public RoundFile(int roundId, int courseId, String courseName, int startTime, int... pars) {
            this(roundId, startTime);
            GolfMsg.StartRound start = new GolfMsg.StartRound();
            start.latlong = latLong(52.0, 4.9);
            start.course = new GolfMsg.GolfCourse();
            start.course.id = courseId;
            start.course.name = courseName;
            start.course.numHoles = pars.length;
            start.course.holePar = pars;
            start.course.holeCentreCoords = new GolfMsg.LatLong[pars.length];
            for (int i = 0; i < pars.length; i++) {
                start.course.par += pars[i];
                start.course.holeCentreCoords[i] = latLong(52.0 + 0.01 * i, 4.9);
            }
            event().setStartRound(start);
        }

        /** A played hole: its swings (shot types 1 tee, 2 fairway, 9 putt...), then its score. */
        public RoundFile hole(int hole, int strokes, int putts, double[] swingLatitudes, int... shotTypes) {
            GolfMsg.HoleChangeRecord change = new GolfMsg.HoleChangeRecord();
            change.hole = hole;
            change.latlong = latLong(swingLatitudes.length > 0 ? swingLatitudes[0] : 52.0, 4.9);
            event().setHoleChange(change);
            for (int i = 0; i < swingLatitudes.length; i++) {
                GolfMsg.SwingRecord swing = new GolfMsg.SwingRecord();
                swing.hole = hole;
                swing.swingNumber = i + 1;
                swing.shottype = shotTypes[i];
                swing.latlong = latLong(swingLatitudes[i], 4.9);
                swing.centreLinePoint = latLong(swingLatitudes[i], 4.9001);
                event().setSwing(swing);
            }
            GolfMsg.ScoreRecord score = new GolfMsg.ScoreRecord();
            score.hole = hole;
            score.strokes = strokes;
            score.putts = putts;
            score.chips = 100;
            score.durationSeconds = 900 * hole;
            score.distanceMetres = 400 * hole;
            score.caloriesAllKcals = 60 * hole;
            event().setScore(score);
            return this;
        }

        public byte[] bytes() {
            GolfMsg msg = new GolfMsg();
            msg.wrapper = mPackets.toArray(new GolfMsg.PacketWrapper[0]);
            return MessageNano.toByteArray(msg);
        }

        private GolfMsg.GolfEventContents event() {
            GolfMsg.GolfEventContents contents = new GolfMsg.GolfEventContents();
            contents.unixtime = mTime;
            mTime += 60;
            contents.roundId = mRoundId;
            contents.sequenceNum = mPackets.size();
            GolfMsg.PacketWrapper wrapper = new GolfMsg.PacketWrapper();
            wrapper.setGolfeventpacket(new GolfMsg.GolfEventPacket());
            wrapper.getGolfeventpacket().contents = contents;
            mPackets.add(wrapper);
            return contents;
        }

        private static GolfMsg.LatLong latLong(double lat, double lon) {
            GolfMsg.LatLong ll = new GolfMsg.LatLong();
            ll.latitude = new GolfMsg.Coordinate();
            ll.latitude.coord7Dp = (int) Math.round(lat * 1e7);
            ll.longitude = new GolfMsg.Coordinate();
            ll.longitude.coord7Dp = (int) Math.round(lon * 1e7);
            return ll;
        }
    }

    /**
     * Two nine-hole rounds on the course "Harbour" (par 36) put on the watch. The first: hole 1
     * tee shot about 223 m, 2 strokes and 2 putts; hole 2 tee shot about 145 m, 1 stroke and 2
     * putts. The second: hole 1 tee shot about 267 m, 3 strokes and 2 putts; hole 2 one stroke and
     * one putt. All other holes 3 strokes and 2 putts.
     */
    public static void putTwoRoundsOnOneCourse(StandInWatch watch) {
        RoundFile first = new RoundFile(801, 20, "Harbour", 1714800000, 4, 3, 4, 4, 5, 3, 4, 4, 5)
                .hole(1, 2, 2, new double[]{52.0, 52.002, 52.0025}, 1, 2, 9)
                .hole(2, 1, 2, new double[]{52.01, 52.0113}, 1, 9);
        RoundFile second = new RoundFile(802, 20, "Harbour", 1715400000, 4, 3, 4, 4, 5, 3, 4, 4, 5)
                .hole(1, 3, 2, new double[]{52.0, 52.0024}, 1, 2)
                .hole(2, 1, 1, new double[0]);
        for (int hole = 3; hole <= 9; hole++) {
            first.hole(hole, 3, 2, new double[0]);
            second.hole(hole, 3, 2, new double[0]);
        }
        watch.putFile(FileTransferType.GOLF_ROUNDS.intValue(), 16, first.bytes());
        watch.putFile(FileTransferType.GOLF_ROUNDS.intValue(), 17, second.bytes());
    }

    /**
     * A scorecards file (version 1) as the golf watch writes it: per card date, course name,
     * hole count and par, then per hole its par, putts and strokes ({par, putts, strokes}).
     */
    public static byte[] scorecards(String courseName, int year, int month, int day, int[]... holes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = courseName.getBytes(StandardCharsets.US_ASCII);
        int par = 0;
        for (int[] hole : holes) {
            par += hole[0];
        }
        out.write(1);
        out.write(4);
        out.write(new byte[]{0x33, 6, (byte) year, (byte) (year >> 8), (byte) month, 0, (byte) day, 0}, 0, 8);
        out.write(0x34);
        out.write(name.length + 2);
        out.write(name.length);
        out.write(0);
        out.write(name, 0, name.length);
        out.write(new byte[]{0x35, 1, (byte) holes.length, 0x36, 1, (byte) par}, 0, 6);
        for (int i = 0; i < holes.length; i++) {
            out.write(new byte[]{(byte) (i + 1), 3, 0x36, 1, (byte) holes[i][0], 0x38, 1, (byte) holes[i][1],
                    0x39, 1, (byte) holes[i][2]}, 0, 11);
        }
        return out.toByteArray();
    }
}
