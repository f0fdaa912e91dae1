/*
 * Parses the full text with BigInteger, so typing a decimal point makes it unparseable and drops
 * the edit.
 */
package com.cymelia.docushare.android.helpers.filter;

import java.math.BigInteger;

public class BigIntegerRangeInputFilter extends BaseNumberRangeInputFilter<BigInteger> {

	public BigIntegerRangeInputFilter(BigInteger min, BigInteger max) {
		super(min, max);
	}

	@Override
	protected BigInteger parseNumber(String s) throws NumberFormatException {
		return new BigInteger(s);
	}

}
