/*
 * Checks the view-account dialog on StartActivity for an account written straight into AccountDao
 * before launch: the details it shows, the edit path it offers and the confirmation that guards
 * deletion. viewAccount taps the row's info button and returns the top dialog; its negative button
 * leads to the edit dialog and its positive button to the delete confirmation.
 */
package com.cymelia.docushare.android.fragment.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewAccountFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private Activity main;
    private Account account;

    @Before
    public void openAccounts() {
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        // Built from the server's own settings and stored before the launch, so the list shows it
        // at once.
        account = server.account("Local server");
        new AccountDao(RuntimeEnvironment.getApplication()).put(account);
        main = host.launch(StartActivity.class);
    }

    /** Taps the info button on the account's row. */
    private Dialog viewAccount() {
        Host.row(Host.find(decor(), "Local server")).findViewById(R.id.info).performClick();
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    @Test
    public void viewThenEditStoresTheChangesAfterTheLoginTest() {
        Dialog view = viewAccount();
        String shown = Host.text(view.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Local server") && shown.contains("127.0.0.1")
                && shown.contains(String.valueOf(server.port)) && shown.contains(LocalServer.USER));

        view.findViewById(R.id.btn_negative).performClick();
        host.settle();
        Dialog edit = ShadowDialog.getLatestDialog();
        // Edit opens as a new dialog rather than reusing the view dialog.
        assertNotSame(view, edit);
        EditAccountFragmentTest.type(edit, R.id.description, "Second user");
        EditAccountFragmentTest.type(edit, R.id.username, "demo_user_b");
        // These credentials must pass the server's login check for the changes to be stored.
        EditAccountFragmentTest.type(edit, R.id.password, "secret-b");
        edit.findViewById(R.id.btn_positive).performClick();
        host.settle();

        Account stored = new AccountDao(main).get(account.id);
        assertEquals("Second user", stored.description);
        assertEquals("demo_user_b", stored.username);
        assertEquals("secret-b", stored.password);
        // The edit dialog closes once the save succeeds, and the list shows the new description.
        assertFalse(edit.isShowing());
        assertNotNull(Host.find(decor(), "Second user"));
        assertNull(Host.find(decor(), "Local server"));
    }

    @Test
    public void deleteRemovesTheAccountOnlyAfterTheConfirmation() {
        viewAccount().findViewById(R.id.btn_positive).performClick();
        host.settle();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertTrue(Host.text(confirmation.getWindow().getDecorView()).contains(main.getString(R.string.delete_account_message)));
        // The account is still stored while the confirmation is open.
        assertNotNull(new AccountDao(main).get(account.id));

        // Only this confirming press removes the account from the DAO and the list.
        confirmation.findViewById(R.id.btn_positive).performClick();
        host.settle();
        assertNull(new AccountDao(main).get(account.id));
        assertNull(Host.find(decor(), "Local server"));
    }
}
