// Stand-in for the SmoothDateRangePicker library's com.leavjenn.smoothdaterangepicker.Utils.
package com.leavjenn.smoothdaterangepicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utils {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private Utils() {
    }

    /**
     * Whole calendar days from the start date to the end date, ignoring the time of day (and
     * daylight-saving shifts). Negative when the end lies before the start.
     */
    public static int daysBetween(Calendar start, Calendar end) {
        return (int) (epochDay(end) - epochDay(start));
    }

    private static long epochDay(Calendar date) {
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return Math.floorDiv(utc.getTimeInMillis(), MILLIS_PER_DAY);
    }
}
