/*
 * Renders a date as year-month-day, an underscore, then hour-minute-second on a 24-hour clock.
 * Every separator is a hyphen or underscore, so the result has no colons or spaces.
 */
package com.cymelia.docushare.android.function.time;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaTitleDateFormatFunction implements DateFormatFunction {

    @SuppressLint("SimpleDateFormat")
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    @Override
    public String apply(final Date date) {
        return dateFormat.format(date);
    }

}
