/*
 * Renders a date relative to now. Times within the last minute show a "just now" string resource;
 * older times use Android's relative span text, such as "5 minutes ago".
 */
package com.cymelia.docushare.android.function.time;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.R;

import java.util.Date;

public class RelativeDateFormatFunction implements DateFormatFunction {

    private final Context context;

    public RelativeDateFormatFunction(final Context context) {
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
    }

    private static final long JUST_NOW_FRAME = DateUtils.MINUTE_IN_MILLIS;

    @Override
    public String apply(final Date date) {
        long timeMillis = date.getTime();
        long currentTimeMillis = System.currentTimeMillis();
        if (timeMillis > currentTimeMillis) {
            // to avoid "in N minutes" when time of file modification is suddenly after current time
            timeMillis = currentTimeMillis;
        }
        // Example: a time 30 seconds ago gives a delta of 30000 ms, which is under the 60000 ms
        // frame, so "just now" is shown. A future time is clamped above, giving a delta of 0.
        final long delta = Math.abs(currentTimeMillis - timeMillis);
        if (delta < JUST_NOW_FRAME) {
            return context.getString(R.string.relative_date_just_now);
        } else {
            // A minimum resolution of 0 lets the span text use the finest unit that fits the
            // delta.
            return DateUtils.getRelativeTimeSpanString(timeMillis, currentTimeMillis, 0).toString();
        }
    }

}
