/*
 * Loads the version history of one document through a task fragment found by its tag. The document
 * id and path to root come from the bundle in onCreate and are saved back in onSaveInstanceState.
 * compute either reattaches this state to a running task or adds a new one. The finished result
 * goes through the inherited onTaskFinished, which removes the task fragment and reports success
 * or error.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.RetryBackOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.VersionHistoryTaskFragment;
import com.cymelia.docushare.android.task.data.VersionHistoryTaskData;
import com.cymelia.docushare.android.task.model.Result;

import java.util.ArrayList;

public abstract class VersionHistoryState extends RetryBackOnErrorDataState<VersionHistoryTaskData> implements
		VersionHistoryTaskFragment.VersionHistoryTaskDataListener {
	private static final String TAG = VersionHistoryState.class.getSimpleName();

	public static final String KEY_DOCUMENT_ID = TAG + ".document_id";
	public static final String KEY_PATH_TO_ROOT = TAG + ".path_to_root";

	public static Bundle put(Bundle bundle, String documentId, ArrayList<String> pathToRoot) {
		bundle.putString(KEY_DOCUMENT_ID, documentId);
		bundle.putStringArrayList(KEY_PATH_TO_ROOT, pathToRoot);
		return bundle;
	}

	private String documentId;

	private ArrayList<String> pathToRoot;

	public VersionHistoryState(Fragment fragment) {
		super(fragment, TAG, R.string.error_title_reading_version_history);
	}

	@Override
	public void onResume(Bundle bundle) {
		super.onResume(bundle);
		setListener(this, findVersionHistoryTaskFragment());
	}

	@Override
	public void onPause(Bundle bundle) {
		// Passing no listener detaches this state from the task fragment while paused, and
		// onResume attaches it again.
		super.onPause(bundle);
		setListener(findVersionHistoryTaskFragment());
	}

	@Override
	public void compute() {
		if (onPreCompute()) {
			if (setListener(this, findVersionHistoryTaskFragment()) == null) {
				// The task is created from the current document id and path, so onCreate must have
				// run before compute.
				addFragment(this, VersionHistoryTaskFragment.create(documentId, pathToRoot));
			}
		}
	}

	@Override
	public void onVersionHistoryTaskDataFinished(Result<VersionHistoryTaskData> result) {
		onTaskFinished(result, findVersionHistoryTaskFragment());
	}

	private VersionHistoryTaskFragment findVersionHistoryTaskFragment() {
		return (VersionHistoryTaskFragment) findFragmentByTag(VersionHistoryTaskFragment.TAG);
	}

	@Override
	public boolean onCreate(Bundle args) {
		super.onCreate(args);

		clean(findVersionHistoryTaskFragment());

		// A missing key keeps the previous value, so a later change() bundle can update just one
		// of the two values.
		documentId = firstNotNullOrNull(args.getString(KEY_DOCUMENT_ID), documentId);
		pathToRoot = firstNotNullOrNull(args.getStringArrayList(KEY_PATH_TO_ROOT), pathToRoot);

		return true;
	}

	@Override
	public Bundle onSaveInstanceState(Bundle args) {
		super.onSaveInstanceState(args);

		return put(args, documentId, pathToRoot);
	}

}
