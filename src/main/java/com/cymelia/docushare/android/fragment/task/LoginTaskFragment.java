/*
 * Logs in with a stored account and delivers the login data to a listener. create records the
 * account id in the arguments through LoginDataState. onCreate loads the matching Account from
 * AccountDao, wraps it with the activity in a LoginTaskParam and starts the task. The result goes
 * through handleTaskResult and then notifyResult.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.LoginDataState;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.task.LoginTask;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

public class LoginTaskFragment extends BaseTaskFragment<LoginTaskData, LoginTaskFragment.LoginTaskFragmentListener> {
  public static final String TAG = LoginTaskFragment.class.getSimpleName();

  public static LoginTaskFragment create(String accountId) {
    return Fragments.setArguments(new LoginTaskFragment(), LoginDataState.put(new Bundle(), accountId));
  }

  public interface LoginTaskFragmentListener {
    void onLoginTaskFinished(Result<LoginTaskData> result);
  }

  private LoginTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    task = new LoginTask(getActivity()) {
      @Override protected void onPostExecute(Result<LoginTaskData> result) {
        handleTaskResult(result);
      }
    };

    // The id is read with the literal key "account_id", so that key has to match the one
    // LoginDataState.put writes. The account lookup runs in onCreate, on the calling thread,
    // before execute is called.
    onTaskCreated(task).execute(new LoginTaskParam(new AccountDao(getActivity())
                                                       .get(getArguments().getString("account_id")),
                                                   getActivity()));
  }

  @Override protected void notifyResult() {
    listener.onLoginTaskFinished(result);
  }

  @Override public String tag() {
    return TAG;
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.login_task_progress_message;
  }
}
