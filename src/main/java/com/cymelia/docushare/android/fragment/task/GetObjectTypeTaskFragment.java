/*
 * Fetches the object type for a pending document upload and hands the resulting upload data back
 * to a listener. create stores the PreUploadDocumentData in the arguments through
 * PreUploadDocumentState, and onCreate reads it back with the same helper before starting the
 * task, so the two calls must agree on how the data is stored. When the task succeeds, each
 * property definition of the returned type is written to the verbose log. The result then goes
 * through handleTaskResult and on to the listener via notifyResult.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.util.Log;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.PreUploadDocumentState;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.GetObjectTypeTask;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.model.Result;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;

public class GetObjectTypeTaskFragment
    extends BaseTaskFragment<PreUploadDocumentData, GetObjectTypeTaskFragment.GetObjectTypeTaskFragmentListener> {
  public static final String TAG = GetObjectTypeTaskFragment.class.getSimpleName();

  public static GetObjectTypeTaskFragment create(PreUploadDocumentData preUploadDocumentData) {
    Bundle args = new Bundle();
    // The bundle returned by putPreUploadData is the one handed on as arguments, not the empty one
    // created above.
    args = PreUploadDocumentState.putPreUploadData(args, preUploadDocumentData);
    return Fragments.setArguments(new GetObjectTypeTaskFragment(), args);
  }

  public interface GetObjectTypeTaskFragmentListener {
    void onGetObjectTypeTaskFinished(Result<PreUploadDocumentData> result);
  }

  private GetObjectTypeTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    task = new GetObjectTypeTask(getSession(), getActivity()) {
      @Override protected void onPostExecute(Result<PreUploadDocumentData> result) {
        // result.data and its object type are read only on success; a failed result skips the
        // logging and goes straight to handleTaskResult.
        if (result.success) {
          ObjectType objectType = result.data.getObjectType();
          for (PropertyDefinition<?> p : objectType.getPropertyDefinitions().values()) {
            Log.v(GetObjectTypeTaskFragment.TAG, "Prop: " + p);
          }
        }
        handleTaskResult(result);
      }
    };

    PreUploadDocumentData preUploadDocumentData = PreUploadDocumentState.getPreUploadData(getArguments());
    onTaskCreated(task).execute(preUploadDocumentData);
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.fetching_properties_progress_msg;
  }

  @Override protected void notifyResult() {
    listener.onGetObjectTypeTaskFinished(result);
  }

  @Override public String tag() {
    return TAG;
  }
}
