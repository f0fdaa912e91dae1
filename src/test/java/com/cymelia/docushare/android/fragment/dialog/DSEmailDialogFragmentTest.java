package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DSEmailDialogFragmentTest {

    private static LocalServer server;

    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void sendStaysDisabledWhileTheRecipientIsBlank() {
        Activity main = host.logIn(server);
        host.tapRow(main.getWindow().getDecorView(), "Welcome.txt");
        shadowOf(main).clickMenuItem(R.id.send);
        host.settle();
        host.tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "E-mail from server");

        Dialog form = ShadowDialog.getLatestDialog();
        EditText to = (EditText) form.findViewById(R.id.email_to);
        assertFalse(form.findViewById(R.id.btn_positive).isEnabled());
        to.setText("   ");
        assertFalse(form.findViewById(R.id.btn_positive).isEnabled());
        to.setText("reader@example.org");
        assertTrue(form.findViewById(R.id.btn_positive).isEnabled());
        to.setText("");
        assertFalse(form.findViewById(R.id.btn_positive).isEnabled());
    }
}
