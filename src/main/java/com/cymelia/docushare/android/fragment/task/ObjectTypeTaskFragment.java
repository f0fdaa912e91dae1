/*
 * Loads the definition of one repository object type by its type id and hands the
 * ObjectTypeTaskData to a listener. create puts the id under KEY_TYPE_ID. onCreate builds the task
 * from the session and activity and executes it with that id. The result flows through
 * handleTaskResult and then notifyResult, and the progress message is the same one
 * GetObjectTypeTaskFragment uses.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.ObjectTypeTask;
import com.cymelia.docushare.android.task.data.ObjectTypeTaskData;
import com.cymelia.docushare.android.task.model.Result;

public class ObjectTypeTaskFragment
    extends BaseTaskFragment<ObjectTypeTaskData, ObjectTypeTaskFragment.ObjectTypeTaskFragmentListener> {
  public static final String TAG = ObjectTypeTaskFragment.class.getSimpleName();
  /**
   * Public, so code outside this class can refer to the same argument key; the other argument keys
   * in this package are private.
   */
  public static final String KEY_TYPE_ID = "type_id";

  public static ObjectTypeTaskFragment create(String typeId) {
    Bundle args = new Bundle();
    args.putString(KEY_TYPE_ID, typeId);
    return Fragments.setArguments(new ObjectTypeTaskFragment(), args);
  }

  public interface ObjectTypeTaskFragmentListener {
    void onObjectTypeTaskFinished(Result<ObjectTypeTaskData> result);
  }

  private ObjectTypeTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    task = new ObjectTypeTask(getSession(), getActivity()) {
      @Override protected void onPostExecute(Result<ObjectTypeTaskData> result) {
        handleTaskResult(result);
      }
    };
    onTaskCreated(task).execute(args.getString(KEY_TYPE_ID));
  }

  @Override protected void notifyResult() {
    listener.onObjectTypeTaskFinished(result);
  }

  @Override public String tag() {
    return TAG;
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.fetching_properties_progress_msg;
  }
}
