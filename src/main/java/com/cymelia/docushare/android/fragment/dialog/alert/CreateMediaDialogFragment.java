/*
 * Shows a media-type chooser with a fixed title. The selected position in create_media_types
 * becomes a DocumentMediaType, which is handed to the main_content fragment if that fragment
 * implements CreateMediaDialogListener.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.task.model.DocumentMediaType;

public class CreateMediaDialogFragment extends BaseChooserAlertDialogFragment {

    public static void show(FragmentManager fragmentManager) {
        show(fragmentManager, new CreateMediaDialogFragment(), fillTitle(
                new Bundle(), R.string.create_media_type_dialog_title));
    }

    public static interface CreateMediaDialogListener {
        void onMediaTypeChosen(DocumentMediaType mediaType);
    }

    protected void onItemSelected(int position) {
        // Positions 0, 1 and 2 map to PHOTO, VIDEO and AUDIO, following the array's order. Any
        // other position is ignored.
        switch (position) {
        case 0:
            onMediaTypeChoosen(DocumentMediaType.PHOTO);
            break;
        case 1:
            onMediaTypeChoosen(DocumentMediaType.VIDEO);
            break;
        case 2:
            onMediaTypeChoosen(DocumentMediaType.AUDIO);
            break;
        default:
            break;
        }
    }

    protected String[] getItems() {
        return getResources().getStringArray(R.array.create_media_types);
    }

    /**
     * The listener is looked up through the activity's support fragment manager on every
     * selection, so no reference to it is kept.
     */
    private void onMediaTypeChoosen(DocumentMediaType mediaType) {
        Fragment fragment = getActivity()
                .getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (fragment instanceof CreateMediaDialogListener) {
            ((CreateMediaDialogListener) fragment).onMediaTypeChosen(mediaType);
        }
    }

}
