/*
 * Creates a folder-typed CMIS object under a given parent folder and reports the outcome to a
 * CreateCollectionTaskFragmentListener. add marks the properties as a CMIS folder and packs them
 * with the parent id into the fragment arguments. onCreate unpacks them into a map and starts the
 * task once, because a retained instance is not created again on rotation.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.CreateCollectionTask;
import com.cymelia.docushare.android.task.data.CreateCollectionTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.CreateCollectionTaskParam;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public class CreateCollectionTaskFragment
    extends BaseTaskFragment<CreateCollectionTaskData, CreateCollectionTaskFragment.CreateCollectionTaskFragmentListener> {

  private static final String TAG = CreateCollectionTaskFragment.class.getSimpleName();

  private static final String KEY_PARENT_FOLDER_ID = "parent_folder_id";
  private static final String KEY_PROPERTIES = "properties";

  private CreateCollectionTask task;

  public static CreateCollectionTaskFragment create(String parentFolderId, Bundle properties) {
    Bundle args = new Bundle();
    args.putString(KEY_PARENT_FOLDER_ID, parentFolderId);
    args.putBundle(KEY_PROPERTIES, properties);

    CreateCollectionTaskFragment frag = new CreateCollectionTaskFragment();
    Fragments.setArguments(frag, args);

    return frag;
  }

  public static void add(String parentFolderId, Bundle properties, FragmentManager fm,
      CreateCollectionTaskFragmentListener listener) {
    // This writes into the caller's bundle, so the object type id is always the CMIS folder type
    // and replaces any value already there.
    properties.putString(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_FOLDER.value());
    TaskFragments.addFragment(fm, listener, create(parentFolderId, properties));
  }

  public static CreateCollectionTaskFragment find(FragmentManager fragmentManager) {
    return (CreateCollectionTaskFragment) TaskFragments.findByTag(fragmentManager, TAG);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // The properties bundle must be present. Each value is read back with getSerializable, so
    // values should be stored as serializable types such as strings.
    Bundle bundle = args.getBundle(KEY_PROPERTIES);
    Map<String, Object> props = new HashMap<String, Object>();
    for (String key : bundle.keySet()) {
      props.put(key, bundle.getSerializable(key));
    }
    // Completion goes into handleTaskResult, which holds the result until a listener is set and
    // the fragment is resumed.
    task = new CreateCollectionTask(getSession(), getActivity()) {
      @Override
      protected void onPostExecute(Result<CreateCollectionTaskData> result) {
        handleTaskResult(result);
      }
    };

    CreateCollectionTaskParam taskParams = new CreateCollectionTaskParam(
        args.getString(KEY_PARENT_FOLDER_ID), props);
    onTaskCreated(task).execute(taskParams);
  }

  @Override
  protected int getProgressDialogMessageResId() {
    return R.string.creating_collection;
  }

  @Override
  protected void notifyResult() {
    // Reads the inherited result field, which is cleared right after this returns.
    listener.onCreateCollectionTaskFinished(result);
  }

  public interface CreateCollectionTaskFragmentListener {
    public abstract void onCreateCollectionTaskFinished(Result<CreateCollectionTaskData> result);
  }

  @Override
  public String tag() {
    return TAG;
  }

}
