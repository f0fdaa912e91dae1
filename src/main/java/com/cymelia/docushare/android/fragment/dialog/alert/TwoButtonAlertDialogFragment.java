/*
 * Builds on AlertDialogFragment's view by showing its negative button with the cancel label.
 * Everything else, including both click handlers, is left to subclasses.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cymelia.docushare.android.R;

/**
 * Alert with a message and two buttons. The negative button, hidden in the shared frame, is shown
 * here and reads "Cancel". Subclasses set the click listeners and may relabel the positive button.
 */
public abstract class TwoButtonAlertDialogFragment extends AlertDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The superclass must build the frame first, because the button is looked up in the view
        // it returns.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        Button cancelBtn = (Button) v.findViewById(R.id.btn_negative);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setVisibility(View.VISIBLE);
        return v;
    }

}
