/*
 * A base dialog that shows one stored account. The static show puts the account's id into the
 * arguments, onCreate resolves that id through AccountDao into the account field, and
 * onViewCreated copies the account's values into the form fields. Subclasses supply the layout and
 * buttons. dismiss refreshes the account list first when that list is the main content.
 */
package com.cymelia.docushare.android.fragment.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.WideDialogFragment;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;

public class BaseSingleAccountFragment extends WideDialogFragment {

    /**
     * The same literal key that AccountsFragment reads from its own arguments.
     */
    protected static final String ACCOUNT_ID = "account_id";

    protected Account account;
    protected AccountDao accountDao;

    /**
     * A null account leaves the arguments empty, so loadAccount keeps account null;
     * EditAccountFragment treats that as creating a new account.
     */
    protected static <T extends BaseSingleAccountFragment> void show(FragmentManager fragmentManager, T fragment,
            Account account, String tag) {
        Bundle arguments = new Bundle();
        if (account != null) {
            arguments.putString(ACCOUNT_ID, account.id);
        }
        Fragments.show(fragmentManager, fragment, tag, arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountDao = new AccountDao(getActivity());
        loadAccount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillViewWithAccount(view);
    }

    /**
     * account stays unchanged when there are no arguments or no id in them.
     */
    protected void loadAccount() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        String accountId = getArguments().getString(ACCOUNT_ID);
        if (accountId != null) {
            account = accountDao.get(accountId);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before the dialog's content is set, which is why
        // this runs right after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // no Android title bar
        return dialog;
    }

    protected void fillViewWithAccount(View view) {
        // With no account the fields keep whatever the layout defines.
        if (account != null) {
            FindView find = FindView.inView(view);
            find.text(R.id.domain).setText(account.domain);
            find.text(R.id.username).setText(account.username);
            find.text(R.id.password).setText(account.password);
            find.text(R.id.server_address).setText(account.serverAddress);
            find.text(R.id.description).setText(account.description);
            find.checkedText(R.id.https).setChecked(account.https);
            find.text(R.id.port).setText(account.port);
            find.text(R.id.service_document).setText(account.serviceDocument);
        }
    }

    @Override
    public void dismiss() {
        // Reload the accounts list if it is the current main content
        Fragment accountList = getFragmentManager().findFragmentById(R.id.main_content);
        if (accountList instanceof AccountsFragment) {
            AccountsFragment accountsFragment = (AccountsFragment) accountList;
            accountsFragment.reloadAccounts();
        }
        super.dismiss();
    }

}
