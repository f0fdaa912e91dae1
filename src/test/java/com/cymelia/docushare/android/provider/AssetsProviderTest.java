/*
 * Checks that Help and Terms of use open the app's bundled documents in an outside viewer through
 * a content provider. The helper clicks a menu item and takes the started view intent. It then
 * reads the URI three ways (type, file descriptor and stream) plus a metadata query, comparing
 * each with the file under src/main/assets. The test runs it in English and again after switching
 * the qualifiers and default locale to French. The saved locale is restored afterwards, so later
 * tests keep the original language.
 */
package com.cymelia.docushare.android.provider;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssetsProviderTest {

    private final Host host = new Host();
    /**
     * Captured when the test instance is built, before the test changes the default locale.
     */
    private final Locale language = Locale.getDefault();

    @After
    public void restoreLanguage() {
        Locale.setDefault(language);
    }

    /** Opens a main-menu item and checks what a PDF viewer gets: the bundled file, its type and size. */
    private void opensBundledPdf(Activity main, int menuItem, String asset) throws Exception {
        shadowOf(main).clickMenuItem(menuItem);
        Intent view = shadowOf(main).getNextStartedActivity();
        host.settle();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Uri uri = view.getData();
        byte[] bundled = Files.readAllBytes(new File("src/main/assets/" + asset).toPath());
        assertEquals("application/pdf", main.getContentResolver().getType(uri));
        // The descriptor's length must match the asset's size, so a viewer that reads by length
        // gets the whole file.
        AssetFileDescriptor file = main.getContentResolver().openAssetFileDescriptor(uri, "r");
        assertEquals(bundled.length, file.getLength());
        file.close();
        InputStream in = main.getContentResolver().openInputStream(uri);
        assertArrayEquals(bundled, in.readAllBytes());
        in.close();
        // The metadata query with a null projection must give a row whose display name ends in
        // .pdf.
        Cursor about = main.getContentResolver().query(uri, null, null, null, null);
        assertTrue(about.moveToFirst());
        assertTrue(about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME)).endsWith(".pdf"));
        about.close();
    }

    @Test
    public void helpAndTermsOfUseOpenTheBundledPdfsInAViewer() throws Exception {
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        Activity main = host.launch(StartActivity.class);
        Host.installViewer();

        opensBundledPdf(main, R.id.help, "help-en.jpg");
        opensBundledPdf(main, R.id.terms_of_use, "terms_of_use-en.jpg");

        // The documents follow the device's language.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        Locale.setDefault(Locale.FRANCE);
        opensBundledPdf(main, R.id.help, "help-fr.jpg");
    }
}
