/*
 * Writes round files built by GolfApp.RoundFile into the app's files folder, hands them to the
 * rounds data by posting an all-rounds-retrieved event, and checks the Round and Hole objects the
 * data then holds. The tests edit shots and check strokes, putts, edit marks and score sequence
 * numbers. They also compute the ultimate round of a course played twice and merge a round resumed
 * in a second file. Finally, they save an edited round and check the written file, the removed
 * original and the cloud event, or check that nothing is written for a round known only from the
 * cache.
 */
package com.obsatro.mysports.scorecards.data;

import com.obsatro.ble.device.event.rounds.AllRoundsRetrievedEvent;
import com.obsatro.ble.device.event.rounds.GolfRoundFilesReadyForCloudEvent;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rounds held by the app: shot edits, the ultimate round of a course, resumed rounds and
 * writing an edited round back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class GolfRoundsDataTest {

    private static final double[] NO_SWINGS = {};

    /**
     * Collects the file of each cloud-ready event; the class and its onEvent method are public so
     * the EventBus in use can find and call them once the collector is registered.
     */
    public static class Cloud {
        final List<File> mFiles = new ArrayList<>();

        public void onEvent(GolfRoundFilesReadyForCloudEvent event) {
            mFiles.add(event.getLocalRoundFile());
        }
    }

    /** Gives the round files to the rounds data as the rounds list does. */
    private static List<Round> load(String... names) {
        List<File> files = new ArrayList<>();
        for (String name : names) {
            files.add(new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
        }
        // The rounds are read right after posting, so this relies on the post delivering to the
        // rounds data before it returns.
        EventBus.getDefault().post(new AllRoundsRetrievedEvent(files, true));
        return GolfRoundsData.getInstance().getRounds();
    }

    private static void write(String name, GolfApp.RoundFile round) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(), round.bytes());
    }

    @Test
    public void shotEditsChangeStrokesAndPuttsAndMarkTheHole() throws Exception {
        AppHarness.start();
        // Hole 1: tee, fairway and putt swings, 2 strokes and 2 putts; hole 2 not played.
        write("r1.golf2", new GolfApp.RoundFile(911, 1, "Edits", 1714800000, 4, 3)
                .hole(1, 2, 2, new double[]{52.0, 52.002, 52.0025}, 1, 2, 9));
        Round round = load("r1.golf2").get(0);
        Hole played = round.getHoleMap().get(1);
        Hole notPlayed = round.getHoleMap().get(2);
        // Kept to check how the first edit moves the hole's sequence number.
        int sequence = played.getScoreEvent().getSequenceNumber();

        // Shot type 5 leaves the played hole unedited, while type 0 on the unplayed hole gives it
        // a score of 1 and sets its sequence number to the offset.
        GolfRoundsData.addShotToHole(5, played);
        assertFalse(played.getIsEdited());
        GolfRoundsData.addShotToHole(0, notPlayed);
        assertEquals(1, notPlayed.getScore());
        assertEquals(GolfRoundsData.SEQUENCE_NUMBER_OFFSET, notPlayed.getScoreEvent().getSequenceNumber());
        assertTrue(notPlayed.getIsEdited());

        // The fairway swing becomes a putt: its swing record goes.
        GolfRoundsData.changeStrokeShotTypeToPutt(played, true, 2);
        assertEquals(1, played.getStrokes());
        assertEquals(3, played.getPutts());
        assertFalse(played.getSwingEventMap().containsKey(2));
        // The first edit of a hole lifts its sequence number to the offset if it was below it, and
        // otherwise adds one; each later edit adds one, so two more edits reach offset + 2.
        assertEquals(sequence < GolfRoundsData.SEQUENCE_NUMBER_OFFSET ? GolfRoundsData.SEQUENCE_NUMBER_OFFSET : sequence + 1,
                played.getScoreEvent().getSequenceNumber());
        GolfRoundsData.changePuttShotTypeToStroke(played);
        // Deleting a putt, shot type 9, takes the putts from 2 to 1.
        GolfRoundsData.deleteShotFromHole(9, false, 4, played);
        assertEquals(2, played.getStrokes());
        assertEquals(1, played.getPutts());
        assertEquals(GolfRoundsData.SEQUENCE_NUMBER_OFFSET + 2, played.getScoreEvent().getSequenceNumber());
        // Deleting stroke 1 removes its swing record and leaves one stroke.
        GolfRoundsData.deleteShotFromHole(0, true, 1, played);
        assertEquals(1, played.getStrokes());
        assertFalse(played.getSwingEventMap().containsKey(1));
        assertTrue(played.getIsEdited());
    }

    @Test
    public void theUltimateRoundTakesTheLowestScoreOfEachHoleOfACoursePlayedTwice() throws Exception {
        AppHarness.start();
        // Course 5 is played twice. The first round has hole 1 at 3 + 2 = 5 and hole 3 at 4. The
        // second has holes 1 to 3 at 4, 3 and 4, so the best holes make 4 + 3 + 4 = 11.
        write("a.golf2", new GolfApp.RoundFile(921, 5, "Twice", 1714800000, 4, 3, 4)
                .hole(1, 3, 2, NO_SWINGS).hole(3, 2, 2, NO_SWINGS));
        write("b.golf2", new GolfApp.RoundFile(922, 5, "Twice", 1715400000, 4, 3, 4)
                .hole(1, 2, 2, NO_SWINGS).hole(2, 1, 2, NO_SWINGS).hole(3, 2, 2, NO_SWINGS));
        // Course 6 is played once, so it gets no ultimate round.
        write("c.golf2", new GolfApp.RoundFile(923, 6, "Once", 1716000000, 4).hole(1, 1, 1, NO_SWINGS));
        List<Round> rounds = load("a.golf2", "b.golf2", "c.golf2");
        // These indices expect getRounds to list round 923 first, then 922, then 921; only 922
        // scores 4 on hole 1.
        Round later = rounds.get(1);
        Round earlier = rounds.get(2);

        assertEquals(1, GolfRoundsData.getInstance().getUltimateRounds().size());
        assertNull(GolfRoundsData.getInstance().getUltimateRoundByCourseId(6));
        Round ultimate = GolfRoundsData.getInstance().getUltimateRoundByCourseId(5);
        assertEquals(11, ultimate.getRoundScore());
        assertTrue(later.getHoleMap().get(1).isUltimateRoundHole());
        assertFalse(earlier.getHoleMap().get(1).isUltimateRoundHole());
        // An unplayed hole gives way to a played one; on equal scores the newer round keeps it.
        assertTrue(later.getHoleMap().get(2).isUltimateRoundHole());
        assertTrue(later.getHoleMap().get(3).isUltimateRoundHole());
        assertFalse(earlier.getHoleMap().get(3).isUltimateRoundHole());
    }

    @Test
    public void aResumedRoundIsMergedIntoOneRound() throws Exception {
        AppHarness.start();
        // The first file covers hole 1 of a two-hole course at 3 + 2 = 5. The second has the same
        // round id and hole 2 at 2 + 1 = 3, so the merged round scores 8 and has every hole
        // scored.
        write("r1.golf2", new GolfApp.RoundFile(931, 1, "Resumed", 1714800000, 4, 3).hole(1, 3, 2, NO_SWINGS));
        // The watch went on in a second file with no start of round.
        write("r2.golf2", new GolfApp.RoundFile(931, 1714803000).hole(2, 2, 1, NO_SWINGS));

        List<Round> rounds = load("r1.golf2", "r2.golf2");

        assertEquals(1, rounds.size());
        assertTrue(rounds.get(0).areAllHolesScored());
        assertEquals(8, rounds.get(0).getRoundScore());
    }

    @Test
    public void aResumedRoundWhoseSecondFileIsListedFirstIsMergedIntoOneRound() throws Exception {
        AppHarness.start();
        // The same case, with the file order reversed by the name sort; the merge must give one
        // round of 8 whichever file comes first.
        write("r9.golf2", new GolfApp.RoundFile(951, 1, "Resumed", 1714800000, 4, 3).hole(1, 3, 2, NO_SWINGS));
        write("r10.golf2", new GolfApp.RoundFile(951, 1714803000).hole(2, 2, 1, NO_SWINGS));

        // The rounds list orders files by name, so "r10" comes before "r9".
        List<Round> rounds = load("r10.golf2", "r9.golf2");

        assertEquals(1, rounds.size());
        assertEquals(8, rounds.get(0).getRoundScore());
    }

    @Test
    public void anEditedRoundIsWrittenBackAndGoesToTheCloudAgain() throws Exception {
        AppHarness.start();
        Cloud cloud = new Cloud();
        EventBus.getDefault().register(cloud);
        // Saving writes the round under this name without its __ok part and removes this file.
        write("r1__ok.golf2", new GolfApp.RoundFile(941, 1, "Saved", 1714800000, 4, 3)
                .hole(1, 2, 2, new double[]{52.0, 52.002}, 1, 2).hole(2, 1, 2, NO_SWINGS));
        Round round = load("r1__ok.golf2").get(0);

        // Adds a putt to hole 2, raising its score from 3 to 4.
        GolfRoundsData.addShotToHole(9, round.getHoleMap().get(2));
        GolfRoundsData.getInstance().saveRoundToProtobuff(round);

        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "r1.golf2");
        // The cloud event carries the newly written file.
        assertEquals(saved, cloud.mFiles.get(0));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "r1__ok.golf2").exists());
        Round reread = new Round(saved);
        assertEquals(4, reread.getHoleMap().get(2).getScore());
        assertEquals(4, reread.getHoleMap().get(1).getScore());
        // Hole 1 keeps its score and both swing records after the round is written and read again.
        assertEquals(2, reread.getHoleMap().get(1).getSwingEventMap().size());
    }

    @Test
    public void anEditedRoundKnownOnlyFromTheCacheIsNotWritten() throws Exception {
        AppHarness.start();
        write("r1.golf2", new GolfApp.RoundFile(961, 1, "Cached", 1714800000, 4, 3)
                .hole(1, 2, 2, NO_SWINGS).hole(2, 1, 2, NO_SWINGS));
        load("r1.golf2");
        // The next start lists the rounds from the cache before any round file is read.
        AppHarness.restart();
        Cloud cloud = new Cloud();
        EventBus.getDefault().register(cloud);
        Round round = GolfRoundsData.getInstance().getRounds().get(0);

        GolfRoundsData.addShotToHole(9, round.getHoleMap().get(2));
        GolfRoundsData.getInstance().saveRoundToProtobuff(round);

        // No cloud event is posted, and the file is left in place.
        assertTrue(cloud.mFiles.isEmpty());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "r1.golf2").exists());
    }
}
