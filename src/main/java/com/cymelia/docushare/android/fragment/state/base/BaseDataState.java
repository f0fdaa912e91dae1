/*
 * Base for states whose data comes from a task fragment held in the host fragment's manager. A
 * task reports back through onTaskFinished, which stores the result, removes the task fragment and
 * calls onReady or onError. change() rereads the arguments and recomputes only when the state is
 * not ready. The created flag makes the cleanup of leftover tasks happen only on the first
 * onCreate.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.fragment.task.BaseTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.task.model.Result;

/**
 * Este estado no requiere parcelar datos.
 */
public abstract class BaseDataState<Data> implements DataState<Data> {

	protected Result<Data> result;
	protected final Fragment fragment;

	private boolean created;

	public BaseDataState(Fragment fragment) {
		this.fragment = fragment;
	}

	protected FragmentManager getFragmentManager() {
		return fragment.getFragmentManager();
	}

	protected Activity getActivity() {
		return fragment.getActivity();
	}

	protected Fragment findFragmentByTag(String tag) {
		return TaskFragments.findByTag(getFragmentManager(), tag);
	}

	protected static <T> BaseTaskFragment<?, T> setListener(T listener, BaseTaskFragment<?, T> fragment) {
		return TaskFragments.setListener(listener, fragment);
	}

	protected static BaseTaskFragment<?, ?> setListener(BaseTaskFragment<?, ?> fragment) {
		return TaskFragments.setListener(null, fragment);
	}

	protected <T> void addFragment(T listener, BaseTaskFragment<?, T> fragment) {
		TaskFragments.addFragment(getFragmentManager(), listener, fragment);
	}

	protected void removeFragment(BaseTaskFragment<?, ?> fragment) {
		TaskFragments.removeFragment(getFragmentManager(), fragment);
	}

	protected <T> T firstNotNullOrNull(T a, T b) {
		return a != null ? a : b;
	}

	protected <T> T firstNotNullOrDefault(T a, T b, T def) {
		return a != null ? a : (b != null ? b : def);
	}

	/**
	 * The result is stored before the fragment is removed and onReady runs, so isReady already
	 * reflects the new result inside onReady.
	 */
	protected <T> void onTaskFinished(Result<Data> result, BaseTaskFragment<?, T> fragment) {

		this.result = result;

		removeFragment(fragment);

		if (result.success) {
			onReady(result.data);
		} else {
			onError(result.error);
		}
	}

	/**
	 * Unless a subclass overrides it, a failed task rethrows its error wrapped in a
	 * RuntimeException.
	 */
	protected void onError(Throwable throwable) {
		throw new RuntimeException(throwable);
	}

	/**
	 * Only the first call cancels and removes a task fragment found in the manager. Later calls
	 * keep a running task so that it can be reattached.
	 */
	protected void clean(BaseTaskFragment<?, ?> fragment) {
		if (fragment != null && !created) {
			fragment.cancelTask();
			removeFragment(fragment);
		}
		created = true;
	}

	@Override
	public void change(Bundle args) {
		onCreate(args);
		if (!isReady()) {
			compute();
		}
	}

	@Override
	public boolean isReady() {
		return result != null && result.success;
	}

	/**
	 * Si no estamos listos, activamos el flag de has_not_ready que previene que se muestren más de un diálogo de error a
	 * la vez.
	 */
	@Override
	public void onResume(Bundle bundle) {
		// One bundle is shared across all states in a single pass, so the flag can only switch on.
		// For example, with states A ready, B not ready and C, the flag stays false after A and
		// becomes true at B, and C sees it as true.
		bundle.putBoolean(State.KEY_HAS_NOT_READY, bundle.getBoolean(State.KEY_HAS_NOT_READY) || !isReady());
	}

	@Override
	public void onPause(Bundle bundle) {
	}

}
