package com.cymelia.docushare.android.fragment.state.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Estado sin tarea, como su nombre lo indica. Los datos se producen inmediatamente en el método compute(). En cuanto se
 * produzcan, se notifica de inmediato si el fragmento está en onResume(); si no, se notifica en el siguiente
 * onResume(). Este estado y estados parecidos deben de usarse con cuidado pues no están preparados para comunicarse con
 * componentes que no estén en el orden apropiado en la lista (por ejemplo, un componente de estado que dependa de este
 * estado y cargue sus datos en base a estos datos, debe estar después de este estado en la lista.)
 */
public abstract class BaseTasklessDataState<Data> implements DataState<Data> {

	private Fragment fragment;

	private boolean notified;
	private boolean computed;

	private Data data;
	private boolean parcelable;

	private final String keyNotified;
	private final String keyComputed;
	private final String keyIsParcelableData;
	private final String keyData;

	private static final String KEY_NOTIFIED = ".notified";
	private static final String KEY_COMPUTED = ".computed";
	private static final String KEY_IS_PARCELABLE_DATA = ".is_parcelable_data";
	private static final String KEY_DATA = ".data";

	/**
	 * Agrega los datos al bundle bajo claves con el prefijo dado. Los datos deben ser Parcelable o Serializable.
	 */
	protected static <Data> Bundle putData(Bundle args, Data data, String keysPrefix) {

		// A null prefix would produce keys starting with "null".
		Preconditions.checkNotNull(keysPrefix);

		if (data instanceof Parcelable) {
			args.putBoolean(keysPrefix + KEY_IS_PARCELABLE_DATA, true);
			args.putParcelable(keysPrefix + KEY_DATA, (Parcelable) data);
		} else if (data instanceof Serializable) {
			args.putBoolean(keysPrefix + KEY_IS_PARCELABLE_DATA, false);
			args.putSerializable(keysPrefix + KEY_DATA, (Serializable) data);
		} else {
			throw new IllegalArgumentException("data must be Parcelable or Serializable");
		}

		return args;
	}

	protected abstract String getKeysPrefix();

	public BaseTasklessDataState(Fragment fragment) {
		this.fragment = fragment;

		// Called from this constructor, before the subclass constructor body runs, so the prefix
		// must not depend on subclass fields.
		String keysPrefix = getKeysPrefix();

		keyNotified = keysPrefix + KEY_NOTIFIED;
		keyComputed = keysPrefix + KEY_COMPUTED;
		keyIsParcelableData = keysPrefix + KEY_IS_PARCELABLE_DATA;
		keyData = keysPrefix + KEY_DATA;

	}

	@Override
	public boolean onCreate(Bundle args) {
		parcelable = args.getBoolean(keyIsParcelableData);
		if (parcelable) {
			data = args.getParcelable(keyData);
		} else {
			data = (Data) args.getSerializable(keyData);
		}
		computed = args.getBoolean(keyComputed, false);
		notified = args.getBoolean(keyNotified, false);

		// Tells StateList whether to keep this state: only when data was restored and it has not
		// been computed or notified yet.
		return data != null && !computed && !notified;
	}

	@Override
	public Bundle onSaveInstanceState(Bundle bundle) {

		bundle.putBoolean(keyIsParcelableData, parcelable);
		// Non-serializable, non-parcelable data is not written.
		if (parcelable) {
			bundle.putParcelable(keyData, (Parcelable) data);
		} else if (data instanceof Serializable) {
			bundle.putSerializable(keyData, (Serializable) data);
		}
		bundle.putBoolean(keyComputed, computed);
		bundle.putBoolean(keyNotified, notified);

		return bundle;
	}

	@Override
	public void onResume(Bundle bundle) {
		// Delivers data computed while the fragment was not resumed, exactly once.
		if (computed && !notified) {
			notified = true;
			onReady(data);
		}
	}

	@Override
	public void onPause(Bundle bundle) {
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
		// Ready only after delivery, not merely after computing.
		return computed && notified;
	}

	@Override
	public void compute() {
		computed = true;

		// When not resumed, notification waits for the next onResume().
		if (fragment.isResumed()) {
			notified = true;
			onReady(data);
		}
	}

}
