/*
 * Shows a generic two-button confirmation that gets its listener from its host instead of by tag.
 * onCreate casts the parent fragment, or the activity when there is no parent, to the Listener
 * type and lets the subclass verify it through checkListenerClass. The show overloads put the
 * title, the message and custom button labels into the arguments, optionally merged into a bundle
 * the caller supplies. onCreateView reads the labels back, shows the negative button, and on a
 * positive click dismisses the dialog and passes the stored listener to the subclass's
 * onConfirmed.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public abstract class BaseConfirmationDialogFragment<Listener> extends
        AlertDialogFragment {

    /**
     * Uses cancel and ok as the default labels and keeps the caller's extra data in the arguments.
     */
    public static void show(FragmentManager fragmentManager,
            BaseConfirmationDialogFragment<?> fragment, int titleId,
            int messageId, Bundle data) {
        show(fragmentManager, fragment, titleId, messageId, R.string.cancel,
                R.string.ok, data);
    }

    public static void show(FragmentManager fragmentManager,
            BaseConfirmationDialogFragment<?> fragment, int titleId,
            int messageId) {
        show(fragmentManager, fragment, titleId, messageId, R.string.cancel,
                R.string.ok, null);
    }

    public static void show(FragmentManager fragmentManager,
            BaseConfirmationDialogFragment<?> fragment, int titleId,
            int messageId, int negativeBtnResId, int positiveBtnResId) {
        show(fragmentManager, fragment, titleId, messageId, negativeBtnResId,
                positiveBtnResId, null);
    }

    public static void show(FragmentManager fragmentManager,
            BaseConfirmationDialogFragment<?> fragment, int titleId,
            int messageId, int negativeBtnResId, int positiveBtnResId,
            Bundle bundle) {
        // A bundle the caller supplies is modified and becomes the fragment's arguments itself, so
        // its extra keys travel with the dialog. Title, message and button keys overwrite any
        // entries with the same names.
        Bundle arguments = fillTitleAndMessage(
                (bundle == null) ? new Bundle() : bundle, titleId, messageId);
        arguments.putInt(KEY_NEGATIVE_BTN_RES_ID, negativeBtnResId);
        arguments.putInt(KEY_POSITIVE_BTN_RES_ID, positiveBtnResId);
        show(fragmentManager, fragment, arguments);
    }

    /**
     * Same as the previous overload but takes a literal message string. AlertDialogFragment shows
     * that string because no message resource id is set.
     */
    public static void show(FragmentManager fragmentManager,
            BaseConfirmationDialogFragment<?> fragment, int titleId,
            String message, int negativeBtnResId, int positiveBtnResId,
            Bundle bundle) {
        Bundle arguments = fillTitleAndMessage(
                (bundle == null) ? new Bundle() : bundle, titleId, message);
        arguments.putInt(KEY_NEGATIVE_BTN_RES_ID, negativeBtnResId);
        arguments.putInt(KEY_POSITIVE_BTN_RES_ID, positiveBtnResId);
        show(fragmentManager, fragment, arguments);
    }

    /**
     * The keys are prefixed with the class's toString, for example "class
     * com.cymelia.docushare.android.fragment.dialog.alert.BaseConfirmationDialogFragment.negative_btn_res_id".
     * This keeps them apart from the caller's data merged into the same bundle.
     */
    private static final String KEY_NEGATIVE_BTN_RES_ID = BaseConfirmationDialogFragment.class
            .toString() + ".negative_btn_res_id";
    private static final String KEY_POSITIVE_BTN_RES_ID = BaseConfirmationDialogFragment.class
            .toString() + ".positive_btn_res_id";

    /**
     * Set in onCreate and used on the positive click. It is not saved, so it is resolved again
     * each time the fragment is created.
     */
    private Listener listener;

    /**
     * Called after dismiss, with the listener resolved in onCreate.
     */
    protected abstract void onConfirmed(Listener listener);

    @Override
    public void onCreate(Bundle savedInstanceState) throws ClassCastException {
        super.onCreate(savedInstanceState);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // Listener is a type parameter, so this cast is erased and cannot fail. The real type
            // check happens in the subclass's checkListenerClass, and any ClassCastException it
            // throws is rethrown with the host's class name.
            try {
                listener = (Listener) parentFragment;
                checkListenerClass((Listener) parentFragment);
            } catch (ClassCastException e) {
                throw new ClassCastException("Parent fragment "
                        + parentFragment.getClass()
                        + " must implement listener");
            }
        } else {
            try {
                listener = (Listener) getActivity();
                checkListenerClass((Listener) getActivity());
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity " + getActivity().getClass()
                        + " must implement listener");
            }
        }

        // Throws a NullPointerException with this message when neither host produced a listener,
        // for example when the activity reference is null.
        Preconditions.checkNotNull(listener,
                "Please use Activity OR Parent Fragment as a host for this fragment");
    }

    /**
     * Subclasses implement this with their concrete listener type. The cast in the generated
     * bridge method is what rejects a host of the wrong type.
     */
    protected abstract void checkListenerClass(Listener listener);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        final Bundle args = getArguments();
        // The defaults cover arguments built without the button keys.
        int negativeBtnResId = args.getInt(KEY_NEGATIVE_BTN_RES_ID,
                R.string.cancel);
        int positiveBtnResId = args.getInt(KEY_POSITIVE_BTN_RES_ID,
                R.string.ok);

        Button negativeBtn = (Button) v.findViewById(R.id.btn_negative);
        // The negative button is made visible here instead of relying on the layout's visibility.
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setText(negativeBtnResId);
        negativeBtn.setOnClickListener(new ClickListener() {

            @Override
            protected void click(View v) {
                dismiss();
            }
        });
        Button positiveBtn = (Button) v.findViewById(R.id.btn_positive);
        positiveBtn.setText(positiveBtnResId);
        positiveBtn.setOnClickListener(new ClickListener() {

            @Override
            protected void click(View v) {
                // dismiss runs before the callback, so the dialog is already closing when the
                // listener is called.
                dismiss();
                onConfirmed(listener);
            }
        });
        return v;
    }

}
