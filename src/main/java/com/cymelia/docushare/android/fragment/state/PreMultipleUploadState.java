/*
 * Carries a MultipleUploadTaskParam through a state bundle without running any task. put stores
 * the param under this class's TAG, and getKeysPrefix returns that same TAG, so both must keep
 * using one prefix.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.state.base.BaseTasklessDataState;
import com.cymelia.docushare.android.task.param.MultipleUploadTaskParam;

public abstract class PreMultipleUploadState extends BaseTasklessDataState<MultipleUploadTaskParam> {

	private static final String TAG = PreMultipleUploadState.class.getSimpleName();

	public static Bundle put(Bundle extras, MultipleUploadTaskParam multipleUploadTaskParam) {
		return putData(extras, multipleUploadTaskParam, TAG);
	}

	@Override
	protected String getKeysPrefix() {
		return TAG;
	}

	public PreMultipleUploadState(Fragment fragment) {
		super(fragment);
	}


}
