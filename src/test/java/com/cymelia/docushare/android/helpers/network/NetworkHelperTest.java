/*
 * Checks that network requests through the app keep working when several go out in turn. An e-mail
 * and then a print in one login must both arrive in the local server's outbox. Repeated 404
 * replies from NetworkHelper.get must each come back as an error.
 */
package com.cymelia.docushare.android.helpers.network;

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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();

    @Test
    public void emailThenPrintInOneSessionBothReachTheServer() {
        Activity main = host.logIn(server);
        host.tapRow(main.getWindow().getDecorView(), "Welcome.txt");

        Dialog form = host.chooseEmailFromServer();
        ((EditText) form.findViewById(R.id.email_to)).setText("reader@example.org");
        form.findViewById(R.id.btn_positive).performClick();
        host.settle();
        assertEquals("E-mail sent.", ShadowToast.getTextOfLatestToast());

        // The same shared connections carry the next request.
        shadowOf(main).clickMenuItem(R.id.print);
        host.settle();
        assertEquals("Sent to the printer.", ShadowToast.getTextOfLatestToast());
        // Each request leaves one entry in the server's outbox, so two entries mean both arrived.
        assertEquals(2, server.outbox.list().length);
    }

    @Test
    public void refusedRepliesGiveTheirConnectionBack() {
        String missing = "http://127.0.0.1:" + server.port + "/docushare/missing";
        // More requests than the pool holds connections to one server.
        for (int i = 0; i < 3; i++) {
            // The failure comes back in the result's error field rather than as a thrown
            // exception. Each of the three requests must still reach the server and get its 404,
            // which needs the connections of the earlier refused replies to be released.
            IOException error = NetworkHelper.get(missing).error;
            assertEquals(404, ((BadHttpStatusException) error).getStatusCode());
        }
    }
}
