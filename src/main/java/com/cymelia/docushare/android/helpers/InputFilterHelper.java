package com.cymelia.docushare.android.helpers;

import android.text.InputFilter;
import android.widget.EditText;

import com.cymelia.docushare.android.helpers.filter.BigDecimalRangeInputFilter;
import com.cymelia.docushare.android.helpers.filter.BigIntegerRangeInputFilter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

public class InputFilterHelper {

    /**
     * This method sets given filter to edit text.
     *
     * @param editText edit text to set filter.
     */
    public static void addFilter(EditText editText, InputFilter filter) {
        // The filter is skipped if an existing one is equal to it. A new instance counts as a
        // duplicate only if its class defines equals. Otherwise it goes last, and the earlier
        // order is kept.
        InputFilter[] oldFilters = editText.getFilters();

        for (InputFilter oldFilter : oldFilters) {
            if (oldFilter.equals(filter)) {
                return;
            }
        }

        InputFilter[] newFilters = Arrays.copyOf(oldFilters, oldFilters.length + 1);
        newFilters[oldFilters.length] = filter;
        editText.setFilters(newFilters);
    }

    /**
     * This method sets filter which limits max string length to given value.
     *
     * @param editText edit text to apply filter.
     * @param maxLegth upper bound for length of the string.
     */
    public static void setMaxTextLengh(EditText editText, BigInteger maxLegth) {
        if (maxLegth != null) {
            // intValue keeps the low 32 bits, so values beyond int range wrap and may turn
            // negative.
            addFilter(editText, new InputFilter.LengthFilter(maxLegth.intValue()));
        }
    }

    /**
     * This method configures filter which limits input to value between min and max to the
     * given edit text instance.
     *
     * @param editText edit text to apply filter.
     * @param min      lower bound.
     * @param max      upper bound.
     */
    public static void setMinMaxValue(EditText editText, BigInteger min, BigInteger max) {
        // A filter is added when at least one bound is given; with both null the field is
        // unchanged.
        if (min != null || max != null) {
            addFilter(editText, new BigIntegerRangeInputFilter(min, max));
        }
    }

    /**
     * This method configures filter which limits input to value between min and max to the
     * given edit text instance.
     *
     * @param editText edit text to apply filter.
     * @param min      lower bound.
     * @param max      upper bound.
     */
    public static void setMinMaxValue(EditText editText, BigDecimal min, BigDecimal max) {
        // Same rule as the integer overload: added only if a bound is non-null.
        if (min != null || max != null) {
            addFilter(editText, new BigDecimalRangeInputFilter(min, max));
        }
    }
}
