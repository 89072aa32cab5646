/*
 * Reads a binary golf scorecard file on a background thread and stores the result in
 * GolfScorecardData. onPreExecute sets PARSING_FILE, doInBackground turns the bytes into Scorecard
 * objects, and onPostExecute replaces the stored list and sets PARSING_COMPLETE. A record starts
 * with a version byte; a V1 record holds a metric count and type-length-value metrics, and if one
 * of them gave a hole count, that many hole blocks follow. Each hole block has a hole number, a
 * metric count and its own metrics, and multi-byte numbers are little-endian. A read error ends
 * parsing quietly, keeping only the records finished so far.
 */
package com.obsatro.mysports.scorecards.parsers;

import android.os.AsyncTask;

import com.obsatro.mysports.model.scorecards.Hole;
import com.obsatro.mysports.model.scorecards.Scorecard;
import com.obsatro.mysports.model.scorecards.ScorecardV1;
import com.obsatro.mysports.scorecards.data.GolfScorecardData;
import com.obsatro.util.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GolfScorecardAsyncParser extends AsyncTask<File, Void, ArrayList<Scorecard>> {

    private static final String TAG = GolfScorecardAsyncParser.class.getSimpleName();

    /**
     * The version byte that opens a record; only the value 1 is parsed.
     */
    public enum ScorecardVersion {
        V1(1);

        private int mVersionNumber;

        private ScorecardVersion(int versionNumber) {
            mVersionNumber = versionNumber;
        }

        public int getVersionNumber() {
            return mVersionNumber;
        }
    }

    /**
     * Type codes of the type-length-value metrics; any other code is read and skipped.
     */
    public enum MetricType {
        DATE(0x33),
        COURSE_NAME(0x34),
        NUMBER_OF_HOLES(0x35),
        PAR(0x36),
        PUTTS(0x38),
        STROKES(0x39);

        private int mMetricType;

        private MetricType(int metricType) {
            mMetricType = metricType;
        }

        public int getMetricTypeNumber() {
            return mMetricType;
        }
    }

    private boolean mIsScoreHistoryFile;

    /**
     * Parses a golf scorecard file into a list of scorecards.
     *
     * @param isScoreHistoryFile to determine if it is a "Scorecards" file or a "Score History" file
     */
    public GolfScorecardAsyncParser(boolean isScoreHistoryFile) {
        mIsScoreHistoryFile = isScoreHistoryFile;
    }


    @Override
    protected void onPreExecute() {
        GolfScorecardData.getInstance().setScorecardStatus(GolfScorecardData.ScorecardStatus.PARSING_FILE);
    }

    @Override
    protected ArrayList<Scorecard> doInBackground(File... params) {
        // Only the first file passed to execute is read.
        File scorecardFile = params[0];
        ArrayList<Scorecard> scorecards = new ArrayList<Scorecard>();

        int currentByte;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(scorecardFile);
            if (mIsScoreHistoryFile) {
                // Skip the two leading bytes of a score history file
                fis.read();
                fis.read();
            }
            // Any byte that is not a known version is logged and passed over, so the reader moves
            // on one byte at a time until it finds the next V1 marker.
            while ((currentByte = fis.read()) != -1) {
                if (currentByte == ScorecardVersion.V1.getVersionNumber()) {

                    ScorecardV1 scorecard = new ScorecardV1();
                    Hole[] holes = null;

                    // At end of file this is -1, so the metric loop does not run.
                    int numberOfMetrics = fis.read();
                    for (int i = 0; i < numberOfMetrics; i++) {
                        int metricType = fis.read();
                        // At end of file both reads return -1, so the negative length check below
                        // stops parsing.
                        int metricLen = fis.read();
                        if (metricLen < 0) {
                            throw new EOFException();
                        }
                        byte[] metricBytes = new byte[metricLen];

                        // The return value is ignored; a short read at end of file leaves the rest
                        // of the array as zero bytes.
                        fis.read(metricBytes);

                        if (metricType == MetricType.DATE.getMetricTypeNumber()) {
                            scorecard.setScorecardDate(parseDateMetric(metricBytes));
                        } else if (metricType == MetricType.NUMBER_OF_HOLES.getMetricTypeNumber()) {
                            int numberOfHoles = parseIntegerMetrics(metricBytes);
                            // Every hole takes at least two bytes (hole number and metric count)
                            if (numberOfHoles < 0 || numberOfHoles > fis.available() / 2) {
                                // Example: with 10 bytes still available, at most 5 holes are
                                // accepted, and 6 throws; a second hole-count metric replaces the
                                // array.
                                throw new IOException("Invalid number of holes: " + numberOfHoles);
                            }
                            holes = new Hole[numberOfHoles];
                        } else if (metricType == MetricType.PAR.getMetricTypeNumber()) {
                            int par = parseIntegerMetrics(metricBytes);
                            scorecard.setPar(par);
                        } else if (metricType == MetricType.COURSE_NAME.getMetricTypeNumber()) {
                            String courseName = parseStringMetrics(metricBytes);
                            scorecard.setCourseName(courseName);
                        }
                    }
                    // Without a hole-count metric no hole blocks are read, so the next byte is
                    // taken as the start of a new record.
                    if (holes != null) {
                        for (int i = 0; i < holes.length; i++) {
                            Hole hole = new Hole();
                            // At end of file this stores -1 as the hole number, and the -1 metric
                            // count skips the loop.
                            currentByte = fis.read(); // Hole #
                            hole.setHoleNumber(currentByte);
                            numberOfMetrics = fis.read();

                            for (int j = 0; j < numberOfMetrics; j++) {
                                int metricType = fis.read();
                                int metricLen = fis.read();
                                if (metricLen < 0) {
                                    throw new EOFException();
                                }
                                byte[] metricBytes = new byte[metricLen];

                                fis.read(metricBytes);

                                // A hole's par uses the same type code as the card's par.
                                if (metricType == MetricType.PAR.getMetricTypeNumber()) {
                                    hole.setPar(parseIntegerMetrics(metricBytes));
                                } else if (metricType == MetricType.PUTTS.getMetricTypeNumber()) {
                                    int putts = parseIntegerMetrics(metricBytes);
                                    hole.setPutts(putts);
                                } else if (metricType == MetricType.STROKES.getMetricTypeNumber()) {
                                    int strokes = parseIntegerMetrics(metricBytes);
                                    hole.setStrokes(strokes);
                                }
                            }


                            holes[i] = hole;
                        }

                        scorecard.setHoles(holes);
                    }

                    // The card is added even when some metrics were absent, leaving those fields
                    // unset; a card interrupted by an exception is never added.
                    scorecards.add(scorecard);

                } else {
                    Logger.info(TAG, "Unsupported scorecard version: " + currentByte);
                }
            }
        } catch (FileNotFoundException e) {
            // Empty catch clause to allow the finally clause to execute.
        } catch (IOException e1) {
            // Empty catch clause to allow the finally clause to execute.
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // When the file is missing this is an empty list, and that empty list still replaces the
        // stored scorecards.
        return scorecards;
    }

    @Override
    protected void onPostExecute(ArrayList<Scorecard> scorecards) {
        // Runs on the UI thread; the parsed list replaces the stored one and is written to the
        // cache before the status is set.
        GolfScorecardData.getInstance().setScorecards(scorecards);
        GolfScorecardData.getInstance().setScorecardStatus(GolfScorecardData.ScorecardStatus.PARSING_COMPLETE);
    }

    private Date parseDateMetric(byte[] dateBytes) {
        Date date = null;
        // Expects three 16-bit little-endian values: year, month, day. Any other length, or a
        // value out of range, gives null.
        if (dateBytes.length == 6) {
            int year = (dateBytes[0] & 0xFF) + ((dateBytes[1] & 0xFF) * 256);
            int month = (dateBytes[2] & 0xFF) + ((dateBytes[3] & 0xFF) * 256);
            int day = (dateBytes[4] & 0xFF) + ((dateBytes[5] & 0xFF) * 256);

            // Day is not checked against the month's length, so a lenient Calendar rolls an
            // invalid day into the next month.
            if ((year > 0) && (day > 0) && (day < 32) && (month > 0) && (month < 13)) {
                Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based; only the date fields are set, so the time of day
                // stays that of Calendar.getInstance.
                cal.set(year, month - 1, day);
                date = cal.getTime();
            }
        }
        return date;
    }

    /**
     * Little-endian unsigned value of any length; for example {0x2C, 0x01} gives 44 + 1 * 256 =
     * 300, and an empty array gives 0.
     */
    private int parseIntegerMetrics(byte[] integerBytes) {

        int ret = 0;

        for (int i = 0; i < integerBytes.length; i++) {
            // Math.pow yields a double, and the compound assignment narrows the sum back to int.
            ret += (integerBytes[i] & 0xFF) * Math.pow(256, i);
        }

        return ret;
    }

    private String parseStringMetrics(byte[] stringBytes) {
        if (stringBytes.length < 2) {
            return "";
        }
        // A two-byte little-endian length prefix comes first; for example, 7 bytes with a prefix
        // of 10 keep only the 5 bytes that exist.
        int stringLen = (stringBytes[0] & 0xFF) + ((stringBytes[1] & 0xFF) * 256);
        stringLen = Math.min(stringLen, stringBytes.length - 2);

        // Decoded with the platform default charset.
        String ret = new String(stringBytes, 2, stringLen);

        return ret;
    }
}
