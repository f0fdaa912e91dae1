/*
 * Passes PreUploadNewVersionData through a state bundle with no task behind it. put writes the
 * data with this class's TAG, and getKeysPrefix returns that same TAG; the two must stay equal.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.state.base.BaseTasklessDataState;
import com.cymelia.docushare.android.task.data.PreUploadNewVersionData;

public abstract class PreUploadNewVersionState extends BaseTasklessDataState<PreUploadNewVersionData> {

	private static final String TAG = PreUploadNewVersionState.class.getSimpleName();

	public static Bundle put(Bundle extras, PreUploadNewVersionData preUploadNewVersionData) {
		return putData(extras, preUploadNewVersionData, TAG);
	}

	public PreUploadNewVersionState(Fragment fragment) {
		super(fragment);
	}

	@Override
	protected String getKeysPrefix() {
		return TAG;
	}

}
