/*
 * Asks the user to confirm discarding all failed uploads, and on confirmation calls the listener's
 * single no-argument callback. show passes only the title, message, cancel label and discard-all
 * label to the inherited show, with no extras, because the callback carries no data.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class DiscardAllFailedUploadsConfirmationDialog
        extends BaseConfirmationDialogFragment<DiscardAllFailedUploadsConfirmationDialog.DiscardAllFailedUploadsConfirmationDialogListener>
{
    public static void show(FragmentManager fragmentManager)
    {
        show(fragmentManager,
                new DiscardAllFailedUploadsConfirmationDialog(),
                R.string.discard_all_failed_uploads_confirmation_title,
                R.string.discard_all_failed_uploads_confirmation_message,
                R.string.cancel,
                R.string.discard_all);
    }

    /**
     * No arguments are read; confirmation alone triggers the callback.
     */
    @Override
    protected void onConfirmed(final DiscardAllFailedUploadsConfirmationDialogListener listener)
    {
        listener.onDiscardAllUploadsConfirmed();
    }

    @Override
    protected void checkListenerClass(DiscardAllFailedUploadsConfirmationDialogListener listener)
    {
        // no-op
    }

    public interface DiscardAllFailedUploadsConfirmationDialogListener
    {
        void onDiscardAllUploadsConfirmed();
    }
}
