/*
 * Shows a list chooser for where a file comes from. show stores the title and a caller's flow id.
 * When an item is picked, its position is mapped to a FileSource and delivered with the flow id to
 * the fragment in main_content, if that fragment implements ChooseFileSourceListener.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class ChooseFileSourceFragment extends BaseChooserAlertDialogFragment {

    private static final String KEY_FLOW_ID = "flow_id";

    public static void show(FragmentManager fragmentManager, int titleResId, int flowId) {
        Bundle arguments = fillTitle(new Bundle(), titleResId);
        arguments.putInt(KEY_FLOW_ID, flowId);
        show(fragmentManager, new ChooseFileSourceFragment(), arguments);
    }

    public static enum FileSource {
        IMPORTED, OFFLINE, OTHER
    }

    public static interface ChooseFileSourceListener {
        void onFileSourceChoosen(FileSource fileSource, int flowId);
    }

    protected void onItemSelected(int position) {
        final int flowId = getArguments().getInt(KEY_FLOW_ID);
        // Positions follow the order of pick_document_options: 0 is OTHER, 1 is IMPORTED and 2 is
        // OFFLINE. Reordering the array requires changing this switch to match. Any other position
        // is ignored.
        switch (position) {
        case 0:
            onFileSourceChoosen(FileSource.OTHER, flowId);
            break;
        case 1:
            onFileSourceChoosen(FileSource.IMPORTED, flowId);
            break;
        case 2:
            onFileSourceChoosen(FileSource.OFFLINE, flowId);
            break;
        default:
            break;
        }
    }

    protected String[] getItems() {
        return getResources().getStringArray(
                R.array.pick_document_options);
    }

    /**
     * Does nothing when main_content holds no fragment or holds one that is not a listener.
     */
    private void onFileSourceChoosen(FileSource fileSource, int flowId) {
        Fragment fragment = getActivity()
                .getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (fragment instanceof ChooseFileSourceListener) {
            ((ChooseFileSourceListener) fragment).onFileSourceChoosen(fileSource, flowId);
        }
    }

}
