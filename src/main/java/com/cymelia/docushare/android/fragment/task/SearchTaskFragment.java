/*
 * Runs a search in a folder with a query and a full-text flag, and delivers SearchResultsData to a
 * listener. The static helpers manage the fragment by its tag: add creates it from the three
 * values and attaches the listener, find and remove look it up, and setListener attaches a new
 * listener to an instance that is already present. onCreate reads the three arguments, builds the
 * task from the session and activity and starts it. The result passes through handleTaskResult to
 * notifyResult.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.SearchTask;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.SearchTaskParam;

public class SearchTaskFragment
    extends BaseTaskFragment<SearchResultsData, SearchTaskFragment.SearchTaskFragmentListener> {
  /**
   * Private, unlike the TAG of the other task fragments in this package, so outside code reaches
   * the fragment only through find, remove and setListener.
   */
  private static final String TAG = SearchTaskFragment.class.getSimpleName();
  private static final String KEY_FOLDER_ID = "folderId";
  private static final String KEY_QUERY = "searchQuery";
  /**
   * getBoolean returns false when this key is absent, so a bundle without it runs a search that is
   * not full-text.
   */
  private static final String KEY_FULL_TEXT_SEARCH = "isFullTextSearch";

  public static SearchTaskFragment create(String folderId, String searchQuery, boolean isFullTextSearch) {
    Bundle arguments = new Bundle();
    arguments.putString(KEY_FOLDER_ID, folderId);
    arguments.putString(KEY_QUERY, searchQuery);
    arguments.putBoolean(KEY_FULL_TEXT_SEARCH, isFullTextSearch);
    return Fragments.setArguments(new SearchTaskFragment(), arguments);
  }

  public static void add(String folderId, String searchQuery, boolean isFullTextSearch, FragmentManager fragmentManager,
                         SearchTaskFragmentListener callback) {
    TaskFragments.addFragment(fragmentManager, callback, create(folderId, searchQuery, isFullTextSearch));
  }

  public static void remove(FragmentManager fragmentManager) {
    // When no fragment is registered under TAG, find returns null and removeFragment does nothing.
    TaskFragments.removeFragment(fragmentManager, find(fragmentManager));
  }

  public static SearchTaskFragment find(FragmentManager fragmentManager) {
    return TaskFragments.findByTag(fragmentManager, TAG);
  }

  public static void setListener(FragmentManager fragmentManager, SearchTaskFragmentListener searchTaskCallbackListener) {
    // When find returns null, TaskFragments.setListener returns null without touching any
    // fragment.
    TaskFragments.setListener(searchTaskCallbackListener, find(fragmentManager));
  }

  public interface SearchTaskFragmentListener {
    void onSearchTaskFinished(Result<SearchResultsData> result);
  }

  private SearchTask task;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    task = new SearchTask(getSession(), getActivity()) {
      @Override protected void onPostExecute(Result<SearchResultsData> result) {
        handleTaskResult(result);
      }
    };

    final Bundle arguments = getArguments();
    onTaskCreated(task).execute(
        new SearchTaskParam(
            arguments.getString(KEY_FOLDER_ID),
            arguments.getString(KEY_QUERY),
            arguments.getBoolean(KEY_FULL_TEXT_SEARCH)));
  }

  @Override protected int getProgressDialogMessageResId() {
    return R.string.search_progress_message;
  }

  @Override protected void notifyResult() {
    listener.onSearchTaskFinished(result);
  }

  @Override public String tag() {
    return TAG;
  }
}
