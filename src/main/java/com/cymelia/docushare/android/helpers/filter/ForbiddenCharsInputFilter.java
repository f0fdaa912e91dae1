/*
 * An InputFilter: the framework passes filter each replacement text with its range, and a non-null
 * result takes the place of source[start, end). filter rebuilds that text without the forbidden
 * characters. For spanned input, copySpans moves every span onto the shorter text, using
 * keptBefore to count the characters that survive.
 */
package com.cymelia.docushare.android.helpers.filter;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Drops the forbidden characters from typed or pasted text and keeps the rest. For example, with
 * '/' forbidden, pasting "a/b" inserts "ab".
 */
public class ForbiddenCharsInputFilter implements InputFilter {

	/**
	 * Compared one by one for each character, so duplicates in the array change nothing.
	 */
	private final char[] forbiddenChars;

	/**
	 * The array is copied, so later changes to the caller's array do not affect the filter.
	 */
	public ForbiddenCharsInputFilter(char[] forbiddenChars) {
		this.forbiddenChars = forbiddenChars.clone();
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// Sized for the case where nothing is removed.
		StringBuilder filtered = new StringBuilder(end - start);
		boolean changed = false;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (isForbidden(c)) {
				changed = true;
			} else {
				filtered.append(c);
			}
		}

		// Returning null accepts the edit unchanged.
		if (!changed) {
			return null;
		}

		// Spans such as the IME's composing span are carried over to the characters that remain.
		if (source instanceof Spanned) {
			SpannableString spannable = new SpannableString(filtered);
			copySpans((Spanned) source, start, end, spannable);
			return spannable;
		}
		return filtered;
	}

	private boolean isForbidden(char c) {
		for (char forbidden : forbiddenChars) {
			if (forbidden == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies each span of source[start, end) onto the characters it still covers in the filtered
	 * text.
	 */
	private void copySpans(Spanned source, int start, int end, SpannableString target) {
		Object[] spans = source.getSpans(start, end, Object.class);
		for (Object span : spans) {
			// The span is clipped to [start, end) first, since getSpans also returns spans that
			// only overlap that range.
			int spanStart = Math.max(source.getSpanStart(span), start);
			int spanEnd = Math.min(source.getSpanEnd(span), end);
			// Positions are mapped by counting the kept characters before them. With '/' forbidden
			// and source "a/bc" from 0, a span over [1, 3) maps to [1, 2), which covers the "b" in
			// "abc".
			int targetStart = keptBefore(source, start, spanStart);
			int targetEnd = keptBefore(source, start, spanEnd);
			// A span left empty is dropped; empty exclusive spans are not allowed.
			if (targetStart < targetEnd) {
				target.setSpan(span, targetStart, targetEnd, source.getSpanFlags(span));
			}
		}
	}

	/**
	 * Number of characters in source[start, position) that are not forbidden.
	 */
	private int keptBefore(CharSequence source, int start, int position) {
		int kept = 0;
		for (int i = start; i < position; i++) {
			if (!isForbidden(source.charAt(i))) {
				kept++;
			}
		}
		return kept;
	}

}
