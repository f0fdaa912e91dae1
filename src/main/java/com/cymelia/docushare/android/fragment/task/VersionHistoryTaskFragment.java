/*
 * Loads the version history of one document and passes the VersionHistoryTaskData to a listener.
 * create stores the document id and a list of path strings in the arguments, under keys prefixed
 * with TAG. onCreate reads both back, wraps them in a VersionHistoryTaskParam and starts the task
 * built from the session and activity. The result is routed through handleTaskResult and then
 * notifyResult.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.VersionHistoryTask;
import com.cymelia.docushare.android.task.data.VersionHistoryTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.VersionHistoryTaskParam;

import java.util.ArrayList;

public class VersionHistoryTaskFragment
    extends BaseTaskFragment<VersionHistoryTaskData, VersionHistoryTaskFragment.VersionHistoryTaskDataListener> {
  public static final String TAG = VersionHistoryTaskFragment.class.getSimpleName();
  private static final String KEY_DOCUMENT_ID = TAG + ".document_id";
  /**
   * Prefixed with TAG like the document id key, so both keys are specific to this fragment class.
   */
  private static final String KEY_PATH_TO_ROOT = TAG + ".path_to_root";

  /**
   * pathToRoot is typed as an ArrayList because putStringArrayList accepts only that type.
   */
  public static VersionHistoryTaskFragment create(String documentId, ArrayList<String> pathToRoot) {
    Bundle fragmentData = new Bundle();
    fragmentData.putString(KEY_DOCUMENT_ID, documentId);
    fragmentData.putStringArrayList(KEY_PATH_TO_ROOT, pathToRoot);
    return Fragments.setArguments(new VersionHistoryTaskFragment(), fragmentData);
  }

  public interface VersionHistoryTaskDataListener {
    void onVersionHistoryTaskDataFinished(Result<VersionHistoryTaskData> result);
  }

  private VersionHistoryTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    task = new VersionHistoryTask(getSession(), getActivity()) {
      @Override protected void onPostExecute(Result<VersionHistoryTaskData> result) {
        handleTaskResult(result);
      }
    };

    Bundle fragmentData = getArguments();
    // The document id and the path list are read back under the keys used in create and passed to
    // the param in that order.
    onTaskCreated(task).execute(new VersionHistoryTaskParam(
        fragmentData.getString(KEY_DOCUMENT_ID),
        fragmentData.getStringArrayList(KEY_PATH_TO_ROOT)
    ));
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.version_history_task_progress_message;
  }

  @Override protected void notifyResult() {
    listener.onVersionHistoryTaskDataFinished(result);
  }

  @Override public String tag() {
    return TAG;
  }
}
