/*
 * Holds a tracking summary as per-day series parsed from JSON: distance, active time, steps and
 * energy as Long arrays, and muscle, fat and optionally weight as Double arrays, with null
 * wherever the JSON entry is null. WorkoutFactory creates it for activity type id 100, and it
 * reuses fixupUri, the start time string and the self link from Workout. Start and end dates and
 * the last BIA time are derived from the start date and array indices. The nested Type enum reads
 * or sums one series by weekday position or index range, and PeriodType names reporting periods.
 */
package com.obsatro.mysports.web.model;

import com.obsatro.util.DateHelper;

import java.net.URI;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutTracking extends Workout
{
    /**
     * ACTIVITY_TYPE_ALL_ACTIVITIES has the same value as Workout.ID_ALL_ACTIVITIES (-2).
     */
    public static final int ACTIVITY_TYPE_BODY = -3;
    public static final int ACTIVITY_TYPE_ALL_ACTIVITIES = -2;

    private static final String SELF_LINK_JSONPATH = "self";

    private static final String AGGREGATES_JSONPATH = "aggregates";
    private static final String DURATION_ARRAY_JSONPATH = "active_time_daily";
    private static final String DISTANCE_ARRAY_JSONPATH = "distance_daily";
    private static final String STEPS_ARRAY_JSONPATH = "steps_daily";

    private static final String WORKOUT_START_TIME_JSONPATH = "start_datetime";

    private static final String CALORIES_ARRAY_JSONPATH = "metabolic_energy_daily";
    private static final String MUSCLE_ARRAY_JSONPATH = "muscle_daily";
    private static final String FAT_ARRAY_JSONPATH = "fat_daily";
    private static final String WEIGHT_ARRAY_JSONPATH = "weight_daily";

    private static final String LAST_BIA_OFFSET_SECONDS_JSONPATH = "last_bia_offset_seconds";

    /**
     * Joda-Time formatters are immutable and thread-safe, so one static instance is shared, unlike
     * the SimpleDateFormat that Workout builds on each call.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Workout.DATE_TIME_FORMAT);
    /**
     * Each array keeps the JSON order and length, and a null element stands for a day whose JSON
     * value was null.
     */
    private Long[] mDistanceDailyValues;
    private Long[] mDurationDailyValues;
    private Long[] mStepsDailyValues;
    private Long[] mCaloriesDailyValues;
    private Double[] mMuscleDailyValues;
    private Double[] mFatDailyValues;
    private Double[] mWeightDailyValues;
    /**
     * Null unless the JSON has last_bia_offset_seconds, which switches
     * getLastBiaOffsetDateInMiliseconds to its offset branch.
     */
    private Long mLastBiaOffsetInSec;

    /**
     * Only Workout's no-argument constructor runs first, so the base totals keep their defaults
     * (distance and duration 0, energy -1) and the type and the webview and image links stay null;
     * only the start time and self link are set here. The six daily arrays are required, and
     * getJSONArray throws JSONException if one is missing, while weight_daily and
     * last_bia_offset_seconds are optional.
     */
    public WorkoutTracking(URI baseUri, JSONObject jsonObject) throws JSONException
    {
        final JSONObject aggregates = (jsonObject.getJSONObject(AGGREGATES_JSONPATH));

        mDistanceDailyValues = createFromJson(aggregates.getJSONArray(DISTANCE_ARRAY_JSONPATH));
        mDurationDailyValues = createFromJson(aggregates.getJSONArray(DURATION_ARRAY_JSONPATH));
        mStepsDailyValues = createFromJson(aggregates.getJSONArray(STEPS_ARRAY_JSONPATH));
        mCaloriesDailyValues = createFromJson(aggregates.getJSONArray(CALORIES_ARRAY_JSONPATH));

        mMuscleDailyValues = createDoubleFromJson(aggregates.getJSONArray(MUSCLE_ARRAY_JSONPATH));
        mFatDailyValues = createDoubleFromJson(aggregates.getJSONArray(FAT_ARRAY_JSONPATH));

        if (aggregates.has(WEIGHT_ARRAY_JSONPATH))
        {
            mWeightDailyValues = createDoubleFromJson(aggregates.getJSONArray(WEIGHT_ARRAY_JSONPATH));
        }
        if (aggregates.has(LAST_BIA_OFFSET_SECONDS_JSONPATH))
        {
            mLastBiaOffsetInSec = aggregates.getLong(LAST_BIA_OFFSET_SECONDS_JSONPATH);
        }

        mActivityStartTime = jsonObject.getString(WORKOUT_START_TIME_JSONPATH);

        final JSONObject links = jsonObject.getJSONObject(Workout.LINKS_JSONPATH);
        mSelfLink = fixupUri(baseUri, links.getString(SELF_LINK_JSONPATH));
    }

    /**
     * Copies position by position, so [120, null, 300] becomes {120, null, 300}. JSONObject.NULL
     * prints as null, which is how the test spots it; a string entry "null" is treated as missing
     * too.
     */
    private Long[] createFromJson(JSONArray array) throws JSONException
    {
        Long[] rv = new Long[array.length()];
        for (int i = 0; i < array.length(); i++)
        {
            if ((array.get(i) != null) && (!(array.get(i)).toString().equals("null")))
            {
                rv[i] = array.getLong(i);
            } else
            {
                rv[i] = null;
            }
        }

        return rv;
    }

    /**
     * Same as createFromJson but reading Double values, so [21.5, null] becomes {21.5, null}.
     */
    private Double[] createDoubleFromJson(JSONArray array) throws JSONException
    {
        Double[] rv = new Double[array.length()];
        for (int i = 0; i < array.length(); i++)
        {
            if ((array.get(i) != null) && (!(array.get(i)).toString().equals("null")))
            {
                rv[i] = array.getDouble(i);
            } else
            {
                rv[i] = null;
            }
        }

        return rv;
    }

    @Override
    public String toString()
    {

        // Leaves out the duration, which stays 0 in this class; the type part prints null because
        // mType is not set here.
        StringBuilder output = new StringBuilder(this.getDayName());
        output.append(" ").append(this.getWorkoutType());

        return output.toString();
    }

    /**
     * @return the distanceDailyValues
     */
    public Long[] getDistanceDailyValues()
    {
        // Returns the stored array itself, so a caller's changes are seen by this object; the
        // other getters and setters share arrays the same way.
        return mDistanceDailyValues;
    }

    /**
     * @param distanceDailyValues
     *            the distanceDailyValues to set
     */
    public void setDistanceDailyValues(Long[] distanceDailyValues)
    {
        this.mDistanceDailyValues = distanceDailyValues;
    }

    /**
     * @return the mDurationDailyValues
     */
    public Long[] getDurationDailyValues()
    {
        return mDurationDailyValues;
    }

    /**
     * @param durationDailyValues
     *            the mDurationDailyValues to set
     */
    public void setDurationDailyValues(Long[] durationDailyValues)
    {
        this.mDurationDailyValues = durationDailyValues;
    }

    /**
     * @return the stepsDailyValues
     */
    public Long[] getStepsDailyValues()
    {
        return mStepsDailyValues;
    }

    /**
     * @param stepsDailyValues
     *            the stepsDailyValues to set
     */
    public void setStepsDailyValues(Long[] stepsDailyValues)
    {
        this.mStepsDailyValues = stepsDailyValues;
    }

    public Long[] getCaloriesDailyValues()
    {
        return mCaloriesDailyValues;
    }

    /**
     * @param energyDailyValues
     *            the mCaloriesDailyValues to set
     */
    public void setCaloriesDailyValues(Long[] energyDailyValues)
    {
        this.mCaloriesDailyValues = energyDailyValues;
    }

    /**
     * @return the mMuscleDailyValues
     */
    public Double[] getMuscleDailyValues()
    {
        return mMuscleDailyValues;
    }

    /**
     * @param mMuscleDailyValues
     *            the mMuscleDailyValues to set
     */
    public void setMuscleDailyValues(Double[] mMuscleDailyValues)
    {
        this.mMuscleDailyValues = mMuscleDailyValues;
    }

    /**
     * @return the mWeightDailyValues
     */
    public Double[] getWeightDailyValues()
    {
        return mWeightDailyValues;
    }

    /**
     * @param mWeightDailyValues
     *            the mWeightDailyValues to set
     */
    public void setWeightDailyValues(Double[] mWeightDailyValues)
    {
        this.mWeightDailyValues = mWeightDailyValues;
    }

    /**
     * @return the mFatDailyValues
     */
    public Double[] getFatDailyValues()
    {
        return mFatDailyValues;
    }

    /**
     * @param mFatDailyValues
     *            the mFatDailyValues to set
     */
    public void setFatDailyValues(Double[] mFatDailyValues)
    {
        this.mFatDailyValues = mFatDailyValues;
    }

    /**
     * The day count comes from the active time series alone; the lengths of the other series are
     * not compared.
     */
    private int numberOfDaysRecorded()
    {
        return mDurationDailyValues.length;
    }

    /**
     * @return activity start date
     */
    public Date getStartDate()
    {
        // parseLocalDate keeps only the calendar date, dropping time and offset, and toDate gives
        // midnight of that date in the default time zone; a malformed string makes Joda-Time throw
        // IllegalArgumentException.
        return DATE_FORMATTER.parseLocalDate(mActivityStartTime).toDate();
    }

    /**
     * @return activity end date
     */
    public Date getEndDate()
    {
        // Shifts the start date by the number of recorded days through
        // DateHelper.dateByAddingDays, so seven entries give the start date plus seven days.
        return DateHelper.dateByAddingDays(this.getStartDate(), numberOfDaysRecorded());
    }

    public static int convertDateToArrayPosition(final Date d)
    {
        // Type.getDailyProgress(Date, ...) reaches the Monday-first mapping through this method.
        return mapFromDayOfWeekToWebPresentationArray(d);
    }

    /**
     * Without an offset, the day comes from the last non-null muscle entry: for [1.0, null, 2.5,
     * null] the scan stops at index 2 and the start date is shifted by 2 days. If every entry is
     * null the loop ends with i = -1, a shift of -1 day.
     */
    public Long getLastBiaOffsetDateInMiliseconds() throws ParseException
    {
        Date startDate = getStartDate();
        Long rv;
        if (mLastBiaOffsetInSec == null)
        {
            int i;
            for (i = mMuscleDailyValues.length - 1; i >= 0; i--)
            {
                if (mMuscleDailyValues[i] != null)
                {
                    break;
                }
            }
            Date lastBiaDate = DateHelper.dateByAddingDays(startDate, i);
            rv = DateHelper.getTimeInMiliSeconds(lastBiaDate);
        } else
        {
            // With an offset, the start date and the offset in seconds go to
            // DateHelper.getTimeInMiliSeconds instead of a day shift.
            rv = DateHelper.getTimeInMiliSeconds(startDate, mLastBiaOffsetInSec);
        }
        return rv;
    }

    public static DateTimeFormatter getDateFormatter()
    {
        return DATE_FORMATTER;
    }

    /**
     * Calendar numbers days from Sunday = 1 to Saturday = 7, so the switch remaps them to a
     * Monday-first index: Sunday gives 6 and Monday 0. Calendar.getInstance uses the default time
     * zone, so the weekday is the one on the device.
     */
    public static int mapFromDayOfWeekToWebPresentationArray(final Date d)
    {
        int rv = 0;
        int dowField = 0;
        // Order of columns in web-presentation
        // MONTUEWEDTHUFRISATSUN
        // 0 1 2 3 4 5 6
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        dowField = calendar.get(java.util.Calendar.DAY_OF_WEEK);

        switch (dowField)
        {
        case java.util.Calendar.MONDAY:
            rv = 0;
            break;
        case java.util.Calendar.TUESDAY:
            rv = 1;
            break;
        case java.util.Calendar.WEDNESDAY:
            rv = 2;
            break;
        case java.util.Calendar.THURSDAY:
            rv = 3;
            break;
        case java.util.Calendar.FRIDAY:
            rv = 4;
            break;
        case java.util.Calendar.SATURDAY:
            rv = 5;
            break;
        case java.util.Calendar.SUNDAY:
            rv = 6;
            break;
        default:
            // Should not get here.
            break;
        }
        return rv;
    }

    /**
     * Each constant pairs a metric with its web service name; STEPS, CALORIES, DISTANCE and
     * DURATION read their series, while FAT, MUSCLE, WEIGHT and ACITVITIES_COUNT throw
     * UnsupportedOperationException from both methods.
     */
    public enum Type
    {
        STEPS("steps")
        {
            // Turns a missing day into 0; an index outside the array throws
            // ArrayIndexOutOfBoundsException.
            public Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout)
            {
                final Long progress = workout.getStepsDailyValues()[posInWebPresentationArray];
                return progress == null ? 0 : progress;
            }

            @Override
            public Long getProgressForPeriod(final WorkoutTracking workoutTracking, final int begIndex, final int endIndex)
            {
                // On [100, null, 50] the range 0 to 3 gives 150; an empty range such as 2 to 2
                // gives 0, and an endIndex past the array length throws.
                Long result = (long) 0;
                for (int i = begIndex; i < endIndex; i++)
                {
                    if (workoutTracking.getStepsDailyValues()[i] != null)
                    {
                        result += workoutTracking.getStepsDailyValues()[i];
                    }
                }

                return result;
            }

        },
        CALORIES("energy")
        {
            public Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout)
            {
                // Same null-to-zero read as STEPS, on the energy series.
                final Long progress = workout.getCaloriesDailyValues()[posInWebPresentationArray];
                return progress == null ? 0 : progress;
            }

            @Override
            public Long getProgressForPeriod(final WorkoutTracking workoutTracking, final int begIndex, final int endIndex)
            {
                Long result = (long) 0;
                for (int i = begIndex; i < endIndex; i++)
                {
                    if (workoutTracking.getCaloriesDailyValues()[i] != null)
                    {
                        result += workoutTracking.getCaloriesDailyValues()[i];
                    }
                }
                return result;
            }

        },
        DISTANCE("distance")
        {
            public Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout)
            {
                // Same read as STEPS, on the distance series.
                final Long progress = workout.getDistanceDailyValues()[posInWebPresentationArray];
                return progress == null ? 0 : progress;
            }

            @Override
            public Long getProgressForPeriod(final WorkoutTracking workoutTracking, final int begIndex, final int endIndex)
            {
                Long result = (long) 0;
                for (int i = begIndex; i < endIndex; i++)
                {
                    if (workoutTracking.getDistanceDailyValues()[i] != null)
                    {
                        result += workoutTracking.getDistanceDailyValues()[i];
                    }
                }
                return result;
            }

        },
        DURATION("duration")
        {
            public Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout)
            {
                // Same read as STEPS, on the active time series.
                final Long progress = workout.getDurationDailyValues()[posInWebPresentationArray];
                return progress == null ? 0 : progress;
            }

            @Override
            public Long getProgressForPeriod(final WorkoutTracking workoutTracking, final int begIndex, final int endIndex)
            {
                Long result = (long) 0;
                for (int i = begIndex; i < endIndex; i++)
                {
                    if (workoutTracking.getDurationDailyValues()[i] != null)
                    {
                        result += workoutTracking.getDurationDailyValues()[i];
                    }
                }
                return result;
            }

        },
        FAT("fat")
        {
            public Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout)
            {
                // No read is defined for the fat series, so both methods of this constant throw.
                throw new UnsupportedOperationException();
            }

            @Override
            public Long getProgressForPeriod(final WorkoutTracking workoutTracking, final int begIndex, final int endIndex)
            {
                throw new UnsupportedOperationException();
            }

        },
        MUSCLE("muscle")
        {
            public Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout)
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public Long getProgressForPeriod(final WorkoutTracking workoutTracking, final int begIndex, final int endIndex)
            {
                throw new UnsupportedOperationException();
            }

        },
        WEIGHT("weight")
        {
            public Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout)
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public Long getProgressForPeriod(final WorkoutTracking workoutTracking, final int begIndex, final int endIndex)
            {
                throw new UnsupportedOperationException();
            }

        },
        ACITVITIES_COUNT("activities")
        {
            public Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout)
            {
                // No series in this class backs this name, so both methods throw.
                throw new UnsupportedOperationException();
            }

            @Override
            public Long getProgressForPeriod(final WorkoutTracking workoutTracking, final int begIndex, final int endIndex)
            {
                throw new UnsupportedOperationException();
            }

        };

        private String mWebserviceName;

        private Type(final String webserviceName)
        {
            mWebserviceName = webserviceName;
        }

        public String getWebserviceName()
        {
            return mWebserviceName;
        }

        /**
         * Maps the date to its weekday position, Monday being 0, and reads that element, so a
         * Wednesday always reads index 2 whatever the start date is.
         */
        public Long getDailyProgress(final Date date, final WorkoutTracking workout)
        {
            final int posInWebPresentationArray = convertDateToArrayPosition(date);
            return getDailyProgress(posInWebPresentationArray, workout);
        }

        public abstract Long getDailyProgress(final int posInWebPresentationArray, final WorkoutTracking workout);

        /**
        * 
        * @param begIndex
        *            - inclusive
        * @param endIndex
        *            - exclusive
        * @return the sum of the non-null daily values in the range
        */
        public abstract Long getProgressForPeriod(final WorkoutTracking workout, final int begIndex, final int endIndex);
    }

    /**
     * Only pairs each period with its web service name; no dates are computed here.
     */
    public enum PeriodType
    {
        DAY("day"), WEEK("week"), MONTH("month"), YEAR("year"), ALL("all");

        private String mWebserviceName;

        private PeriodType(final String webserviceName)
        {
            mWebserviceName = webserviceName;
        }

        public String getWebserviceName()
        {
            return mWebserviceName;
        }
    }
}
