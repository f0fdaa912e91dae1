/*
 * Error handling that offers Back, to restore the last successful result, or Retry, to compute
 * again. Cancelling the dialog counts as Back. Before each new result replaces the current one, a
 * successful current result is kept in previousResult so that onBack can return to it.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.task.BaseTaskFragment;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.task.model.Result;

/**
 * Cuando se muestra un error, se ofrece regresar al resultado anterior (Back) o reintentar (Retry).
 */
public abstract class RetryBackOnErrorDataState<Data> extends DataAndErrorState<Data> {

	protected Result<Data> previousResult;

	public RetryBackOnErrorDataState(Fragment fragment, String stateTag, int titleResId) {
		super(fragment, stateTag, titleResId);
	}

	@Override
	protected <T> void onTaskFinished(Result<Data> result, BaseTaskFragment<?, T> fragment) {
		// The current result is captured before super overwrites it. A failed result never becomes
		// previousResult, so a run of errors keeps the last success.
		if (this.result != null && this.result.success) {
			previousResult = this.result;
		}

		super.onTaskFinished(result, fragment);
	}

	@Override
	protected void prepareErrorDialogView(View view, final Dialog dialog) {
		// Botón negativo es para regresar al estado de carga anterior.
		Button btNegative = (Button) view.findViewById(R.id.btn_negative);
		// Made visible explicitly, because the same layout can have this button hidden.
		btNegative.setVisibility(View.VISIBLE);
		btNegative.setText(R.string.back);
		btNegative.setOnClickListener(new ClickListener() {

			@Override
			protected void click(View v) {
				dialog.dismiss();
				showError = false;
				onBack();
			}

		});

		// Botón positivo es para reintentar la carga.
		Button btPositive = (Button) view.findViewById(R.id.btn_positive);
		btPositive.setText(R.string.retry);
		btPositive.setOnClickListener(new ClickListener() {

			@Override
			protected void click(View v) {
				dialog.dismiss();
				// showError must be cleared before onRetry. Otherwise compute's onPreCompute would
				// return false and show the dialog again instead of loading.
				showError = false;
				onRetry();
			}

		});

	}

	protected void onRetry() {
		compute();
	}

	@Override
	protected void onCancelErrorDialog() {
		showError = false;
		onBack();
	}

	/**
	 * Returns true when an earlier state was restored.
	 */
	protected abstract boolean onBack();

}
