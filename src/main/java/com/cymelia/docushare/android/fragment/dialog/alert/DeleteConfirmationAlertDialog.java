/*
 * Confirms deletion of one or more objects by id. Each show method stores a title, a message and
 * the ids in the arguments, and onCreateView relabels the two buttons as cancel and delete.
 * Confirming dismisses the dialog and passes the ids to the fragment in main_content when it
 * implements OnDeleteListener; cancel only dismisses.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public class DeleteConfirmationAlertDialog extends AlertDialogFragment {

    /**
     * Wraps the single id in a one-element array so both entry points share one delete path. It
     * uses fixed title and message resources.
     */
    public static void showForSingleItem(FragmentManager fragmentManager,
            String objectId) {
        Bundle bundle = fillTitleAndMessage(new Bundle(),
                R.string.delete_document_confirmation_title,
                R.string.delete_confirm_server);
        bundle.putStringArray(KEY_OBJECT_IDS, new String[] { objectId });
        show(fragmentManager, new DeleteConfirmationAlertDialog(), bundle);
    }

    /**
     * Takes a ready-made message string, which is shown because no message resource id is set. The
     * ids array is stored exactly as given.
     */
    public static void showForMultipleItems(FragmentManager fragmentManager,
            String deleteMessage, String[] objectIds) {
        Bundle bundle = fillTitleAndMessage(new Bundle(),
                R.string.delete_items, deleteMessage);
        bundle.putStringArray(KEY_OBJECT_IDS, objectIds);
        show(fragmentManager, new DeleteConfirmationAlertDialog(), bundle);
    }

    private static final String KEY_OBJECT_IDS = "object_ids";

    /**
     * Receives the stored ids as varargs. A single-item dialog delivers an array of length one.
     */
    public static interface OnDeleteListener {
        public void onDelete(String... objectIds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        Button cancelBtn = (Button) v.findViewById(R.id.btn_negative);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new ClickListener() {

            @Override
            protected void click(View v) {
                dismiss();
            }
        });

        // Captured while the view is built, so the lookup uses the manager this dialog belongs to.
        // main_content must be registered in that same manager.
        final FragmentManager fragmentManager = getFragmentManager();
        Button deleteBtn = (Button) v.findViewById(R.id.btn_positive);
        deleteBtn.setText(R.string.delete);
        deleteBtn.setOnClickListener(new ClickListener() {

            @Override
            protected void click(View v) {
                dismiss();
                Fragment fragment = fragmentManager
                        .findFragmentById(R.id.main_content);
                // If main_content holds no fragment, or one that is not a listener, the click only
                // closes the dialog.
                if (fragment instanceof OnDeleteListener) {
                    ((OnDeleteListener) fragment)
                            .onDelete(getArguments().getStringArray(
                                    KEY_OBJECT_IDS));
                }
            }
        });
        return v;
    }

}
