/*
 * Wraps one private SharedPreferences file and gives subclasses small typed read and write helpers
 * over it. The file name is given directly, or is the class simple name, or is the class simple
 * name plus a hyphen and an entity id, so per-entity settings get separate files.
 */
package com.cymelia.docushare.android.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import static com.google.common.base.Preconditions.checkNotNull;

public class BaseSharedPreferences {
  protected final SharedPreferences preferences;

  public BaseSharedPreferences(Context context, String name) {
    this.preferences =
        checkNotNull(context).getSharedPreferences(checkNotNull(name), Context.MODE_PRIVATE);
  }

  public BaseSharedPreferences(Context context, Class<?> clsType) {
    this(context, checkNotNull(clsType).getSimpleName());
  }

  /**
   * For example, Foo.class with entity id 42 opens the file Foo-42.
   */
  public BaseSharedPreferences(Context context, Class<?> clsType, String entityId) {
    this(context,
        (checkNotNull(clsType).getSimpleName()) + "-" + (checkNotNull(entityId)));
  }

  protected Editor edit() {
    return preferences.edit();
  }

  /**
   * apply changes the in-memory values at once and writes them to disk in the background.
   */
  protected void putValue(String key, boolean value) {
    edit().putBoolean(key, value).apply();
  }

  protected void putValue(String key, String value) {
    edit().putString(key, value).apply();
  }

  protected void commitValue(String key, String value) {
    edit().putString(key, value).commit();
  }

  protected boolean getValue(String key, boolean defValue) {
    return preferences.getBoolean(key, defValue);
  }

  protected String getValue(String key, String defValue) {
    return preferences.getString(key, defValue);
  }
}
