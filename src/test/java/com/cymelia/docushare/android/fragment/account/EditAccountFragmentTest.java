/*
 * Checks the add and edit account dialogs on StartActivity against a local server that listens on
 * a plain port and on an HTTPS port, covering the login check that decides whether anything is
 * saved. fillNewAccount opens the add dialog and types every field; tests may then toggle HTTPS or
 * change the port before pressing save, and read AccountDao and the top dialog afterwards. A
 * passing check stores the account and lists it; a failing one shows the save_account_fail message
 * and leaves the stored count or record as it was.
 */
package com.cymelia.docushare.android.fragment.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditAccountFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer("--https-port", "0");

    private final Host host = new Host();
    private Activity main;

    @Before
    public void openAccounts() {
        // Marked shown before the launch, since the tests expect the account list with its add
        // menu.
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        main = host.launch(StartActivity.class);
    }

    private Dialog fillNewAccount(String password) {
        shadowOf(main).clickMenuItem(R.id.add);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.description, "Local server");
        type(dialog, R.id.server_address, "127.0.0.1");
        // The plain port; the HTTPS tests replace or keep it as their case needs.
        type(dialog, R.id.port, String.valueOf(server.port));
        type(dialog, R.id.domain, "DS");
        type(dialog, R.id.username, LocalServer.USER);
        type(dialog, R.id.password, password);
        return dialog;
    }

    /** The error dialog on top tells that the account could not be checked. */
    private void assertCheckFailedShown() {
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(Host.text(error.getWindow().getDecorView()).contains(main.getString(R.string.save_account_fail)));
    }

    /**
     * Package-visible so ViewAccountFragmentTest can reuse it; the cast assumes the id is an
     * EditText.
     */
    static void type(Dialog dialog, int id, String text) {
        EditText field = (EditText) dialog.findViewById(id);
        field.setText(text);
    }

    @Test
    public void addAccountPassesTheLoginTestAndIsListed() {
        // Counting relative to before keeps the check independent of accounts already stored.
        int before = new AccountDao(main).size();
        fillNewAccount(LocalServer.PASSWORD).findViewById(R.id.btn_positive).performClick();
        host.settle();

        AccountDao accounts = new AccountDao(main);
        assertEquals(before + 1, accounts.size());
        Account added = null;
        // Finds the new account by its description; if several match, the last one wins.
        for (Account account : accounts.asList()) {
            if ("Local server".equals(account.description)) {
                added = account;
            }
        }
        assertEquals(String.valueOf(server.port), added.port);
        // HTTPS stays off unless its control is clicked.
        assertFalse(added.https);
        assertTrue(Host.text(main.getWindow().getDecorView()).contains("Local server"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndSavesNothing() {
        int before = new AccountDao(main).size();
        fillNewAccount("wrong").findViewById(R.id.btn_positive).performClick();
        host.settle();

        assertEquals(before, new AccountDao(main).size());
        assertCheckFailedShown();
    }

    @Test
    public void httpsAccountIsAddedAndLogsInOverTls() {
        Dialog dialog = fillNewAccount(LocalServer.PASSWORD);
        dialog.findViewById(R.id.https).performClick();
        // HTTPS is switched on and the port moved to the TLS one, so the login check runs over
        // TLS.
        type(dialog, R.id.port, String.valueOf(server.httpsPort));
        dialog.findViewById(R.id.btn_positive).performClick();
        host.settle();

        // Logging into the new account and seeing Welcome.txt at the root proves the stored
        // settings work.
        assertTrue(Host.text(host.logInTo(main, "Local server").getWindow().getDecorView()).contains("Welcome.txt"));
    }

    @Test
    public void httpsAgainstThePlainPortShowsTheErrorAndSavesNothing() {
        int before = new AccountDao(main).size();
        Dialog dialog = fillNewAccount(LocalServer.PASSWORD);
        // HTTPS is switched on while the port stays the plain one, so the login check cannot
        // succeed and nothing is stored.
        dialog.findViewById(R.id.https).performClick();
        dialog.findViewById(R.id.btn_positive).performClick();
        host.settle();

        assertEquals(before, new AccountDao(main).size());
        assertCheckFailedShown();
    }

    @Test
    public void saveStaysDisabledWhileARequiredFieldIsBlank() {
        shadowOf(main).clickMenuItem(R.id.add);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View save = dialog.findViewById(R.id.btn_positive);
        int[] required = {R.id.domain, R.id.username, R.id.password, R.id.server_address, R.id.description};
        // Save stays disabled until all five are filled: each loop turn asserts it is still
        // disabled before the next field is typed.
        for (int id : required) {
            assertFalse(save.isEnabled());
            type(dialog, id, "x");
        }
        assertTrue(save.isEnabled());

        for (int id : required) {
            // Blank means whitespace too: two spaces in any one required field disable save again;
            // the field's resource name is the failure message.
            type(dialog, id, "  ");
            assertFalse(dialog.getContext().getResources().getResourceEntryName(id), save.isEnabled());
            type(dialog, id, "x");
            assertTrue(save.isEnabled());
        }
        // Port and service document are optional.
        type(dialog, R.id.port, "");
        type(dialog, R.id.service_document, "");
        assertTrue(save.isEnabled());
    }

    @Test
    public void editThatFailsTheLoginTestKeepsTheStoredAccount() {
        // Stored directly through the DAO and then relaunched, so the list shows the account
        // without going through the add dialog.
        Account stored = server.account("Stored server");
        new AccountDao(main).put(stored);
        main = host.launch(StartActivity.class);
        Host.row(Host.find(main.getWindow().getDecorView(), "Stored server")).findViewById(R.id.info).performClick();
        host.settle();
        // The negative button of the view dialog opens the edit dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        host.settle();
        Dialog edit = ShadowDialog.getLatestDialog();
        type(edit, R.id.description, "Renamed server");
        type(edit, R.id.password, "wrong");
        edit.findViewById(R.id.btn_positive).performClick();
        host.settle();

        assertCheckFailedShown();
        // Neither the new description nor the wrong password reached the stored record.
        Account kept = new AccountDao(main).get(stored.id);
        assertEquals("Stored server", kept.description);
        assertEquals(LocalServer.PASSWORD, kept.password);
    }
}
