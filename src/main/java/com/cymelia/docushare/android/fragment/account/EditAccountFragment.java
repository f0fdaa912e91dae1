/*
 * A dialog that creates a new account or edits an existing one, saving it only after a login test
 * succeeds. On a fresh start it edits the account loaded by the superclass, or builds a new one
 * with a unique random id and default values. When recreated, it rebuilds the account from saved
 * state. Text watchers are attached in onResume and removed in onPause; they copy each edit into
 * account and recheck whether Save is enabled. Save starts a LoginTestTaskFragment. Its result
 * comes back to onLoginTestTaskFinished, which stores the account and dismisses on success, or
 * shows an alert on failure.
 */
package com.cymelia.docushare.android.fragment.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.AlertDialogOkFragment;
import com.cymelia.docushare.android.fragment.task.LoginTestTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.helpers.UnsafeCheckedTextViewClickListener;
import com.cymelia.docushare.android.helpers.stubs.TextWatcherStub;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.Result;

import java.util.Set;
import java.util.UUID;

public class EditAccountFragment extends BaseSingleAccountFragment
        implements LoginTestTaskFragment.LoginTestTaskFragmentListener {

    private static final String TAG = EditAccountFragment.class.getSimpleName();

    /**
     * The keys are prefixed with the class name so they differ from other entries in the same
     * saved-state Bundle.
     */
    private static final String KEY_CREATING_NEW_ACCOUNT = TAG + ".creating_new_account";
    private static final String KEY_ID = TAG + ".id";
    private static final String KEY_DOMAIN = TAG + ".domain";
    private static final String KEY_USERNAME = TAG + ".username";
    private static final String KEY_PASSWORD = TAG + ".password";
    private static final String KEY_SERVER_ADDRESS = TAG + ".server_address";
    private static final String KEY_DESCRIPTION = TAG + ".description";
    private static final String KEY_PORT = TAG + ".port";
    private static final String KEY_SERVICE_DOCUMENT = TAG + ".service_document";
    private static final String KEY_HTTPS = TAG + ".https";

    /**
     * Picks the dialog title. It is saved with the state because, on recreation, a new account has
     * no id in the arguments and has to be rebuilt from scratch.
     */
    private boolean creatingNewAccount;

    /** Use static methods to create and show the fragment. */
    public static void show(FragmentManager fragmentManager) {
        // Passing no account leaves the arguments without an id, so onCreate starts a new account.
        show(fragmentManager, (Account) null);
    }

    public static void show(FragmentManager fragmentManager, Account account) {
        show(fragmentManager, new EditAccountFragment(), account, TAG);
    }

    private Button saveBtn;
    private EditText domainEditText;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText serverAddressEditText;
    private EditText portEditText;
    private EditText descriptionEditText;
    private EditText serviceDocumentEditText;

    /** Watcher for the domain EditText. */
    private TextWatcherStub domainTextWatcher = new TextWatcherStub() {
        @Override
        public void afterTextChanged(Editable s) {
            account.domain = s.toString();
            changeSaveEnabled();
        }
    };
    /** Watcher for the username EditText. */
    private TextWatcherStub usernameTextWatcher = new TextWatcherStub() {
        @Override
        public void afterTextChanged(Editable s) {
            account.username = s.toString();
            changeSaveEnabled();
        }
    };
    /** Watcher for the password EditText. */
    private TextWatcherStub passwordTextWatcher = new TextWatcherStub() {
        @Override
        public void afterTextChanged(Editable s) {
            account.password = s.toString();
            changeSaveEnabled();
        }
    };
    /** Watcher for the server address EditText. */
    private TextWatcherStub serverAddressTextWatcher = new TextWatcherStub() {
        @Override
        public void afterTextChanged(Editable s) {
            account.serverAddress = s.toString();
            changeSaveEnabled();
        }
    };
    /** Watcher for the port EditText. */
    private TextWatcherStub portTextWatcher = new TextWatcherStub() {
        // Port and service document are not part of the Save check, so this watcher and the
        // service document watcher do not call changeSaveEnabled.
        @Override
        public void afterTextChanged(Editable s) {
            account.port = s.toString();
        }
    };
    /** Watcher for the description EditText. */
    private TextWatcherStub descriptionTextWatcher = new TextWatcherStub() {
        @Override
        public void afterTextChanged(Editable s) {
            account.description = s.toString();
            changeSaveEnabled();
        }
    };
    /** Watcher for the service document EditText. */
    private TextWatcherStub serviceDocumentTextWatcher = new TextWatcherStub() {
        @Override
        public void afterTextChanged(Editable s) {
            account.serviceDocument = s.toString();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved values overwrite anything loadAccount fetched, so unsaved edits survive
        // recreation. When editing, account must already have been loaded from the DAO by the
        // superclass.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState;
            creatingNewAccount = bundle.getBoolean(KEY_CREATING_NEW_ACCOUNT);
            if (creatingNewAccount) {
                account = new Account();
            }
            account.id = bundle.getString(KEY_ID);
            account.domain = bundle.getString(KEY_DOMAIN);
            account.username = bundle.getString(KEY_USERNAME);
            account.password = bundle.getString(KEY_PASSWORD);
            account.serverAddress = bundle.getString(KEY_SERVER_ADDRESS);
            account.description = bundle.getString(KEY_DESCRIPTION);
            account.port = bundle.getString(KEY_PORT);
            account.serviceDocument = bundle.getString(KEY_SERVICE_DOCUMENT);
            account.https = bundle.getBoolean(KEY_HTTPS);
        } else {
            // account is still null only when the arguments had no id, that is, when show was
            // called without an account.
            creatingNewAccount = account == null;

            if (creatingNewAccount) {
                account = new Account();
                // A new random id is drawn while the id is already a key in the DAO. For example,
                // if the first UUID matched a stored account, the loop would draw again until it
                // gets an unused one.
                account.id = UUID.randomUUID().toString();
                // Only the service document and domain get defaults. The other required fields
                // stay null, so Save starts disabled.
                account.serviceDocument = getString(R.string.service_document_default_value);
                account.domain = getString(R.string.domain_default_value);

                // Prevent duplicate ids
                Set<String> keySet = accountDao.keySet();
                while (keySet.contains(account.id)) {
                    // Duplicate id, make another one
                    account.id = UUID.randomUUID().toString();
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The account form is inflated into content_wrapper of the generic dialog layout, and
        // attachToRoot is true, so the returned view holds both.
        LayoutInflater dialogInflater = getActivity().getLayoutInflater();
        View v = dialogInflater.inflate(R.layout.dialog, container, false);
        dialogInflater.inflate(R.layout.dialog_content_account_edit,
                (ViewGroup) v.findViewById(R.id.content_wrapper), true);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Lets the dialog window shrink when the soft keyboard appears, so the form's lower fields
        // stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FindView find = FindView.inView(view);
        TextView titleView = find.text(R.id.title);
        titleView.setText(creatingNewAccount ? R.string.account_create : R.string.account_edit);
        titleView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        saveBtn = find.button(R.id.btn_positive);
        saveBtn.setText(R.string.save);
        // saveBtn is assigned before this first check. The watchers also call changeSaveEnabled,
        // but they are attached only in onResume, after saveBtn exists.
        changeSaveEnabled();

        domainEditText = find.edit(R.id.domain);
        usernameEditText = find.edit(R.id.username);
        passwordEditText = find.edit(R.id.password);
        serverAddressEditText = find.edit(R.id.server_address);
        descriptionEditText = find.edit(R.id.description);
        portEditText = find.edit(R.id.port);
        serviceDocumentEditText = find.edit(R.id.service_document);

        CheckedTextView httpsView = find.checkedText(R.id.https);
        // Checking HTTPS fills a blank port with 443, and unchecking clears the port only when it
        // is exactly "443". For example, "8443" stays when HTTPS is unchecked. The setText calls
        // go through portTextWatcher while it is attached, so account.port follows them.
        httpsView.setOnClickListener(new UnsafeCheckedTextViewClickListener() {
            @Override
            protected void clickTextView(CheckedTextView v, boolean isChecked) {
                account.https = isChecked;
                String currentPortValue = portEditText.getText().toString().trim();

                // If is to check https and at the same time the port is blank
                if (isChecked) {
                    if (currentPortValue.isEmpty()) {
                        portEditText.setText("443");
                    }
                } else {
                    // Not checked https
                    if ("443".equals(currentPortValue)) {
                        // Port is "443" so we assume the user didn't touch the port and we "reset" it (blank)
                        portEditText.setText("");
                    }
                }

            }
        });

        saveBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                // The login test runs in its own task fragment, and its result comes back through
                // onLoginTestTaskFinished.
                TaskFragments.addFragment(
                        getFragmentManager(), EditAccountFragment.this, LoginTestTaskFragment.create(account));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finds a login test by tag, including one started before this fragment was recreated, and
        // makes this fragment its listener while resumed.
        TaskFragments.setListener(this, findLoginTestTaskFragment());
        // The watchers are added only after onViewCreated has set the fields from account and the
        // views have restored their own text, so they see only later edits.
        domainEditText.addTextChangedListener(domainTextWatcher);
        usernameEditText.addTextChangedListener(usernameTextWatcher);
        passwordEditText.addTextChangedListener(passwordTextWatcher);
        serverAddressEditText.addTextChangedListener(serverAddressTextWatcher);
        descriptionEditText.addTextChangedListener(descriptionTextWatcher);
        portEditText.addTextChangedListener(portTextWatcher);
        serviceDocumentEditText.addTextChangedListener(serviceDocumentTextWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        TaskFragments.setListener(null, findLoginTestTaskFragment());
        domainEditText.removeTextChangedListener(domainTextWatcher);
        usernameEditText.removeTextChangedListener(usernameTextWatcher);
        passwordEditText.removeTextChangedListener(passwordTextWatcher);
        serverAddressEditText.removeTextChangedListener(serverAddressTextWatcher);
        descriptionEditText.removeTextChangedListener(descriptionTextWatcher);
        portEditText.removeTextChangedListener(portTextWatcher);
        serviceDocumentEditText.removeTextChangedListener(serviceDocumentTextWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every account field is written out so that onCreate can rebuild the account, unsaved
        // edits included, when the fragment is recreated.
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_CREATING_NEW_ACCOUNT, creatingNewAccount);
        outState.putString(KEY_ID, account.id);
        outState.putString(KEY_DOMAIN, account.domain);
        outState.putString(KEY_USERNAME, account.username);
        outState.putString(KEY_PASSWORD, account.password);
        outState.putString(KEY_SERVER_ADDRESS, account.serverAddress);
        outState.putString(KEY_DESCRIPTION, account.description);
        outState.putString(KEY_PORT, account.port);
        outState.putString(KEY_SERVICE_DOCUMENT, account.serviceDocument);
        outState.putBoolean(KEY_HTTPS, account.https);
    }

    // LoginTestTaskFragmentListener method implementation

    @Override
    public void onLoginTestTaskFinished(Result<Boolean> result) {
        // The task fragment is removed first, whichever way the test ended.
        TaskFragments.removeFragment(getFragmentManager(), findLoginTestTaskFragment());
        if (result.success) {
            Trackers.sendEventAccounts(getActivity(), R.string.ga_action_save_account, getString(R.string.ga_label_success));
            // The account is stored only after the login test succeeds.
            accountDao.put(account);

            // Clear pending login data if it is about this account
            DocuShareApp app = DocuShareApp.get(getActivity());
            LoginTaskData loginTaskData = app.loginTaskData;
            // A pending login for this account id is dropped, so it does not go on with the
            // credentials from before the edit.
            if (loginTaskData != null && account.id.equals(loginTaskData.accountId)) {
                app.loginTaskData = null;
            }

            // dismiss also reloads the account list when it is the main content.
            dismiss();
        } else {
            Trackers.sendEventAccounts(getActivity(), R.string.ga_action_save_account, result.error.getMessage());
            // On failure the alert is shown in the child fragment manager and this dialog stays
            // open, so the values can be corrected.
            AlertDialogOkFragment.show(getChildFragmentManager(), R.string.save_account, R.string.save_account_fail);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Some private methods
    // ///////////////////////////////////////////////////////////////////////////////////

    private void changeSaveEnabled() {
        // The smallest trimmed length is above zero only when all five required fields contain
        // text. For example, a username of "  " has length 0, so Save stays disabled.
        saveBtn.setEnabled(Ordering.natural().<Integer>min(
                length(account.domain),
                length(account.username),
                length(account.password),
                length(account.serverAddress),
                length(account.description)
        ) > 0);
    }

    private int length(String string) {
        // null and whitespace-only strings both count as length 0.
        return string == null ? 0 : string.trim().length();
    }

    private LoginTestTaskFragment findLoginTestTaskFragment() {
        // Looked up by tag rather than held in a field, so it is found again after this fragment
        // is recreated.
        return (LoginTestTaskFragment) TaskFragments.findByTag(getFragmentManager(), LoginTestTaskFragment.TAG);
    }

}
