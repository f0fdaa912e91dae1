/*
 * HTTP invoker for the OpenCMIS binding that keeps the library's default Apache HttpClient
 * parameters and changes only stale connection checking.
 */
package com.cymelia.docushare.android.integration;

import org.apache.chemistry.opencmis.client.bindings.spi.BindingSession;
import org.apache.chemistry.opencmis.client.bindings.spi.http.ApacheClientHttpInvoker;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DocuShareHttpInvoker extends ApacheClientHttpInvoker {

	/** 
	 * override CMIS working parameters 
	 * {@link ApacheClientHttpInvoker#createDefaultHttpParams(BindingSession)}
	 */
	@Override
	protected HttpParams createDefaultHttpParams(BindingSession session) {
		// Stale checking, turned on below, makes HttpClient test a pooled connection before
		// reusing it, so a request is not sent on a connection the server has already closed.
		HttpParams defaultHttpParams = super.createDefaultHttpParams(session);

		// override default connection params
		HttpConnectionParams.setStaleCheckingEnabled(defaultHttpParams, true);

		return defaultHttpParams;
	}
}
