/*
 * Hands ten characters, among them slash, colon, question mark and pipe, to
 * ForbiddenCharsInputFilter.
 */
package com.cymelia.docushare.android.helpers.filter;

public class DocumentTitleInputFilter extends ForbiddenCharsInputFilter {
	
	// Characters not allowed in document titles
	private static final char[] FORBIDDEN_CHARS = { '/', ':', '"', '?', '#', '*', '\\', '|', '<', '>' };
	
	public DocumentTitleInputFilter() {
		super(FORBIDDEN_CHARS);
	}

}
