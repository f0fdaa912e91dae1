/*
 * Holds the login session for one account, loading it through a LoginTaskFragment and sharing the
 * resulting LoginTaskData on the DocuShareApp instance. onCreate picks the account id and seeds
 * the result from that shared data, so a session set up earlier counts as ready without a new
 * login. Otherwise compute starts the login task or reattaches to one that is running. Successful
 * logins are written back to the shared slot.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.RetryBackOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.LoginTaskFragment;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.Result;

public abstract class LoginDataState extends RetryBackOnErrorDataState<LoginTaskData>
        implements LoginTaskFragment.LoginTaskFragmentListener {

    private static final String TAG = LoginDataState.class.getSimpleName();

    //////////////////////////////////////////////////////////////
    // Keys and values
    //////////////////////////////////////////////////////////////

    // Public keys
    public static final String KEY_ACCOUNT_ID = "account_id";

    //////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////

    private String accountId;

    //////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////

    public static Bundle put(Bundle extras, String accountId) {
        extras.putString (KEY_ACCOUNT_ID, accountId);
        return extras;
    }

    public LoginDataState(Fragment fragment) {
        super(fragment, TAG, R.string.error_title_login);
    }

    //////////////////////////////////////////////////////////////
    // Callbacks
    //////////////////////////////////////////////////////////////

    @Override
    public void onLoginTaskFinished(Result<LoginTaskData> result) {
        if (result.success) {
            // The data is stored on the application object so that later onCreate calls and other
            // screens reuse the session.
            DocuShareApp.get(getActivity()).loginTaskData = result.data;
        }
        onTaskFinished(result, findLoginTaskFragment());
    }

    //////////////////////////////////////////////////////////////
    // Activity callbacks
    //////////////////////////////////////////////////////////////

    @Override
    public boolean onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clean(findLoginTaskFragment());

        final DocuShareApp app = DocuShareApp.get(getActivity());
        // A new LoginTaskData is used when nothing is cached, so the lookups below always have an
        // object to read.
        LoginTaskData loginTaskData = app.loginTaskData;
        if (loginTaskData == null) {
            loginTaskData = new LoginTaskData();
        }

        // Picks the first non-null of the bundle value, the current field and the cached account
        // id. If all three are null, Guava's find throws NoSuchElementException.
        accountId = Iterables.find(
                Lists.newArrayList(
                        savedInstanceState.getString(KEY_ACCOUNT_ID), accountId, loginTaskData.accountId),
                Predicates.notNull());

        // Seeding the result lets isReady judge the cached session directly, so compute runs only
        // when that session does not fit this account.
        result = Result.success (loginTaskData);
        // The seeded data is published to the app only when the app's own copy is not ready for
        // this account but the seeded one is.
        if (!isReady(app.loginTaskData) && isReady()) {
            app.loginTaskData = result.data;
        }
        return true;
    }

    @Override
    public Bundle onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        return put(outState, accountId);
    }

    @Override
    public void onResume(Bundle savedInstanceState) {
        super.onResume(savedInstanceState);
        setListener(this, findLoginTaskFragment());
    }

    @Override
    public void onPause(Bundle savedInstanceState) {
        super.onPause(savedInstanceState);
        setListener(findLoginTaskFragment());
    }

    //////////////////////////////////////////////////////////////
    // State management
    //////////////////////////////////////////////////////////////

    @Override
    public boolean isReady() {
        // result.data is read only after super.isReady() passes.
        return super.isReady() && isReady(result.data);
    }

    @Override
    public void compute() {
        if (onPreCompute()) {
            LoginTaskFragment taskFragment = (LoginTaskFragment) setListener(this, findLoginTaskFragment());
            if (taskFragment == null) {
                // A new login task is made only when none is attached, so a login already in
                // progress is reused.
                addFragment(this, LoginTaskFragment.create(accountId));
            }
        }
    }

    private LoginTaskFragment findLoginTaskFragment() {
        return (LoginTaskFragment) findFragmentByTag(LoginTaskFragment.TAG);
    }

    //////////////////////////////////////////////////////////////
    // Private members
    //////////////////////////////////////////////////////////////

    private boolean isReady(LoginTaskData loginTaskData) {
        // Ready needs data for this exact account plus a session. For example, data for account
        // "a" with a session is not ready while accountId is "b", so compute logs in as "b".
        return (loginTaskData != null) && Objects.equal(loginTaskData.accountId, accountId) && (loginTaskData.session != null);
    }

    @Override
    protected boolean onBack() {
        // Always returns false: unlike FolderDataState, there is no earlier result here to replay.
        return false;
    }

}
