/*
 * Tests e-mailing a previewed document through the server's e-mail utility, using two local
 * servers started once for the class: a normal one and one whose users file turns e-mail and print
 * off. Each test stores an account, logs in through StartActivity, opens Welcome.txt, then fills
 * the server e-mail form and sends it. send returns whatever dialog is latest afterwards, which is
 * the error dialog when sending fails. Success is judged by the properties file the server writes
 * to its outbox.
 */
package com.cymelia.docushare.android.task;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DSEmailTaskTest {

    private static LocalServer server;
    /** A server whose settings turn e-mail and print off. */
    private static LocalServer off;

    private final Host host = new Host();
    private Activity main;
    private Account account;

    @BeforeClass
    public static void startServers() throws IOException {
        server = LocalServer.start();
        // A fresh temporary directory keeps this file apart from any other run's settings.
        File users = Files.createTempDirectory("users").resolve("users.properties").toFile();
        // The users file holds both the login (domain/user=password) and the server switches; the
        // demo account stays valid while both features are off.
        Files.write(users.toPath(), ("DS/demo_user_a=secret\nemail.enabled=false\nprint.enabled=false\n").getBytes(StandardCharsets.UTF_8));
        off = LocalServer.start("--users", users.getPath());
    }

    @AfterClass
    public static void stopServers() {
        server.close();
        off.close();
    }

    /** Logs in to the server's account and previews Welcome.txt. */
    private void openWelcomeTxt(LocalServer on) {
        // Set before launching, so the tutorial counts as already shown.
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        account = on.account("Local server");
        // The account must be stored before StartActivity starts, since logInTo is given the same
        // name "Local server".
        new AccountDao(RuntimeEnvironment.getApplication()).put(account);
        main = host.launch(StartActivity.class);
        host.logInTo(main, "Local server");
        host.tapRow(main.getWindow().getDecorView(), "Welcome.txt");
    }

    private Dialog send(Dialog form, String to) {
        ((EditText) form.findViewById(R.id.email_to)).setText(to);
        form.findViewById(R.id.btn_positive).performClick();
        host.settle();
        // After settling, the latest dialog is either the next screen or an error, depending on
        // the server's answer.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        return Host.text(dialog.getWindow().getDecorView());
    }

    @Test
    public void emailThroughTheServerReachesItsOutbox() throws IOException {
        openWelcomeTxt(server);
        Dialog form = host.chooseEmailFromServer();
        assertTrue(text(form), text(form).contains("Welcome.txt"));
        ((EditText) form.findViewById(R.id.email_subject)).setText("Welcome");
        ((EditText) form.findViewById(R.id.email_message)).setText("Please read this.");
        assertTrue(text(form), text(form).contains("Attachment"));
        ((Spinner) form.findViewById(R.id.email_send_as)).setSelection(2);
        // Gives the form time to react to the new selection before its text is read.
        host.after(100);
        assertTrue(text(form), text(form).contains("ZIP archive"));
        send(form, "reader@example.org");

        assertEquals("E-mail sent.", ShadowToast.getTextOfLatestToast());
        // The outbox gets one properties file per accepted request, so exactly one file means the
        // form was sent once.
        File[] sent = server.outbox.listFiles();
        assertEquals(1, sent.length);
        Properties request = new Properties();
        try (Reader in = Files.newBufferedReader(sent[0].toPath(), StandardCharsets.UTF_8)) {
            request.load(in);
        }
        assertEquals("email", request.getProperty("kind"));
        // documents holds the names the server resolved from document_handles, so this also proves
        // the right handle was sent.
        assertEquals("Welcome.txt", request.getProperty("documents"));
        assertEquals("reader@example.org", request.getProperty("to_address"));
        assertEquals("Welcome", request.getProperty("emailSubject"));
        assertEquals("Please read this.", request.getProperty("body_field"));
        assertEquals("zip", request.getProperty("choice"));
    }

    @Test
    public void emailTurnedOffOnTheServerIsReportedAndRemembered() {
        openWelcomeTxt(off);
        Dialog error = send(host.chooseEmailFromServer(), "reader@example.org");
        assertTrue(text(error), text(error).contains("This feature is turned off on the server."));
        error.findViewById(R.id.btn_positive).performClick();
        host.settle();

        // Known to be off now: the app says so again without offering the form.
        error = host.chooseEmailFromServer();
        assertTrue(text(error), text(error).contains("This feature is turned off on the server."));
        // No email_to field shows that this dialog is the error and not the form.
        assertNull(error.findViewById(R.id.email_to));
        // Neither attempt may have reached the outbox.
        assertEquals(0, off.outbox.list().length);
    }

    @Test
    public void refusedLoginShowsTheLoginError() {
        openWelcomeTxt(server);
        // The server keeps the original password, so the new one saved in the account is refused
        // when the e-mail task logs in.
        account.password = "changed";
        new AccountDao(main).put(account);

        Dialog error = send(host.chooseEmailFromServer(), "reader@example.org");
        assertTrue(text(error), text(error).contains("The user name or password is wrong."));
    }
}
