/*
 * Shows a modal error dialog with a title, a message and Back and Retry buttons, and reports the
 * user's choice to the code that hosts it. The static show overloads store a flow id, the title
 * and message resource ids and an optional data bundle in the fragment's arguments. They then add
 * the dialog to the calling fragment's child fragment manager. onCreate resolves that parent
 * fragment as the listener, or the activity when there is no parent. Each button press and each
 * cancel ends in one notifyResult call, which carries the choice, the flow id and the data bundle.
 */
package com.cymelia.docushare.android.fragment.dialog.error;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;

public class RetryBackErrorDialogFragment extends DialogFragment {

    private static final String TAG = RetryBackErrorDialogFragment.class.getSimpleName();
    private static final String KEY_FLOW_ID = TAG + ".flow_id";
    private static final String KEY_TITLE = TAG + ".title";
    private static final String KEY_MESSAGE = TAG + ".message";
    private static final String KEY_DATA = TAG + ".data";

    /**
     * Set in onCreate and cleared in onDestroy; notifyResult relies on it being non-null between
     * those two calls.
     */
    private RetryBackErrorDialogFragmentListener listener;

    public interface RetryBackErrorDialogFragmentListener {

        /**
         * flowId and data are handed back unchanged from show, so a host that shows several of
         * these dialogs can tell which call produced the result; data is null when show was given
         * none.
         */
        void onRetryBackErrorDialogDismissed(UserChoice userChoice, int flowId, Bundle data);

    }

    public enum UserChoice {
        RETRY, BACK
    }

    /**
     * Everything the dialog needs is kept in the arguments bundle rather than in fields, so it is
     * still there when the system recreates the fragment. Using the listener fragment's child
     * fragment manager makes that fragment the parent that onCreate picks as the listener.
     */
    public static void show(BaseFragment listenerFragment, int flowId, int titleResId, int messageResId, Bundle data) {
        Bundle args = new Bundle();
        args.putInt(KEY_FLOW_ID, flowId);
        args.putInt(KEY_TITLE, titleResId);
        args.putInt(KEY_MESSAGE, messageResId);
        args.putBundle(KEY_DATA, data);
        Fragments.show(listenerFragment.getChildFragmentManager(),
                new RetryBackErrorDialogFragment(), TAG, args);
    }

    public static void show(BaseFragment listenerFragment, int flowId, int titleResId, int messageResId) {
        show(listenerFragment, flowId, titleResId, messageResId, null);
    }

    /**
     * Takes the message id from the error type's messageResId and attaches no data bundle, so the
     * listener receives null data.
     */
    public static void show(BaseFragment listenerFragment, int flowId, int titleResId, ErrorType errorType) {
        show(listenerFragment, flowId, titleResId, errorType.messageResId, null);
    }

    public static void show(BaseFragment listenerFragment, int flowId, int titleResId, ErrorType errorType, Bundle data) {
        show(listenerFragment, flowId, titleResId, errorType.messageResId, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog shown through a child fragment manager has a parent fragment, so that fragment
        // is preferred over the activity.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            try {
                listener = (RetryBackErrorDialogFragmentListener) parentFragment;
            } catch (ClassCastException e) {
                // The failed cast is rethrown with the host class named, so a host without the
                // interface fails at creation rather than at the first click.
                throw new ClassCastException("Parent fragment " + parentFragment.getClass()
                        + " must implement " + RetryBackErrorDialogFragmentListener.class);
            }
        } else {
            try {
                listener = (RetryBackErrorDialogFragmentListener) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity " + getActivity().getClass()
                        + " must implement " + RetryBackErrorDialogFragmentListener.class);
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
        // getInt yields 0 for a missing key, and setText with resource id 0 fails, so callers must
        // pass real title and message ids.
        titleView.setText(getArguments().getInt(KEY_TITLE));
        titleView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);
        
        inflater.inflate(R.layout.dialog_content_simple, (ViewGroup) v.findViewById(R.id.content_wrapper), true);
        TextView message = (TextView) v.findViewById(R.id.message);
        message.setText(getArguments().getInt(KEY_MESSAGE));
        
        Button negativeBtn = (Button) v.findViewById(R.id.btn_negative);
        negativeBtn.setText(R.string.back);
        // Back is made visible explicitly, while Retry keeps whatever visibility the shared dialog
        // layout gives it.
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // dismiss does not go through onCancel, so the listener is told exactly once,
                // here.
                dismiss();
                notifyResult(UserChoice.BACK);
            }
        });
        
        Button positiveBtn = (Button) v.findViewById(R.id.btn_positive);
        positiveBtn.setText(R.string.retry);
        positiveBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
                notifyResult(UserChoice.RETRY);
            }
        });
        
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not cancel the dialog; the back key still can, and onCancel
        // reports that as BACK.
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
        // A cancel, for example from the back key, is reported the same as pressing Back.
        notifyResult(UserChoice.BACK);
        super.onCancel(dialog);
    }

    private void notifyResult(UserChoice userChoice) {
        Bundle args = getArguments();
        listener.onRetryBackErrorDialogDismissed(userChoice, args.getInt(KEY_FLOW_ID), 
                args.getBundle(KEY_DATA));
    }
    
}
