/*
 * A read-only dialog that shows one account and offers Edit and Delete. show requires a non-null
 * account, and the superclass loads it and fills the fields. Edit opens EditAccountFragment for
 * the same account and closes this dialog. Delete asks for confirmation in a child alert dialog;
 * onOk then removes the account from the DAO and dismisses, and dismiss reloads the account list.
 */
package com.cymelia.docushare.android.fragment.account;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.AlertDialogDeleteCancelFragment;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.model.bean.Account;

public class ViewAccountFragment extends BaseSingleAccountFragment
        implements AlertDialogDeleteCancelFragment.OnOkListener {

    private static final String FRAGMENT_TAG = ViewAccountFragment.class.getSimpleName();

    /** Use static methods to create and show the fragment. */
    public static void show(FragmentManager fragmentManager, Account account) {
        show(fragmentManager,
                new ViewAccountFragment(),
                Preconditions.checkNotNull(account),
                FRAGMENT_TAG
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater dialogInflater = getActivity().getLayoutInflater();
        View v = dialogInflater.inflate(R.layout.dialog, container, false);
        dialogInflater.inflate(R.layout.dialog_content_account_view,
                (ViewGroup) v.findViewById(R.id.content_wrapper), true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FindView find = FindView.inView(view);
        TextView titleView = find.text(R.id.title);
        titleView.setText(R.string.account_view);
        titleView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        // The generic dialog's negative button is reused as Edit and made visible here.
        Button editBtn = find.button(R.id.btn_negative);
        editBtn.setText(R.string.edit);
        editBtn.setVisibility(View.VISIBLE);
        editBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                Trackers.sendEventAccounts(getActivity(), R.string.ga_action_edit_account);
                // The edit dialog is shown before this one is dismissed, and both use the same
                // fragment manager.
                EditAccountFragment.show(getFragmentManager(), account);
                dismiss(); // Will dismiss this one
            }
        });

        Button deleteBtn = find.button(R.id.btn_positive);
        deleteBtn.setText(R.string.delete);
        deleteBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                // Deleting waits for confirmation; the alert lives in this fragment's child
                // manager, and confirming leads to onOk.
                AlertDialogDeleteCancelFragment.show(getChildFragmentManager(), FRAGMENT_TAG,
                        R.string.delete_account, R.string.delete_account_message);
            }
        });
    }

    @Override
    public void onOk() {
        Trackers.sendEventAccounts(getActivity(), R.string.ga_action_delete_account);
        // The account is deleted before dismiss, so the list reload that dismiss triggers no
        // longer shows it.
        accountDao.del(account);
        dismiss(); // will dismiss this one
    }

}
