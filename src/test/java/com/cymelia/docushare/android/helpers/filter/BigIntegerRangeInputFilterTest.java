/*
 * Checks the digit-by-digit behaviour of BigIntegerRangeInputFilter on a real EditText with a
 * range of 10 to 100.
 */
package com.cymelia.docushare.android.helpers.filter;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BigIntegerRangeInputFilterTest {

    @Test
    public void aNumberIsTypedDigitByDigitUpToItsMinimumButNotPastItsMaximum() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] {new BigIntegerRangeInputFilter(BigInteger.TEN, BigInteger.valueOf(100))});
        // 1 is below the minimum yet accepted, since more digits can still reach it. 15 fits, but
        // 150 passes 100, so the 0 is dropped.
        field.append("1");
        field.append("5");
        assertEquals("15", field.getText().toString());
        field.append("0");
        assertEquals("15", field.getText().toString());
    }
}
