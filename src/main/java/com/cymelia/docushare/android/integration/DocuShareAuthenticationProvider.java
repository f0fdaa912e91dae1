/*
 * OpenCMIS authentication provider that adds the configured User-Agent to the fixed request
 * headers and swaps basic authentication for a server-issued session cookie once one arrives.
 * putResponseHeaders takes the cookie from a Set-Cookie-DS response header, or drops it on status
 * 419, and getHTTPHeaders then sends it as Cookie-DS in place of the Authorization header. The
 * cookie is instance state shared by these two calls, so requests switch to it only after a
 * response has delivered one.
 */
package com.cymelia.docushare.android.integration;

import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.cymelia.docushare.android.helpers.I18NHelper;

import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.chemistry.opencmis.client.bindings.spi.BindingSession;
import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;

public class DocuShareAuthenticationProvider extends StandardAuthenticationProvider {

	private static final long serialVersionUID = 6123720010244254297L;

	private static final String LOG_TAG = DocuShareAuthenticationProvider.class.getSimpleName();
	
	private static final boolean LOG_HEADERS = false;

	/**
	 * DocuShare specific session cookie; when set, it replaces the Authorization header
	 */
	private List<String> cookie;

	@Override
	public void setSession(BindingSession session) {
		super.setSession(session);
		
        Map<String, List<String>> fixedHeaders = getFixedHeaders();
		// String.valueOf turns a missing parameter into the text "null" rather than failing.
		String userAgent = String.valueOf(session.get(DocuShareSessionParameter.USER_AGENT));
		fixedHeaders.put("User-Agent", ImmutableList.of(userAgent));
	}

	@Override
	public Map<String, List<String>> getHTTPHeaders(String url) {
		Map<String,List<String>> headers = super.getHTTPHeaders(url);
		if (cookie != null) {
			// While a cookie is held, the Authorization header is dropped, so only the cookie
			// identifies the session.
			headers.remove("Authorization");
			headers.put("Cookie-DS",cookie);
		}
        I18NHelper.configurateHttpHeaders(headers);
		log("getHTTPHeaders: url = " + url);
		if(LOG_HEADERS) logHeaders("getHTTPHeaders: ", headers);
		return headers;
	}

	@Override
	public void putResponseHeaders(String url, int statusCode, Map<String, List<String>> headers) {
		// Status 419 clears the cookie, so the next request goes back to the Authorization header;
		// any other response replaces the cookie only when it carries Set-Cookie-DS and keeps the
		// old one otherwise.
		if(statusCode == 419){
			cookie = null;
		} else {
			// remove, not get, strips the header from the map before it is logged and passed on to
			// the superclass.
			List<String> cookieInResponse = headers.remove("Set-Cookie-DS");
			if(cookieInResponse != null){
				cookie = cookieInResponse;
			}
		}
		log("putResponseHeaders: statusCode = " + statusCode);
		if(LOG_HEADERS) logHeaders("putResponseHeaders: ", headers);
		super.putResponseHeaders(url, statusCode, headers);
	}

	/**
	 * The platform's own TLS set-up, which OpenCMIS wraps itself: without one it would fall back
	 * to httpclient's SSL socket factory, which the platform's copy of that class shadows.
	 */
	@Override
	public SSLSocketFactory getSSLSocketFactory() {
		return HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	/**
	 * Pairs with the platform socket factory above by using the default HttpsURLConnection
	 * hostname check.
	 */
	@Override
	public HostnameVerifier getHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	private void log(String message) {
		Log.d(LOG_TAG, message);
	}
	
	/**
	 * Each header becomes one line of the form "name: value1, value2".
	 */
	private void logHeaders(String prefixMsg, Map<String, List<String>> headers) {
		StringBuilder msg = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			msg.append("\n").append(entry.getKey()).append(": ").append(Joiner.on(", ").join(entry.getValue()));
		}
		Log.d(LOG_TAG, prefixMsg + msg);
	}
}
