package com.cymelia.docushare.android.fragment.state.base;

import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Lista de estados de un fragmento. Reparte los eventos del ciclo de vida a todos los estados y computa el primer
 * estado que no esté listo.
 */
public class StateList {

	private static final String TAG = StateList.class.getSimpleName();

	private List<State> states;

	public StateList(State... states) {
		this.states = Lists.newArrayList(states);
	}

	/**
	 * Readiness is checked before adding, so the new state computes at once only when all earlier
	 * states are ready. Otherwise the first non-ready state keeps priority.
	 */
	public void add(State state, Bundle bundle) {
		state.onCreate(bundle);
		boolean wasReady = isReady();
		states.add(state);
		if (wasReady) {
			compute();
		}
	}

	public void remove(State state) {
		states.remove(state);
	}

	public boolean onCreate(final Bundle bundle) {
		// Iterables.filter is lazy; copying into a list calls each onCreate() exactly once. States
		// returning false are dropped.
		states = Lists.newArrayList(Iterables.filter(states, new Predicate<State>() {

			@Override
			public boolean apply(State state) {
				return state.onCreate(bundle);
			}
		}));

		return true;
	}

	public Bundle onSaveInstanceState(Bundle bundle) {
		Log.d(TAG, "onSaveInstanceState");
		for (State state : states) {
			state.onSaveInstanceState(bundle);
		}

		return bundle;
	}

	public void onResume() {
		// Fresh bundle each pass, so the has_not_ready flag starts false and follows list order.
		Bundle bundle = new Bundle();
		for (State state : Lists.newArrayList(states)) {
			state.onResume(bundle);
		}
	}

	public void onPause() {
		Bundle bundle = new Bundle();
		for (State state : states) {
			state.onPause(bundle);
		}
	}

	public void change(Bundle bundle) {
		onCreate(bundle);
		compute();
	}

	public boolean isReady() {
		for (State s : states) {
			if (!s.isReady()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the first non-ready state loads. Later states wait, so dependent states must come after
	 * the states they depend on.
	 */
	public void compute() {
		Optional<State> stateOpt = Iterables.tryFind(states, new Predicate<State>() {

			@Override
			public boolean apply(State input) {
				return !input.isReady();
			}
		});

		if (stateOpt.isPresent()) {
			stateOpt.get().compute();
		}
	}
}
