/*
 * Builds a golf round event stream in memory, writes it as a GolfMsg file and checks what Round
 * reads back. Each helper appends one wrapped event to mPackets through event(), which numbers
 * events in call order. Each test finally serialises the whole list as one message and parses it
 * with the Round constructor.
 */
package com.obsatro.protobuf.kalbarri.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;
import com.google.protobuf.nano.MessageNano;
import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent.GolfMsg;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RoundTest {

    private static final int ROUND_ID = 77;
    /**
     * Events are kept in append order; the size at append time becomes each event's sequence
     * number.
     */
    private final List<GolfMsg.PacketWrapper> mPackets = new ArrayList<>();

    private static GolfMsg.LatLong latLong(double lat, double lon) {
        GolfMsg.LatLong ll = new GolfMsg.LatLong();
        ll.latitude = new GolfMsg.Coordinate();
        // Coordinates are stored as degrees * 10^7 rounded to int, so 52.3702 becomes 523702000.
        ll.latitude.coord7Dp = (int) Math.round(lat * 1e7);
        ll.longitude = new GolfMsg.Coordinate();
        ll.longitude.coord7Dp = (int) Math.round(lon * 1e7);
        return ll;
    }

    private GolfMsg.GolfEventContents event(int unixTime) {
        GolfMsg.GolfEventContents c = new GolfMsg.GolfEventContents();
        c.unixtime = unixTime;
        c.roundId = ROUND_ID;
        // Numbering from the list size gives 0, 1, 2 and so on in call order.
        c.sequenceNum = mPackets.size();
        GolfMsg.PacketWrapper wrapper = new GolfMsg.PacketWrapper();
        wrapper.setGolfeventpacket(new GolfMsg.GolfEventPacket());
        wrapper.getGolfeventpacket().contents = c;
        mPackets.add(wrapper);
        return c;
    }

    private void swing(int hole, int number, int shotType, double lat) {
        GolfMsg.SwingRecord s = new GolfMsg.SwingRecord();
        s.hole = hole;
        s.swingNumber = number;
        s.shottype = shotType;
        s.latlong = latLong(lat, 4.9);
        // The centre-line point sits 0.001 degrees north of the swing, at the same longitude.
        s.centreLinePoint = latLong(lat + 0.001, 4.9);
        // Swing times follow the round start at 1500000100 plus the swing number.
        event(1500000100 + number).setSwing(s);
    }

    private void swing(int hole, int number, GolfMsg.LatLong at, GolfMsg.LatLong centreLinePoint) {
        GolfMsg.SwingRecord s = new GolfMsg.SwingRecord();
        s.hole = hole;
        s.swingNumber = number;
        // The swing number doubles as shot type here, so swing 1 has type 1 and swing 2 has type
        // 2.
        s.shottype = number;
        s.latlong = at;
        s.centreLinePoint = centreLinePoint;
        event(1500000100 + number).setSwing(s);
    }

    private void score(int hole, int strokes, int putts, int unixTime) {
        GolfMsg.ScoreRecord s = new GolfMsg.ScoreRecord();
        s.hole = hole;
        s.strokes = strokes;
        s.putts = putts;
        // Chips of 100 mean none recorded; the test expects getChips to report -1.
        s.chips = 100;
        // Durations grow with the hole number: 600 s for hole 1 and 1200 s for hole 2.
        s.durationSeconds = 600 * hole;
        event(unixTime).setScore(s);
    }

    @Test
    public void readsRoundFileIntoHolesShotsAndScores() throws Exception {
        GolfMsg.StartRound start = new GolfMsg.StartRound();
        start.latlong = latLong(52.3702, 4.8952);
        start.course = new GolfMsg.GolfCourse();
        start.course.name = "Test Links";
        start.course.par = 7;
        start.course.numHoles = 2;
        // Per-hole pars add up to the course par of 7.
        start.course.holePar = new int[] {4, 3};
        start.course.holeCentreCoords = new GolfMsg.LatLong[] {latLong(52.0, 4.9), latLong(52.01, 4.9)};
        event(1500000000).setStartRound(start);

        GolfMsg.HoleChangeRecord change = new GolfMsg.HoleChangeRecord();
        change.hole = 1;
        change.latlong = latLong(52.0, 4.9);
        event(1500000050).setHoleChange(change);
        swing(1, 1, 1, 52.0);
        swing(1, 2, 2, 52.002);
        swing(1, 3, 9, 52.003);
        score(1, 3, 2, 1500000200);
        change = new GolfMsg.HoleChangeRecord();
        change.hole = 2;
        event(1500000300).setHoleChange(change);
        // Putts of 100 mean none recorded, so hole 2 scores its 2 strokes and reports putts as -1.
        score(2, 2, 100, 1500000400);
        // A later correction of hole 1 wins over the first score.
        score(1, 4, 1, 1500000500);

        GolfMsg msg = new GolfMsg();
        msg.wrapper = mPackets.toArray(new GolfMsg.PacketWrapper[0]);
        File file = File.createTempFile("round", ".bin");
        // Guava's Files.write stores the serialised bytes in the temporary file.
        Files.write(MessageNano.toByteArray(msg), file);

        Round round = new Round(file);

        assertEquals(ROUND_ID, round.getRoundId());
        assertEquals("Test Links", round.getCourse().getCourseName());
        assertEquals(52.3702, round.getLocation().getLatitude(), 1e-7);
        // The start time is the StartRound event's Unix seconds times 1000.
        assertEquals(1500000000000L, round.getStartRoundDate().getTime());
        assertEquals(2, round.getHoleMap().size());

        Hole hole1 = round.getHoleMap().get(1);
        assertEquals(4, hole1.getPar());
        assertEquals(3, hole1.getSwingEventMap().size());
        assertEquals(2, hole1.getStrokeSwingsList().size());
        assertEquals(1, hole1.getPuttSwingList().size());
        // 0.002 degree of latitude between the first two swings is about 222 m.
        assertEquals(222.6, hole1.getTeeShotDistance(), 1.0);
        // The later score of 4 strokes plus 1 putt replaces the first score of 3 plus 2.
        assertEquals(5, hole1.getScore());
        assertEquals(-1, hole1.getChips());

        Hole hole2 = round.getHoleMap().get(2);
        assertEquals(3, hole2.getPar());
        assertTrue(hole2.hasScore());
        assertEquals(-1, hole2.getPutts());
        assertEquals(2, hole2.getScore());

        assertEquals(7, round.getRoundScore());
        // Scores 5 + 2 = 7 against the course par of 4 + 3 = 7.
        assertEquals(0, round.getParResult());
        assertTrue(round.areAllHolesScored());
        assertEquals(600, round.getDurationSec());
    }

    @Test
    public void aTeeShotNorthOfAHoleRunningWestLandsRightOfTheLine() throws Exception {
        GolfMsg.StartRound start = new GolfMsg.StartRound();
        start.course = new GolfMsg.GolfCourse();
        start.course.numHoles = 2;
        start.course.holePar = new int[] {4, 4};
        start.course.holeCentreCoords = new GolfMsg.LatLong[] {latLong(52.0, 4.9), latLong(52.0, 4.9)};
        event(1500000000).setStartRound(start);
        // Hole 1 runs north-west and hole 2 due west from the tee; the second swing of each lies
        // north of the line from the tee to that swing's centre-line point: the golfer's right.
        swing(1, 1, latLong(52.0, 4.9), latLong(52.0, 4.9));
        swing(1, 2, latLong(52.002, 4.8985), latLong(52.002, 4.898));
        swing(2, 1, latLong(52.0, 4.9), latLong(52.0, 4.9));
        // This swing lies 0.001 degrees north of the west-running line from the tee at 4.9 to its
        // centre-line point at 4.898.
        swing(2, 2, latLong(52.001, 4.898), latLong(52.0, 4.898));

        GolfMsg msg = new GolfMsg();
        msg.wrapper = mPackets.toArray(new GolfMsg.PacketWrapper[0]);
        File file = File.createTempFile("round", ".bin");
        Files.write(MessageNano.toByteArray(msg), file);
        Round round = new Round(file);

        assertEquals(SwingEvent.SWING_POSITION_RIGHT,
                round.getHoleMap().get(1).getSwingEventMap().get(1).getSwingPositionFromCenterLine());
        assertEquals(SwingEvent.SWING_POSITION_RIGHT,
                round.getHoleMap().get(2).getSwingEventMap().get(1).getSwingPositionFromCenterLine());
    }
}
