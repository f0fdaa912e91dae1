/*
 * Runs a DSPrintTask for one account on serializable print data and passes the result to a
 * DSPrintTaskFragmentListener. create stores both values in the arguments. onCreate reads them
 * back, routes completion into handleTaskResult and starts the task once for the life of the
 * retained fragment.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.DSPrintTask;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.model.Result;

public class DSPrintTaskFragment
    extends BaseTaskFragment<DSPrintTaskData, DSPrintTaskFragment.DSPrintTaskFragmentListener> {

  public static final String TAG = DSPrintTaskFragment.class.getSimpleName();

  /**
   * TAG is the simple class name, so this key is "DSPrintTaskFragment.data".
   */
  private static final String KEY_DATA = TAG + ".data";
  private static final String KEY_ACCOUNT_ID = TAG + ".account_id";

  private DSPrintTask task;

  public static DSPrintTaskFragment create(DSPrintTaskData data, String accountId) {
    Bundle args = new Bundle();
    args.putSerializable(KEY_DATA, data);
    args.putString(KEY_ACCOUNT_ID, accountId);

    DSPrintTaskFragment frag = new DSPrintTaskFragment();
    Fragments.setArguments(frag, args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    String accountId = args.getString(KEY_ACCOUNT_ID);
    // No CMIS session is needed; the task works from the account id.
    task = new DSPrintTask(getActivity(), accountId) {
      @Override
      protected void onPostExecute(Result<DSPrintTaskData> result) {
        handleTaskResult(result);
      }
    };
    // The value must be the DSPrintTaskData stored by create, or the cast fails.
    onTaskCreated(task).execute((DSPrintTaskData) args.getSerializable(KEY_DATA));
  }

  @Override
  protected int getProgressDialogMessageResId() {
    return R.string.ds_print_progress_popup_label;
  }

  @Override
  protected void notifyResult() {
    listener.onDSPrintTaskFinished(result);
  }

  @Override
  public String tag() {
    return TAG;
  }

  public interface DSPrintTaskFragmentListener {
    public abstract void onDSPrintTaskFinished(Result<DSPrintTaskData> result);
  }
}
