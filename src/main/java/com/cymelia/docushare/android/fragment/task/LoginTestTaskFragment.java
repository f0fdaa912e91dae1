/*
 * Tests a login with an Account passed in directly rather than loaded from storage, and reports a
 * Boolean result to a listener. create serialises the account to JSON with Gson so that it fits in
 * the argument bundle as one string. onCreate deserialises it into a new Account and wraps it with
 * the activity in a LoginTaskParam before starting the task. The result reaches the listener
 * through handleTaskResult and notifyResult.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.google.gson.Gson;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.LoginTestTask;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

public class LoginTestTaskFragment
    extends BaseTaskFragment<Boolean, LoginTestTaskFragment.LoginTestTaskFragmentListener> {
  private static final String KEY_ACCOUNT = "account";
  public static final String TAG = LoginTestTaskFragment.class.getSimpleName();

  public static LoginTestTaskFragment create(Account account) {
    Bundle bundle = new Bundle();
    // What onCreate gets back is a new Account rebuilt from the JSON fields, not the caller's
    // instance, so later changes to the caller's object are not seen by the task.
    bundle.putString(KEY_ACCOUNT, new Gson().toJson(account));
    return Fragments.setArguments(new LoginTestTaskFragment(), bundle);
  }

  public interface LoginTestTaskFragmentListener {
    void onLoginTestTaskFinished(Result<Boolean> result);
  }

  private LoginTestTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    task = new LoginTestTask(getActivity()) {
      @Override protected void onPostExecute(Result<Boolean> result) {
        handleTaskResult(result);
      }
    };

    onTaskCreated(task).execute(
        new LoginTaskParam(new Gson().fromJson(getArguments().getString(KEY_ACCOUNT), Account.class), getActivity()));
  }

  @Override protected void notifyResult() {
    listener.onLoginTestTaskFinished(result);
  }

  @Override public String tag() {
    return TAG;
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.login_test_task_progress_message;
  }
}
