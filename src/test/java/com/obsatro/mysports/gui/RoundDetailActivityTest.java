package com.obsatro.mysports.gui;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.protobuf.nano.MessageNano;
import com.google.android.gms.maps.MapFragment;
import com.obsatro.ble.device.FileTransferType;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent.GolfMsg;
import com.obsatro.mysports.R;
import com.obsatro.mysports.golf.FrameworkTabHost;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.mysports.gui.fragment.ScoreHistoryFragment;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A round opened from the rounds list: its stats, scorecard and shots with the map, and editing
 * its shots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class, FrameworkTabHost.class,
        FrameworkTabHost.Spec.class})
public class RoundDetailActivityTest {

    // Shared empty swing list for holes that have no swings.
    private static final double[] NO_SWINGS = {};

    /** Nine holes; hole 1 (par 4) tee, fairway and putt swings, hole 2 (par 3) tee and putt. */
    private static byte[] dunes() {
        // The nine ints after the name are the pars of holes 1 to 9 in order, matching par 4 for
        // hole 1 and par 3 for hole 2.
        GolfApp.RoundFile round = new GolfApp.RoundFile(701, 8, "Dunes", 1714800000, 4, 3, 4, 4, 5, 3, 4, 4, 5)
                .hole(1, 2, 2, new double[]{52.0, 52.002, 52.0025}, 1, 2, 9)
                .hole(2, 1, 2, new double[]{52.01, 52.0113}, 1, 9);
        // Holes 3 to 9 get no swings, so the round covers all nine holes while only the first two
        // have shots.
        for (int hole = 3; hole <= 9; hole++) {
            round.hole(hole, 3, 2, NO_SWINGS);
        }
        return round.bytes();
    }

    private static ActivityController<RoundDetailActivity> openDunes() throws Exception {
        return open(dunes());
    }

    private static ActivityController<RoundDetailActivity> open(byte[] round) throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.ROUNDS);
        watch.putFile(FileTransferType.GOLF_ROUNDS.intValue(), 16, round);
        HomeActivity home = GolfApp.openAndSync(watch);
        GolfApp.menu(home, R.id.application_menu_rounds);
        GolfApp.tapRow(GolfApp.page(home, ScoreHistoryFragment.class), "Dunes");
        // The row tap starts the detail screen through the application; its intent is taken here,
        // so the activity gets exactly the round the list passed.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(RoundDetailActivity.class, intent).setup();
    }

    private static GoogleMap map(RoundDetailActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.round_map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its callback on the main looper, so idling runs it; without this
        // step map[0] would still be null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void aRoundOpensWithStatsScorecardShotsAndMap() throws Exception {
        RoundDetailActivity activity = openDunes().get();
        View screen = activity.getWindow().getDecorView();
        assertNotNull(AppHarness.findByText(screen, "Dunes"));
        // The stats tab maps the course: one marker per hole.
        assertEquals(9, map(activity).getMarkers().size());

        GolfApp.tapRow(screen, "Scorecard");
        RecyclerView scorecard = activity.findViewById(R.id.list_round_scorecards);
        // Clicks the row at adapter position 2, which the assertions below treat as hole 2.
        scorecard.findViewHolderForAdapterPosition(2).itemView.performClick();
        GolfApp.idle();

        // The shots of hole 2: tee shot and putt, a line between them and its distance bubble.
        assertEquals(3, map(activity).getMarkers().size());
        // The two shots on hole 2 plus the distance bubble make three markers, and the single line
        // joins the two shots.
        assertEquals(1, map(activity).getPolylines().size());
        assertNotNull(AppHarness.findByText(screen, "Tee shot"));
        assertNotNull(AppHarness.findByText(screen, "145 m"));
    }

    @Test
    public void aHoleWhoseSwingsHaveNoLocationShowsItsShotsWithoutAMap() throws Exception {
        GolfMsg round = GolfMsg.parseFrom(dunes());
        for (GolfMsg.PacketWrapper packet : round.wrapper) {
            GolfMsg.GolfEventContents contents = packet.getGolfeventpacket().contents;
            // Only the swings of hole 2 lose their position; the rest of the round stays as
            // synced.
            if (contents.hasSwing() && contents.getSwing().hole == 2) {
                contents.getSwing().latlong = null;
            }
        }
        // The edited message is serialised back to bytes and synced like any other round.
        RoundDetailActivity activity = open(MessageNano.toByteArray(round)).get();
        View screen = activity.getWindow().getDecorView();
        GolfApp.tapRow(screen, "Scorecard");
        RecyclerView scorecard = activity.findViewById(R.id.list_round_scorecards);
        scorecard.findViewHolderForAdapterPosition(2).itemView.performClick();
        GolfApp.idle();

        // With no positions on the chosen hole nothing is mapped, yet the shot list still shows
        // its tee shot.
        assertEquals(0, map(activity).getMarkers().size());
        assertNotNull(AppHarness.findByText(screen, "Tee shot"));
    }

    @Test
    public void editedShotsAreSavedAndUploadedAgain() throws Exception {
        ActivityController<RoundDetailActivity> controller = openDunes();
        View screen = controller.get().getWindow().getDecorView();
        // The round from the sync is uploaded and marked so first.
        File folder = new File(PathUtil.getGolferRoundPath(GolfApp.SERIAL));
        // Waits until the first file in the round folder carries an __ok mark from its upload, so
        // that upload is not later counted as the edited one.
        StandInWatch.await(20000, () -> folder.list()[0].contains("__ok"));

        GolfApp.tapRow(screen, "Shots");
        GolfApp.tapRow(screen, "Add shot");
        // Picks the second entry of the add-shot dialog; the assertions below expect hole 1 to end
        // with 3 putts.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        GolfApp.idle();
        GolfApp.tapRow(screen, "Green in regulation");
        // The screen's round is read back from its own intent extra, which the test expects to
        // reflect the edits to hole 1.
        Hole shown = ((Round) controller.get().getIntent().getSerializableExtra(RoundDetailActivity.ROUND_EXTRA)).getHoleMap().get(1);
        assertEquals(3, shown.getPutts());
        assertFalse(shown.isGir());

        // Pausing the screen stores the edit; only after it does the shared rounds data hold a
        // score of 5 for hole 1, and a second upload start.
        controller.pause();
        assertEquals(5, GolfRoundsData.getInstance().getRounds().get(0).getHoleMap().get(1).getScore());
        // Two uploads: the one from the sync and the re-upload of the edited round.
        StandInWatch.await(20000, () -> GolfApp.uploads().size() == 2);
        List<WebServiceStandIn.Received> uploads = GolfApp.uploads();
        assertEquals("148", uploads.get(1).query.get("type"));
        // Round is read from a file, so the uploaded body is written to a temporary file first.
        File uploaded = File.createTempFile("round", ".golf2");
        Files.write(uploaded.toPath(), uploads.get(1).body);
        assertEquals(5, new Round(uploaded).getHoleMap().get(1).getScore());
    }
}
