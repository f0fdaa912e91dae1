/*
 * Runs a DSEmailTask for one account on serializable email data and reports its result to a
 * DSEmailTaskFragmentListener. The data and the account id travel in the fragment arguments, so
 * the retained fragment starts the task once, in onCreate.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.DSEmailTask;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.model.Result;

public class DSEmailTaskFragment
    extends BaseTaskFragment<DSEmailTaskData, DSEmailTaskFragment.DSEmailTaskFragmentListener> {

  public static final String TAG = DSEmailTaskFragment.class.getSimpleName();

  /**
   * TAG is the simple class name, so this key is "DSEmailTaskFragment.data".
   */
  private static final String KEY_DATA = TAG + ".data";
  private static final String KEY_ACCOUNT_ID = TAG + ".account_id";

  private DSEmailTask task;

  public static DSEmailTaskFragment create(DSEmailTaskData data, String accountId) {
    Bundle args = new Bundle();
    args.putSerializable(KEY_DATA, data);
    args.putString(KEY_ACCOUNT_ID, accountId);

    DSEmailTaskFragment frag = new DSEmailTaskFragment();
    Fragments.setArguments(frag, args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    String accountId = args.getString(KEY_ACCOUNT_ID);
    // Unlike the session-based tasks, this one is built only from the activity and the account id,
    // with no CMIS session.
    task = new DSEmailTask(getActivity(), accountId) {
      @Override
      protected void onPostExecute(Result<DSEmailTaskData> result) {
        handleTaskResult(result);
      }
    };
    // The cast expects the value stored by create; a missing entry gives null data.
    onTaskCreated(task).execute((DSEmailTaskData) args.getSerializable(KEY_DATA));
  }

  @Override
  protected int getProgressDialogMessageResId() {
    return R.string.ds_email_progress_popup_label;
  }

  @Override
  protected void notifyResult() {
    listener.onDSEmailTaskFinished(result);
  }

  @Override
  public String tag() {
    return TAG;
  }

  public interface DSEmailTaskFragmentListener {
    public abstract void onDSEmailTaskFinished(Result<DSEmailTaskData> result);
  }
}
