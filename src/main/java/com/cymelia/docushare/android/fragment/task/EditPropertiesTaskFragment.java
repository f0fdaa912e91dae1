/*
 * Applies a serialized set of properties to one CMIS object in the background and returns the
 * updated CmisObject to an EditPropertiesTaskFragmentListener. Static helpers pass the fragment
 * found by TAG to TaskFragments, so callers need only the FragmentManager to add, find, re-listen
 * or remove it. onCreate builds the parameters from the arguments and starts the task once per
 * retained fragment.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.EditPropertiesTask;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.EditPropertiesTaskParam;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class EditPropertiesTaskFragment
    extends BaseTaskFragment<CmisObject, EditPropertiesTaskFragment.EditPropertiesTaskFragmentListener> {

  private static final String TAG = EditPropertiesTaskFragment.class.getSimpleName();

  private static final String KEY_OBJECT_ID = "object_id";
  private static final String KEY_PROPERTIES = "properties";

  private EditPropertiesTask task;

  /**
   * The properties arrive already serialized as bytes and are passed to the task parameters
   * without being read here.
   */
  public static EditPropertiesTaskFragment create(String objectId, byte[] serializedProperties) {
    Bundle args = new Bundle();
    args.putString(KEY_OBJECT_ID, objectId);
    args.putByteArray(KEY_PROPERTIES, serializedProperties);

    EditPropertiesTaskFragment frag = new EditPropertiesTaskFragment();
    Fragments.setArguments(frag, args);
    return frag;
  }

  public static void add(String objectId, byte[] serializedProperties, FragmentManager fm,
      EditPropertiesTaskFragmentListener listener) {
    TaskFragments.addFragment(fm, listener, EditPropertiesTaskFragment.create(objectId, serializedProperties));
  }

  public static void remove(FragmentManager fragmentManager) {
    TaskFragments.removeFragment(fragmentManager, find(fragmentManager));
  }

  /**
   * Casts whatever is registered under TAG. TAG is private, so lookups from outside go through
   * this method.
   */
  public static EditPropertiesTaskFragment find(FragmentManager fragmentManager) {
    return (EditPropertiesTaskFragment) TaskFragments.findByTag(fragmentManager, TAG);
  }

  public static void setListener(FragmentManager fragmentManager, EditPropertiesTaskFragmentListener listener) {
    TaskFragments.setListener(listener, find(fragmentManager));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // Both values come straight from the arguments set by create; a missing entry reaches the task
    // as null.
    EditPropertiesTaskParam taskParams = new EditPropertiesTaskParam(args.getString(KEY_OBJECT_ID),
        args.getByteArray(KEY_PROPERTIES));

    task = new EditPropertiesTask(getSession(), getActivity()) {
      @Override
      protected void onPostExecute(Result<CmisObject> result) {
        handleTaskResult(result);
      }
    };
    onTaskCreated(task).execute(taskParams);
  }

  @Override
  protected int getProgressDialogMessageResId() {
    return R.string.edit_object_properties_progress_message;
  }

  @Override
  protected void notifyResult() {
    // The result type is the edited CmisObject itself rather than a task-data wrapper.
    listener.onEditPropertiesTaskFinished(result);
  }

  public interface EditPropertiesTaskFragmentListener {
    public abstract void onEditPropertiesTaskFinished(Result<CmisObject> result);
  }

  @Override
  public String tag() {
    return TAG;
  }

}
