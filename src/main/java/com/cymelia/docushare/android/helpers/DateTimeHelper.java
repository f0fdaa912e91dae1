package com.cymelia.docushare.android.helpers;

import android.content.Context;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * Class that takes care of formatting date and time according to the device's
 * date and time format settings.
 */
public class DateTimeHelper {

    /**
     * Formats the date using the device's date format.
     * @param context - Context to use
     * @param calendar - date to format
     * @return {@link String} representation of date passed as argument.
     */
    public static String formatDate(Context context, GregorianCalendar calendar) {
        // Uses the device's date format setting. The format's own time zone applies, not the
        // calendar's, because only the calendar's instant is passed on.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Formats the time using the device's time format.
     * @param context - Context to use
     * @param calendar - date to format
     * @return {@link String} representation of time passed as argument.
     */
    public static String formatTime(Context context, GregorianCalendar calendar) {
        // Follows the device's 12- or 24-hour setting. As with formatDate, only the calendar's
        // instant is used.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return timeFormat.format(calendar.getTime());
    }

    /**
     * Formats date and time, separated by a space.
     * @param context - Context to use
     * @param calendar - date to format
     * @return {@link String} representation of date/time passed as argument.
     */
    public static String formatDateTime(Context context, GregorianCalendar calendar) {
        // Both parts format the same instant through separate lookups.
        return formatDate(context, calendar) + " " + formatTime(context, calendar);
    }
}
