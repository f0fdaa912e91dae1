/*
 * Lets the user email one or more documents: it lists the chosen documents with file-type icons,
 * collects a recipient, subject and message, and offers sending as a link, an attachment or a zip.
 * The parent fragment must implement DSEmailDialogListener; onAttach captures it, and Send hands
 * it a DSEmailTaskData built from the fields and from the document ids gathered while the rows are
 * built. Send is enabled only while the recipient field holds non-blank text; this is checked when
 * the dialog shows and after each edit of that field. Field contents and the spinner position
 * survive recreation through onSaveInstanceState, with lastOutState kept as a fallback when no
 * saved bundle is passed in.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.adapter.AttachmentTypeSpinnerAdapter;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.IconFunction;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.stubs.TextWatcherStub;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.model.SendDocumentItem;

import java.util.ArrayList;

public class DSEmailDialogFragment extends WideDialogFragment {

    /**
     * The default spinner position is ATTACHMENT.ordinal(), which is 1, and Send casts the
     * selected item to AttachmentType. The order of these constants therefore has to match the
     * adapter's item order.
     */
    public enum AttachmentType {
        LINK(R.string.send_as_link, "link"), ATTACHMENT(R.string.send_as_attachment, "attachment"), ZIP(
                R.string.send_as_zip, "zip");
        /**
         * String resource id used as the option's label.
         */
        public final int nameResIs;
        /**
         * Sent as the attachment type in DSEmailTaskData when this option is selected.
         */
        public final String paramValue;

        private AttachmentType(int nameResIs, String paramValue) {
            this.nameResIs = nameResIs;
            this.paramValue = paramValue;
        }
    }

    private static final String TAG = DSEmailDialogFragment.class.getSimpleName();

    /**
     * Keys for the field contents and the spinner position in the saved-state bundle.
     */
    private static final String KEY_EMAIL_TO = TAG + ".key_email_to";
    private static final String KEY_EMAIL_SBJ = TAG + ".key_email_sbj";
    private static final String KEY_EMAIL_MSG = TAG + ".key_email_msg";
    private static final String KEY_ATTACHMENT_POS = TAG + ".key_attachment_pos";

    /**
     * Keys for the fragment arguments set in create.
     */
    private static final String KEY_ITEMS = TAG + ".items";
    private static final String KEY_USER_NAME = TAG + ".user_name";

    private DSEmailDialogListener listener;

    private EditText emailTo;
    private EditText emailSbj;
    private EditText emailMsg;
    private Spinner sendTypeSpinner;

    private Button sendButton;
    /**
     * Bundle from the most recent onSaveInstanceState. getState falls back to it when onCreateView
     * receives no saved state, for example when the view is rebuilt but the fragment instance is
     * kept.
     */
    private Bundle lastOutState;

    public static void createAndShow(FragmentManager fm, ArrayList<SendDocumentItem> items,
            String userName) {
        DSEmailDialogFragment dialog = create(items, userName);
        dialog.show(fm, TAG);
    }

    /**
     * Only builds the fragment with its arguments; createAndShow also shows it under TAG.
     */
    public static DSEmailDialogFragment create(ArrayList<SendDocumentItem> items, String userName) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_ITEMS, items);
        args.putString(KEY_USER_NAME, userName);
        return Fragments.setArguments(new DSEmailDialogFragment(), args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener comes from the parent fragment, not the activity. The dialog therefore has
        // to be shown through the child fragment manager of a fragment that implements
        // DSEmailDialogListener.
        Fragment parentFragment = getParentFragment();

        try {
            listener = (DSEmailDialogListener) parentFragment;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the parent's class and the interface it must
            // implement.
            throw new ClassCastException("Parent fragment " + parentFragment.getClass()
                    + " must implement " + DSEmailDialogListener.class);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The generic dialog frame is inflated first, and the email content is inflated straight
        // into its content_wrapper.
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View v = layoutInflater.inflate(R.layout.dialog, container, false);
        layoutInflater.inflate(R.layout.dialog_content_ds_email,
                (ViewGroup) v.findViewById(R.id.content_wrapper), true);

        FindView find = FindView.inView(v);

        TextView title = find.text(R.id.title);
        title.setText(R.string.email_dialog_title);
        title.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        emailTo = find.edit(R.id.email_to);
        emailSbj = find.edit(R.id.email_subject);
        emailSbj.setText(R.string.email_default_subject);
        emailMsg = find.edit(R.id.email_message);
        // The default message is formatted with the user name from the arguments.
        emailMsg.setText(getString(R.string.email_default_message, getUserName()));

        sendTypeSpinner = find.spinner(R.id.email_send_as);
        AttachmentTypeSpinnerAdapter attachmentTypeAdapter = new AttachmentTypeSpinnerAdapter(
                getActivity());
        sendTypeSpinner.setAdapter(attachmentTypeAdapter);

        LinearLayout table = find.linear(R.id.attachments);
        // For each document, the extension is taken from its file name, mapped to a file type by
        // the app's extension function, and that type is mapped to an icon resource.
        final Function<String, FileExtensionType> extensionStrategy = DocuShareApp.get(getActivity()).fileExtensionTypeFunction;
        final IconFunction iconFunction = new NormalIconFunction();

        // Filled in the same order as the items argument; Send passes this list, so the listener
        // gets the ids in that order.
        final ArrayList<String> docIds = Lists.newArrayList();

        for (SendDocumentItem item : getItems()) {
            // Inflated without a parent because each row is attached with addView just below.
            View row = layoutInflater.inflate(R.layout.email_document_item, null, false);
            String filename = item.documentFileName;
            FileExtensionType curIconType = extensionStrategy
                    .apply(ExtensionInfoFiller.EXTRACT_EXTENSION_FROM_FILENAME_FUNCTION
                            .apply(filename));
            ImageView icon = (ImageView) row.findViewById(R.id.doc_icon);
            icon.setImageResource(iconFunction.apply(curIconType));

            TextView curName = (TextView) row.findViewById(R.id.doc_name);
            curName.setText(item.documentName);

            table.addView(row);

            docIds.add(item.documentId);
        }

        // Only the recipient field gets this watcher, since canSend reads only that field. The
        // null check covers text changes made before sendButton is assigned, such as the setText
        // calls in the restore step below.
        TextWatcher textWatcher = new TextWatcherStub() {
            public void afterTextChanged(Editable s) {
                if (sendButton != null) {
                    sendButton.setEnabled(canSend());
                }
            }
        };
        emailTo.addTextChangedListener(textWatcher);

        // With saved state, all four values are restored and replace the defaults set above;
        // without it, the spinner starts on ATTACHMENT.
        Bundle state = getState(savedInstanceState);
        if (state != null) {
            emailTo.setText(state.getCharSequence(KEY_EMAIL_TO));
            emailSbj.setText(state.getCharSequence(KEY_EMAIL_SBJ));
            emailMsg.setText(state.getCharSequence(KEY_EMAIL_MSG));
            sendTypeSpinner.setSelection(state.getInt(KEY_ATTACHMENT_POS));
        } else {
            sendTypeSpinner.setSelection(AttachmentType.ATTACHMENT.ordinal());
        }

        Button button;

        button = find.button(R.id.btn_negative);
        button.setText(R.string.cancel);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
            }
        });

        sendButton = find.button(R.id.btn_positive);
        sendButton.setText(R.string.email_dialog_positive_btn_label);
        sendButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // The dialog is dismissed first, but the field views can still be read here. All
                // three texts are trimmed before DSEmailTaskData is built.
                dismiss();
                String email = emailTo.getText().toString().trim();
                String subject = emailSbj.getText().toString().trim();
                String body = emailMsg.getText().toString().trim();
                String attachmentType = ((AttachmentType) sendTypeSpinner.getSelectedItem()).paramValue;
                DSEmailTaskData data = new DSEmailTaskData(docIds, email, subject, body,
                        attachmentType);
                listener.onDSEmailDialogOk(data);
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed because the layout has its own title TextView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog does not close it; only Cancel, Send or the system's cancel
        // path does.
        dialog.setCanceledOnTouchOutside(false);
        // The window resizes when the soft keyboard opens, instead of keeping its size.
        dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Sets the first enabled state once the dialog is shown and sendButton exists;
                // after that, the text watcher keeps it up to date.
                sendButton.setEnabled(canSend());
            }
        });
        return dialog;
    }

    /**
     * Whitespace-only input counts as empty: "   " trims to "", so Send stays disabled.
     */
    private boolean canSend() {
        return !emailTo.getText().toString().trim().isEmpty();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // emailTo is null if no view was created, and then no field values are saved. The saved
        // values are the fields' current Editable contents.
        if (emailTo != null) {
            outState.putCharSequence(KEY_EMAIL_TO, emailTo.getText());
            outState.putCharSequence(KEY_EMAIL_SBJ, emailSbj.getText());
            outState.putCharSequence(KEY_EMAIL_MSG, emailMsg.getText());
            outState.putInt(KEY_ATTACHMENT_POS, sendTypeSpinner.getSelectedItemPosition());
        }
        // Stored even when no field values were added, so getState can return it as a fallback.
        lastOutState = outState;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Cleared before super.onDestroyView runs, while the dialog object still exists.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to its former parent.
        listener = null;
    }

    private ArrayList<SendDocumentItem> getItems() {
        // Unchecked cast; create stored an ArrayList<SendDocumentItem> under this key.
        return (ArrayList<SendDocumentItem>) getArguments().getSerializable(KEY_ITEMS);
    }

    private String getUserName() {
        return getArguments().getString(KEY_USER_NAME);
    }

    private Bundle getState(Bundle savedBundle) {
        // Returns the first non-null bundle in list order, so the passed-in bundle is preferred
        // over lastOutState; the result is null when both are null.
        return Iterables.tryFind(Lists.newArrayList(savedBundle, lastOutState),
                Predicates.<Bundle> notNull()).orNull();
    }

    public interface DSEmailDialogListener {
        public void onDSEmailDialogOk(DSEmailTaskData data);
    }
}
