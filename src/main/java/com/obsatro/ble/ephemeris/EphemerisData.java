/*
 * Keeps a GPS ephemeris file current by downloading it on a timer and tracking its validity
 * window. init creates the singleton and restores the stored valid-from date. start arms a short
 * startup timer whose firing runs checkForUpdate, and network or configuration events also run it.
 * checkForUpdate requests the file from the web service only when the data is stale and the
 * network and configuration allow it; the reply arrives as an event whose handler either
 * validates, saves and reschedules, or schedules a backoff retry. Each outcome is posted on the
 * default EventBus as an EphemerisDataUpdateState, and the valid-from date is persisted in secure
 * preferences.
 */
package com.obsatro.ble.ephemeris;

import android.content.Context;
import android.util.Log;

import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.ble.util.FileHandler;
import com.obsatro.util.DateHelper;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.StringHelper;
import com.obsatro.util.connectivity.NetworkState;
import com.obsatro.util.connectivity.NetworkUtil;
import com.obsatro.util.eventbus.EventBusHelper;
import com.obsatro.util.security.SecureSharedPreferences;
import com.obsatro.ws.MySportsWebService;
import com.obsatro.ws.ephemeris.EphemerisResponseEvent;
import com.obsatro.ws.mysports.event.ConfigFinishedEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;

public class EphemerisData {

    /**
     * Outcome posted by broadcast: UPDATED after a validated file is saved, NOT_UPDATED after a
     * refused or failed download, and UP_TO_DATE when the stored data is less than six hours old.
     */
    public enum EphemerisDataUpdateState {

        UPDATED,
        NOT_UPDATED,
        UP_TO_DATE,
    }

    public static final int DEFAULT_DAYS_OF_EPHEMERIS = 3;

    /**
     * Two hours in milliseconds: 60 * 60 * 1000 * 2 = 7,200,000.
     */
    public static final int DEFAULT_HOURS_THRESHOLD_FOR_WATCH_EPHEMERIS = 60 * 60 * 1000 * 2;

    private static final String GPS_FILE_NAME = "CurrentGps.ee";

    private static final String TAG = "EphemerisData";

    /**
     * Seconds before the first check after start; startTimer multiplies every interval by 1000.
     */
    private static final int STARTUP_TIMEOUT = 5;

    private static final int ONE_HOUR = 3600;

    private static final int ONE_MINUTE = 60;

    /**
     * Fallback delay in seconds, used when the computed next-check time is less than ten seconds
     * away.
     */
    private static final int DOWNLOAD_MISSING_RETRY = ONE_HOUR;

    /**
     * Age of the valid-from date, 21,600 seconds, at which a new file is required; the next check
     * is also timed from this mark.
     */
    private static final int EPHEMERIS_UPDATED_SECONDS = 6 * ONE_HOUR;

    /**
     * Exclusive upper bound of the random 0–119 seconds added to each scheduled check, spreading
     * checks across a two-minute window.
     */
    private static final int DOWNLOAD_WINDOW_SECONDS = 2 * ONE_MINUTE;

    /**
     * Extra 15 minutes added after the six-hour mark before the next scheduled check.
     */
    private static final int DOWNLOAD_SAFETY_MARGIN_SECONDS = 15 * ONE_MINUTE;

    /**
     * Secure-preferences key holding the valid-from date as an ISO string, or an empty string when
     * there is none.
     */
    private static final String EPHEMERIS_DATA_VALID_FROM_DATE = "EPHEMERIS_DATA_VALID_FROM_DATE";

    /**
     * No new retry is scheduled once mRetryCount reaches this value; the counter resets only on an
     * HTTP 200 reply.
     */
    private static final int MAXIMUM_RETRIES = 13;

    /**
     * Seconds per unit of the random retry factor.
     */
    private static final int RETRY_INTERVAL = 60;

    private static EphemerisData sInstance;

    private String mGpsFilePath;

    private Date mGpsValidFromDate;

    private Date mGpsValidToDate;

    /**
     * Time of the currently armed check, set by setNextAttemptDate and exposed through its getter.
     */
    private Date mNextDownloadAttempt;

    private int mDaysOfEphemeris;

    /**
     * True while a download is needed or requested; it is cleared when scheduleNextDownload runs
     * with a known start date.
     */
    private boolean mGpsDownloadPending;

    private int mRetryCount;

    /**
     * Set by ConfigFinishedEvent; until then isDownloadAllowed returns false.
     */
    private boolean mIsConfigFinished;

    private Context mContext;

    /**
     * The single pending check, replaced and cancelled only inside the synchronized startTimer and
     * stopTimer.
     */
    private Timer timer;

    /**
     * Throws until init has created the instance.
     */
    public static EphemerisData getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Get instance called before init");
        }

        return sInstance;
    }

    /**
     * Creates the singleton if it doesn't exist yet.
     */
    public static void init(Context con) {
        if (sInstance == null) {
            sInstance = new EphemerisData(con);
        }
    }

    /**
     * Keeps the application context, registers this object on the event bus for its onEvent
     * handlers, and then restores saved state.
     */
    protected EphemerisData(Context con) {
        mContext = con.getApplicationContext();
        EventBusHelper.registerStickySafe(this);

        init();
    }

    protected final void init() {

        setDaysOfEphemeris(DEFAULT_DAYS_OF_EPHEMERIS);

        setGpsFilePath(StringHelper.join(DiskUtils.getApplicationPath(mContext), File.separator, GPS_FILE_NAME));

        // Restores the last valid-from date; an absent or empty value leaves it null, so a
        // download is required.
        String storedString = SecureSharedPreferences.getInstance().getString(EPHEMERIS_DATA_VALID_FROM_DATE, null);

        if (storedString != null && !storedString.equals("")) {

            DateTime dateTime = null;
            // try and read it as an ISO date string
            try {
                dateTime = new DateTime(storedString);
            } catch (IllegalArgumentException e1) {
                Log.w(TAG, e1.getMessage());
                // fall back to the Date.toString() format
                try {
                    dateTime = new DateTime(DateUtils.parseDateStrictly(storedString, "EEE MMM dd HH:mm:ss Z yyyy"));
                } catch (ParseException e2) {

                    Logger.error(TAG, "Can't make Date from string : " + e2.getMessage());
                }

            }

            if (dateTime != null) {
                // If both parses fail, the date stays null.
                setGpsValidFromDate(dateTime.toDate());
            }
        }

        // Recomputes the valid-to date and rewrites the stored value, so a date read in the
        // fallback format is saved back in ISO form.
        calculateGpsValidToDate();

        if (isNewDownloadRequired()) {

            setGpsDownloadPending(true);
            Logger.info(TAG, "Download is required");
        } else {
            setGpsDownloadPending(false);
            Logger.info(TAG, "Download isn't required");
        }
    }

    /**
     * Starts checking for ephemeris updates after a short delay.
     */
    public void start() {
        Logger.info(TAG, "Start downloading Ephemeris data");
        // Only arms the timer; the download decision happens when it fires five seconds later.
        startTimer(STARTUP_TIMEOUT);
    }


    /**
     * Stop downloading data from the server from
     * this point
     */
    public void stop() {
        Logger.info(TAG, "Stop downloading Ephemeris data");
        stopTimer();
    }

    /**
     * Marks the current GPS ephemeris as invalid so a new download is required
     */
    public void removeCurrentGpsEphemeris() {
        // Clearing the date first makes calculateGpsValidToDate null the valid-to date and store
        // an empty string, so the next init also finds no data.
        setGpsValidFromDate(null);
        setGpsDownloadPending(true);
        calculateGpsValidToDate();
    }

    /**
     * Derives valid-to as valid-from plus DEFAULT_DAYS_OF_EPHEMERIS days (259,200 seconds),
     * regardless of mDaysOfEphemeris, then stores valid-from in ISO form, or an empty string when
     * it is null.
     */
    private void calculateGpsValidToDate() {

        String newValidFromDate = "";

        if (getGpsValidFromDate() == null) {
            setGpsValidToDate(null);

            Logger.info(TAG, "GPS ephemeris not valid");
        } else {
            setGpsValidToDate(DateHelper.dateByAddingSeconds(getGpsValidFromDate(), DEFAULT_DAYS_OF_EPHEMERIS * 24 * ONE_HOUR));

            Logger.info(TAG, StringHelper.join("GPS ephemeris valid from ", getGpsValidFromDate().toString(), " to ",
                    getGpsValidToDate().toString()));

            DateTime dateTime = new DateTime(getGpsValidFromDate());
            newValidFromDate = dateTime.toString();
        }

        SecureSharedPreferences.getInstance().edit()
                .putString(EPHEMERIS_DATA_VALID_FROM_DATE, newValidFromDate)
                .commit();
    }

    /**
     * Stale when there is no valid-from date or it lies at least six hours in the past, with
     * timeIntervalSinceNow giving a negative value for past dates. A date 7 hours old gives about
     * -25,200, which is at or below -21,600, so a download is required; a date 5 hours old gives
     * -18,000, so none is required.
     */
    private boolean isNewDownloadRequired() {

        if (getGpsValidFromDate() == null) {
            return true;
        }

        long lastUpdateInSeconds = DateHelper.timeIntervalSinceNow(getGpsValidFromDate());

        long threshold = -EPHEMERIS_UPDATED_SECONDS;

        return lastUpdateInSeconds <= threshold;
    }

    /**
     * Cancels any pending timer first, so at most one check is queued; java.util.Timer runs its
     * task on its own background thread.
     */
    private synchronized void startTimer(int timerInterval) {

        stopTimer();

        timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                checkForUpdate();
            }

        }, timerInterval * 1000);
    }

    private synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void checkForUpdate() {

        // Clears the timer that fired, or any pending one when called from a network or
        // configuration event, so the branches below can arm a fresh one.
        stopTimer();

        Logger.info(TAG, "Check for update");

        if (isNewDownloadRequired()) {

            // Requires both a usable connection of the preferred type and a finished
            // configuration.
            if (isDownloadAllowed()) {
                downloadEphemerisFile();

            } else {
                scheduleNextDownload(EphemerisDataUpdateState.NOT_UPDATED, "We are not allowed to download ephemeris file");
            }
        } else {
            scheduleNextDownload(EphemerisDataUpdateState.UP_TO_DATE, "Ephemeris data is up to date");
        }
    }

    /**
     * Logs and broadcasts the state, then times the next check from the current valid-from date.
     */
    private void scheduleNextDownload(EphemerisDataUpdateState ephemerisDataUpdateState, String message) {

        Logger.info(TAG, message);

        broadcast(ephemerisDataUpdateState);

        scheduleNextDownload();
    }

    private boolean isDownloadAllowed() {

        int preferedConnectionType = BleSharedPreferences.getEphemerisDataNetworkSettings();

        return NetworkUtil.isUsableConnection(mContext, preferedConnectionType) && mIsConfigFinished;
    }

    private void downloadEphemerisFile() {
        // Marks the download as pending; the result arrives later through
        // onEvent(EphemerisResponseEvent).
        setGpsDownloadPending(true);
        MySportsWebService.getInstance().getEphemeris(mDaysOfEphemeris);
    }

    /**
     * Only a SUCCESS state with HTTP 200 and a non-null body reaches processEphemerisData, which
     * does its own rescheduling; every other path schedules a backoff retry and broadcasts
     * NOT_UPDATED.
     */
    public void onEvent(EphemerisResponseEvent eventObject) {

        switch (eventObject.getResponseState()) {
            case SUCCESS:

                // A non-200 response or a null body logs and schedules a retry.
                if (eventObject.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Logger.debug(TAG, "Got epehemeris data from user HTTP request");
                    // The retry backoff resets on any 200 reply, even one whose body then turns
                    // out to be null.
                    mRetryCount = 0;

                    byte[] data = eventObject.getBodyBytes();

                    if (data != null) {
                        processEphemerisData(data);
                        break;
                    } else {
                        Logger.error(TAG, "Error reading ephemeris response body.");
                    }

                } else {
                    Logger.warning(TAG, "Got ephemeris data Error: \n" + eventObject.getResponseCode() + "\n" + eventObject.getResponseMessage());
                }
                scheduleRetry();
                broadcast(EphemerisDataUpdateState.NOT_UPDATED);
                break;

            // FAILED logs a warning and then falls through to the default branch's retry.
            case FAILED:
                Logger.warning(TAG, "Ephemeris request failed.");
            default:
                Logger.debug(TAG, "Scheduling retry...");
                scheduleRetry();
                broadcast(EphemerisDataUpdateState.NOT_UPDATED);
                break;
        }

    }

    /**
     * Saves and broadcasts only when the header yields a start date. The next check is scheduled
     * either way, from the new date or the previous one, and none is armed if neither exists.
     */
    public void processEphemerisData(byte[] ephemerisData) {

        if (validateEphemerisData(ephemerisData)) {

            saveEphemerisData(ephemerisData);

            broadcast(EphemerisDataUpdateState.UPDATED);
        }

        scheduleNextDownload();
    }

    private boolean validateEphemerisData(byte[] ephemerisData) {

        boolean valid = false;

        // The first 20 bytes are the ephemeris header
        byte[] ephemerisHeaderBuffer = Arrays.copyOfRange(ephemerisData, 0, 20);

        // copyOfRange zero-pads input shorter than 20 bytes, so the helper always receives exactly
        // 20 bytes.
        Date startDate = EphemerisDataHelper.getStartDate(ephemerisHeaderBuffer, getDaysOfEphemeris());

        if (startDate == null) {
            Logger.error(TAG, "Ephemeris start date isn't valid");
        } else {
            // The header's start date becomes the new valid-from date, and the valid-to date is
            // recomputed and persisted.
            setGpsValidFromDate(startDate);
            calculateGpsValidToDate();
            valid = true;
        }

        return valid;
    }

    /**
     * Times the next check at valid-from + 6 h + 15 min, plus 0–119 s of random smoothing. For
     * example, a valid-from date 2 hours ago gives a target 4 h 15 min away (15,300 s), and 40 s
     * of smoothing makes 15,340 s. If the target is under 10 s away, the base becomes 3,600 s
     * instead. Nothing is scheduled when there is no valid-from date.
     */
    private void scheduleNextDownload() {

        if (getGpsValidFromDate() != null) {
            setGpsDownloadPending(false);

            int demandSmoothing = getRandom(DOWNLOAD_WINDOW_SECONDS);
            Date modifiedDate = DateHelper.dateByAddingSeconds(getGpsValidFromDate(), EPHEMERIS_UPDATED_SECONDS);
            Date dateUTCWithSafety = DateHelper.dateByAddingSeconds(modifiedDate, DOWNLOAD_SAFETY_MARGIN_SECONDS);

            long interval = DateHelper.timeIntervalSinceNow(dateUTCWithSafety);

            if (interval < 10) { // time already passed
                Logger.info(TAG, "There is no current update on the server - retry in a bit");
                interval = DOWNLOAD_MISSING_RETRY;
            }

            interval += demandSmoothing;
            Logger.info(TAG, StringHelper.join("Check for next update at ", dateUTCWithSafety.toString(), " + ",
                    Integer.toString(demandSmoothing), " seconds of demand smoothing = ", Long.toString(interval), " seconds from now"));

            setNextAttemptDate((int) interval);
        }
    }

    /**
     * Backoff with jitter: retry n waits (random 0 to 2^n - 1, plus 1) minutes. Retry 1 waits 1–2
     * minutes, retry 3 waits 1–8, and retry 13 waits up to 8,192. Once 13 retries are used, no
     * timer is armed here until a 200 reply resets the count.
     */
    private void scheduleRetry() {
        if (mRetryCount < MAXIMUM_RETRIES) {
            mRetryCount++;

            int randomFactor = getRandom((int) Math.pow(2D, mRetryCount)) + 1;
            int interval = randomFactor * RETRY_INTERVAL;
            Logger.error(TAG, StringHelper.join("Schedule retry ", Integer.toString(mRetryCount), " in ",
                    Integer.toString(interval), " seconds, random factor of ", Integer.toString(randomFactor)));

            setNextAttemptDate(interval);
        }
    }

    /**
     * Records the wall-clock target and arms the timer with the same number of seconds.
     */
    private void setNextAttemptDate(int interval) {
        setNextDownloadAttempt(DateHelper.dateByAddingSeconds(new Date(), interval));
        startTimer(interval);
    }

    /**
     * Writes under the application path with the same file name as mGpsFilePath; finish runs even
     * when writeData throws.
     */
    private void saveEphemerisData(byte[] ephemerisData) {

        Logger.info(TAG, "Saving downloaded ephemeris file");

        FileHandler fh = FileHandler.createFileWriter(DiskUtils.getApplicationPath(mContext),
                GPS_FILE_NAME);

        try {
            fh.writeData(ephemerisData);
        } catch (IOException e) {
            Logger.error(TAG, "Error Saving downloaded ephemeris file");
            Logger.exception(e);
        } finally {
            fh.finish();
        }
    }

    public File getEphemerisDataFile() {
        return new File(getGpsFilePath());
    }

    /**
     * Returns 0 to boundary - 1; Random.nextInt throws for a boundary below 1, and the callers
     * here pass only 120 or 2^n with n ≥ 1.
     */
    protected int getRandom(int boundary) {
        Random random = new Random();
        return random.nextInt(boundary);
    }

    private void broadcast(EphemerisDataUpdateState ephemerisDataUpdateState) {

        // Posts the bare enum value, so subscribers receive it through a handler that takes an
        // EphemerisDataUpdateState.
        EventBus.getDefault().post(ephemerisDataUpdateState);
    }


    public Date getGpsValidFromDate() {
        return mGpsValidFromDate;
    }

    protected void setGpsValidFromDate(Date gpsValidFromDate) {
        Logger.debug(TAG, "Setting valid from to: " + gpsValidFromDate);
        mGpsValidFromDate = gpsValidFromDate;
    }

    public Date getGpsValidToDate() {
        return mGpsValidToDate;
    }

    private void setGpsValidToDate(Date gpsValidToDate) {
        mGpsValidToDate = gpsValidToDate;
    }

    public String getGpsFilePath() {
        return mGpsFilePath;
    }

    private void setGpsFilePath(String gpsFilePath) {
        mGpsFilePath = gpsFilePath;
    }

    public Date getNextDownloadAttempt() {
        return mNextDownloadAttempt;
    }

    private void setNextDownloadAttempt(Date nextDownloadAttempt) {
        mNextDownloadAttempt = nextDownloadAttempt;
    }

    public int getDaysOfEphemeris() {
        return mDaysOfEphemeris;
    }

    public void setDaysOfEphemeris(int daysOfEphemeris) {
        mDaysOfEphemeris = daysOfEphemeris;
    }

    public boolean isGpsDownloadPending() {
        return mGpsDownloadPending;
    }

    private void setGpsDownloadPending(boolean gpsDownloadPending) {
        mGpsDownloadPending = gpsDownloadPending;
    }

    /**
     * Valid when the seconds between the watch date and valid-from, as returned by DateHelper, are
     * under 259,200 (three days); with no valid-from date the result is false.
     */
    public boolean isWatchGpsValid(Date watchDate) {
        boolean isValid = false;

        if (mGpsValidFromDate != null) {
            int deltaInSeconds = DateHelper.getSecondsBetweenDates(watchDate, mGpsValidFromDate);
            Logger.error(TAG, "Delta between watch and gps date is " + deltaInSeconds);
            int maxDifferenceInSeconds = 60 * 60 * 24 * 3;

            /**
             * If the difference between the dates is less than three
             * days then we are ok to go.
             */
            if (deltaInSeconds < maxDifferenceInSeconds) {
                isValid = true;
            }
        }

        return isValid;
    }

    public void onEvent(NetworkState networkState) {

        // A connection of either kind triggers an immediate check, which also cancels any pending
        // timer; going offline only logs.
        switch (networkState) {
            case WIFI:
            case MOBILE:
                Logger.info(TAG, "Network state changed to " + networkState.name());
                checkForUpdate();
                break;

            case OFFLINE:
                Logger.info(TAG, "Network disconnected");
                break;
        }
    }

    public void onEvent(ConfigFinishedEvent event) {
        // Sets the flag that isDownloadAllowed needs, then checks straight away instead of waiting
        // for the timer.
        mIsConfigFinished = true;
        checkForUpdate();
    }
}
