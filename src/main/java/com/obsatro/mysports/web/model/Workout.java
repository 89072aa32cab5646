/*
 * Turns one workout JSON object from the web service into a serializable model and derives display
 * values from it. The JSON constructor reads aggregate totals, the start time string and three
 * links, each resolved against a base URI by fixupUri, and maps the numeric activity type id onto
 * MySportsWorkoutType. Start date and weekday name are parsed on first request and cached, and
 * getDayName goes through getDate. Conversion, pace and speed getters treat distance as meters,
 * duration as seconds and energy as joules.
 */
package com.obsatro.mysports.web.model;

import android.net.Uri;

import com.obsatro.util.Logger;
import com.obsatro.ws.UrlProvider2;

import java.io.Serializable;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Workout implements Serializable
{
    private static final long serialVersionUID = 2L;
    /**
     * Parsed with SimpleDateFormat here and with a Joda-Time formatter in WorkoutTracking; the Z
     * letter expects a numeric offset such as +0100.
     */
    protected static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String TAG = "Workout";

    /**
     * Activity type ids as found under activity_type_id_tt; the constructor's switch decides which
     * of them get their own MySportsWorkoutType.
     */
    public static final int ID_RUNNING = 0;
    public static final int ID_POOL_SWIMMING = 2;
    public static final int ID_GPS_SWIMMING = 3;
    public static final int ID_STOPWATCH = 6;
    public static final int ID_TREADMILL = 7;
    public static final int ID_FREESTYLE = 8;
    public static final int ID_HIKING = 10;
    public static final int ID_VELO = 11;
    public static final int ID_TRAIL_RUNNING = 14;
    public static final int ID_SKIING = 15;
    public static final int ID_SNOWBOARDING = 16;
    public static final int ID_NIL = -1;
    public static final int ID_FOOTBALL = 17;
    public static final int ID_GOLF = 12;
    public static final int ID_GOLF_SCORECARD = 18;
    public static final int ID_DEFAULT = 99;

    /**
     * Special marker of the whole group
     */
    public static final int ID_ALL_ACTIVITIES = -2;
    public static final int ID_CYCLING = 1;
    public static final int ID_TRIATHLON = 4;
    public static final int ID_TRIATHLON_TRANSITION = 5;

    /**
     * Package-private so WorkoutFactory can read the same key to pick the class before
     * constructing.
     */
    static final String MAIN_WORKOUT_TYPE_ID_JSONPATH = "activity_type_id_tt";

    private static final String AGGREGATES_JSONPATH = "aggregates";
    private static final String DISTANCE_JSONPATH = "distance_total";
    private static final String DURATION_JSONPATH = "active_time_total";

    public static final int ID_Universal = 13;
    public static final int ID_GYM = 9;

    public static final int ID_TRACKING = 100;

    private static final String ENERGY_JSONPATH = "metabolic_energy_total";
    private static final String WORKOUT_START_TIME_JSONPATH = "start_datetime";
    protected static final String LINKS_JSONPATH = "links";


    /**
     * Used by pace and speed; getDistanceConverted divides by 10 and then 100 instead, which is
     * the same factor of 1000.
     */
    private static final double NUMBER_OF_METERS_IN_A_KILOMETER = 1000;
    private static final double NUMBER_OF_METERS_IN_A_MILE = 1609.344;

    private static final float NUMBER_OF_JOULS_IN_KILOJOUL = 1000;
    private static final float NUMBER_OF_JOULS_IN_KILOCALORIE = 4186.8f;


    //Workout type to UI wrapper
    public enum MySportsWorkoutType {
        /**
         * Several ids share a constant: both swimming ids become SWIM and the gym and universal
         * ids become GYM, so mTypeInt is needed to tell them apart.
         */
        MYSPORTS_WORKOUT_TYPE_RUN, MYSPORTS_WORKOUT_TYPE_CYCLE, MYSPORTS_WORKOUT_TYPE_SWIM, MYSPORTS_WORKOUT_TYPE_TREADMILL, MYSPORTS_WORKOUT_TYPE_FREESTYLE, MYSPORTS_WORKOUT_TYPE_VELO, MYSPORTS_WORKOUT_TYPE_GYM, MYSPORTS_WORKOUT_TYPE_TRACKING, MYSPORTS_WORKOUT_TYPE_TRAIL_RUNNING, MYSPORTS_WORKOUT_TYPE_SKIING, MYSPORTS_WORKOUT_TYPE_SNOWBOARDING, MYSPORTS_WORKOUT_TYPE_HIKE,
    }

    ;
    /**
     * Set only by this class's JSON constructor; the no-argument constructor, and therefore
     * WorkoutTracking, leaves it null.
     */
    protected MySportsWorkoutType mType;

    private double mDistance;
    private int mDuration;
    /**
     * -1 marks JSON without metabolic_energy_total; getEnergyConverted rounds it to 0 in both
     * units.
     */
    private double mEnergy = -1;

    /**
     * @return the mTypeINT
     */
    public int getTypeInt() {
        return mTypeInt;
    }

    /**
     * Raw id kept alongside mType because the switch folds several ids, and unknown ones, into one
     * constant.
     */
    private int mTypeInt;

    protected Date mDate;
    protected String mActivityStartTime;

    /**
     * Links are kept as strings after fixupUri and parsed into a Uri on each getter call; they
     * stay null when never assigned.
     */
    protected String mSelfLink;
    private String mWebviewLink;

    private String mImageLink;

    protected String mDayName;

    private static final String BRACES_OPEN_ENCODED = "%7B";
    private static final String BRACES_CLOSE_ENCODED = "%7D";

    /**
     * Escapes curly braces, resolves the possibly relative link against baseUri and hands its
     * ASCII form to UrlProvider2.appendMobileApp. The escaping is needed because java.net.URI
     * rejects raw braces, so items/{id} must become items/%7Bid%7D before resolve, which would
     * otherwise throw IllegalArgumentException.
     */
    protected static String fixupUri(URI baseUri, String uri) {
        String fixedUri = null;

        String validIncomingUri = uri.replace("{", BRACES_OPEN_ENCODED).replace("}", BRACES_CLOSE_ENCODED);
        if (validIncomingUri != null) {
            URI resolved = baseUri.resolve(validIncomingUri);
            if (resolved != null) {
                fixedUri = UrlProvider2.appendMobileApp(resolved.toASCIIString()).toString();
            }
        }
        return fixedUri;
    }


    /**
     * A missing aggregates, distance_total, active_time_total, start_datetime or links key, or a
     * missing webview, self or image link, makes a get call throw JSONException; only
     * metabolic_energy_total is optional.
     */
    public Workout(URI baseUri, JSONObject workoutJSON) throws JSONException {
        JSONObject aggregates = workoutJSON.getJSONObject(AGGREGATES_JSONPATH);

        mDistance = aggregates.getDouble(DISTANCE_JSONPATH);
        mDuration = aggregates.getInt(DURATION_JSONPATH);

        if (aggregates.has(ENERGY_JSONPATH)) {
            mEnergy = aggregates.getDouble(ENERGY_JSONPATH);
        }
        mActivityStartTime = workoutJSON.getString(WORKOUT_START_TIME_JSONPATH);

        JSONObject links = workoutJSON.getJSONObject(LINKS_JSONPATH);
        mWebviewLink = fixupUri(baseUri, links.getString("webview"));
        mSelfLink = fixupUri(baseUri, links.getString("self"));
        mImageLink = fixupUri(baseUri, links.getString("image"));

        mTypeInt = workoutJSON.getInt(MAIN_WORKOUT_TYPE_ID_JSONPATH);

        // Any id without a case, for example ID_STOPWATCH (6), is logged and shown as run.
        switch (workoutJSON.getInt(MAIN_WORKOUT_TYPE_ID_JSONPATH)) {
            case ID_RUNNING:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_RUN;
                break;
            case ID_CYCLING:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_CYCLE;
                break;
            case ID_POOL_SWIMMING:
            case ID_GPS_SWIMMING:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_SWIM;
                break;
            case ID_FREESTYLE:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_FREESTYLE;
                break;
            case ID_TREADMILL:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_TREADMILL;
                break;
            case ID_GYM:
            case ID_Universal: // Universal workouts are shown as gym
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_GYM;
                break;
            case ID_VELO:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_VELO;
                break;
            case ID_HIKING:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_HIKE;
                break;
            case ID_TRAIL_RUNNING:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_TRAIL_RUNNING;
                break;
            case ID_SKIING:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_SKIING;
                break;
            case ID_SNOWBOARDING:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_SNOWBOARDING;
                break;
            case ID_TRACKING:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_TRACKING;
                break;
            default:
                mType = MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_RUN;
                Logger.info(TAG, "Unknown activity type" + workoutJSON.getInt(MAIN_WORKOUT_TYPE_ID_JSONPATH) + " defaulting to Run");
                break;
        }

    }

    /**
     * Leaves every field at its default: distance and duration 0, energy -1, type, links and start
     * time null.
     */
    public Workout() {
    }

    /**
     * Parses with Locale.US so parsing does not follow the device locale. On ParseException the
     * error is logged and null is returned, and since mDate stays null the next call parses again.
     */
    public Date getDate() {
        if (mDate != null) {
            return mDate;
        } else {

            final SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
            try {
                mDate = formatter.parse(mActivityStartTime);
            }
            catch (final ParseException e) {
                Logger.error(TAG, "Error parsing date string:" + mActivityStartTime + "\n" + e);
            }
            return mDate;

        }

    }

    private static final String DATE_FORMAT_DAY_NUMBER_WITHOUT_ZERO = "d";
    private static final String DATE_FORMAT_THREE_LETTER_DAY = "EEE";

    /**
     * Lower-case short weekday name in the device locale and time zone. It is cached
     * after the first call, so later locale changes are not picked up.
     */
    public String getDayName() {
        if (mDayName != null) {
            return mDayName;
        }
        final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_THREE_LETTER_DAY, Locale.getDefault());
        // A Date is an absolute instant, so the weekday is the one in the device time zone, which
        // can differ from the day in the JSON offset.
        formatter.setTimeZone(TimeZone.getDefault());
        final Date date = getDate();
        // Returns an empty string without caching it, so a later call retries the parse.
        if (date == null) {
            return "";
        }
        mDayName = formatter.format(date);
        mDayName = mDayName.toLowerCase(Locale.getDefault());
        return mDayName;

    }

    public MySportsWorkoutType getWorkoutType() {
        return mType;
    }

    public double getDistance() {
        return mDistance;
    }

    /**
     * 5000 m gives 5.0 km when metric, or about 3.107 mi otherwise.
     */
    public double getDistanceConverted(boolean isMetric) {
        if (isMetric) {
            return mDistance / 10 / 100;
        }
        return mDistance / NUMBER_OF_METERS_IN_A_MILE;
    }

    /**
     * Math.round gives the nearest whole unit: 418680 J becomes 100 kcal, or 419 kJ from 418.68.
     */
    public long getEnergyConverted(boolean isCalorie) {
        if (isCalorie) {
            final double calories = mEnergy / NUMBER_OF_JOULS_IN_KILOCALORIE;
            return Math.round(calories);
        } else {
            return Math.round(mEnergy / NUMBER_OF_JOULS_IN_KILOJOUL);
        }
    }

    /*
      * Pace = duration (min) / distance (km or miles), formatted as min:sec
      */
    public String getPace(boolean isMetric) {
        final String pace;
        if (mDistance == 0) {
            //Default distance could be zero
            pace = "0:0";
        } else {
            double pace_temp;
            if (isMetric) {
                // 1650 s over 5000 m gives 27.5 min / 5 km = 5.5 minutes per kilometer.
                pace_temp = mDuration / 60. / (mDistance / NUMBER_OF_METERS_IN_A_KILOMETER);
            } else {
                pace_temp = mDuration / 60. / (mDistance / NUMBER_OF_METERS_IN_A_MILE);
            }
            // 5.5 splits into 5 minutes and 0.5 * 60 = 30 seconds, printed as 5:30; seconds are
            // floored, so 5.999 prints as 5:59.
            int paceint = (int) Math.floor(pace_temp);
            double pacedecimalpart = pace_temp - paceint;
            int pacedecimalpartasint = (int) Math.floor(pacedecimalpart * 60);

            pace = paceint + ":" + String.format("%02d", pacedecimalpartasint);

        }
        return pace;
    }

    public double getSpeed(boolean isMetric) {
        double rv = 0;

        //Default duration could be 0
        if (mDuration != 0) {
            if (isMetric) {
                // 5000 m in 1800 s gives 5 / 0.5 = 10.0 km/h.
                rv = (mDistance / NUMBER_OF_METERS_IN_A_KILOMETER) / (mDuration / 3600.);
            } else {
                rv = (mDistance / NUMBER_OF_METERS_IN_A_MILE) / (mDuration / 3600.);
            }

        }
        return rv;
    }

    public int getDuration()
    {
        return mDuration;
    }

    /**
     * getSelfLink also returns null for a missing link, while getImageLink passes the stored
     * string straight to Uri.parse.
     */
    public Uri getWebviewLink() {
        return (mWebviewLink == null) ? null : Uri.parse(mWebviewLink);
    }

    public Uri getSelfLink() {
        return (mSelfLink != null) ? Uri.parse(mSelfLink) : null;
    }

    public Uri getImageLink() {
        return Uri.parse(mImageLink);
    }

    /**
     * Because the universal id (13) maps to GYM it counts here too; a null type, as in
     * WorkoutTracking, gives false.
     */
    public boolean isNonGpsWorkout() {
        return (mType == MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_VELO || mType == MySportsWorkoutType.MYSPORTS_WORKOUT_TYPE_GYM);
    }

    @Override
    public String toString() {

        // Gives, for example, mon MYSPORTS_WORKOUT_TYPE_RUN 1800 with the duration in seconds;
        // calling getDayName also fills its cache.
        StringBuilder output = new StringBuilder(this.getDayName());
        output.append(" ").append(this.getWorkoutType()).append(" ").append(getDuration());

        return output.toString();
    }

}
