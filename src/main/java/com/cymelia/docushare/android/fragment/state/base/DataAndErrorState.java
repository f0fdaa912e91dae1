package com.cymelia.docushare.android.fragment.state.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.fragment.task.BaseTaskFragment;
import com.cymelia.docushare.android.task.model.Result;

/**
 * En el evento onResume(), este estado no notifica de ninguna forma que el estado cambió. Sólo constructErrorDialog()
 * se invoca para mostrar el estado de error.
 */
public abstract class DataAndErrorState<Data> extends BaseDataState<Data> {

	// Atributos para manejar errores.
	protected boolean showError;
	private Throwable throwable;
	private Dialog errorDialog;
	/**
	 * True from onPreCompute() until the task finishes; lets the error dialog show even when an
	 * earlier state is not ready.
	 */
	private boolean computing;

	private final String keyShowError;
	private final String keyThrowable;
	private final int titleResId;

	public DataAndErrorState(Fragment fragment, String stateTag, int titleResId) {
		super(fragment);

		this.keyShowError = stateTag + ".SHOW_ERROR";
		this.keyThrowable = stateTag + ".THROWABLE";
		this.titleResId = titleResId;
	}

	@Override
	public boolean onCreate(Bundle args) {
		// Missing keys keep the current error state, and a null throwable never clears a known
		// one.
		showError = args.getBoolean(keyShowError, showError);
		Throwable throwable = (Throwable) args.getSerializable(keyThrowable);
		if (throwable != null) {
			this.throwable = throwable;
		}
		return true;
	}

	@Override
	public Bundle onSaveInstanceState(Bundle bundle) {
		Log.d(getClass().getSimpleName(), "onSaveInstanceState");
		bundle.putBoolean(keyShowError, showError);
		bundle.putSerializable(keyThrowable, throwable);
		return bundle;
	}

	@Override
	public boolean isReady() {
		// A pending error makes the state not ready, so StateList.compute() picks it again.
		return !showError && super.isReady();
	}

	@Override
	protected <T> void onTaskFinished(Result<Data> result, BaseTaskFragment<?, T> fragment) {

		// Must be set before super.onTaskFinished(), which calls onError() and builds the dialog
		// only while showError is true.
		showError = !result.success;
		throwable = result.error;

		super.onTaskFinished(result, fragment);

		computing = false;
	}

	@Override
	protected void onError(Throwable throwable) {
		constructErrorDialog(throwable);
	}

	/**
	 * Los errores a veces no se muestran en el momento en que se conocieron (por ejemplo cuando estamos en onPause.) En
	 * este método se muestra ese error.
	 */
	@Override
	public void onResume(Bundle bundle) {
		// Runs before super.onResume() so the flag read here comes from earlier states only, not
		// from this one.
		constructErrorDialog(bundle);
		super.onResume(bundle);
	}

	/**
	 * Ningún estado debe de notificar cuando se está en estado PAUSED de la actividad. Se debe eliminar cualquier
	 * diálogo de error pero conservar los flags de error.
	 */
	@Override
	public void onPause(Bundle bundle) {
		// Flags survive the pause, so the dialog is rebuilt on the next onResume().
		dismissErrorDialog();
	}

	protected boolean onPreCompute() {
		computing = true;
		constructErrorDialog();
		// Returns false while an error is pending, so compute() shows the dialog instead of
		// reloading.
		return !showError;
	}

	protected void dismissErrorDialog() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	/**
	 * En onResume puede haber más de un estado con error; si un estado anterior no está listo, no se muestra el
	 * diálogo, salvo que se esté computando de nuevo.
	 */
	protected void constructErrorDialog(Bundle bundle) {
		constructErrorDialog(throwable, bundle.getBoolean(State.KEY_HAS_NOT_READY));
	}

	protected void constructErrorDialog() {
		constructErrorDialog(throwable);
	}

	protected void constructErrorDialog(Throwable throwable) {
		constructErrorDialog(throwable, false);
	}

	@SuppressLint("InflateParams")
	protected void constructErrorDialog(Throwable throwable, boolean hasNotReady) {

		// Requires a pending error. During onResume it is skipped if an earlier state is not
		// ready, unless this state is computing, so only one error dialog shows at a time.
		if (showError && (computing || !hasNotReady)) {
			// preparar información de error.
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog, null);

			TextView tvTitle = (TextView) view.findViewById(R.id.title);
			tvTitle.setText(titleResId);
			tvTitle.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

			ViewGroup content = (ViewGroup) view.findViewById(R.id.content_wrapper);
			inflater.inflate(R.layout.dialog_content_simple, content, true);

			TextView tvMessage = (TextView) view.findViewById(R.id.message);
			tvMessage.setText(ErrorHelper.convertSimpleSessionActionError(throwable).errorType.messageResId);

			// configurar diálogo y mostrarlo.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setView(view);
			dialogBuilder.setCancelable(true);
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cleared first so onCancelErrorDialog() does not dismiss an already cancelled
					// dialog.
					errorDialog = null;
					onCancelErrorDialog();
				}
			});

			// Keeps at most one dialog per state.
			dismissErrorDialog();

			errorDialog = dialogBuilder.create();

			prepareErrorDialogView(view, errorDialog);

			errorDialog.setCanceledOnTouchOutside(false);
			// Must precede show(); window features cannot be requested after the content is set.
			errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			errorDialog.show();
		}
	}

	protected abstract void onCancelErrorDialog();

	protected abstract void prepareErrorDialogView(View view, final Dialog alertDialog);

}
