package com.obsatro.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date arithmetic in the device's time zone. Methods that take two dates measure from the first
 * to the second, so a later second date gives a positive result.
 */
public final class DateHelper {

    private static final String TODAY_FORMAT = "yyyy-MM-dd";

    private DateHelper() {
    }

    public static Date dateByAddingDays(final Date date, final int days) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date dateByAddingSeconds(final Date date, final int seconds) {
        return new Date(date.getTime() + TimeUnit.SECONDS.toMillis(seconds));
    }

    /**
     * Midnight at the start of the day of the given date.
     */
    public static Date truncateToDate(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date firstDayOfMonth(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncateToDate(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date firstDayOfYear(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncateToDate(date));
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /**
     * @param weekStartsOnSunday true for weeks from Sunday, false for weeks from Monday
     */
    public static Date firstDayOfWeek(final Date date, final boolean weekStartsOnSunday) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncateToDate(date));
        final int firstDay = weekStartsOnSunday ? Calendar.SUNDAY : Calendar.MONDAY;
        final int daysBack = (calendar.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysBack);
        return calendar.getTime();
    }

    /**
     * Whole calendar months from the first date's month to the second date's month.
     */
    public static int getMonthDifference(final Date from, final Date to) {
        final Calendar start = Calendar.getInstance();
        start.setTime(from);
        final Calendar end = Calendar.getInstance();
        end.setTime(to);
        return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
    }

    public static int getSecondsBetweenDates(final Date from, final Date to) {
        return (int) TimeUnit.MILLISECONDS.toSeconds(to.getTime() - from.getTime());
    }

    /**
     * Whole days from the first date to the second; dates at midnight give calendar days.
     */
    public static int getTimeDifferenceInDays(final Date from, final Date to) {
        return Math.round((to.getTime() - from.getTime()) / (float) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Seconds from now to the date: negative for a date in the past.
     */
    public static long timeIntervalSinceNow(final Date date) {
        return TimeUnit.MILLISECONDS.toSeconds(date.getTime() - System.currentTimeMillis());
    }

    public static Long getTimeInMiliSeconds(final Date date) {
        return date.getTime();
    }

    public static Long getTimeInMiliSeconds(final Date date, final Long offsetInSeconds) {
        return date.getTime() + TimeUnit.SECONDS.toMillis(offsetInSeconds);
    }

    public static int getCurrentSystemTimeInSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    public static String getFormatedTodaysDate() {
        return new SimpleDateFormat(TODAY_FORMAT, Locale.US).format(new Date());
    }
}
