/*
 * Limits input to numbers in an optional range, with a null bound leaving that side open. Each
 * edit is applied to a copy of the text, parsed by the subclass, and then kept or dropped whole.
 */
package com.cymelia.docushare.android.helpers.filter;

import android.text.InputFilter;
import android.text.Spanned;

public abstract class BaseNumberRangeInputFilter<T extends Number & Comparable<T>> implements InputFilter {

	private final T min, max;
	
	public BaseNumberRangeInputFilter(T min, T max) {
		if (min != null && max != null && min.compareTo(max) > 0) {
			throw new IllegalArgumentException("min can not be greater than max");
		}
		this.min = min;
		this.max = max;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		// Builds the text the edit would produce; typing 5 after 1 gives 15.
		StringBuilder newValueBuffer = new StringBuilder();
		newValueBuffer.append(dest.subSequence(0, dstart));
		newValueBuffer.append(source.subSequence(start, end));
		newValueBuffer.append(dest.subSequence(dend, dest.length()));
		
		T input;
		try {
			input = parseNumber(newValueBuffer.toString());
		} catch (NumberFormatException nfe) { 
			// Unparseable text, such as an empty field or a lone minus sign, drops the edit.
			return ""; 
		}
		// Returning null accepts the edit unchanged. A value under a positive minimum is accepted
		// too, as more digits can still bring it into range: minimum 10, "1" on the way to "15".
		if (isInRange(input) || (min != null && min.compareTo(input) > 0 && input.doubleValue() >= 0))
			return null;
		
		// An empty replacement drops the edit; with max 100, typing 150 ends here.
		return "";
	}
	
	protected abstract T parseNumber(String s) throws NumberFormatException;
	
	private boolean isInRange(T input) {
		boolean ret = false;
		if (min == null && max == null) { ret = true; }
		else if (min != null && max == null) {
			ret = (min.compareTo(input) <= 0);
		}
		else if (min == null && max != null) {
			ret = (max.compareTo(input) >= 0);
		}
		else {
			ret = (min.compareTo(input) <= 0) && (max.compareTo(input) >= 0);
		}
		return ret;
	}

}
