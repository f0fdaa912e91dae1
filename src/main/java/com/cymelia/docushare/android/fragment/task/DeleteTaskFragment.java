/*
 * Deletes a set of objects by id in the background and reports a DeleteTaskData result to a
 * DeleteTaskFragmentListener. create stores the ids as a string array in the arguments. onCreate
 * turns them into a DeleteTaskParam and starts the task once per retained fragment.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.DeleteTask;
import com.cymelia.docushare.android.task.data.DeleteTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.DeleteTaskParam;

public class DeleteTaskFragment extends
    BaseTaskFragment<DeleteTaskData, DeleteTaskFragment.DeleteTaskFragmentListener> {

  private static final String KEY_IDS_TO_DELETE = "ids_to_delete";

  public static final String TAG = DeleteTaskFragment.class.getSimpleName();

  private DeleteTask task;

  /**
   * Takes varargs: create("a", "b") stores a two-element array, and create() stores an empty one,
   * which goes to the task unchanged.
   */
  public static DeleteTaskFragment create(String... idsToDelete) {
    Bundle args = new Bundle();
    args.putStringArray(KEY_IDS_TO_DELETE, idsToDelete);

    DeleteTaskFragment frag = new DeleteTaskFragment();
    Fragments.setArguments(frag, args);

    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // The session comes from the app-wide login data, so that data must already be in place when
    // this fragment is created.
    task = new DeleteTask(getSession(), getActivity()) {
      @Override
      protected void onPostExecute(Result<DeleteTaskData> result) {
        handleTaskResult(result);
      }
    };
    DeleteTaskParam taskParams = new DeleteTaskParam(args
        .getStringArray(KEY_IDS_TO_DELETE));
    onTaskCreated(task).execute(taskParams);
  }

  @Override
  protected int getProgressDialogMessageResId() {
    return R.string.deleting;
  }

  @Override
  protected void notifyResult() {
    listener.onDeleteTaskFinished(result);
  }

  public interface DeleteTaskFragmentListener {
    public abstract void onDeleteTaskFinished(Result<DeleteTaskData> result);
  }

  @Override
  public String tag() {
    return TAG;
  }

}
