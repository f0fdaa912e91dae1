/*
 * Checks that choosing Other app in the send dialog for Welcome.txt hands the document to another
 * application. The test registers an activity that accepts ACTION_SEND for text/plain and picks
 * the option from the dialog's list. It then reads the next started intent: a chooser wrapping a
 * send intent whose stream URI, opened through the content resolver, must yield the same bytes as
 * the stub file.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseSendTypeFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private Activity main;

    @Before
    public void openWelcomeTxt() {
        main = host.logIn(server);
        host.tapRow(main.getWindow().getDecorView(), "Welcome.txt");
    }

    @Test
    public void sendToAnotherAppHandsItTheDocument() throws Exception {
        // A mail app on the device that takes text files.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        // Registers the activity and its filter with the shadow package manager, so an app that
        // receives plain text exists on the device.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailApp, filter);

        shadowOf(main).clickMenuItem(R.id.send);
        host.settle();
        // Not tapRow: the host hands intents for other apps to nobody, so read it before settling.
        View row = Host.row(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Other app"));
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // Clicks the item through the list itself, so the dialog's item listener runs with the
        // row's position and id.
        list.performItemClick(row, list.getPositionForView(row), row.getId());

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The read grant lets the receiving app open the stream URI, which it would otherwise have
        // no right to.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = main.getContentResolver().openInputStream(stream)) {
            // Comparing bytes with the stub file shows that the URI serves the document's full
            // content.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/tree/Welcome.txt")), in.readAllBytes());
        }
    }
}
