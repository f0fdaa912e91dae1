/*
 * Builds the OpenCMIS session parameters for logging into an account over AtomPub. A base map is
 * built once and cached in a static field, along with the app version name. It supplies basic
 * authentication, this app's invoker and authentication provider classes, the User-Agent and a
 * read timeout. getSessionParameters copies that map into a mutable one and adds the account's
 * user, password and AtomPub URL.
 */
package com.cymelia.docushare.android.integration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.util.Map;

import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class SessionHelper {

	private static Map<String, String> baseSessionParameters;
	private static String appVersion;

	private SessionHelper() {
		super();
	}

	private static Map<String, String> getBaseSessionParameters(final Context context) {
		// Built on the first call and never rebuilt, so the Context of that first call fixes the
		// version in the User-Agent; %LOCALE% stays in the string as literal text here.
		if (baseSessionParameters == null) {
			baseSessionParameters = new ImmutableMap.Builder<String, String>()
					.put(SessionParameter.AUTH_HTTP_BASIC, String.valueOf(true))
					.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value())
					.put(SessionParameter.HTTP_INVOKER_CLASS, DocuShareHttpInvoker.class.getCanonicalName())
					.put(SessionParameter.AUTHENTICATION_PROVIDER_CLASS, DocuShareAuthenticationProvider.class.getCanonicalName())
					.put(DocuShareSessionParameter.USER_AGENT,
							"Xerox_DocuShare 1.5 rv:" + getAppVersion(context) + " (Android OS "
									+ Build.VERSION.RELEASE + "; %LOCALE%) Examplesoft")
					.put(SessionParameter.READ_TIMEOUT, "30000").build();
		}
		return baseSessionParameters;
	}

	public static Map<String, String> getSessionParameters(LoginTaskParam param) {
		final Account account = param.account;

		// Copied into a HashMap because the cached base is an ImmutableMap, which rejects put.
		Map<String, String> sessionParameters = Maps.newHashMap(getBaseSessionParameters(param.context));
		// The user is sent as domain/username, e.g. domain "dept" and user "user1" give
		// "dept/user1".
		sessionParameters.put(SessionParameter.USER, account.domain + "/" + account.username);
		sessionParameters.put(SessionParameter.PASSWORD, account.password);
		// The service document path is appended directly to the base URL, so any separating slash
		// has to come from serviceDocument.
		sessionParameters.put(SessionParameter.ATOMPUB_URL, getAccountBaseUrl(account) + account.serviceDocument);
		return sessionParameters;
	}

	public static String getAccountBaseUrl(final Account account) {
		return (account.https ? "https" : "http") + "://" + account.serverAddress
				+ (Strings.isNullOrEmpty(account.port) ? "" : ":" + account.port);
	}
	
	private static String getAppVersion(Context context) {
		if (SessionHelper.appVersion == null) {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			try {
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				SessionHelper.appVersion = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// If the app's own package is not found, that becomes an unchecked exception and
				// the session setup fails.
				throw new RuntimeException(e);
			}
		}
		return SessionHelper.appVersion;
	}
}
