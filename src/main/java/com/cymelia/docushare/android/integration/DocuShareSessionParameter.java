/*
 * Holds the custom session-parameter key under which the app's User-Agent string is stored.
 */
package com.cymelia.docushare.android.integration;

public class DocuShareSessionParameter {

	/** String */
	public static final String USER_AGENT = "com.cymelia.docushare.android.user_agent";
}
