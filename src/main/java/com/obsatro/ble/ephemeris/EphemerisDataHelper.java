/*
 * Decodes big-endian date fields from an ephemeris file header and from watch device data into UTC
 * dates, and checks whether a watch's ephemeris is still current. Both decoders convert bytes to
 * unsigned ints, assemble year, month, day and seconds into the day, check the ranges with
 * validDateValues, and build the date with a UTC GregorianCalendar. Any failure is logged and
 * yields null.
 */
package com.obsatro.ble.ephemeris;

import com.google.common.primitives.UnsignedBytes;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EphemerisDataHelper {

    private static final String TAG = "EphemerisDataHelper";
    private static final int EPHEMERIS_HEADER_BYTES_SIZE = 20;

    private static final int WATCH_DATE_HEADER_BYTES_SIZE = 12;
    private static final int WATCH_EPHEMERIS_VALID_FOR_HOURS = 2;

    /**
     * Layout: the low four bits of byte 2 hold the day count, bytes 6–7 the year, byte 8 the
     * month, byte 9 the day, and bytes 10–13 the seconds into the day. For example, bytes 6–7 of
     * 0x07, 0xE0 give 7 * 256 + 224 = 2016, and bytes 10–13 of 0, 0, 0x0E, 0x10 give 3,600, which
     * is 01:00 UTC.
     */
    public static Date getStartDate(byte[] ephemerisHeader, int daysOfEphemeris) {

        Date startDate = null;

        // Requires exactly 20 bytes; null or any other length returns null.
        if (ephemerisHeader == null || ephemerisHeader.length != EPHEMERIS_HEADER_BYTES_SIZE) {
            Logger.error(TAG, "Invalid ephemeris data header");
        } else {
            int[] intEphemerisHeader = new int[ephemerisHeader.length];

            // Convert byte ephemeris header to unsigned int
            for (int i = 0; i < ephemerisHeader.length; i++) {
                // The unsigned conversion keeps a byte such as 0xE0 at 224 instead of -32 before
                // it is shifted.
                intEphemerisHeader[i] = UnsignedBytes.toInt(ephemerisHeader[i]);
            }

            int update = intEphemerisHeader[2] & 0b1111;

            // A mismatch with the expected number of days is only logged
            if (update != daysOfEphemeris) {
                Logger.info(TAG, StringHelper.join("Expected ", Integer.toString(daysOfEphemeris), " days of ephemeris but got ", Integer.toString(update)));
            }

            int year = (intEphemerisHeader[6] << 8) + intEphemerisHeader[7];
            int month = intEphemerisHeader[8];
            int day = intEphemerisHeader[9];
            // A top byte of 128 or more makes this sum negative, and validDateValues rejects it.
            int seconds = (intEphemerisHeader[10] << 24) + (intEphemerisHeader[11] << 16) + (intEphemerisHeader[12] << 8) + intEphemerisHeader[13];

            if(validDateValues(year, month, day, seconds)) {

                Logger.info(TAG, StringHelper.join("Valid datetime ", "Year :", Integer.toString(year), ", Month :", Integer.toString(month), ", Day :", Integer.toString(day), ", Seconds :",Integer.toString(seconds)));

                // Calendar months are zero-based, and the fields are read in UTC.
                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // clear() drops the current time of day, so the date starts at midnight UTC before
                // the seconds are added.
                cal.clear();
                cal.set(year, month - 1, day);

                cal.add(Calendar.SECOND, seconds);

                startDate = cal.getTime();
            }else {
                Logger.info(TAG, StringHelper.join("Invalid datetime ", "Year :", Integer.toString(year), ", Month :", Integer.toString(month), ", Day :", Integer.toString(day), ", Seconds :",Integer.toString(seconds)));
            }
        }

        return startDate;
    }

    /**
     * The watch layout is shifted: bytes 2–3 hold the year, 4 the month, 5 the day and 6–9 the
     * seconds. At least 12 bytes are required, and only the first 12 are read.
     */
    public static Date getWatchStartDate(byte[] watchData){

        Date startDate = null;

        if (watchData == null || watchData.length < WATCH_DATE_HEADER_BYTES_SIZE) {
            Logger.error(TAG, "Invalid watch device information data header");
        } else {
            int[] intWatchData = new int[WATCH_DATE_HEADER_BYTES_SIZE];

            // Convert watch data header bytes to unsigned int
            for (int i = 0; i < WATCH_DATE_HEADER_BYTES_SIZE; i++) {
                intWatchData[i] = UnsignedBytes.toInt(watchData[i]);
            }

            int year = (intWatchData[2] << 8) + intWatchData[3];
            int month = intWatchData[4];
            int day = intWatchData[5];
            int seconds = (intWatchData[6] << 24) + (intWatchData[7] << 16) + (intWatchData[8] << 8) + intWatchData[9];

            if(validDateValues(year, month, day, seconds)) {

                Logger.info(TAG, StringHelper.join("Valid datetime ", "Year :", Integer.toString(year), ", Month :", Integer.toString(month), ", Day :", Integer.toString(day), ", Seconds :",Integer.toString(seconds)));

                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                cal.clear();
                cal.set(year, month - 1, day);
                cal.add(Calendar.SECOND, seconds);

                startDate = cal.getTime();
            }else {
                Logger.error(TAG, StringHelper.join("Invalid watch datetime ", "Year :", Integer.toString(year), ", Month :", Integer.toString(month), ", Day :", Integer.toString(day), ", Seconds :",Integer.toString(seconds)));
            }
        }

        return startDate;
    }

    /**
     * Accepts years 2014–2999, months 1–12, days 1–31 and 0 to 86,400 seconds inclusive. Days are
     * not checked against the month, and the lenient calendar rolls a date such as April 31 into
     * May 1.
     */
    private static  boolean validDateValues(int year, int month, int day, int seconds){
        return (year >= 2014 && year < 3000) && (month > 0 && month < 13) && (day > 0 && day < 32) && seconds <= 86400 && seconds >= 0;
    }


    /**
     * The default of three days affects only the mismatch log line.
     */
    public static Date getStartDate(byte[] ephemerisData) {
        return getStartDate(ephemerisData, EphemerisData.DEFAULT_DAYS_OF_EPHEMERIS);
    }

    /**
     * True while the watch start date plus two hours is at or after now; a start at 10:00 stays
     * valid until 12:00.
     */
    public static boolean isWatchEphemerisDateValid(Date watchStartDate){
        Calendar cal = Calendar.getInstance();
        cal.setTime(watchStartDate);

        cal.add(Calendar.HOUR_OF_DAY, WATCH_EPHEMERIS_VALID_FOR_HOURS);

        long watchMillisecondsWithoutHours = cal.getTimeInMillis();
        long currentMilliseconds = System.currentTimeMillis();

        if(watchMillisecondsWithoutHours >= currentMilliseconds){
            return true;
        }

        return false;
    }


}
