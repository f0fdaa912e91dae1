/*
 * Formats a byte count as a short, human-readable size string with Android's Formatter.
 */
package com.cymelia.docushare.android.function.filesize;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Implementation of FileSizeFunction interface that uses Android's
 * Formatter.formatShortFileSize method.
 *
 */
public class NormalFileSizeFunction implements FileSizeFunction {

    private Context context;

    public NormalFileSizeFunction(final Context context) {
        // Keeping only the application context means a passed Activity is not retained by this
        // object.
        this.context = context.getApplicationContext();
    }

    @Override
    public String apply(final Long input) {
        return Formatter.formatShortFileSize(this.context, input);
    }

}
