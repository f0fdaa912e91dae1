/*
 * Completes PreUploadDocumentData with its object type and subtypes by running a
 * GetObjectTypeTaskFragment. The data enters and leaves through one parcelable bundle key, and
 * onCreate reports false when that key is missing. isReady checks that both type fields are
 * filled, and compute starts the task or reattaches to one that is running. A successful task
 * replaces the held data with the completed copy.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.state.base.BaseDataState;
import com.cymelia.docushare.android.fragment.task.GetObjectTypeTaskFragment;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.model.Result;

public abstract class PreUploadDocumentState extends BaseDataState<PreUploadDocumentData>
	implements GetObjectTypeTaskFragment.GetObjectTypeTaskFragmentListener {

	/**
	 * putPreUploadData and getPreUploadData both use this key and must stay in step.
	 */
	private static final String KEY_PRE_UPLOAD_DOCUMENT_DATA = "pre_upload_document_data";

	//////////////////////////////////////////////////////////////
	// Keys and values
	//////////////////////////////////////////////////////////////

	public static Bundle putPreUploadData(Bundle extras, PreUploadDocumentData preUploadDocumentData) {
		extras.putParcelable(KEY_PRE_UPLOAD_DOCUMENT_DATA, preUploadDocumentData);
		return extras;
	}

	public static PreUploadDocumentData getPreUploadData(Bundle extras) {
		return extras.getParcelable(KEY_PRE_UPLOAD_DOCUMENT_DATA);
	}

	//////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////

	protected PreUploadDocumentData preUploadDocumentData;

	//////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////

	public PreUploadDocumentState (Fragment fragment) {
		super(fragment);
	}

	//////////////////////////////////////////////////////////////
	// Callbacks
	//////////////////////////////////////////////////////////////

	@Override
	public void onGetObjectTypeTaskFinished(Result<PreUploadDocumentData> result) {
		// On failure the held data is left unchanged, so compute can run the task again with the
		// same input.
		if (result.success) {
			preUploadDocumentData = result.data;
		}
		onTaskFinished(result, findGetObjectTypeTaskFragment());
	}

	//////////////////////////////////////////////////////////////
	// Activity callbacks
	//////////////////////////////////////////////////////////////

	@Override
	public boolean onCreate(Bundle savedInstanceState) {
		// Any leftover task fragment goes to clean before the bundle is read.
		clean(findGetObjectTypeTaskFragment());
		preUploadDocumentData = getPreUploadData(savedInstanceState);
		// Returns false when the bundle holds no pre-upload data; isReady and compute both rely on
		// it being present.
		return preUploadDocumentData != null;
	}

	@Override
	public Bundle onSaveInstanceState(Bundle outState) {
		// Writes the current data back under the same key, including the completed type fields
		// after a successful task.
		return putPreUploadData(outState, preUploadDocumentData);
	}

	@Override
	public void onResume(Bundle savedInstanceState) {
		super.onResume(savedInstanceState);
		setListener(this, findGetObjectTypeTaskFragment());
	}

	@Override
	public void onPause(Bundle savedInstanceState) {
		super.onPause(savedInstanceState);
		setListener(findGetObjectTypeTaskFragment());
	}

	//////////////////////////////////////////////////////////////
	// State management
	//////////////////////////////////////////////////////////////

	@Override
	public boolean isReady() {
		// Both getObjectType() and getSubTypes() must be non-null, so data lacking either one is
		// sent through the task.
		return super.isReady()
			&& (preUploadDocumentData.getObjectType() != null)
			&& (preUploadDocumentData.getSubTypes() != null);
	}

	@Override
	public void compute() {
		GetObjectTypeTaskFragment taskFragment = (GetObjectTypeTaskFragment) setListener(this, findGetObjectTypeTaskFragment());
		// A task is created from the current data only when none is attached, so a lookup already
		// in progress is reused.
		if (taskFragment == null) {
			addFragment(this, GetObjectTypeTaskFragment.create(preUploadDocumentData));
		}
	}

	private GetObjectTypeTaskFragment findGetObjectTypeTaskFragment() {
		return (GetObjectTypeTaskFragment) findFragmentByTag(GetObjectTypeTaskFragment.TAG);
	}

}
