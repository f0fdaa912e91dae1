/*
 * Adds no behavior to BaseFragment. create hands a new instance and an empty Bundle to
 * Fragments.setArguments, and getBackStackTag returns the simple class name.
 */
package com.cymelia.docushare.android.fragment;

import android.os.Bundle;

import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.helpers.Fragments;

public class EmptyFragment extends BaseFragment {

    private static final String TAG = EmptyFragment.class.getSimpleName();

    public static EmptyFragment create() {
        return Fragments.setArguments(new EmptyFragment(), new Bundle());
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }
}
