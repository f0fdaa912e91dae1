package com.cymelia.docushare.android.helpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Preconditions;

/**
 *
 * Set of static helper methods for working with {@link android.support.v4.app.Fragment Fragment}s
 *
 */
public class Fragments {

	/**
	 * Static helpers only; never instantiated.
	 */
	private Fragments() {
	}



	/**
	 * Sets the specified {@link android.os.Bundle Bundle} as argument to {@link android.support.v4.app.Fragment Fragment}.
	 *
	 * @param <T> instance type of {@link android.support.v4.app.Fragment Fragment}
	 * @param fragment fragment instance to set {@link android.os.Bundle Bundle}
	 * {@link #setArguments(Fragment, Bundle) Fragment#setArguments(Bundle)} to with
	 * @param args {@link android.os.Bundle Bundle} to set as args
	 * @return input fragment
	 */
	public static <T extends Fragment> T setArguments(T fragment, Bundle args) {
		// Both fragment and args must be non-null, or checkNotNull throws NullPointerException
		// before anything is set.
		Preconditions.checkNotNull(fragment).setArguments(Preconditions.checkNotNull(args));
		return fragment;
	}



	/**
	 * Show {@link android.support.v4.app.DialogFragment DialogFragment} with tag and arguments specified.
	 *
	 * @param manager {@link android.support.v4.app.FragmentManager FragmentManager} to show fragment in
	 * @param fragment {@link android.support.v4.app.DialogFragment DialogFragment} to show
	 * @param tag tag of the fragment
	 * @param args arguments to set to {@link android.support.v4.app.Fragment Fragment}
	 * {@link #setArguments(Fragment, Bundle) Fragment#setArguments(Bundle)} with
	 * @see DialogFragment#show(FragmentManager, String)
	 */
	public static void show(FragmentManager manager, DialogFragment fragment, String tag, Bundle args) {
		// Arguments are set before show, so the fragment sees them when it is created.
		setArguments(fragment, args)
				.show(manager, tag);
	}



	/**
	 * @see #show(FragmentManager, DialogFragment, String, Bundle)
	 */
	public static void show(FragmentManager manager, DialogFragment fragment, String tag) {
		// An empty Bundle is passed because setArguments rejects null.
		show(manager, fragment, tag, new Bundle());
	}



	/**
	 * Finds a fragment with the specified tag
	 *
	 * @param manager {@link android.support.v4.app.FragmentManager FragmentManager} to look in
	 * @param tag the tag of the fragment which we are looking for
	 * @param <T> type of {@link android.support.v4.app.Fragment Fragment} to be looked for
	 * @return cast of the desired Fragment
	 * @see FragmentManager#findFragmentByTag(String)
	 */
	public static <T extends Fragment> T find(FragmentManager manager, String tag) {
		//noinspection unchecked
		return (T) manager.findFragmentByTag(tag);
	}



	/**
	 * Finds a fragment with the specified id
	 *
	 * @param manager {@link android.support.v4.app.FragmentManager FragmentManager} to look in
	 * @param id the id of the fragment which we are looking for
	 * @param <T> type of {@link android.support.v4.app.Fragment Fragment} to be looked for
	 * @return cast of the desired Fragment
	 * @see FragmentManager#findFragmentById(int)
	 */
	public static <T extends Fragment> T find(FragmentManager manager, int id) {
		//noinspection unchecked
		return (T) manager.findFragmentById(id);
	}



	/**
	 * Removes the specified fragment. If {@code null} nothing is done.
	 *
	 * @param fragmentManager to look in
	 * @param fragment fragment to be removed or {@code null}
	 */
	public static void remove(FragmentManager fragmentManager, Fragment fragment) {
		if (fragment != null) {
			// commit is asynchronous, so the fragment stays until pending transactions run.
			// Committing after state is saved throws IllegalStateException.
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
	}



	/**
	 * Removes the fragment looked for by the specified tag. If null nothing is done.
	 *
	 * @param manager fragmentManager to look in
	 * @param tag tag of the fragment to remove
	 */
	public static void remove(FragmentManager manager, String tag) {
		// An unknown tag makes find return null, so nothing is removed.
		remove(manager, find(manager, tag));
	}

}
