/*
 * Tests of the asynchronous golf scorecard parser: the helper writes the bytes to a temp file,
 * runs the parser, and waits on the shared GolfScorecardData singleton until its status reads
 * PARSING_COMPLETE. The first test has a lone byte ahead of a good card and a card whose hole
 * count overruns the file. The second test checks the front, back and over-par totals when the
 * last hole carries only a par.
 */
package com.obsatro.mysports.scorecards.parsers;

import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.golf.GolfApp;
import com.obsatro.mysports.model.scorecards.ScorecardV1;
import com.obsatro.mysports.scorecards.data.GolfScorecardData;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Reading the golf watch's scorecards file, and the scores against par of a scorecard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class GolfScorecardAsyncParserTest {

    /**
     * The list comes from the singleton, not from the parser, so the status wait is what ensures
     * parsing has finished before the list is read.
     */
    private static List<?> parse(byte[] data) throws Exception {
        File file = File.createTempFile("scorecards", ".bin");
        Files.write(file.toPath(), data);
        new GolfScorecardAsyncParser(false).execute(file);
        AppHarness.waitFor(() -> GolfScorecardData.getInstance().getScorecardStatus()
                == GolfScorecardData.ScorecardStatus.PARSING_COMPLETE, 5000);
        return GolfScorecardData.getInstance().getScorecards();
    }

    @Test
    public void unknownVersionsAreSkippedAndABadHoleCountEndsTheFile() throws Exception {
        AppHarness.start();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // A lone byte 7 comes before the first card, and the test still expects First to be read
        // after it.
        file.write(7);
        file.write(GolfApp.scorecards("First", 2024, 5, 4, new int[]{4, 2, 2}));
        byte[] second = GolfApp.scorecards("Second", 2024, 5, 5, new int[]{3, 1, 2});
        // Its hole count says 200 holes, more than the bytes left can hold.
        second[second.length - 15] = (byte) 200;
        file.write(second);

        List<?> cards = parse(file.toByteArray());

        // Only First is returned, so the Second card with the bad count is dropped whole rather
        // than partly read.
        assertEquals(1, cards.size());
        assertEquals("First", ((ScorecardV1) cards.get(0)).getCourseName());
    }

    @Test
    public void frontBackAndParLeaveOutHolesNotPlayed() throws Exception {
        AppHarness.start();
        int[][] holes = new int[18][];
        for (int i = 0; i < 18; i++) {
            holes[i] = new int[]{4, 2, 3};
        }
        // Hole 18 keeps a par of 5 but has zeros for the other values, which the totals below
        // treat as a hole not played.
        holes[17] = new int[]{5, 0, 0};

        ScorecardV1 card = (ScorecardV1) parse(GolfApp.scorecards("Eighteen", 2024, 5, 4, holes)).get(0);

        // The values give each played hole a score of 5 against par 4, so the front nine is 9×5=45
        // against 9×4=36.
        assertEquals(45, card.getFrontScore());
        assertEquals(36, card.getFrontPar());
        // The back nine counts only holes 10 to 17: 8×5=40 against 8×4=32, leaving out hole 18's
        // par 5.
        assertEquals(40, card.getBackScore());
        assertEquals(32, card.getBackPar());
        assertEquals(85, card.getScore());
        // With true, par covers only the played holes: 85−(36+32)=17.
        assertEquals(17, card.getScorePar(true));
        // With false, hole 18's par 5 is added too: 85−(36+37)=12.
        assertEquals(12, card.getScorePar(false));
    }
}
