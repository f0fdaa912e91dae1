/*
 * Shows a two-button dialog whose positive button reads "delete". show puts the title, the message
 * and a listener tag into the arguments, and onCreateView wires the buttons. A delete click looks
 * up the fragment registered under that tag and calls its onOk, while the negative button only
 * dismisses.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public class AlertDialogDeleteCancelFragment extends TwoButtonAlertDialogFragment {

    /**
     * Argument key for the tag of the fragment that receives onOk. The tag is resolved only when
     * delete is clicked, so the receiver must be in the activity's support fragment manager at
     * that moment.
     */
    private static final String KEY_LISTENER_TAG = "listener_tag";

    public static void show(FragmentManager fragmentManager, String listenerTag,
            int titleId, int messageId) {
        Bundle bundle = fillTitleAndMessage(new Bundle(), titleId, messageId);
        bundle.putString(KEY_LISTENER_TAG, listenerTag);
        show(fragmentManager, new AlertDialogDeleteCancelFragment(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.findViewById(R.id.btn_negative).setOnClickListener(new ClickListener() {

            @Override
            protected void click(View v) {
                dismiss();
            }
        });
        Button deleteBtn = (Button) v.findViewById(R.id.btn_positive);
        deleteBtn.setText(R.string.delete);
        deleteBtn.setOnClickListener(new ClickListener() {

            @Override
            protected void click(View v) {
                // The activity's manager and the stored tag are read before dismiss. The fragment
                // found under the tag must implement OnOkListener, otherwise the cast throws a
                // ClassCastException.
                final FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                final String listenerTag = getArguments()
                        .getString(KEY_LISTENER_TAG);
                dismiss();
                ((OnOkListener) fragmentManager.findFragmentByTag(listenerTag))
                        .onOk();
            }
        });
        return v;
    }

    /**
     * Implemented by the fragment whose tag is passed to show. It is called once, after the dialog
     * has been dismissed by the delete button.
     */
    public static interface OnOkListener {
        public void onOk();
    }

}
