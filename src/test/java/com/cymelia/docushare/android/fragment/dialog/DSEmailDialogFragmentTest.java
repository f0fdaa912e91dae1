/*
 * Checks that the server e-mail dialog for Welcome.txt keeps Send off until the recipient field
 * holds more than whitespace, reading the button again after each change to the field.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DSEmailDialogFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();

    @Test
    public void sendStaysDisabledWhileTheRecipientIsBlank() {
        Activity main = host.logIn(server);
        host.tapRow(main.getWindow().getDecorView(), "Welcome.txt");

        Dialog form = host.chooseEmailFromServer();
        EditText to = (EditText) form.findViewById(R.id.email_to);
        assertFalse(form.findViewById(R.id.btn_positive).isEnabled());
        // setText replaces the whole field, so each step tests one value on its own. Spaces only
        // leave Send off, an address turns it on, and clearing the field turns it off again.
        to.setText("   ");
        assertFalse(form.findViewById(R.id.btn_positive).isEnabled());
        to.setText("reader@example.org");
        assertTrue(form.findViewById(R.id.btn_positive).isEnabled());
        to.setText("");
        assertFalse(form.findViewById(R.id.btn_positive).isEnabled());
    }
}
