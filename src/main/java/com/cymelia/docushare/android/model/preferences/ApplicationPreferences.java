/*
 * Stores app-wide settings and flags in one private preferences file named after this class. Each
 * setting is a typed getter and setter over a fixed key, and the getter returns a default when the
 * key is absent. Most writes go through the base class's asynchronous apply, but the last error
 * string is committed synchronously. Changing the relative-dates flag also sends a local broadcast
 * so that listeners can redraw dates.
 */
package com.cymelia.docushare.android.model.preferences;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

public class ApplicationPreferences extends BaseSharedPreferences {
  private static final String TAG = ApplicationPreferences.class.getSimpleName();

  /**
   * Key strings are the identifiers stored on the device, so renaming one leaves values already
   * saved under the old name unread.
   */
  private static final String KEY_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED = "is_default_accounts_setup_required";
  private static final String KEY_RELATIVE_DATES = "relative_dates";
  private static final String KEY_DOWNLOAD_CACHE = "download_cache";
  private static final String KEY_FULL_TEXT_SEARCH = "full_text_search";
  private static final String KEY_PASS_CODE_LOCK_ENABLED = "passcode_lock_enabled";
  private static final String KEY_PASS_CODE_LOCK_VALUE = "pass_code_lock_value";
  private static final String KEY_PREVIEW_FILE_NAMES_IN_USE = "preview_file_names_in_use";
  private static final String KEY_IS_TUTORIAL_SHOWN = "is_tutorial_shown";
  private static final String KEY_SEND_REPORTS = "send_reports";

  private static final String KEY_LAST_ERROR_STRING = "last_error_string";

  /**
   * Defaults are never written to the file; they are only returned while a key is absent, so
   * changing one affects every install that has not saved that setting.
   */
  private static final boolean DEFAULT_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED = true;

  private static final boolean DEFAULT_RELATIVE_DATES = false;
  private static final boolean DEFAULT_DOWNLOAD_CACHE = false;
  private static final boolean DEFAULT_FULL_TEXT_SEARCH = true;
  private static final boolean DEFAULT_PASS_CODE_LOCK_ENABLED = false;
  private static final String DEFAULT_PASS_CODE_LOCK_VALUE = null;

  private static final boolean DEFAULT_IS_TUTORIAL_SHOWN = false;

  private static final boolean DEFAULT_SEND_REPORTS = true;

  private static final String DEFAULT_LAST_ERROR_STRING = null;

  /**
   * Action of the local broadcast sent when the relative-dates flag changes; its value is the
   * class simple name followed by .DATE_FORMAT_CHANGED.
   */
  public static final String ACTION_DATE_FORMAT_CHANGED = TAG + ".DATE_FORMAT_CHANGED";

  private final LocalBroadcastManager broadcastManager;

  public ApplicationPreferences(Context context) {
    super(context, ApplicationPreferences.class);
    broadcastManager = LocalBroadcastManager.getInstance(context);
  }

  public boolean isDefaultAccountsSetupRequired() {
    return (getValue(KEY_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED,
        DEFAULT_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED));
  }

  public void setDefaultAccountsSetupRequired(boolean value) {
    putValue(KEY_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED, value);
  }

  public boolean getUseRelativeDates() {
    return (getValue(KEY_RELATIVE_DATES, DEFAULT_RELATIVE_DATES));
  }

  public void setUseRelativeDates(boolean value) {
    // The old value is read before writing so the broadcast goes out only on a real change:
    // setting true when it is already true sends nothing.
    boolean initialValue = getUseRelativeDates();
    putValue(KEY_RELATIVE_DATES, value);
    if (initialValue != value) {
      broadcastManager.sendBroadcast(new Intent(ACTION_DATE_FORMAT_CHANGED));
    }
  }

  public boolean getUseDownloadCache() {
    return (getValue(KEY_DOWNLOAD_CACHE, DEFAULT_DOWNLOAD_CACHE));
  }

  public void setUseDownloadCache(boolean value) {
    putValue(KEY_DOWNLOAD_CACHE, value);
  }

  public boolean getUseFullTextSearch() {
    return (getValue(KEY_FULL_TEXT_SEARCH, DEFAULT_FULL_TEXT_SEARCH));
  }

  public void setUseFullTextSearch(boolean value) {
    putValue(KEY_FULL_TEXT_SEARCH, value);
  }

  public boolean getPassCodeLockEnabled() {
    return (getValue(KEY_PASS_CODE_LOCK_ENABLED, DEFAULT_PASS_CODE_LOCK_ENABLED));
  }

  public void setPassCodeLockEnabled(boolean value) {
    putValue(KEY_PASS_CODE_LOCK_ENABLED, value);
  }

  public String getPassCodeLockValue() {
    return (getValue(KEY_PASS_CODE_LOCK_VALUE, DEFAULT_PASS_CODE_LOCK_VALUE));
  }

  public void setPassCodeLockValue(String value) {
    putValue(KEY_PASS_CODE_LOCK_VALUE, value);
  }

  public Set<String> getPreviewFileNamesInUse() {
    // When nothing is stored, a new empty set is returned. A set returned by SharedPreferences
    // must not be modified in place, so callers copy it, edit the copy and pass it to
    // putPreviewFileNamesInUse.
    return preferences.getStringSet(KEY_PREVIEW_FILE_NAMES_IN_USE, new HashSet<String>());
  }

  public void putPreviewFileNamesInUse(Set<String> values) {
    edit().putStringSet(KEY_PREVIEW_FILE_NAMES_IN_USE, values).apply();
  }

  public boolean isTutorialShown() {
    return getValue(KEY_IS_TUTORIAL_SHOWN, DEFAULT_IS_TUTORIAL_SHOWN);
  }

  public void setTutorialShown(boolean value) {
    putValue(KEY_IS_TUTORIAL_SHOWN, value);
  }

  public boolean getSendReports() {
    return getValue(KEY_SEND_REPORTS, DEFAULT_SEND_REPORTS);
  }

  public void setSendReports(boolean sendReports) {
    putValue(KEY_SEND_REPORTS, sendReports);
  }

  public String getLastErrorString() {
    return getValue(KEY_LAST_ERROR_STRING, DEFAULT_LAST_ERROR_STRING);
  }

  public void setLastErrorString(String value) {
    // Uses commit rather than apply, so the string is on disk before this call returns.
    commitValue(KEY_LAST_ERROR_STRING, value);
  }

  public void clearLastErrorString() {
    // Writes null, which putString treats as removing the key, so getLastErrorString then returns
    // its null default.
    setLastErrorString(DEFAULT_LAST_ERROR_STRING);
  }
}
