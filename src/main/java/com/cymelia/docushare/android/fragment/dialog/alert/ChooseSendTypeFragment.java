/*
 * Shows a list chooser for how to send. The caller's data bundle is nested inside the arguments.
 * The picked position becomes a SendType, which is passed along with that same bundle to the
 * main_content fragment when it implements ChooseSendTypeListener.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class ChooseSendTypeFragment extends BaseChooserAlertDialogFragment {

    private static final String TAG = ChooseSendTypeFragment.class
            .getSimpleName();
    /**
     * The key is prefixed with the simple class name, which gives "ChooseSendTypeFragment.data".
     */
    private static final String KEY_DATA = TAG + ".data";

    public static enum SendType {
        DOCUSHARE, OTHER
    }

    public static interface ChooseSendTypeListener {
        void onSendTypeChosen(SendType sendType, Bundle data);
    }

    public static void show(FragmentManager fragmentManager, int titleResId,
            Bundle data) {
        Bundle arguments = fillTitle(new Bundle(), titleResId);
        arguments.putBundle(KEY_DATA, data);
        show(fragmentManager, new ChooseSendTypeFragment(), arguments);
    }

    protected void onItemSelected(int position) {
        // Position 0 maps to DOCUSHARE and 1 maps to OTHER, in the order of pick_send_types. Other
        // positions do nothing.
        switch (position) {
        case 0:
            onEmailTypeChosen(SendType.DOCUSHARE);
            break;
        case 1:
            onEmailTypeChosen(SendType.OTHER);
            break;
        default:
            break;
        }
    }

    protected String[] getItems() {
        return getResources()
                .getStringArray(R.array.pick_send_types);
    }

    /**
     * The data bundle is returned as stored in the arguments, so it is null if show was given
     * null.
     */
    private void onEmailTypeChosen(SendType type) {
        Fragment fragment = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.main_content);
        if (fragment instanceof ChooseSendTypeListener) {
            ((ChooseSendTypeListener) fragment).onSendTypeChosen(type,
                    getArguments().getBundle(KEY_DATA));
        }
    }

}
