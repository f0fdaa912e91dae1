/*
 * Sends Google Analytics events through the tracker held by the application object and turns
 * string resource ids into category, action and label text. The category-named helpers fix the
 * category resource and funnel into sendEvent, which builds an event and passes its parameter map
 * to send. enableTracking switches the app-wide opt-out.
 */
package com.cymelia.docushare.android.helpers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;

import java.util.Map;

public class Trackers {
	
	public static void enableTracking(Context context, boolean enable) {
        // Opt-out is the negation of enable, so passing false sets the GoogleAnalytics instance to
        // opted out.
        GoogleAnalytics.getInstance(context).setAppOptOut(!enable);
	}
	
	public static Tracker tracker(Context context) {
        // Expects the application context to be a DocuShareApp; any other application class throws
        // ClassCastException here.
        return ((DocuShareApp) context.getApplicationContext()).tracker;
	}
	
	public static void send(Context context, Map<String, String> params) {
		tracker(context).send(params);
	}
	
	public static HitBuilders.EventBuilder event(Context context, int category, int action) {		
        // Both arguments are string resource ids resolved through getString, so an unknown id
        // throws Resources.NotFoundException.
        return new HitBuilders.EventBuilder(context.getString(category), context.getString(action));
	}
	
	public static void sendEvent(Context context, int category, int action) {
		send(context, event(context, category, action).build());
	}
	
	public static void sendEvent(Context context, int category, int action, String label) {
		send(context, event(context, category, action).setLabel(label).build());
	}
	
	public static void sendEvent(Context context, int category, int action, int label) {
		// Resolves the label resource to text and delegates to the String-label overload.
		sendEvent(context, category, action, context.getString(label));
	}
	
	public static void sendEventAccounts(Context context, int action) {
		sendEvent(context, R.string.ga_categoty_accounts, action);
	}
	
	public static void sendEventAccounts(Context context, int action, String label) {
		sendEvent(context, R.string.ga_categoty_accounts, action, label);
	}
	
	public static void sendEventGeneral(Context context, int action) {
		sendEvent(context, R.string.ga_categoty_general, action);
	}
	
	public static void sendEventSettings(Context context, int action) {
		sendEvent(context, R.string.ga_categoty_settings, action);
	}

	public static void sendEventSettings(Context context, int action, boolean label) {
		// A boolean label is sent as the text of ga_label_true or ga_label_false, not as a literal
		// true or false.
		sendEvent(context, R.string.ga_categoty_settings, action, label ? R.string.ga_label_true : R.string.ga_label_false);
	}
	
	public static void sendEventDocuments(Context context, int action) {
		sendEvent(context, R.string.ga_categoty_documents, action);
	}
	
	public static void sendEventDocuments(Context context, int action, int label) {
		sendEvent(context, R.string.ga_categoty_documents, action, label);
	}	
	
	public static void sendEventDocuments(Context context, int action, String label) {
		sendEvent(context, R.string.ga_categoty_documents, action, label);
	}
	
	public static void sendEventFailedToUpload(Context context, int action) {
		sendEvent(context, R.string.ga_categoty_failed_to_upload, action);
	}
	
	public static void sendEventUploads(Context context, int action) {
		sendEvent(context, R.string.ga_categoty_upload, action);
	}
}
