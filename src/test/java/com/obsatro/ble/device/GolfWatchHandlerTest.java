package com.obsatro.ble.device;

import android.os.Environment;

import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.mysports.model.scorecards.ScorecardV1;
import com.obsatro.mysports.scorecards.data.GolfRoundsData;
import com.obsatro.mysports.scorecards.data.GolfScorecardData;
import com.obsatro.ble.util.PathUtil;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;
import com.obsatro.stubs.watch.StandInWatch;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A sync with the golf watch brings its rounds or scorecards to the phone and the web.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class GolfWatchHandlerTest {

    // An empty swing list is passed for every hole, so each hole carries only the values given
    // before it.
    private static final double[] NO_SWINGS = {};

    // Polls for up to 20000 ms until exactly count uploads have been recorded, then returns the
    // whole list, so callers can index it directly.
    private static List<WebServiceStandIn.Received> uploads(int count) {
        StandInWatch.await(20000, () -> GolfApp.uploads().size() == count);
        return GolfApp.uploads();
    }

    @Test
    public void roundsAreTakenFromTheWatchParsedAndUploaded() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.ROUNDS);
        // Two rounds on the same course, with ids 501 and 502; each hole() call adds one hole to
        // the file before bytes() serialises it.
        byte[] first = new GolfApp.RoundFile(501, 7, "Dunes", 1714800000, 4, 3).hole(1, 3, 2, NO_SWINGS).hole(2, 2, 1, NO_SWINGS).bytes();
        byte[] second = new GolfApp.RoundFile(502, 7, "Dunes", 1715400000, 4, 3).hole(1, 4, 2, NO_SWINGS).bytes();
        int rounds = FileTransferType.GOLF_ROUNDS.intValue();
        watch.putFile(rounds, 16, first);
        watch.putFile(rounds, 17, second);
        // A one-byte file at index 3 of the rounds type; only files 16 and 17 are expected to be
        // taken, and this one must remain.
        watch.putFile(rounds, 3, new byte[]{1});

        GolfApp.openAndSync(watch);

        // After the sync only index 3 is left, which shows that both round files were deleted from
        // the watch once they had been taken.
        assertEquals(Collections.singletonList(3), watch.listFiles(rounds));
        assertEquals(2, GolfRoundsData.getInstance().getRounds().size());
        // Round 502 comes before round 501 in the parsed list, and round 501 at index 1 scores 8.
        assertEquals(502, GolfRoundsData.getInstance().getRounds().get(0).getRoundId());
        assertEquals(8, GolfRoundsData.getInstance().getRounds().get(1).getRoundScore());
        List<WebServiceStandIn.Received> uploads = uploads(2);
        assertEquals("148", uploads.get(0).query.get("type"));
        // The two uploads may arrive in either order, so the first round's bytes are matched
        // against both bodies.
        assertTrue(Arrays.equals(first, uploads.get(0).body) || Arrays.equals(first, uploads.get(1).body));
        // One cached file per round is written under the golfer round path for this watch's
        // serial.
        assertEquals(2, new File(PathUtil.getGolferRoundPath(GolfApp.SERIAL)).list().length);
        // The next start of the app has them from its cache.
        AppHarness.restart();
        // The same score after a restart shows that the rounds are rebuilt from the on-disk cache,
        // not from the watch.
        assertEquals(8, GolfRoundsData.getInstance().getRounds().get(1).getRoundScore());
    }

    @Test
    public void roundsStayOnTheWatchWhenThePhoneHasNoStorage() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.ROUNDS);
        int rounds = FileTransferType.GOLF_ROUNDS.intValue();
        watch.putFile(rounds, 16, new GolfApp.RoundFile(501, 7, "Dunes", 1714800000, 4, 3).hole(1, 3, 2, NO_SWINGS).bytes());
        // Storage is unmounted before the sync starts, so the phone cannot store the round and
        // file 16 must stay listed on the watch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        GolfApp.openAndSync(watch);

        assertEquals(Collections.singletonList(16), watch.listFiles(rounds));
    }

    @Test
    public void scorecardsAreTakenFromTheWatchParsedAndUploaded() throws Exception {
        StandInWatch watch = GolfApp.pairWatch(GolfApp.SCORECARDS);
        byte[] cards = GolfApp.scorecards("Links", 2024, 5, 4, new int[]{4, 2, 3}, new int[]{3, 1, 2});
        watch.putFile(FileTransferType.GOLF_SCORECARDS.intValue(), 0, cards);

        GolfApp.openAndSync(watch);
        // Scorecard parsing runs after the sync call returns, so the test waits up to 5000 ms for
        // PARSING_COMPLETE before reading the cards.
        StandInWatch.await(5000, () -> GolfScorecardData.getInstance().getScorecardStatus() == GolfScorecardData.ScorecardStatus.PARSING_COMPLETE);

        ScorecardV1 card = (ScorecardV1) GolfScorecardData.getInstance().getScorecards().get(0);
        assertEquals("Links", card.getCourseName());
        assertEquals(8, card.getScore());
        List<WebServiceStandIn.Received> uploads = uploads(1);
        assertEquals("148", uploads.get(0).query.get("type"));
        // The upload body must be the exact bytes that were read from the watch, not a re-encoding
        // of the parsed card.
        assertArrayEquals(cards, uploads.get(0).body);
    }
}
