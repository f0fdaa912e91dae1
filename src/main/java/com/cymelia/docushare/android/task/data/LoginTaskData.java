/*
 * Pairs an account ID with its session; the no-argument form leaves both null.
 */
package com.cymelia.docushare.android.task.data;

import org.apache.chemistry.opencmis.client.api.Session;

public class LoginTaskData {
	public final Session session;
	public final String accountId;

	public LoginTaskData() {
		this(null, null);
	}

	public LoginTaskData(String accountId, Session session) {
		this.session = session;
		this.accountId = accountId;
	}

}
