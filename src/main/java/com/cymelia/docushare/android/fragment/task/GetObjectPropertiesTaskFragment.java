/*
 * Runs a properties fetch for one repository object inside a fragment and reports the loaded
 * CmisObject to a listener. Callers use add, which builds the fragment with the object id in its
 * arguments, attaches the listener and adds it under TAG; find and remove look it up by that same
 * tag. On creation the fragment builds the task from the session and activity and starts it with
 * the stored id. The task's result goes through handleTaskResult, and notifyResult then passes it
 * to the listener.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.GetPropertiesTask;
import com.cymelia.docushare.android.task.model.Result;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class GetObjectPropertiesTaskFragment
    extends BaseTaskFragment<CmisObject, GetObjectPropertiesTaskFragment.GetObjectPropertiesListener> {
  public static final String TAG = GetObjectPropertiesTaskFragment.class.getSimpleName();
  /**
   * Prefixed with TAG so the argument key is specific to this fragment class.
   */
  private static final String KEY_OBJECT_ID = TAG + ".object_id";

  public static GetObjectPropertiesTaskFragment create(String objectId) {
    Bundle args = new Bundle();
    args.putString(KEY_OBJECT_ID, objectId);
    return Fragments.setArguments(new GetObjectPropertiesTaskFragment(), args);
  }

  public static void add(String objectId, FragmentManager fragmentManager,
                         GetObjectPropertiesListener callback) {
    TaskFragments.addFragment(fragmentManager, callback, create(objectId));
  }

  public static void remove(FragmentManager fragmentManager) {
    // When find returns null because no fragment is present under TAG, removeFragment does
    // nothing.
    TaskFragments.removeFragment(fragmentManager, find(fragmentManager));
  }

  public static GetObjectPropertiesTaskFragment find(FragmentManager fragmentManager) {
    return TaskFragments.findByTag(fragmentManager, TAG);
  }

  public interface GetObjectPropertiesListener {
    void onGetPropertiesTaskFinished(Result<CmisObject> result);
  }

  private GetPropertiesTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle args = getArguments();

    task = new GetPropertiesTask(getSession(), getActivity()) {
      @Override protected void onPostExecute(Result<CmisObject> result) {
        handleTaskResult(result);
      }
    };

    // The id comes from the arguments written in create; the value that onTaskCreated returns is
    // what gets executed.
    onTaskCreated(task).execute(args.getString(KEY_OBJECT_ID));
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.view_object_properties_progress_message;
  }

  @Override protected void notifyResult() {
    listener.onGetPropertiesTaskFinished(result);
  }

  @Override public String tag() {
    return TAG;
  }
}
