/*
 * Imports a document identified by a content Uri, a MIME type and a timestamp, and reports the
 * resulting ImportedDocument to a listener. create packs the three values into the arguments, and
 * onCreate unpacks them and adds the activity in an ImportDocumentParam. It starts the task on a
 * shared static executor rather than through plain execute. The result passes through
 * handleTaskResult and then notifyResult to the listener.
 */
package com.cymelia.docushare.android.fragment.task;

import android.net.Uri;
import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.task.ImportDocumentTask;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.ImportDocumentParam;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImportDocumentTaskFragment
    extends BaseTaskFragment<ImportedDocument, ImportDocumentTaskFragment.ImportDocumentTaskFragmentListener> {
  /**
   * Taken from the listener interface's simple name, so tag() returns
   * "ImportDocumentTaskFragmentListener".
   */
  public static final String TAG = ImportDocumentTaskFragmentListener.class.getSimpleName();
  private static final String KEY_URI = "uri";
  private static final String KEY_MIMETYPE = "mimetype";
  private static final String KEY_TIMESTAMP = "timestamp";

  /**
   * Static, so one executor is shared by every instance of this fragment and outlives any single
   * one; it is created on first use in getExecutor.
   */
  private static Executor executor;

  private static Executor getExecutor() {
    if (executor == null) {
      // With zero core threads, at most one thread and an unbounded queue, the queue never fills,
      // so a second thread never starts. Imports therefore run one at a time in the order they
      // were submitted: three imports started together run first, second and third on the same
      // worker. The worker exits after 60 idle seconds, and a new one starts with the next import.
      executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    return executor;
  }

  public static ImportDocumentTaskFragment create(Uri uri, String mimetype, long timestamp) {
    Bundle newDocument = new Bundle();
    newDocument.putParcelable(KEY_URI, uri);
    newDocument.putString(KEY_MIMETYPE, mimetype);
    newDocument.putLong(KEY_TIMESTAMP, timestamp);
    return Fragments.setArguments(new ImportDocumentTaskFragment(), newDocument);
  }

  public interface ImportDocumentTaskFragmentListener {
    void onImportDocumentTaskFinished(Result<ImportedDocument> result);
  }

  private ImportDocumentTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    task = new ImportDocumentTask() {
      @Override protected void onPostExecute(Result<ImportedDocument> result) {
        handleTaskResult(result);
      }
    };

    Bundle newDocument = getArguments();

    // The Uri is read back with getParcelable and cast, because create stored it as a Parcelable.
    onTaskCreated(task).executeOnExecutor(getExecutor(), new ImportDocumentParam(
        (Uri) newDocument.getParcelable(KEY_URI),
        newDocument.getString(KEY_MIMETYPE),
        newDocument.getLong(KEY_TIMESTAMP),
        getActivity()));
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.import_document_task_progress_message;
  }

  @Override protected void notifyResult() {
    listener.onImportDocumentTaskFinished(result);
  }

  @Override public String tag() {
    return TAG;
  }
}
