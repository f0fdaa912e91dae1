/*
 * Shows a modal error dialog with a title, a message and a single OK button, and tells its host
 * when the user leaves it. The show overloads store a flow id, title and message resource ids, and
 * either an optional data bundle or a free error text in the fragment's arguments. They then add
 * the dialog to a fragment's child fragment manager or to an activity's support fragment manager.
 * onCreate picks the parent fragment as the listener, or the activity when there is none. The OK
 * button and a cancel both end in notifyListener with the stored flow id and data.
 */
package com.cymelia.docushare.android.fragment.dialog.error;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;

public class SimpleErrorDialogFragment extends DialogFragment {

    private static final String TAG = SimpleErrorDialogFragment.class.getSimpleName();
    private static final String KEY_FLOW_ID = TAG + ".flow_id";
    private static final String KEY_TITLE = TAG + ".title";
    private static final String KEY_MESSAGE = TAG + ".message";
    private static final String KEY_DATA = TAG + ".data";
    private static final String KEY_ERROR_MESSAGE = TAG + ".error_message";

    /**
     * Set in onCreate and cleared in onDestroy; notifyListener relies on it being non-null between
     * those two calls.
     */
    private SimpleErrorDialogFragmentListener listener;

    public interface SimpleErrorDialogFragmentListener {

        /**
         * Reports no choice, only that the dialog was left; for the overloads that take an error
         * text, flowId is -1 and data is null.
         */
        void onSimpleErrorDialogDismissed(int flowId, Bundle data);

    }

    /**
     * Keeping all inputs in the arguments bundle lets them survive the system recreating the
     * fragment, and the child fragment manager makes listenerFragment the parent that onCreate
     * uses.
     */
    public static void show(Fragment listenerFragment, int flowId, int title, int message, Bundle data) {
        Bundle args = new Bundle();
        args.putInt(KEY_FLOW_ID, flowId);
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_MESSAGE, message);
        args.putBundle(KEY_DATA, data);
        Fragments.show(listenerFragment.getChildFragmentManager(),
                new SimpleErrorDialogFragment(), TAG, args);
    }

    /**
     * Adding to the activity's own manager leaves the dialog without a parent fragment, so
     * onCreate falls back to the activity, which must implement the listener interface.
     */
    public static void show(FragmentActivity listenerActivity, int flowId, int title, int message, Bundle data) {
        Bundle args = new Bundle();
        args.putInt(KEY_FLOW_ID, flowId);
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_MESSAGE, message);
        args.putBundle(KEY_DATA, data);
        Fragments.show(listenerActivity.getSupportFragmentManager(),
                new SimpleErrorDialogFragment(), TAG, args);
    }

    public static void show(Fragment listenerFragment, int flowId, int title, int message) {
        show(listenerFragment, flowId, title, message, null);
    }

    public static void show(Fragment listenerFragment, int flowId, int title, ErrorType errorType) {
        show(listenerFragment, flowId, title, errorType.messageResId, null);
    }

    /**
     * Same as the ErrorType form, but the message id comes from an API2ErrorType's messageResId.
     */
    public static void show(Fragment listenerFragment, int flowId, int title, API2ErrorType errorType) {
        show(listenerFragment, flowId, title, errorType.messageResId, null);
    }

    public static void show(FragmentActivity listenerActivity, int flowId, int title, ErrorType errorType) {
        show(listenerActivity, flowId, title, errorType.messageResId, null);
    }

    // With no message resource, only the error text is shown.
    public static void show(Fragment listenerFragment, int titleResId, String errorMsg) {
        show(listenerFragment, titleResId, 0, errorMsg);
    }

    /**
     * This form stores no data bundle and a fixed flow id of -1, so listeners receive -1 and null
     * from it. Passing 0 as messageResId selects the text-only branch in onCreateView.
     */
    public static void show(Fragment listenerFragment, int titleResId, int messageResId, String errorMsg) {
        Bundle args = new Bundle();
        args.putInt(KEY_FLOW_ID, -1);
        args.putInt(KEY_TITLE, titleResId);
        args.putInt(KEY_MESSAGE, messageResId);

        args.putString(KEY_ERROR_MESSAGE, errorMsg);
        Fragments.show(listenerFragment.getChildFragmentManager(),
                new SimpleErrorDialogFragment(), TAG, args);
    }

    public static void show(Fragment listenerFragment, int flowId, int title, ErrorType errorType, Bundle data) {
        show(listenerFragment, flowId, title, errorType.messageResId, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            try {
                listener = (SimpleErrorDialogFragmentListener) parentFragment;
            } catch (ClassCastException e) {
                // The failed cast is rethrown with the host class named, so a host without the
                // interface fails at creation rather than at the first click.
                throw new ClassCastException("Parent fragment " + parentFragment.getClass()
                        + " must implement " + SimpleErrorDialogFragmentListener.class);
            }
        } else {
            try {
                listener = (SimpleErrorDialogFragmentListener) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity " + getActivity().getClass()
                        + " must implement " + SimpleErrorDialogFragmentListener.class);
            }
        }
        // Casting null succeeds without an exception, so this check is what catches a null
        // activity when there is no parent fragment.
        Preconditions.checkNotNull(listener, "Please use Activity OR Parent Fragment as a host for this fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog, container, false);
        
        TextView titleView = (TextView) v.findViewById(R.id.title);
        // The title id is never checked for 0, and setText with resource id 0 fails, so every
        // caller must pass a real title resource.
        titleView.setText(getArguments().getInt(KEY_TITLE));
        titleView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);
        
        inflater.inflate(R.layout.dialog_content_simple, (ViewGroup) v.findViewById(R.id.content_wrapper), true);
        TextView message = (TextView) v.findViewById(R.id.message);
        // The message resource, the error text, or the resource with the error text on a new line.
        int messageResId = getArguments().getInt(KEY_MESSAGE);
        String errorMsg = getArguments().getString(KEY_ERROR_MESSAGE);
        // For example, a message resource reading "Upload failed" with errorMsg "timeout" gives
        // those two texts on separate lines, and with errorMsg null gives just "Upload failed". A
        // zero id skips getString, which would fail on 0.
        message.setText(messageResId == 0 ? errorMsg
                : errorMsg == null ? getString(messageResId) : getString(messageResId) + "\n" + errorMsg);
        
        Button positiveBtn = (Button) v.findViewById(R.id.btn_positive);
        // Only the positive button is set up, and the negative one keeps whatever the shared
        // dialog layout gives it.
        positiveBtn.setText(R.string.ok);
        positiveBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // dismiss does not go through onCancel, so the listener is told exactly once,
                // here.
                dismiss();
                notifyListener();
            }
        });
        
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not cancel the dialog; the back key still can, and onCancel
        // reports it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // With a null dismiss message, dismissing the dialog while the base class tears down
            // the view sends nothing, so no dismiss-listener callback runs.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops the reference to the host so the destroyed dialog no longer holds it.
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported exactly like pressing OK, since the listener has no way to tell
        // them apart.
        notifyListener();
        super.onCancel(dialog);
    }

    private void notifyListener() {
        Bundle args = getArguments();
        // Every show overload writes the flow id, so only the data bundle can be missing, and
        // getBundle then returns null.
        listener.onSimpleErrorDialogDismissed(args.getInt(KEY_FLOW_ID), args.getBundle(KEY_DATA));
    }
    
}
