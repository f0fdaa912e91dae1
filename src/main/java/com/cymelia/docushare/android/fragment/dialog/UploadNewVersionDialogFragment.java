/*
 * Asks the user to confirm uploading a file as a new version of an existing document. It shows the
 * document name, account, current version label, new file name and icons chosen from each file's
 * extension, and lets the user enter a version comment. On OK the trimmed comment is written into
 * the PreUploadNewVersionData from the arguments and handed to the parent fragment, which must
 * implement UploadNewVersionDialogListener. Cancel, back and other dialog cancels report the same
 * data as cancelled. The comment text is saved in onSaveInstanceState, and the last saved bundle
 * is kept as a fallback for restoring it.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.IconFunction;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.data.PreUploadNewVersionData;

public class UploadNewVersionDialogFragment extends WideDialogFragment {
    private static final String TAG = UploadNewVersionDialogFragment.class.getSimpleName();

    /**
     * Both keys are prefixed with TAG so they stay distinct inside bundles that other code also
     * writes to.
     */
    private static final String KEY_UPLOAD_NEW_VERSION_DATA = TAG + ".upload_new_version_data";
    private static final String KEY_NEW_VERSION_COMMENT = TAG + ".key_new_version_comment";

    private UploadNewVersionDialogListener listener;

    private EditText newVersionComment;

    /**
     * The most recent bundle given to onSaveInstanceState. getState uses it when onViewCreated
     * gets no saved state, so the comment survives view recreation within the same fragment
     * instance.
     */
    private Bundle lastOutState;

    public static void createAndShow(FragmentManager fm, PreUploadNewVersionData preUploadNewVersionData) {
        create(preUploadNewVersionData).show(fm, TAG);
    }

    public static UploadNewVersionDialogFragment create(PreUploadNewVersionData preUploadNewVersionData) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_UPLOAD_NEW_VERSION_DATA, preUploadNewVersionData);
        UploadNewVersionDialogFragment fragment = new UploadNewVersionDialogFragment();
        return Fragments.setArguments(fragment, args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        // As in the properties dialog, the listener is the parent fragment, and a wrong parent
        // type is rethrown with a message naming both classes.
        Fragment parentFragment = getParentFragment();
        try {

            listener = (UploadNewVersionDialogListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent fragment " + parentFragment.getClass() + " must implement " + UploadNewVersionDialogListener.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater dialogLayoutInflater = getActivity().getLayoutInflater();
        // The shared dialog frame is inflated first, and the new version content is then added
        // into its content_wrapper.
        View v = dialogLayoutInflater.inflate(R.layout.dialog, container, false);

        ViewGroup content = (ViewGroup) v.findViewById(R.id.content_wrapper);
        dialogLayoutInflater.inflate(R.layout.dialog_content_upload_new_version, content, true);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FindView find = FindView.inView(view);
        TextView titleView = find.text(R.id.title);
        titleView.setText(R.string.upload_new_version_dialog_title);

        DocuShareApp app = DocuShareApp.get(getActivity());
        titleView.setTypeface(app.typefaceRobotoThin);

        final PreUploadNewVersionData data = getUploadNewVersionData();

        find.text(R.id.document).setText(data.document.getName());
        find.text(R.id.account).setText(data.accountName);
        find.text(R.id.version).setText(data.document.getVersionLabel());
        find.text(R.id.new_version_document).setText(data.newVersionDocumentName);

        Function<String, FileExtensionType> extensionStrategy = app.fileExtensionTypeFunction;
        IconFunction iconFunction = new NormalIconFunction();
        Function<String, String> extensionFunction = ExtensionInfoFiller.EXTRACT_EXTENSION_FROM_FILENAME_FUNCTION;

        // Each icon is chosen in three steps: the extension is taken from the file name, mapped to
        // a FileExtensionType and then to a drawable. The current document uses its content stream
        // file name, and the new file uses newVersionDocumentName.
        FileExtensionType curIconType = extensionStrategy.apply(extensionFunction.apply(data.document.getContentStreamFileName()));
        FileExtensionType newIconType = extensionStrategy.apply(extensionFunction.apply(data.newVersionDocumentName));

        find.image(R.id.cur_icon).setImageResource(iconFunction.apply(curIconType));
        find.image(R.id.new_icon).setImageResource(iconFunction.apply(newIconType));

        newVersionComment = find.edit(R.id.new_version_comment);
        Bundle state = getState(savedInstanceState);
        // Restores the comment only when a saved bundle exists; otherwise the field keeps its
        // layout default.
        if (state != null) {
            newVersionComment.setText(state.getCharSequence(KEY_NEW_VERSION_COMMENT));
        }

        Button btnNegative = find.button(R.id.btn_negative);
        btnNegative.setText(R.string.cancel);
        btnNegative.setVisibility(View.VISIBLE);
        btnNegative.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
                listener.onUploadNewVersionDialogCancelled(data);
            }
        });

        Button btnPositive = find.button(R.id.btn_positive);
        btnPositive.setText(R.string.upload_new_version_dialog_positive_btn_label);
        btnPositive.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
                // The comment is trimmed, so "  fixed typos " is sent as "fixed typos" and
                // whitespace alone becomes an empty string.
                data.versionComment = newVersionComment.getText().toString().trim();
                listener.onUploadNewVersionDialogOk(data);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title comes from the layout's own title view, so the window title is turned off.
        // This has to be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A tap outside does not cancel, but the back key still does and reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (newVersionComment != null) {
            // The field may not exist yet if state is saved before onViewCreated, so nothing is
            // stored in that case.
            outState.putCharSequence(KEY_NEW_VERSION_COMMENT, newVersionComment.getText());
        }

        this.lastOutState = outState;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels such as the back key report the data from the arguments, without a version
        // comment.
        listener.onUploadNewVersionDialogCancelled(getUploadNewVersionData());
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Clears the dismiss message before the view is destroyed, so the Dialog does not send
            // it.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private PreUploadNewVersionData getUploadNewVersionData() {
        Bundle args = getArguments();
        return args.getParcelable(KEY_UPLOAD_NEW_VERSION_DATA);
    }

    private Bundle getState(Bundle savedInstanceState) {
        // Returns the first non-null bundle, preferring savedInstanceState over lastOutState, or
        // null when both are null.
        return Iterables.tryFind(Lists.newArrayList(savedInstanceState, lastOutState), Predicates.notNull()).orNull();
    }


    public interface UploadNewVersionDialogListener {
        void onUploadNewVersionDialogOk(PreUploadNewVersionData data);

        void onUploadNewVersionDialogCancelled(PreUploadNewVersionData data);
    }
}
