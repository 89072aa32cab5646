/*
 * Keeps a list of WorkoutTracking entries and finds the first one whose start-to-end interval
 * contains a given day, then passes daily and weekly progress for a Type to it. Weekly progress is
 * summed within the tracking that covers the date when the configured week start falls on or
 * before today's index. Otherwise it adds today's tracking from index 0 and the tracking found
 * seven days earlier from the week-start index up to 7. The list is held by reference, so
 * getWorkoutTrackings, clear and add all act on the same list.
 */
package com.obsatro.mysports.web.model;

import com.obsatro.util.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.joda.time.Interval;

public class WorkoutTrackingCollection {
    private ArrayList<WorkoutTracking> mWorkoutTrackings;

    public WorkoutTrackingCollection(ArrayList<WorkoutTracking> workoutTrackings) {
        mWorkoutTrackings = workoutTrackings;
    }

    public WorkoutTrackingCollection() {
        mWorkoutTrackings = new ArrayList<>();
    }

    public ArrayList<WorkoutTracking> getWorkoutTrackings() {
        return mWorkoutTrackings;
    }

    public void setWorkoutTrackings(ArrayList<WorkoutTracking> workoutTrackings) {
        mWorkoutTrackings = workoutTrackings;
    }
    
    public void clear() {
    	mWorkoutTrackings.clear();
    }
    
    public void add(WorkoutTracking tracking) {
    	mWorkoutTrackings.add(tracking);
    }

    public WorkoutTracking getTracking(Date date) {
        // Truncating to the start of the day makes any time within a day find the same tracking.
        // Joda intervals include their start and exclude their end, so a day equal to a tracking's
        // end date is not matched by that tracking.
        date = DateHelper.truncateToDate(date);

        Iterator<WorkoutTracking> iterator = mWorkoutTrackings.iterator();
        WorkoutTracking tracking;
        while (iterator.hasNext()) {
            tracking = iterator.next();
            Interval interval = new Interval(tracking.getStartDate().getTime(), tracking.getEndDate().getTime());
            if (interval.contains(date.getTime())) {
                return tracking;
            }
        }

        // Null when no tracking covers the day, and both progress methods pass that null on.
        return null;
    }

    public Long getDailyProgress(WorkoutTracking.Type type, Date date) {
        WorkoutTracking workoutTracking = getTracking(date);
        return workoutTracking == null ? null : type.getDailyProgress(date, workoutTracking);
    }

    public Long getWeeklyProgress(WorkoutTracking.Type type, Date date, String startDayOfWeek) {
        WorkoutTracking workoutTracking = getTracking(date);
        if (workoutTracking == null)
            return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -7);

        Date dateBefore7Days = cal.getTime();

        Long result;
        // Example: week start "wednesday" gives 2. If today's index is 1, the week began in the
        // previous tracking, so the current tracking is summed over 0 to 2 and the one from seven
        // days ago over 2 to 7.
        if (isWeeklyProgressInOneWebserviceWeek(date, startDayOfWeek)) {
          result = type.getProgressForPeriod(workoutTracking, getStartDayOfWeekAsInt(startDayOfWeek), WorkoutTracking
            .mapFromDayOfWeekToWebPresentationArray(date) + 1);
        } else {
          // get progress for current 'workoutTracking'
          result = type.getProgressForPeriod(workoutTracking, 0, WorkoutTracking.mapFromDayOfWeekToWebPresentationArray(date) + 1);
          // get progress for WorkoutTracking of 7 days ago
          WorkoutTracking workoutTracking7DaysAgo = getTracking(dateBefore7Days);
          if (workoutTracking7DaysAgo != null) {
              result += type.getProgressForPeriod(workoutTracking7DaysAgo, getStartDayOfWeekAsInt(startDayOfWeek), 7);
          }
        }

        return result;
    }

    /**
     * Checks if current day and 7 days ago days are in one WebserviceWeek
     *
     * @param date
     *            : current date
     * @param startDayOfWeek
     *            : First day of week in web service
     * @return true if current day and 7 days ago days are in one WebserviceWeek
     */
    private static boolean isWeeklyProgressInOneWebserviceWeek(Date date, String startDayOfWeek) {
        return WorkoutTracking.mapFromDayOfWeekToWebPresentationArray(date) >= getStartDayOfWeekAsInt(startDayOfWeek);
    }

    /**
     * Matches DayOfWeeks names case-insensitively and returns the ordinal; an unknown name yields
     * 0, the same as MONDAY.
     */
    public static int getStartDayOfWeekAsInt(String dayOfWeek) {
        int result = 0;
        for (DayOfWeeks day : DayOfWeeks.values()) {
        	if (dayOfWeek.equalsIgnoreCase(day.name())) {
        		result = day.ordinal(); 
        	}
        }
        return result;
    }

    public enum DayOfWeeks {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }
}
