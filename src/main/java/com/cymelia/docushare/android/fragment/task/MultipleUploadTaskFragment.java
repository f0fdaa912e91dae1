/*
 * Uploads several content Uris into a folder for a given account and returns the list of
 * NewDocumentUpload entries to a listener. create stores the Uri list, account id, folder id and
 * location in the arguments. onCreate reads them back under the same keys and passes them, in that
 * order, to a MultipleUploadTaskParam before starting the task. Unlike the session-based fragments
 * in this package, this task is built only from the activity, and the account id travels in the
 * parameters instead. The result goes through handleTaskResult, and notifyResult delivers it to
 * onMultipleUpload.
 */
package com.cymelia.docushare.android.fragment.task;

import android.net.Uri;
import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.task.MultipleUploadTask;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.MultipleUploadTaskParam;

import java.util.ArrayList;

public class MultipleUploadTaskFragment
    extends BaseTaskFragment<ArrayList<NewDocumentUpload>, MultipleUploadTaskFragment.MultipleUploadTaskFragmentListener> {
  public static final String TAG = MultipleUploadTaskFragment.class.getSimpleName();

  private static final String KEY_URIS = "uris";
  private static final String KEY_ACCOUNT_ID = "account_id";
  private static final String KEY_FOLDER_ID = "folder_id";
  private static final String KEY_LOCATION = "location";

  public static MultipleUploadTaskFragment create(ArrayList<Uri> uriList,
                                                  String accountId,
                                                  String folderId,
                                                  String location) {
    Bundle args = new Bundle();
    // Uri implements Parcelable, so the list can be stored in the bundle as it is.
    args.putParcelableArrayList(KEY_URIS, uriList);
    args.putString(KEY_ACCOUNT_ID, accountId);
    args.putString(KEY_FOLDER_ID, folderId);
    args.putString(KEY_LOCATION, location);
    return Fragments.setArguments(new MultipleUploadTaskFragment(), args);
  }

  public interface MultipleUploadTaskFragmentListener {
    void onMultipleUpload(Result<ArrayList<NewDocumentUpload>> result);
  }

  private MultipleUploadTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    task = new MultipleUploadTask(getActivity()) {
      @Override protected void onPostExecute(Result<ArrayList<NewDocumentUpload>> result) {
        handleTaskResult(result);
      }
    };

    Bundle args = getArguments();
    // getParcelableArrayList takes its element type from this assignment, so the list is typed as
    // Uri before it goes into the param.
    ArrayList<Uri> uriList = args.getParcelableArrayList(KEY_URIS);

    // The argument order here must match the MultipleUploadTaskParam constructor, because the
    // three string values share one type and a swap would still compile.
    onTaskCreated(task).execute(
        new MultipleUploadTaskParam(
            uriList,
            args.getString(KEY_ACCOUNT_ID),
            args.getString(KEY_FOLDER_ID),
            args.getString(KEY_LOCATION)));
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.upload_status_uploading;
  }

  @Override protected void notifyResult() {
    listener.onMultipleUpload(result);
  }

  @Override public String tag() {
    return TAG;
  }
}
