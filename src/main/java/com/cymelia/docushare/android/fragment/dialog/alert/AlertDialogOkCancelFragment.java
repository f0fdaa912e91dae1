/*
 * Shows an OK/Cancel dialog that reports confirmation to another fragment found by tag. show
 * stores the title, the message and the listener tag. onCreateView binds cancel to dismiss, and
 * binds OK to dismiss followed by onOk on the tagged fragment.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public class AlertDialogOkCancelFragment extends TwoButtonAlertDialogFragment {

    private static final String KEY_LISTENER_TAG = "listener_tag";

    public static void show(FragmentManager fragmentManager, String listenerTag,
            int titleId, int messageId) {
        Bundle b = fillTitleAndMessage(new Bundle(), titleId, messageId);
        b.putString(KEY_LISTENER_TAG, listenerTag);
        show(fragmentManager, new AlertDialogOkCancelFragment(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.findViewById(R.id.btn_negative).setOnClickListener(
                new ClickListener() {

                    @Override
                    protected void click(View v) {
                        dismiss();
                    }
                });

        // The manager and tag are captured when the view is built. getFragmentManager gives the
        // manager this dialog was added to, so the tagged listener must be registered in that
        // manager.
        final FragmentManager fragmentManager = getFragmentManager();
        final String listenerTag = getArguments().getString(KEY_LISTENER_TAG);
        v.findViewById(R.id.btn_positive).setOnClickListener(
                new ClickListener() {

                    @Override
                    protected void click(View v) {
                        // The dialog is dismissed before the callback runs. The fragment under the
                        // tag must implement OnOkListener or the cast throws.
                        dismiss();
                        ((OnOkListener) fragmentManager
                                .findFragmentByTag(listenerTag)).onOk();
                    }
                });
        return v;
    }

    /**
     * Implemented by the fragment whose tag was passed to show. It is invoked only from the OK
     * button.
     */
    public static interface OnOkListener {
        public void onOk();
    }

}
