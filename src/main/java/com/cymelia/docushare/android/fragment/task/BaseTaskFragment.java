/*
 * Runs one background task in a retained fragment and hands its result to a listener, but only
 * when a result exists, a listener is set and the fragment is resumed. Subclasses build the task
 * in onCreate, pass it through onTaskCreated and route completion to handleTaskResult. Until the
 * result is delivered, onResume shows a progress dialog and onPause dismisses it.
 */
package com.cymelia.docushare.android.fragment.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.task.base.DataTask;
import com.cymelia.docushare.android.task.model.Result;

import org.apache.chemistry.opencmis.client.api.Session;

public abstract class BaseTaskFragment<Data, Listener> extends Fragment {

  /**
   * Kept so cancelTask can stop whichever task the subclass registered; it is null after a cancel.
   */
  protected DataTask<?, ?, ?> baseTask;
  protected ProgressDialog dialog;

  /**
   * Pending result, non-null only between its arrival and its delivery.
   */
  protected Result<Data> result;
  protected Listener listener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // We give the data fragment a setRetainInstance(true) call.
    // This prevents the framework from destroying the data fragment
    // when the screen is rotated.
    setRetainInstance(true);
  }

  @Override
  public void onResume() {
    Log.d(tag(), "onResume");

    super.onResume();

    // If a stored result can be delivered now, no dialog is shown; a non-null dialog means one is
    // already up.
    if (!consumeResult() && dialog == null) {
      dialog = createProgressDialog();
      onPrepareProgressDialog(dialog);
      dialog.show();
      onProgressDialogShown(dialog);
    }
  }

  protected abstract int getProgressDialogMessageResId();

  protected void onPrepareProgressDialog(ProgressDialog dialog) {
  }

  protected void onProgressDialogShown(ProgressDialog dialog) {
  }

  @Override
  public void onPause() {
    super.onPause();

    // We must call ProgressDialog.dismiss() to avoid a window leak of the Activity.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public BaseTaskFragment<Data, Listener> setListener(Listener listener) {
    Log.d(tag(), "setListener: " + listener);

    this.listener = listener;
    consumeResult();
    return this;
  }

  protected void handleTaskResult(Result<Data> result) {
    Log.d(tag(), "handleTaskResult: " + result);

    this.result = result;
    consumeResult();
  }

  /**
   * Needs an attached activity; subclasses call it from onCreate, where one is present.
   */
  protected Session getSession() {
    return DocuShareApp.get(getActivity()).loginTaskData.session;
  }

  protected abstract void notifyResult();

  public abstract String tag();

  /**
   * Called from onResume, setListener and handleTaskResult, because any of these can be the last
   * of the three conditions to become true.
   */
  private boolean consumeResult() {
    if (result != null && listener != null && isResumed()) {
      notifyResult();
      // Cleared only after notifyResult, because subclasses read this field there; clearing it
      // means the result is delivered once.
      this.result = null;
      return true;
    } else {
      return false;
    }
  }

  private ProgressDialog createProgressDialog() {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setTitle(null);
    dialog.setMessage(getString(getProgressDialogMessageResId()));
    dialog.setIndeterminate(true);
    // Back press does not dismiss the dialog.
    dialog.setCancelable(false);
    dialog.setOnCancelListener(null);
    return dialog;
  }

  public void cancelTask() {
    if (this.baseTask != null) {
      this.baseTask.cancel(true);
      this.baseTask = null;
    }
  }

  /**
   * Returns the same task so callers can chain execute on it.
   */
  protected <T1, T2, T3> DataTask<T1, T2, T3> onTaskCreated(DataTask<T1, T2, T3> task) {
    this.baseTask = task;
    return task;
  }

}
