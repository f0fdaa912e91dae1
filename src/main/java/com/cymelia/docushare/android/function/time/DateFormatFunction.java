/*
 * Common type for functions that render a Date as display text.
 */
package com.cymelia.docushare.android.function.time;

import com.google.common.base.Function;

import java.util.Date;

public interface DateFormatFunction extends Function<Date, String> {
}
