/*
 * Chooses relative or canonical date text on each call by asking the preferences every time. A
 * settings change therefore takes effect without rebuilding this object.
 */
package com.cymelia.docushare.android.function.time;

import android.content.Context;

import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import java.util.Date;

public class SettingsAwareDateFormatFunction implements DateFormatFunction {

    private final ApplicationPreferences prefs;
    private final DateFormatFunction canonical = new CanonicalDateFormatFunction();
    private final DateFormatFunction relative;

    public SettingsAwareDateFormatFunction(final Context context) {
        this.relative = new RelativeDateFormatFunction(context);
        this.prefs = new ApplicationPreferences(context);
    }

    @Override
    public String apply(final Date date) {
        return (prefs.getUseRelativeDates() ? relative : canonical).apply(date);
    }

}
