/*
 * Checks the provider that serves a previewed document to other apps. After opening Welcome.txt
 * and choosing Open in, the view intent's URI must carry a read grant and report the right type,
 * bytes, display name and size. The test then tries a path that climbs out of the cache directory
 * toward the app's shared preferences and expects the provider to refuse it.
 */
package com.cymelia.docushare.android.provider;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.dao.AccountDao;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentProviderTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();

    @Test
    public void aPreviewedDocumentOpensInAnotherAppThroughTheProvider() throws Exception {
        Activity main = host.logIn(server);
        View decor = main.getWindow().getDecorView();
        Host.installViewer();

        host.tapRow(decor, "Welcome.txt");
        shadowOf(main).clickMenuItem(R.id.open_in);
        Intent view = shadowOf(main).getNextStartedActivity();
        host.settle();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Uri uri = view.getData();
        byte[] content = Files.readAllBytes(new File("stubs/data/tree/Welcome.txt").toPath());
        // Type, content and metadata are all checked against the stub copy of Welcome.txt.
        assertEquals("text/plain", main.getContentResolver().getType(uri));
        InputStream in = main.getContentResolver().openInputStream(uri);
        assertArrayEquals(content, in.readAllBytes());
        in.close();
        Cursor about = main.getContentResolver().query(uri, null, null, null, null);
        assertTrue(about.moveToFirst());
        assertEquals("Welcome.txt", about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // SIZE must equal the byte count, so a reader that allocates by size gets the whole
        // document.
        assertEquals(content.length, about.getLong(about.getColumnIndex(OpenableColumns.SIZE)));
        about.close();

        // Only the cache is served: a path leading out of it to an existing file is refused.
        assertTrue(new File(main.getCacheDir(), "../shared_prefs/AccountDao.xml").exists());
        try {
            // The new URI keeps the original authority but replaces the path with one holding a
            // parent-directory step. FileNotFoundException is the expected outcome, and any opened
            // stream fails the test.
            main.getContentResolver().openInputStream(uri.buildUpon().path("/../shared_prefs/AccountDao.xml").build());
            fail("a file outside the cache was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
