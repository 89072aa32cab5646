/*
 * Checks score and green-in-regulation rules of Round and Hole. round() writes a round file built
 * with GolfApp.RoundFile to a temporary file and loads it through the Round constructor.
 */
package com.obsatro.protobuf.kalbarri.model;

import com.obsatro.mysports.golf.GolfApp;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Score against par and greens in regulation of a round's holes.
 */
public class HoleTest {

    private static final double[] NO_SWINGS = {};

    /**
     * Round reads from a file, so the built bytes go to a temporary file first.
     */
    static Round round(GolfApp.RoundFile file) throws IOException {
        File round = File.createTempFile("round", ".golf2");
        Files.write(round.toPath(), file.bytes());
        return new Round(round);
    }

    @Test
    public void theScoreCountsWhatWasRecordedAgainstTheCoursePar() throws IOException {
        // Par 4, 3, 5; hole 2 has no strokes recorded (100), hole 3 was not played.
        Round round = round(new GolfApp.RoundFile(901, 1, "Par", 1714800000, 4, 3, 5)
                .hole(1, 3, 2, NO_SWINGS).hole(2, 100, 2, NO_SWINGS));

        // Hole 1 scores 3 strokes plus 2 putts = 5.
        assertEquals(5, round.getHoleMap().get(1).getScore());
        // Strokes of 100 mean none recorded, so only the 2 putts count.
        assertEquals(2, round.getHoleMap().get(2).getScore());
        assertFalse(round.getHoleMap().get(3).hasScore());
        assertEquals(7, round.getRoundScore());
        // Par is summed over all three holes, including the unplayed one: 7 - (4 + 3 + 5) = -5.
        assertEquals(-5, round.getParResult());
        assertFalse(round.areAllHolesScored());
    }

    @Test
    public void aGreenIsInRegulationWithParLessTwoStrokesUnlessSetByHand() throws IOException {
        // Pars are 4, 4, 3 and 5, followed by per-hole strokes and putts.
        Round round = round(new GolfApp.RoundFile(902, 1, "Gir", 1714800000, 4, 4, 3, 5)
                .hole(1, 2, 2, NO_SWINGS).hole(2, 3, 1, NO_SWINGS).hole(3, 2, 0, NO_SWINGS).hole(4, 3, 3, NO_SWINGS));
        Hole onGreenInTwo = round.getHoleMap().get(1);
        Hole onGreenInThree = round.getHoleMap().get(2);
        Hole noPutts = round.getHoleMap().get(3);

        // Hole 1 is par 4 and was reached in 2 strokes, par less two, so it is a green in
        // regulation. Hole 2 needed 3 strokes and is not.
        assertTrue(onGreenInTwo.isGir());
        assertFalse(onGreenInThree.isGir());
        // With 0 putts no green is recorded, so no value is derived.
        assertFalse(noPutts.hasGirAvailable());
        assertFalse(noPutts.isGir());
        // Holes 1 and 4 qualify, hole 4 being par 5 reached in 3 strokes.
        assertEquals(2, round.getGirHolesCount());

        // Hand-set values override the derived result in both directions.
        noPutts.setGir(true);
        onGreenInTwo.setGir(false);
        assertTrue(noPutts.isGir());
        assertFalse(onGreenInTwo.isGir());
    }
}
