/*
 * A settings dialog that copies application preferences into fields and lets check boxes edit
 * those fields. It writes them back only when Save is pressed, and Cancel discards them. The
 * fields survive recreation through the saved instance bundle, which takes precedence over
 * preferences in onCreate. Toggling the pass code lock, or pressing its change button, launches
 * PassCodeLockActivity; onActivityResult then decides the lock flag and pass code value and
 * re-syncs the views. On Save, each flag that differs from its stored preference also sends a
 * settings tracking event, and tracking is switched to match the report setting.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.PassCodeLockActivity;
import com.cymelia.docushare.android.activity.base.ActivityHolder;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.CheckedTextViewClickListener;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.helpers.UnsafeCheckedTextViewClickListener;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

public class SettingsDialogFragment extends DialogFragment implements ActivityHolder {
	private static final String TAG = SettingsDialogFragment.class.getSimpleName();

	/**
	 * Bundle keys, prefixed with the class name, shared by onSaveInstanceState and onCreate.
	 */
	private static final String KEY_RELATIVE_DATES = TAG + ".relative_dates";
	private static final String KEY_DOWNLOAD_CACHE = TAG + ".download_cache";
	private static final String KEY_FULL_TEXT_SEARCH = TAG + ".full_text_search";
	private static final String KEY_PASSCODE_LOCK = TAG + ".passcode_lock";
	private static final String KEY_PASSCODE_LOCK_VALUE = TAG + ".passcode_lock_value";
	private static final String KEY_SEND_REPORTS = TAG + ".send_reports";

	private ApplicationPreferences prefs;

	/**
	 * Working copies of the settings. Nothing reaches preferences until Save.
	 */
	private boolean useRelativeDates;
	private boolean useDownloadCache;
	private boolean useFullTextSearch;
	private boolean usePassCodeLock;
	private String passCodeValue;
	private boolean sendReports;

	/**
	 * Kept as fields because onActivityResult updates them after the pass code screen returns.
	 */
	private CheckedTextView passCodeLockView;
	private Button changePassCodeBtn;

	/**
	 * Shows a new instance under TAG through the Fragments helper.
	 */
	public static void createAndShow(FragmentManager fragmentManager) {
		Fragments.show(fragmentManager, new SettingsDialogFragment(), TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new ApplicationPreferences(getActivity());

		// A bundle means the dialog is being recreated, so unsaved edits win over stored
		// preferences.
		if (savedInstanceState != null) {
			useRelativeDates = savedInstanceState.getBoolean(KEY_RELATIVE_DATES);
			useDownloadCache = savedInstanceState.getBoolean(KEY_DOWNLOAD_CACHE);
			useFullTextSearch = savedInstanceState.getBoolean(KEY_FULL_TEXT_SEARCH);
			usePassCodeLock = savedInstanceState.getBoolean(KEY_PASSCODE_LOCK);
			passCodeValue = savedInstanceState.getString(KEY_PASSCODE_LOCK_VALUE);
			sendReports = savedInstanceState.getBoolean(KEY_SEND_REPORTS);
		} else {
			useRelativeDates = prefs.getUseRelativeDates();
			useDownloadCache = prefs.getUseDownloadCache();
			useFullTextSearch = prefs.getUseFullTextSearch();
			usePassCodeLock = prefs.getPassCodeLockEnabled();
			passCodeValue = prefs.getPassCodeLockValue();
			sendReports = prefs.getSendReports();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// The generic dialog frame is inflated first. The settings content is then inflated into
		// its content_wrapper and attached there.
		final View v = layoutInflater.inflate(R.layout.dialog, container, false);
		layoutInflater.inflate(R.layout.dialog_content_settings, (ViewGroup) v.findViewById(R.id.content_wrapper), true);

		final FindView find = FindView.inView(v);

		TextView title = find.text(R.id.title);
		title.setText(R.string.settings);
		title.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

		CheckedTextView useRelativeDatesView = find.checkedText(R.id.relative_dates);
		CheckedTextView useDownloadCacheView = find.checkedText(R.id.download_cache);
		CheckedTextView useFullTextSearchView = find.checkedText(R.id.full_text_search);
		passCodeLockView = find.checkedText(R.id.passcode_lock);
		changePassCodeBtn = find.button(R.id.passcode_lock_change);

		// Changing the code goes through the same create flow as turning the lock on, so its
		// result arrives under REQUEST_CODE_CREATE_PASSCODE.
		changePassCodeBtn.setOnClickListener(new ClickListener() {

			@Override
			protected void click(View v) {
				Trackers.sendEventSettings(getActivity(), R.string.ga_action_change_passcode);
				PassCodeLockActivity.startCreatePassCode(SettingsDialogFragment.this);
			}
		});

		CheckedTextView sendReportsView = find.checkedText(R.id.send_reports);

		useRelativeDatesView.setChecked(useRelativeDates);
		useDownloadCacheView.setChecked(useDownloadCache);
		useFullTextSearchView.setChecked(useFullTextSearch);
		passCodeLockView.setChecked(usePassCodeLock);
		// The change button is shown only while the lock is on.
		applyEnabledStatusForChangePassCodeView(usePassCodeLock);
		sendReportsView.setChecked(sendReports);

		useRelativeDatesView.setOnClickListener(generalSettingsListener);
		useDownloadCacheView.setOnClickListener(generalSettingsListener);
		useFullTextSearchView.setOnClickListener(generalSettingsListener);
		passCodeLockView.setOnClickListener(passLockListener);
		sendReportsView.setOnClickListener(generalSettingsListener);

		Button cancelBtn = find.button(R.id.btn_negative);
		cancelBtn.setText(R.string.cancel);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setOnClickListener(cancelBtnListener);

		Button saveBtn = find.button(R.id.btn_positive);
		saveBtn.setText(R.string.save);
		saveBtn.setOnClickListener(saveBtnListener);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the window title, since the layout has its own title view.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private void applyEnabledStatusForChangePassCodeView(boolean enabled) {
		setVisibleToChangePassCodeBtn(enabled);
	}

	private void changeStatusForPassCodeViews(boolean enabled) {
		passCodeLockView.setChecked(enabled);
		setVisibleToChangePassCodeBtn(enabled);
	}

	private void setVisibleToChangePassCodeBtn(boolean enabled) {
		changePassCodeBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_RELATIVE_DATES, useRelativeDates);
		outState.putBoolean(KEY_DOWNLOAD_CACHE, useDownloadCache);
		outState.putBoolean(KEY_FULL_TEXT_SEARCH, useFullTextSearch);
		outState.putBoolean(KEY_PASSCODE_LOCK, usePassCodeLock);
		outState.putString(KEY_PASSCODE_LOCK_VALUE, passCodeValue);
		outState.putBoolean(KEY_SEND_REPORTS, sendReports);
	}

	/**
	 * Stores each box's new checked state into the field that matches its view id. Ids not listed
	 * leave every field unchanged.
	 */
	private final ClickListener generalSettingsListener = new UnsafeCheckedTextViewClickListener() {

		@Override
		protected void clickTextView(CheckedTextView v, boolean isChecked) {
			switch (v.getId()) {
				case R.id.relative_dates:
					useRelativeDates = isChecked;
					break;
				case R.id.download_cache:
					useDownloadCache = isChecked;
					break;
				case R.id.full_text_search:
					useFullTextSearch = isChecked;
					break;
				case R.id.send_reports:
					sendReports = isChecked;
					break;
			}
		}
	};

	private final ClickListener passLockListener = new CheckedTextViewClickListener() {

		@Override
		protected void clickTextView(CheckedTextView v, boolean isChecked) {
			// Clicks are ignored unless the fragment is resumed, so no pass code screen is
			// launched then.
			if (!isResumed()) {
				return;
			}

			// Shows or hides the change button at once. The lock flag itself changes only in
			// onActivityResult.
			applyEnabledStatusForChangePassCodeView(isChecked);

			if (isChecked) {
				PassCodeLockActivity.startCreatePassCode(SettingsDialogFragment.this);
			} else {
				PassCodeLockActivity.startEnterPassCodeLockOff(SettingsDialogFragment.this);
			}
		}

		@Override
		protected int getSafetyDelay() {
			return 500;
		}
	};

	/**
	 * Each setter receives the edited value, which sendEventIfNeeded returns unchanged after
	 * comparing it with the stored one. The pass code value is written without any comparison.
	 */
	private final ClickListener saveBtnListener = new ClickListener() {

		@Override
		protected void click(View v) {
			Log.d(TAG, "onClick: Save btn clicked");

			prefs.setUseRelativeDates(sendEventIfNeeded(prefs.getUseRelativeDates(), useRelativeDates, R.string.ga_action_use_relative_dates));
			prefs.setUseDownloadCache(sendEventIfNeeded(prefs.getUseDownloadCache(), useDownloadCache, R.string.ga_action_use_download_cache));
			prefs.setUseFullTextSearch(sendEventIfNeeded(prefs.getUseFullTextSearch(), useFullTextSearch, R.string.ga_action_full_text_search));
			prefs.setPassCodeLockEnabled(sendEventIfNeeded(prefs.getPassCodeLockEnabled(), usePassCodeLock, R.string.ga_action_passcode_lock));
			prefs.setPassCodeLockValue(passCodeValue);
			prefs.setSendReports(sendEventIfNeeded(prefs.getSendReports(), sendReports, R.string.ga_action_send_reports));

			// Applies the report choice to tracking on every Save, changed or not.
			Trackers.enableTracking(getActivity(), sendReports);

			dismiss();
		}
	};

	private final ClickListener cancelBtnListener = new ClickListener() {

		@Override
		protected void click(View v) {
			dismiss();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch re-syncs the check box and change button with usePassCodeLock, so a
		// cancelled screen reverts the view. For example, checking the box and then backing out of
		// create leaves usePassCodeLock false, which unchecks the box and hides the button.
		switch (requestCode) {
			// create pass code
			case PassCodeLockActivity.REQUEST_CODE_CREATE_PASSCODE:
				if (resultCode == Activity.RESULT_OK) {
					usePassCodeLock = true;
					// The new code comes from the "new_passcode" extra. It stays in the field and
					// is written to preferences on Save.
					passCodeValue = data.getStringExtra("new_passcode");
				}
				changeStatusForPassCodeViews(usePassCodeLock);
				break;
			// enter pass code to turn the lock off
			case PassCodeLockActivity.REQUEST_CODE_ENTER_PASSCODE_LOCK_OFF:
				if (resultCode == Activity.RESULT_OK) {
					// Turning the lock off leaves passCodeValue as it was.
					usePassCodeLock = false;
				}
				changeStatusForPassCodeViews(usePassCodeLock);
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends an event with the new value only when it differs from the old one, and returns the new
	 * value so the call can wrap a setter. Example: stored false and edited true sends an event
	 * carrying true and returns true, while stored true and edited true sends nothing.
	 */
	private boolean sendEventIfNeeded(boolean isOldValueSet, boolean isNewValueSet, int actionRes) {
		if (isOldValueSet != isNewValueSet) {
			Trackers.sendEventSettings(getActivity(), actionRes, isNewValueSet);
		}
		return isNewValueSet;
	}
}
