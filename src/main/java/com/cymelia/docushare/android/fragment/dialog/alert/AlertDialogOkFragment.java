/*
 * Shows a single-button message dialog. Each show overload creates an instance from title and
 * message resource ids, optionally under a fragment tag, and the positive button only dismisses
 * it.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public class AlertDialogOkFragment extends AlertDialogFragment {

    public static void show(FragmentManager fragmentManager, String tag,
            int titleId, int messageResId) {
        show(fragmentManager, new AlertDialogOkFragment(), tag, titleId,
                messageResId);
    }

    public static void show(FragmentManager fragmentManager, int titleId,
            int messageResId) {
        show(fragmentManager, new AlertDialogOkFragment(), titleId,
                messageResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // No listener is notified here; the button just closes the dialog. Its label is not set in
        // this class, so it comes from the layout.
        v.findViewById(R.id.btn_positive).setOnClickListener(
                new ClickListener() {

                    @Override
                    protected void click(View v) {
                        dismiss();
                    }
                });
        return v;
    }

}
