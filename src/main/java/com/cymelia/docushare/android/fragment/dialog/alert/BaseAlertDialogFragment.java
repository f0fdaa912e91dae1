/*
 * Base for the alert dialogs. It inflates a shared dialog frame, sets the title from the
 * arguments, and nests a content layout chosen by getContentLayoutResId inside that frame. The
 * static fillTitle and show helpers build the arguments bundle and hand the fragment to the
 * Fragments helper. Lifecycle callbacks are logged under the concrete subclass's simple name. The
 * platform title bar is removed, so the inflated title is the only one shown.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;

public abstract class BaseAlertDialogFragment extends DialogFragment {

    /**
     * Writes the title resource id that onCreateView reads back, and returns the same bundle for
     * chaining.
     */
    public static Bundle fillTitle(Bundle args, int titleId) {
        args.putInt(KEY_TITLE_RES_ID, titleId);
        return args;
    }

    public static void show(FragmentManager fragmentManager,
            BaseAlertDialogFragment fragment, String tag, Bundle arguments) {
        Fragments.show(fragmentManager, fragment, tag, arguments);
    }

    public static void show(FragmentManager fragmentManager,
            BaseAlertDialogFragment fragment, Bundle args) {
        // Shows the dialog without a fragment tag.
        show(fragmentManager, fragment, null, args);
    }

    private static final String KEY_TITLE_RES_ID = "title_res_id";
    /**
     * Evaluated per instance, so each subclass logs under its own simple name.
     */
    private final String logTag = getClass().getSimpleName();

    @Override
    public void onAttach(Activity activity) {
        Log.d(logTag, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(logTag, "onStart");
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The activity's inflater is used here instead of the one passed in. A missing title key
        // reads as 0, so every caller sets it through fillTitle.
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View v = layoutInflater.inflate(R.layout.dialog, container, false);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getArguments().getInt(KEY_TITLE_RES_ID));
        title.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        // Attaches the subclass's content layout inside content_wrapper. The returned root is
        // still the outer frame.
        layoutInflater.inflate(getContentLayoutResId(),
                (ViewGroup) v.findViewById(R.id.content_wrapper), true);
        return v;
    }

    /**
     * Subclasses override this to change the body layout; the default is the simple content
     * layout.
     */
    protected int getContentLayoutResId() {
        return R.layout.dialog_content_simple;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, which is why
        // this runs right after the dialog is created.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    // Clears the dismiss message so the dialog is not dismissed when only its view is destroyed
    @Override
    public void onDestroyView() {
        // The null check covers the case where no dialog exists when the view is destroyed.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        Log.d(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
    }

}
