/*
 * Loads a folder in the background and reports a FolderTaskData result to a
 * FolderTaskFragmentListener. create stores the folder id, the path to the root and a go-up flag
 * through FolderDataState. onCreate picks UpFolderTask or FolderTask from that flag and runs the
 * chosen one once with the same FolderTaskParam.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.FolderDataState;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.FolderTask;
import com.cymelia.docushare.android.task.UpFolderTask;
import com.cymelia.docushare.android.task.base.BaseFolderTask;
import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.FolderTaskParam;

import java.util.ArrayList;

public class FolderTaskFragment
    extends BaseTaskFragment<FolderTaskData, FolderTaskFragment.FolderTaskFragmentListener> {

  public static final String TAG = FolderTaskFragment.class.getSimpleName();

  /**
   * Typed as the shared base so that either task variant fits.
   */
  private BaseFolderTask task;

  public static FolderTaskFragment create(
      String folderId, ArrayList<String> pathToRoot, boolean goUp) {
    Bundle args = new Bundle();
    FolderDataState.put(args, folderId, pathToRoot, goUp, false);

    FolderTaskFragment frag = new FolderTaskFragment();
    Fragments.setArguments(frag, args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // Both branches forward completion the same way; only the task class differs.
    if (args.getBoolean(FolderDataState.KEY_GO_UP)) {
      task = new UpFolderTask(getSession(), getActivity()) {
        @Override
        protected void onPostExecute(Result<FolderTaskData> result) {
          handleTaskResult(result);
        }
      };
    } else {
      task = new FolderTask(getSession(), getActivity()) {
        @Override
        protected void onPostExecute(Result<FolderTaskData> result) {
          handleTaskResult(result);
        }
      };
    }

    // The same parameters serve both variants: the folder id plus the path to the root as a string
    // list.
    FolderTaskParam taskParams = new FolderTaskParam(
        args.getString(FolderDataState.KEY_FOLDER_ID),
        args.getStringArrayList(FolderDataState.KEY_PATH_TO_ROOT));
    onTaskCreated(task).execute(taskParams);
  }

  @Override
  protected void notifyResult() {
    listener.onFolderTaskFinished(result);
  }

  @Override
  public String tag() {
    return TAG;
  }

  @Override
  protected int getProgressDialogMessageResId() {
    return R.string.folder_task_progress_message;
  }

  public interface FolderTaskFragmentListener {
    public abstract void onFolderTaskFinished(Result<FolderTaskData> result);
  }
}
