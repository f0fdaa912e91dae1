/*
 * Formats a date as a two-digit day, an abbreviated month name and a four-digit year, using the
 * default locale and time zone.
 */
package com.cymelia.docushare.android.function.time;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CanonicalDateFormatFunction implements DateFormatFunction {
    @SuppressLint("SimpleDateFormat")
    private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    @Override
    public String apply(final Date date) {
        return dateFormat.format(date);
    }
}
