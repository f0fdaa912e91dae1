package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.state.base.BaseTasklessDataState;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;

/**
 * Holds a NewVersionUpload in the state bundle without starting any task. put stores it under this
 * class's TAG, the same prefix that getKeysPrefix returns, so changing one means changing the
 * other.
 */
public abstract class RefreshPreviewAfterNewVersionUploadedState extends BaseTasklessDataState<NewVersionUpload> {

	private static final String TAG = RefreshPreviewAfterNewVersionUploadedState.class.getSimpleName();

	public static Bundle put(Bundle extras, NewVersionUpload newVersionUpload) {
		return putData(extras, newVersionUpload, TAG);
	}

	public RefreshPreviewAfterNewVersionUploadedState(Fragment fragment) {
		super(fragment);
	}

	@Override
	protected String getKeysPrefix() {
		return TAG;
	}

}
