/*
 * Turns schedule strings into LaunchData.TimeRange values and moves times between repeating
 * periods. The parsers write into a caller-supplied Calendar and signal failure by setting its
 * time to -1, which callers check after each parseTime or parseDateTime call. Daily, weekly and
 * monthly ranges are built from millisecond 0, so only their time of day, weekday or day of month
 * carries meaning; single ranges are absolute. formatTime, formatNextTime and toModeString share
 * one static Calendar and refuse to run off the main thread; they use mode codes 2 day, 3 week, 4
 * month and 5 year.
 */
package com.dorsazo.base.util;

import android.text.TextUtils;

import ashy.earl.common.util.L;

import com.dorsazo.base.data.LaunchData;

import java.util.Calendar;
import java.util.Locale;

public class CalenderUtil {

    private static final String TAG = "TimeUtils";
    /**
     * Shared by formatTime, formatNextTime and toModeString; each resets it from a timestamp
     * first, and the main-thread checks keep calls from overlapping.
     */
    private static Calendar mCalendar = Calendar.getInstance();

    /**
     * Reads "HH:mm" starting at begin, taking the hour from two characters and the minute from the
     * two after an unchecked separator; for "08:30~17:45" begin 6 yields 17 and 45. Hour 24 passes
     * the range check. Only hour and minute change, so callers reset the calendar first.
     */
    public static void parseTime(String strTime, int begin, Calendar calendar) {
        try {
            int hour = Integer.valueOf(strTime.substring(begin, begin + 2));
            int min = Integer.valueOf(strTime.substring(begin + 3, begin + 5));
            if (hour < 0 || hour > 24 || min < 0 || min > 59) {
                calendar.setTimeInMillis(-1);
                L.e("launch", "%s~ parseTime error, time:%s, hour:%d, minute:%d", TAG,
                        strTime, hour, min);
                return;
            }
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
        } catch (NumberFormatException e) {
            calendar.setTimeInMillis(-1);
            L.e("launch", e, "%s~ parseTime error, time:%s", TAG, strTime);
        }
    }

    public static LaunchData.TimeRange parseDayRange(String strRange, Calendar calendar) {
        // Expects exactly "HH:mm~HH:mm", eleven characters, which also keeps parseTime's
        // substrings in bounds.
        if (TextUtils.isEmpty(strRange) || strRange.length() != 11) {
            L.e("launch", "%s~ parseDayRange error, time:%s", TAG, strRange);
            return null;
        }
        // Starting from millisecond 0 leaves only the hour and minute meaningful; start is not
        // required to precede end.
        calendar.setTimeInMillis(0);
        parseTime(strRange, 0, calendar);
        long start = calendar.getTimeInMillis();
        calendar.setTimeInMillis(0);
        parseTime(strRange, 6, calendar);
        long end = calendar.getTimeInMillis();
        if (start == -1 || end == -1) {
            L.e("launch", "%s~ parseDayRange error, time:%s", TAG, strRange);
            return null;
        }
        return new LaunchData.TimeRange(start, end, false);
    }

    /**
     * Accepts "d|HH:mm~HH:mm" or "d|full_day", where d is used as a Calendar DAY_OF_WEEK value
     * without a range check, so "2|09:00~18:00" gives Calendar.MONDAY from 09:00 to 18:00.
     */
    public static LaunchData.TimeRange parseWeekRange(String weekRange, Calendar calendar) {
        if (TextUtils.isEmpty(weekRange)) {
            L.e("launch", "%s~ parseWeekRange error, time:%s", TAG, weekRange);
            return null;
        }
        int indexBar = weekRange.indexOf("|");
        if (indexBar == -1) {
            L.e("launch", "%s~ parseWeekRange error no | found, time:%s", TAG, weekRange);
            return null;
        }
        String strLeft = weekRange.substring(0, indexBar);
        String strRight = weekRange.substring(indexBar + 1);
        int weekDay = 0;
        try {
            weekDay = Integer.valueOf(strLeft);
        } catch (NumberFormatException e) {
            L.e("launch", e, "%s~ parseWeekRange error, time:%s, left:%s", TAG, weekRange, strLeft);
            return null;
        }
        boolean fullDay = false;
        // full_day becomes midnight to midnight, so start equals end and the flag carries the
        // meaning.
        if (strRight.equals("full_day")) {
            fullDay = true;
            strRight = "00:00~00:00";
        }
        if (strRight.length() == 11) {
            calendar.setTimeInMillis(0);
            parseTime(strRight, 0, calendar);
            // A bad start or end time makes the whole range null.
            if (calendar.getTimeInMillis() == -1) {
                return null;
            }
            calendar.set(Calendar.DAY_OF_WEEK, weekDay);
            long start = calendar.getTimeInMillis();
            calendar.setTimeInMillis(0);
            parseTime(strRight, 6, calendar);
            if (calendar.getTimeInMillis() == -1) {
                return null;
            }
            calendar.set(Calendar.DAY_OF_WEEK, weekDay);
            long end = calendar.getTimeInMillis();
            return new LaunchData.TimeRange(start, end, fullDay);
        }
        L.e("launch", "%s~ parseWeekRange error, time:%s", TAG, weekRange);
        return null;
    }

    /**
     * Same shape as parseWeekRange with d a day of month from 1 to 31; unlike the weekly parser it
     * returns null without logging.
     */
    public static LaunchData.TimeRange parseMonthRange(String state, Calendar calendar) {
        if (TextUtils.isEmpty(state)) {
            return null;
        }
        int indexBar = state.indexOf("|");
        if (indexBar == -1) {
            return null;
        }
        String strLeft = state.substring(0, indexBar);
        String strRight = state.substring(indexBar + 1);
        int monthDay = 0;
        try {
            monthDay = Integer.valueOf(strLeft);
            if (monthDay < 1 || monthDay > 31) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        boolean fullDay = false;
        if (strRight.equals("full_day")) {
            fullDay = true;
            strRight = "00:00~00:00";
        }
        if (strRight.length() == 11) {
            calendar.setTimeInMillis(0);
            parseTime(strRight, 0, calendar);
            if (calendar.getTimeInMillis() == -1) {
                return null;
            }
            calendar.set(Calendar.DAY_OF_MONTH, monthDay);
            long start = calendar.getTimeInMillis();
            calendar.setTimeInMillis(0);
            parseTime(strRight, 6, calendar);
            if (calendar.getTimeInMillis() == -1) {
                return null;
            }
            calendar.set(Calendar.DAY_OF_MONTH, monthDay);
            long end = calendar.getTimeInMillis();
            return new LaunchData.TimeRange(start, end, fullDay);
        }
        return null;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm" twice joined by one character, 33 in all, with the end starting
     * at index 17; separator characters are not checked.
     */
    public static LaunchData.TimeRange parseSingleRange(String state, Calendar calendar) {
        if (state == null || state.length() != 33) {
            return null;
        }
        try {
            parseDateTime(state, 0, calendar);
            long start = calendar.getTimeInMillis();
            parseDateTime(state, 17, calendar);
            long end = calendar.getTimeInMillis();
            if (start != -1 && end != -1) {
                return new LaunchData.TimeRange(start, end, false);
            }
        } catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Validates month 1-12, hour 0-23 and minute 0-59 before touching the date, then checks the
     * day against the real length of that month.
     */
    private static void parseDateTime(String strTime, int begin, Calendar calendar) {
        try {
            int year = Integer.valueOf(strTime.substring(begin, begin + 4));
            int month = Integer.valueOf(strTime.substring(begin + 5, begin + 7));
            int day = Integer.valueOf(strTime.substring(begin + 8, begin + 10));
            int hour = Integer.valueOf(strTime.substring(begin + 11, begin + 13));
            int min = Integer.valueOf(strTime.substring(begin + 14, begin + 16));
            if (month < 1 || month > 12 || hour < 0 || hour > 23 || min < 0 || min > 59) {
                calendar.setTimeInMillis(-1);
                return;
            }
            // Setting day 1 first makes getActualMaximum report the target month's length, 29 for
            // February of a leap year, so day 30 is rejected.
            calendar.set(year, month - 1, 1);
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (day < 1 || day > maxDay) {
                calendar.setTimeInMillis(-1);
                return;
            }
            calendar.set(year, month - 1, day, hour, min, 0);
        } catch (NumberFormatException e) {
            calendar.setTimeInMillis(-1);
        }
    }

    /**
     * Projects the position of start within its period onto the period containing stamp: day keeps
     * stamp's date with start's time, week moves to start's weekday in stamp's week, month to
     * start's day in stamp's month, year to start's month and day in stamp's year. isStart drops
     * the time to midnight for week and month only. Mode 1 returns 0; any other unknown mode
     * returns start with milliseconds cleared.
     */
    public static long formatTime(long start, boolean isStart, int mode, long stamp) {
        ashy.earl.common.util.Util.throwIfNotMainThread();
        mCalendar.setTimeInMillis(stamp);
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int weekOfYear = mCalendar.get(Calendar.WEEK_OF_YEAR);
        int day = mCalendar.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int min = mCalendar.get(Calendar.MINUTE);
        int sec = mCalendar.get(Calendar.SECOND);
        mCalendar.setTimeInMillis(start);
        int startMonth = mCalendar.get(Calendar.MONTH);
        int startWeekOfYear = mCalendar.get(Calendar.WEEK_OF_YEAR);
        int startDay = mCalendar.get(Calendar.DAY_OF_WEEK);
        int startDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
        int startHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int startMin = mCalendar.get(Calendar.MINUTE);
        int startSec = mCalendar.get(Calendar.SECOND);
        switch (mode) {
            case 1:
                return 0L;
            case 2: // day
                mCalendar.set(year, month, dayOfMonth, startHour, startMin, startSec);
                break;
            case 3: // week
                // Only the date fields change here, so the time of day still comes from start.
                mCalendar.set(year, month, dayOfMonth);
                int firstDay = mCalendar.getFirstDayOfWeek();
                // Shifts by the difference of each weekday's offset from the first day of the
                // week: with Monday first, stamp Thursday and start Tuesday gives 1 - 3 = -2 days.
                mCalendar.add(Calendar.DAY_OF_MONTH,
                        (startDay - firstDay + 7) % 7 - (day - firstDay + 7) % 7);
                long total = mCalendar.getTimeInMillis();
                if (isStart) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mCalendar.set(Calendar.MINUTE, 0);
                    mCalendar.set(Calendar.SECOND, 0);
                }
                // The weekday is set last, so it resolves within the stamp's week.
                mCalendar.set(Calendar.DAY_OF_WEEK, startDay);
                break;
            case 4: // month
                int monthMax = mCalendar.getMaximum(Calendar.DAY_OF_MONTH);
                if (isStart) {
                    mCalendar.set(year, month, startDayOfMonth, 0, 0, 0);
                } else {
                    mCalendar.set(year, month, startDayOfMonth, startHour, startMin, startSec);
                }
                // Days 29-31 may not exist in stamp's month; the lenient calendar then overflows
                // into the next month, so the loop steps forward a month at a time until the day
                // fits, e.g. start day 31 in April moves to May 31.
                if (startDayOfMonth > 28) {
                    int delta = 0;
                    while (mCalendar.get(Calendar.DAY_OF_MONTH) != startDayOfMonth) {
                        delta++;
                        if (isStart) {
                            mCalendar.set(year, month + delta, startDayOfMonth, 0, 0, 0);
                        } else {
                            mCalendar.set(year, month + delta, startDayOfMonth, startHour, startMin,
                                    startSec);
                        }
                    }
                }
                break;
            case 5: // year
                // The year mode keeps start's full time regardless of isStart.
                mCalendar.set(year, startMonth, startDayOfMonth, startHour, startMin, startSec);
                break;
        }
        // Milliseconds are cleared in every mode that reaches here, including those that copy
        // start's fields.
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTimeInMillis();
    }

    /**
     * Advances timestamp by one period of the given mode; other modes return it unchanged.
     * Calendar.add clamps a missing day, so a month step from the 31st lands on the last day of a
     * 30-day month.
     */
    public static long formatNextTime(long timestamp, int mode) {
        ashy.earl.common.util.Util.throwIfNotMainThread();
        mCalendar.setTimeInMillis(timestamp);
        switch (mode) {
            case 2: // day
                mCalendar.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case 3: // week
                mCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case 4: // month
                mCalendar.add(Calendar.MONTH, 1);
                break;
            case 5: // year
                mCalendar.add(Calendar.YEAR, 1);
                break;
        }
        return mCalendar.getTimeInMillis();
    }

    /**
     * Formats time by mode: 1 and 2 time of day, 3 weekday and time, 4 day of month and time, 5
     * month/day and time, 6 full date with milliseconds; other modes give an empty string.
     */
    public static String toModeString(long time, int mode) {
        ashy.earl.common.util.Util.throwIfNotMainThread();
        mCalendar.setTimeInMillis(time);
        switch (mode) {
            case 1:
                return String.format(Locale.CHINA, "%02d:%02d:%02d",
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE),
                        mCalendar.get(Calendar.SECOND));
            case 2:
                return String.format(Locale.CHINA, "%02d:%02d:%02d",
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE),
                        mCalendar.get(Calendar.SECOND));
            case 3: // week
                // (DAY_OF_WEEK + 6) % 7 numbers Sunday 0, Monday 1 through Saturday 6.
                return String.format(Locale.CHINA, "%02d- %02d:%02d:%02d",
                        (mCalendar.get(Calendar.DAY_OF_WEEK) + 6) % 7,
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE),
                        mCalendar.get(Calendar.SECOND));
            case 4: // month
                return String.format(Locale.CHINA, "%02d- %02d:%02d:%02d",
                        mCalendar.get(Calendar.DAY_OF_MONTH),
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE),
                        mCalendar.get(Calendar.SECOND));
            case 5: // year
                return String.format(Locale.CHINA, "%02d/%02d- %02d:%02d:%02d",
                        mCalendar.get(Calendar.MONTH) + 1,
                        mCalendar.get(Calendar.DAY_OF_MONTH),
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE),
                        mCalendar.get(Calendar.SECOND));
            case 6:
                return String.format(Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d.%03d",
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH) + 1,
                        mCalendar.get(Calendar.DAY_OF_MONTH),
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE),
                        mCalendar.get(Calendar.SECOND),
                        mCalendar.get(Calendar.MILLISECOND));
        }
        return "";
    }

    /**
     * Uses its own Calendar, so unlike the mode methods it can run on any thread; output matches
     * toModeString mode 6.
     */
    public static String toString(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return String.format(Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d.%03d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));
    }


}
