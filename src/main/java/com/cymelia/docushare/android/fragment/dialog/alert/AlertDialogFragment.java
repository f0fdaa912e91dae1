/*
 * Adds a message body below the inherited title. The static helpers put either a string resource
 * id or a literal string into the arguments bundle, and onCreateView reads whichever was set back
 * into the message view. Subclasses build their arguments with fillTitleAndMessage and then add
 * their own keys.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelia.docushare.android.R;

public class AlertDialogFragment extends BaseAlertDialogFragment {

    /**
     * KEY_MESSAGE holds a resource id and KEY_MESSAGE_STRING holds literal text. Each
     * fillTitleAndMessage overload sets only one of the two.
     */
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_MESSAGE_STRING = "message_string";

    /**
     * Both overloads write into the bundle they are given and return that same bundle, so calls
     * can be chained.
     */
    public static Bundle fillTitleAndMessage(Bundle arguments, int titleId,
            int messageId) {
        fillTitle(arguments, titleId).putInt(KEY_MESSAGE, messageId);
        return arguments;
    }

    public static Bundle fillTitleAndMessage(Bundle arguments, int titleId,
            String message) {
        fillTitle(arguments, titleId).putString(KEY_MESSAGE_STRING, message);
        return arguments;
    }

    public static void show(FragmentManager fragmentManager,
            AlertDialogFragment fragment, String tag, int titleId, int messageId) {
        show(fragmentManager, fragment, tag,
                fillTitleAndMessage(new Bundle(), titleId, messageId));
    }

    public static void show(FragmentManager fragmentManager,
            AlertDialogFragment fragment, int titleId, int messageId) {
        show(fragmentManager, fragment,
                fillTitleAndMessage(new Bundle(), titleId, messageId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        TextView message = (TextView) v.findViewById(R.id.message);
        // A missing resource id reads as 0, so a dialog built with the String overload falls
        // through to the literal message. A message id of 0 likewise selects the string, which can
        // then be null.
        int messageResId = getArguments().getInt(KEY_MESSAGE);
        if (messageResId != 0) {
            message.setText(messageResId);
        } else {
            message.setText(getArguments().getString(KEY_MESSAGE_STRING));
        }
        return v;
    }

}
