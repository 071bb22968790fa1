/*
 * Formats millisecond durations as clock text and counts whole calendar days between two Calendar
 * values. getDaysDiff orders the pair so doGetDaysDiff always walks forward from the earlier one.
 * doGetDaysDiff first estimates the count from the millisecond gap, then steps a copy one day at a
 * time until calendarsPointToTheSameDay matches. That same-day test is used both for the early
 * zero result and for the correction loop.
 */
package com.telvovia.voipclient.common.utils;

import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * DateTime utilities
 */
public class DateTimeUtils
{

    public static String getDuration(long milliseconds, boolean alwaysDispalyHours)
    {
        // Delegates with no leading minus sign.
        return getDuration(milliseconds, alwaysDispalyHours, false);
    }

    public static String getDuration(long milliseconds, boolean alwaysDispalyHours, boolean addMinus)
    {
        final StringBuffer duration = new StringBuffer(10);
        // Example: 3,725,000 ms gives hours 1, minutes 2, seconds 5; leftover milliseconds are
        // truncated.
        final int hours = (int)(milliseconds / (60 * 60 * 1000));
        final int minutes = (int)(milliseconds % (60 * 60 * 1000)) / (60 * 1000);
        final int seconds = (int)(milliseconds % (60 * 60 * 1000) % (60 * 1000)) / 1000;
        // The sign comes only from this flag; the numbers are never negated.
        if(addMinus)
        {
            duration.append("-");
        }
        // Hours appear when forced or non-zero, so 125,000 ms gives "02:05" but "00:02:05" when
        // forced.
        if(alwaysDispalyHours || (hours > 0))
        {
            duration.append(String.format("%02d", hours)).append(":").append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));
        }
        else
        {
            duration.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));
        }
        return duration.toString();
    }

    public static long getDaysDiff(final Calendar calendar1, final Calendar calendar2)
    {
        if(calendarsPointToTheSameDay(calendar1, calendar2))
        {
            return 0;
        }
        // Equal days were handled above, so here calendar1 is later; swapping and negating gives a
        // negative count.
        if(calendar1.before(calendar2) == false)
        {
            return -doGetDaysDiff(calendar2, calendar1);
        }
        return doGetDaysDiff(calendar1, calendar2);
    }

    private static long doGetDaysDiff(final Calendar calendar, final Calendar target)
    {
        long daysDiff = 0;
        if(!calendarsPointToTheSameDay(calendar, target) && !calendar.after(target))
        {
            // The copy is moved by add(), leaving the caller's calendar untouched.
            Calendar calendarCopy = (Calendar)calendar.clone();
            final long timeMs = calendarCopy.getTimeInMillis();
            final long targetTimeMs = target.getTimeInMillis();
            // Integer division only estimates; time of day can leave it one short. Example: Jan 1
            // 23:00 to Jan 2 01:00 is 2 hours, estimate 0, and the loop then steps +1 to give 1.
            daysDiff = (targetTimeMs - timeMs) / DateUtils.DAY_IN_MILLIS;
            // Calendar.add takes an int, so a larger count is applied in Integer.MAX_VALUE chunks.
            while(daysDiff > Integer.MAX_VALUE)
            {
                calendarCopy.add(Calendar.DAY_OF_MONTH, Integer.MAX_VALUE);
                daysDiff -= Integer.MAX_VALUE;
            }
            calendarCopy.add(Calendar.DAY_OF_MONTH, (int)daysDiff);
            // Steps forward if the estimate undershot the target day, backward if it overshot.
            int step = (calendarCopy.before(target)) ? (1) : (-1);
            while(calendarsPointToTheSameDay(calendarCopy, target) == false)
            {
                calendarCopy.add(Calendar.DAY_OF_MONTH, step);
                daysDiff += step;
            }
        }
        return daysDiff;
    }

    /**
     * Compares year, month and day-of-month, each in its calendar's own time zone, ignoring time
     * of day.
     */
    private static boolean calendarsPointToTheSameDay(final Calendar calendar1, final Calendar calendar2)
    {
        if(calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR))
        {
            if(calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH))
            {
                if(calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
