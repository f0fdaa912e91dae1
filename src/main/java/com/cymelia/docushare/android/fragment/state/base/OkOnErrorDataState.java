/*
 * Error handling that offers a single OK button, with cancelling treated the same as OK.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

/**
 * Cuando se muestra un error, en lugar de mostrar Back y Retry simplemente mostramos un OK.
 */
public abstract class OkOnErrorDataState<Data> extends DataAndErrorState<Data> {

	public OkOnErrorDataState(Fragment fragment, String stateTag, int titleResId) {
		super(fragment, stateTag, titleResId);
	}

	@Override
	protected void prepareErrorDialogView(View view, final Dialog dialog) {
		// The dialog layout also has a negative button, so it is hidden here.
		view.findViewById(R.id.btn_negative).setVisibility(View.GONE);

		Button btPositive = (Button) view.findViewById(R.id.btn_positive);
		btPositive.setText(R.string.ok);
		btPositive.setOnClickListener(new ClickListener() {

			@Override
			protected void click(View v) {
				dialog.dismiss();
				// Clearing showError lets isReady and the next onPreCompute proceed, since both
				// check this flag.
				showError = false;
				onOk();
			}

		});

	}

	@Override
	protected void onCancelErrorDialog() {
		// Cancelling the dialog takes the same path as pressing OK.
		showError = false;
		onOk();
	}

	protected abstract void onOk();

}
