/*
 * Loads one document for an account in the background and shows determinate progress with a cancel
 * button. Each progress update is stored in lastProgressState and drawn onto the dialog when one
 * exists, so a dialog rebuilt after a pause starts from the latest state. Both normal completion
 * and cancellation pass their result to handleTaskResult.
 */
package com.cymelia.docushare.android.fragment.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.DocumentDataState;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.progress.ProgressDialogHelper;
import com.cymelia.docushare.android.task.DocumentTask;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.model.Result;

public class DocumentTaskFragment
    extends BaseTaskFragment<DocumentTaskData, DocumentTaskFragment.DocumentTaskFragmentListener> {

  public static final String TAG = DocumentTaskFragment.class.getSimpleName();

  private DocumentTask task;

  private boolean refresh;

  /**
   * Latest progress reported by the task; it outlives each dialog because the fragment is
   * retained.
   */
  private DocumentTask.ProgressState lastProgressState;

  public static DocumentTaskFragment create(String accountId, String documentId, boolean refresh) {
    DocumentTaskFragment frag = new DocumentTaskFragment();
    Bundle args = new Bundle();
    DocumentDataState.put(args, accountId, documentId, refresh, false);

    Fragments.setArguments(frag, args);
    return frag;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    refresh = getArguments().getBoolean(DocumentDataState.KEY_REFRESH);
    String accountId = getArguments().getString(DocumentDataState.KEY_ACCOUNT_ID);
    // The task gets the application context, which stays valid when the activity is recreated.
    task = new DocumentTask(getSession(), getActivity().getApplicationContext(), accountId) {
      @Override
      protected void onPostExecute(Result<DocumentTaskData> result) {
        handleTaskResult(result);
      }

      @Override
      protected void onCancelled(Result<DocumentTaskData> result) {
        Log.d(DocumentTaskFragment.TAG, "onCancelled: result = " + result);
        handleTaskResult(result);
      }

      @Override
      protected void onProgressUpdate(DocumentTask.ProgressState... progresses) {
        // Only the first reported state is used.
        DocumentTask.ProgressState progress = progresses[0];

        // Between onPause and the next onResume the dialog is null, so the state is only
        // remembered.
        if (dialog != null) {
          handleProgress(progress, dialog);
        }
        lastProgressState = progress;
      }
    };
    onTaskCreated(task).execute(getArguments().getString(DocumentDataState.KEY_DOCUMENT_ID));
  }

  @Override
  protected void onPrepareProgressDialog(ProgressDialog dialog) {
    // The button is declared here with no listener so that the dialog creates it; the real click
    // handler is attached after show.
    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.cancel),
        (DialogInterface.OnClickListener) null);
    ProgressDialogHelper.setHorizontalProgressStyle(dialog, getActivity());
    dialog.setIndeterminate(false);

    if (lastProgressState != null) {
      // Before show the button does not exist yet, so this call only sets the progress bar;
      // onProgressDialogShown repeats it to set the button.
      handleProgress(lastProgressState, dialog);
    }
  }

  @Override
  protected void onProgressDialogShown(ProgressDialog dialog) {
    final Button cancelBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    ProgressDialogHelper.setCancelButtonStyle(cancelBtn, getActivity());
    // A listener set on the button view replaces the dialog's own click handling, so pressing it
    // does not dismiss the dialog.
    cancelBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // These guards let repeated taps cancel the task at most once, and only while it is
        // running.
        if (cancelBtn.isEnabled() && !task.isCancelled()
            && task.getStatus() == AsyncTask.Status.RUNNING) {
          cancelBtn.setEnabled(false);

          Log.d(tag(), "going to cancel the task..");
          task.cancel(true);
        }
      }
    });

    // With no state reported yet, cancel stays disabled until the task reports a state that allows
    // it.
    if (lastProgressState != null) {
      handleProgress(lastProgressState, dialog);
    } else {
      // showing an indeterminate progress
      cancelBtn.setEnabled(false);
      ProgressDialogHelper.updateProgress(getActivity(), -1L, 0L, dialog);
    }
  }

  @Override
  protected void notifyResult() {
    listener.onDocumentTaskFinished(result);
  }

  @Override
  public String tag() {
    return TAG;
  }

  @Override
  protected int getProgressDialogMessageResId() {
    return refresh ? R.string.document_task_progress_refresh_message
        : R.string.document_task_progress_message;
  }

  private void handleProgress(DocumentTask.ProgressState progress, ProgressDialog dialog) {
    ProgressDialogHelper.updateProgress(getActivity(), progress.max, progress.progress, dialog);
    Button cancelBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    if (cancelBtn != null) {
      // Enabled only when the current state allows cancelling and no cancel has been requested, so
      // a cancel already tapped stays disabled after the dialog is rebuilt.
      cancelBtn.setEnabled(progress.allowCancelation && !task.isCancelled());
    }
  }

  public interface DocumentTaskFragmentListener {
    public abstract void onDocumentTaskFinished(Result<DocumentTaskData> result);
  }

}
