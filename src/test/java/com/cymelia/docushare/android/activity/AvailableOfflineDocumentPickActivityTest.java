/*
 * Against one stub server shared by the class, each test logs in and makes Welcome.txt available
 * offline. The offline picker is then opened in single mode, and tapping that document must finish
 * it with RESULT_OK and one URI. The URI must be served by the content resolver as text/plain with
 * exactly the bytes of the seed file.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseDocumentPickActivity;
import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvailableOfflineDocumentPickActivityTest {

    /**
     * A class rule, so one server process serves every test here and changes made on it stay for
     * later tests.
     */
    @ClassRule
    public static final LocalServer server = new LocalServer();

    /**
     * JUnit makes a new instance per test, so each test gets its own Host.
     */
    private final Host host = new Host();

    /** Welcome.txt was made available offline from its preview. */
    @Before
    public void makeWelcomeAvailableOffline() {
        Activity main = host.logIn(server);
        View decor = main.getWindow().getDecorView();
        // The tap opens the preview, and the menu item is then clicked through the main activity
        // kept above.
        host.tapRow(decor, "Welcome.txt");
        shadowOf(main).clickMenuItem(R.id.download_for_offline);
        host.settle();
    }

    @Test
    public void thePickedDocumentIsReturnedAsAUriTheProviderServes() throws IOException {
        Activity picker = host.start(new Intent(RuntimeEnvironment.getApplication(), AvailableOfflineDocumentPickActivity.class)
                .putExtra(BaseDocumentPickActivity.KEY_MULTIPLE, false));
        host.tapRow(picker.getWindow().getDecorView(), "Welcome.txt");

        // tapRow() has already popped the finished picker from the stack, but this reference still
        // holds its result code and intent.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra(BaseDocumentPickFragment.KEY_URIS);
        assertEquals(1, uris.size());
        assertEquals("text/plain", picker.getContentResolver().getType(uris.get(0)));
        InputStream in = picker.getContentResolver().openInputStream(uris.get(0));
        // The bytes must match the seed file the server was started from.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/tree/Welcome.txt").toPath()), in.readAllBytes());
        in.close();
    }
}
