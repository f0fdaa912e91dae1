/*
 * Sizes dialog windows to 90% of the screen width each time they start, and logs lifecycle
 * callbacks under the concrete subclass's name.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

/**
 * Abstract dialog to handle dialog width.
 */
public abstract class WideDialogFragment extends DialogFragment {
  /**
   * Set from getClass() per instance, so logs carry the subclass's simple name.
   */
  private final String logTag = getClass().getSimpleName();

  private static final double PERCENTAGE = 0.9;

  @Override
  public void onAttach(Activity activity) {
    Log.d(logTag, "onAttach");

    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(logTag, "onCreate");

    super.onCreate(savedInstanceState);

  }

  @Override
  public void onStart() {
    Log.d(logTag, "onStart");

    super.onStart();

    // Truncated to whole pixels; for example, a 1080 px wide display gives 972 px. This runs after
    // super.onStart has shown the dialog, whose window then takes the new width.
    final int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * PERCENTAGE);
    getDialog().getWindow().setLayout(dialogWidth,
        LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void onStop() {
    Log.d(logTag, "onStop");

    super.onStop();
  }

  @Override
  public void onDetach() {
    Log.d(logTag, "onDetach");

    super.onDetach();
  }

  @Override
  public void onDestroy() {
    Log.d(logTag, "onDestroy");

    super.onDestroy();
  }
}
