/*
 * Asks the user to confirm overwriting audio and forwards the confirmation to the listener's one
 * callback. Unlike the other confirmation dialogs in this package, show passes only a title and a
 * message resource, so the button labels are left to the inherited two-resource show.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class OverwriteAudioConfirmationDialog extends BaseConfirmationDialogFragment<OverwriteAudioConfirmationDialog.OverwriteAudioConfirmationDialogListener>
{
    public static void show(FragmentManager fragmentManager)
    {
        show(fragmentManager,
                new OverwriteAudioConfirmationDialog(),
                R.string.overwrite_audio_confirmation_title,
                R.string.overwrite_audio_confirmation_message
        );
    }

    /**
     * The confirmation carries no data, so nothing is read from arguments.
     */
    @Override
    protected void onConfirmed(final OverwriteAudioConfirmationDialogListener listener)
    {
        listener.onOverwriteAudioConfirmed();
    }

    @Override
    protected void checkListenerClass(OverwriteAudioConfirmationDialogListener listener)
    {
        // no-op
    }

    public interface OverwriteAudioConfirmationDialogListener
    {
        void onOverwriteAudioConfirmed();
    }
}
