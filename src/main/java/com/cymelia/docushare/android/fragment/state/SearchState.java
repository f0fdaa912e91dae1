/*
 * Loads search results for a folder and search terms through a search task fragment and keeps the
 * query across configuration changes through the bundle. onCreate reads the query, compute
 * attaches to a running task or starts one, and onSearchTaskFinished stores the outcome for the
 * inherited success or error handling. The state is ready only while the stored result matches the
 * requested folder, terms and full-text flag and no refresh is pending, so change() with a
 * different query starts a new search.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.RetryBackOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.SearchTaskFragment;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.model.Result;

import java.util.ArrayList;

public abstract class SearchState extends RetryBackOnErrorDataState<SearchResultsData> implements
		SearchTaskFragment.SearchTaskFragmentListener {
	private static final String TAG = SearchState.class.getSimpleName();

	private static final String KEY_FOLDER_ID = TAG + ".folder_id";
	private static final String KEY_SEARCH_TERMS = TAG + ".search_terms";
	private static final String KEY_IS_FULLTEXT = TAG + ".is_full_text";
	private static final String KEY_REFRESH = TAG + ".refresh";
	public static final String KEY_PATH_TO_ROOT = TAG + ".path_to_root";

	/**
	 * Writes the same keys that onCreate reads, so it works both for building fragment arguments
	 * and for saving state.
	 */
	public static Bundle put(Bundle args, String folderId, ArrayList<String> pathToRoot, String searchTerms,
			boolean isFullText, boolean refresh) {
		args.putString(KEY_FOLDER_ID, folderId);
		args.putString(KEY_SEARCH_TERMS, searchTerms);
		args.putBoolean(KEY_IS_FULLTEXT, isFullText);
		args.putBoolean(KEY_REFRESH, refresh);
		args.putStringArrayList(KEY_PATH_TO_ROOT, pathToRoot);
		return args;
	}

	private String folderId;
	private String searchTerms;
	private boolean isFullText;
	private boolean refresh;

	private ArrayList<String> pathToRoot;

	public SearchState(Fragment fragment) {
		super(fragment, TAG, R.string.error_title_search);
	}

	@Override
	public boolean onCreate(Bundle args) {
		super.onCreate(args);

		clean(findSearchTaskFragment());

		// Each read falls back to the current field, so a bundle without a key leaves that
		// parameter as it was. The refresh flag is ORed in, so once set it stays set until a
		// successful search clears it.
		folderId = args.getString(KEY_FOLDER_ID, folderId);
		pathToRoot = firstNotNullOrNull(args.getStringArrayList(KEY_PATH_TO_ROOT), pathToRoot);
		searchTerms = args.getString(KEY_SEARCH_TERMS, searchTerms);
		isFullText = args.getBoolean(KEY_IS_FULLTEXT, isFullText);
		refresh = args.getBoolean(KEY_REFRESH) || refresh;

		return true;
	}

	@Override
	public Bundle onSaveInstanceState(Bundle args) {
		super.onSaveInstanceState(args);

		return put(args, folderId, pathToRoot, searchTerms, isFullText, refresh);
	}

	@Override
	public void onResume(Bundle bundle) {
		super.onResume(bundle);

		setListener(this, findSearchTaskFragment());
	}

	@Override
	public void onPause(Bundle bundle) {
		super.onPause(bundle);

		setListener(findSearchTaskFragment());
	}

	@Override
	public boolean isReady() {
		// The super check runs first and short-circuits, so result.data is read only when a
		// successful result exists.
		return super.isReady() && Objects.equal(folderId, result.data.folderId)
				&& Objects.equal(searchTerms, result.data.searchTerms) && isFullText == result.data.isFullText
				&& !refresh;
	}

	@Override
	public void compute() {

		if (onPreCompute()) {
			// A null return means no search task fragment was found to reattach to, so a new
			// search task is added.
			if (setListener(this, findSearchTaskFragment()) == null) {
				SearchTaskFragment.add(folderId, searchTerms, isFullText, getFragmentManager(), this);
			}
		}
	}

	private SearchTaskFragment findSearchTaskFragment() {
		return SearchTaskFragment.find(getFragmentManager());
	}

	@Override
	public void onSearchTaskFinished(Result<SearchResultsData> result) {
		if (result.success) {
			refresh = false;
			folderId = result.data.folderId;
			searchTerms = result.data.searchTerms;
		}
		onTaskFinished(result, findSearchTaskFragment());
	}

	@Override
	protected boolean onBack() {
		// Clearing result first stops onTaskFinished from copying it into previousResult.
		// Replaying the saved result then restores the earlier folder and terms as if that search
		// had just finished.
		if (previousResult != null && previousResult.success) {
			result = null;
			onSearchTaskFinished(previousResult);
			return true;
		}
		return false;
	}

}
