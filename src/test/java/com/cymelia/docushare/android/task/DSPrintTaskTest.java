/*
 * Tests printing a previewed Welcome.txt through the server's e-mail utility page, against three
 * local servers started once for the class. One is normal, one has print turned off and one has no
 * settings page at all. print() clicks the print menu item and settles, and shown() reads the
 * latest dialog's text. A sent request is checked in the normal server's outbox; a refused one
 * must leave the outbox empty and show the turned-off message.
 */
package com.cymelia.docushare.android.task;

import android.app.Activity;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DSPrintTaskTest {

    private static final String OFF = "This feature is turned off on the server.";

    private static LocalServer server;
    /** A server whose settings turn print off. */
    private static LocalServer printOff;
    /** A server without the e-mail utility page, where print and e-mail settings are read. */
    private static LocalServer noSettingsPage;

    private final Host host = new Host();
    private Activity main;

    @BeforeClass
    public static void startServers() throws IOException {
        server = LocalServer.start();
        printOff = LocalServer.start("--users", users("print.enabled=false"));
        noSettingsPage = LocalServer.start("--users", users("email.utility=false"));
    }

    /**
     * Writes a temporary users file with the demo account and one setting line, then returns its
     * path for --users; for example "print.enabled=false" gives a two-line file.
     */
    private static String users(String setting) throws IOException {
        Path users = Files.createTempDirectory("users").resolve("users.properties");
        Files.write(users, ("DS/demo_user_a=secret\n" + setting + "\n").getBytes(StandardCharsets.UTF_8));
        return users.toString();
    }

    @AfterClass
    public static void stopServers() {
        server.close();
        printOff.close();
        noSettingsPage.close();
    }

    /** Logs in to the server's account and previews Welcome.txt. */
    private void openWelcomeTxt(LocalServer on) {
        main = host.logIn(on);
        host.tapRow(main.getWindow().getDecorView(), "Welcome.txt");
    }

    private void print() {
        shadowOf(main).clickMenuItem(R.id.print);
        host.settle();
    }

    private static String shown() {
        return Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void printThroughTheServerReachesItsOutbox() throws IOException {
        openWelcomeTxt(server);
        print();

        assertEquals("Sent to the printer.", ShadowToast.getTextOfLatestToast());
        File[] sent = server.outbox.listFiles();
        assertEquals(1, sent.length);
        Properties request = new Properties();
        try (Reader in = Files.newBufferedReader(sent[0].toPath(), StandardCharsets.UTF_8)) {
            request.load(in);
        }
        assertEquals("print", request.getProperty("kind"));
        // kind=print shows that the request carried no to_address.
        assertEquals("Welcome.txt", request.getProperty("documents"));
    }

    @Test
    public void printTurnedOffOnTheServerIsReported() {
        openWelcomeTxt(printOff);
        print();
        assertTrue(shown(), shown().contains(OFF));
        // The refused print must not have been written to the outbox.
        assertEquals(0, printOff.outbox.list().length);
    }

    @Test
    public void missingSettingsPageTurnsOffPrintAndEmail() {
        openWelcomeTxt(noSettingsPage);
        print();
        assertTrue(shown(), shown().contains(OFF));
        // Closes the first error dialog, so the next dialog read belongs to the e-mail attempt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();

        // E-mail is known to be off as well: the app says so without offering the form.
        assertNull(host.chooseEmailFromServer().findViewById(R.id.email_to));
        assertTrue(shown(), shown().contains(OFF));
    }
}
