/*
 * Shows the stored accounts as a list and moves on to the files screen for the account the user
 * picks. onCreate copies the accounts out of AccountDao, and onCreateView builds the adapter that
 * displays that list. In each row the info button opens ViewAccountFragment and the icon button
 * pushes a FilesFragment for that account. If the arguments carry an "account_id", onCreate
 * forwards a copy of them straight to FilesFragment and clears them. The folder navigation bar is
 * built in onCreate, applied again on resume and on drawer changes, and set back to normal mode on
 * pause.
 */
package com.cymelia.docushare.android.fragment.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;

import java.util.List;

public class AccountsFragment extends BaseFragment {

    public static final String TAG = AccountsFragment.class.getSimpleName();

    private AccountDao accountDao;
    /**
     * A mutable copy of the DAO contents, filled in onCreate so that the adapter created later in
     * onCreateView already has its backing list.
     */
    private List<Account> accounts;

    private BaseListAdapter<Account> arrayAdapter;

    /**
     * Created in onCreate, so onResume, onPause and the drawer callbacks use it without a null
     * check.
     */
    private FolderNavigationBar folderNavigationBar;

    public static AccountsFragment create(Bundle arguments) {
        return Fragments.setArguments(new AccountsFragment(), arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountDao = new AccountDao(getActivity());
        accounts = Lists.newArrayList(accountDao.asList());

        Bundle arguments = getArguments();
        // getArguments() is dereferenced without a null check, so this fragment expects arguments
        // to be set, as create does.
        String savedAccountId = arguments.getString("account_id");
        if (savedAccountId != null) {
            // The arguments are copied into a new Bundle before they are cleared, so FilesFragment
            // still gets account_id. Clearing them means a later onCreate on the same arguments
            // finds no id and does not jump again.
            continueWithBundle(new Bundle(arguments));
            arguments.clear();
        }

        setHasOptionsMenu(true);
        folderNavigationBar = new FolderNavigationBar(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_list, container, false);
        AbsListView absListView = FindView.inView(view).absList(android.R.id.list);

        // The adapter is stored in a field so reloadAccounts can refresh it; calling
        // reloadAccounts before this line runs would hit a null adapter.
        absListView.setAdapter(arrayAdapter = new BaseListAdapter<Account>(getActivity(), accounts) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A new row caches its three child views as tags keyed by their own ids, so a
                // recycled row skips findViewById.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.fragment_account_list_item, parent, false);
                    convertView.setTag(R.id.name, convertView.findViewById(R.id.name));
                    convertView.setTag(R.id.info, convertView.findViewById(R.id.info));
                    convertView.setTag(R.id.icon, convertView.findViewById(R.id.icon));
                }
                final Account account = getItem(position);

                TextView description = (TextView) convertView.getTag(R.id.name);
                description.setText(account.description);

                ImageButton infoButton = (ImageButton) convertView.getTag(R.id.info);
                // Listeners are set again on every bind because a recycled row may now show a
                // different account; each one captures the final account for this position.
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Trackers.sendEventAccounts(getActivity(), R.string.ga_action_view_account);
                        ViewAccountFragment.show(getFragmentManager(), account);
                    }
                });

                Button iconButton = (Button) convertView.getTag(R.id.icon);
                iconButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Trackers.sendEventAccounts(getActivity(), R.string.ga_action_login_in_account);
                        continueWithAccountId(account.id);
                    }
                });

                return convertView;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (folderNavigationBar != null) {
            folderNavigationBar.onViewCreated();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        folderNavigationBar.apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        folderNavigationBar.applyNormalMode();
    }

    @Override
    public void onDrawerOpened() {
        super.onDrawerOpened();
        folderNavigationBar.apply();
    }

    @Override
    public void onDrawerClosed() {
        super.onDrawerClosed();
        folderNavigationBar.apply();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.accounts_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        prepareMenuItem(menu, R.id.add);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is handled here; any other item is passed to the superclass, and its
        // answer is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.add:
                Trackers.sendEventAccounts(getActivity(), R.string.ga_action_add_account);
                EditAccountFragment.show(getFragmentManager());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Called from BaseSingleAccountFragment.dismiss when this fragment is the main content, so
     * added, edited or deleted accounts show up without recreating the fragment.
     */
    public void reloadAccounts() {
        arrayAdapter.reload(accountDao.asList());
    }

    private void continueWithAccountId(String accountId) {
        // Goes on the back stack, so Back returns to this account list.
        startFragmentInBackStack(FilesFragment.create(accountId));
    }

    private void continueWithBundle(Bundle bundle) {
        startFragmentInBackStack(FilesFragment.create(bundle));
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }

}
