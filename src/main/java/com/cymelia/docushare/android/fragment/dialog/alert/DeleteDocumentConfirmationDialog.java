/*
 * Asks the user to confirm deleting either one document or a group of documents, and reports the
 * confirmation to a listener. Each showDialog puts the identifier or the array of handles into an
 * extras bundle. It passes that bundle to the inherited show along with the title, message and
 * button labels. On confirmation, onConfirmed reads the same keys back from the fragment arguments
 * and calls the listener overload that matches the form that was stored.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class DeleteDocumentConfirmationDialog extends BaseConfirmationDialogFragment<DeleteDocumentConfirmationDialog.DeleteDocumentConfirmationDialogListener>
{
    public interface DeleteDocumentConfirmationDialogListener
    {
        void onDeleteDocumentConfirmed(String documentHandle);
        void onDeleteDocumentConfirmed(String[] handles);
    }

    /**
     * Two separate keys, each prefixed with the class's simple name, let onConfirmed tell whether
     * a single identifier or an array was stored.
     */
    private static final String KEY_DOCUMENT_ID = DeleteDocumentConfirmationDialog.class.getSimpleName() + ".document_id";
    private static final String KEY_DOCUMENT_IDS = DeleteDocumentConfirmationDialog.class.getSimpleName() + ".document_ids";

    /**
     * The caller supplies the message as a resource id, while the title is the fixed
     * single-document title.
     */
    public static void showDialog(FragmentManager fragmentManager, String documentId, int resourceId)
    {
        Bundle extras = new Bundle();
        extras.putString(KEY_DOCUMENT_ID, documentId);

        show(fragmentManager,
             new DeleteDocumentConfirmationDialog(),
             R.string.delete_document_confirmation_title,
             resourceId,                                       // document specific message
             R.string.cancel,
             R.string.delete_document_confirmation_positive_button_label,
             extras
        );
    }

    /**
     * Unlike the single-document form, the message here is ready-made text and the title is the
     * plural one; both forms share the cancel and delete button labels.
     */
    public static void showDialog(FragmentManager fragmentManager, String[] handles, String message)
    {
        Bundle extras = new Bundle();
        extras.putStringArray(KEY_DOCUMENT_IDS, handles);

        show(fragmentManager,
                new DeleteDocumentConfirmationDialog(),
                R.string.delete_documents_confirmation_title,
                message,
                R.string.cancel,
                R.string.delete_document_confirmation_positive_button_label,
                extras
        );
    }

    @Override
    protected void onConfirmed(DeleteDocumentConfirmationDialogListener listener)
    {
        // Each showDialog stores only one of the two keys, so for a dialog created through them at
        // most one of the two checks below calls the listener.
        String documentHandle = getArguments().getString(KEY_DOCUMENT_ID);
        if (documentHandle != null)
        {
            listener.onDeleteDocumentConfirmed(documentHandle);
        }

        String[] handles = getArguments().getStringArray(KEY_DOCUMENT_IDS);
        if (handles != null)
        {
            listener.onDeleteDocumentConfirmed(handles);
        }
    }

    @Override
    protected void checkListenerClass(DeleteDocumentConfirmationDialogListener listener)
    {
    }
}
