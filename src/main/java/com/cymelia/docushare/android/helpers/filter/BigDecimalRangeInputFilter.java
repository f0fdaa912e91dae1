/*
 * Parses the full proposed text with BigDecimal, so decimal input such as 2.5 or 1e3 is accepted.
 */
package com.cymelia.docushare.android.helpers.filter;

import java.math.BigDecimal;

public class BigDecimalRangeInputFilter extends BaseNumberRangeInputFilter<BigDecimal> {

	public BigDecimalRangeInputFilter(BigDecimal min, BigDecimal max) {
		super(min, max);
	}

	@Override
	protected BigDecimal parseNumber(String s) throws NumberFormatException {
		return new BigDecimal(s);
	}

}
