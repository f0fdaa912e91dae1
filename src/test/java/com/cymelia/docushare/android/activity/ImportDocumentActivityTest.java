/*
 * Plays another app that shares files into this one. Each share intent is resolved against the
 * app's manifest, and the activity found is started through the Host. Readable files must end on
 * the main screen, listed and stored with their type, content and preview. A file that does not
 * exist must show an error dialog whose confirm button closes the app with nothing imported.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImportDocumentActivityTest {

    /**
     * Holds the files of the sharing app; each test gets a fresh folder, removed afterwards.
     */
    @Rule
    public final TemporaryFolder otherApp = new TemporaryFolder();

    private final Host host = new Host();

    @Before
    public void skipTutorial() {
        // Runs before each test, so the import flow never meets the tutorial.
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
    }

    /** Another app shares a file: the share sheet resolves the intent to this app's import screen. */
    private Activity share(File file, String type) {
        // The file URI points into the temporary folder, whether or not the file exists.
        Intent share = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // MATCH_DEFAULT_ONLY keeps only activities whose filters include CATEGORY_DEFAULT. If none
        // matches, activityInfo access throws.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        // The explicit component lets Host.start build exactly the resolved activity.
        return host.start(share.setComponent(new ComponentName(target.packageName, target.name)));
    }

    @Test
    public void sharedFilesAreImportedAndListedInTheImportedTab() throws IOException {
        File notes = otherApp.newFile("Shopping list.txt");
        Files.write(notes.toPath(), "Milk\nBread\n".getBytes(StandardCharsets.UTF_8));
        File logo = otherApp.newFile("Logo.png");
        Files.copy(new File("stubs/data/tree/Pictures/Logo.png").toPath(), logo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // After settle() the import screen has led to the main one, which is on top.
        assertTrue(share(notes, "text/plain") instanceof MainActivity);
        assertEquals("Shopping list.txt imported.", ShadowToast.getTextOfLatestToast());
        // The sharing app stated no exact type for the picture: it is detected.
        Activity main = share(logo, "image/*");
        assertTrue(main instanceof MainActivity);

        String shown = Host.text(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Shopping list.txt") && shown.contains("Logo.png"));
        Map<String, ImportedDocument> imported = new HashMap<String, ImportedDocument>();
        // Keyed by display name; two documents with the same name would leave only the last.
        for (ImportedDocument document : new ImportedDocumentsDao(main).filteredValues()) {
            imported.put(document.displayName, document);
        }
        assertEquals("text/plain", imported.get("Shopping list.txt").mimetype);
        assertEquals("image/png", imported.get("Logo.png").mimetype);
        // The provider's copy must hold the same bytes as the shared file.
        assertArrayEquals(Files.readAllBytes(logo.toPath()),
                Files.readAllBytes(ImportedDocumentProvider.HELPER.getDocument(main, imported.get("Logo.png")).toPath()));
        // The text preview is read from its own file, which must contain the shared content.
        String preview = new String(Files.readAllBytes(new File(imported.get("Shopping list.txt").previewFilePath).toPath()), StandardCharsets.UTF_8);
        assertTrue(preview, preview.contains("Bread"));
        assertTrue(new File(imported.get("Logo.png").previewFilePath).exists());
    }

    @Test
    public void aSharedFileThatCannotBeReadShowsItsErrorAndNothingIsImported() {
        // The file was never created in the folder.
        Activity importing = share(new File(otherApp.getRoot(), "Gone.txt"), "text/plain");

        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("The file was not found.", ((TextView) error.findViewById(R.id.message)).getText().toString());
        // Confirming and settling finishes the import screen. It was the only activity, so the
        // stack ends empty.
        error.findViewById(R.id.btn_positive).performClick();
        host.settle();
        assertTrue(importing.isFinishing());
        assertNull(host.top());
        // The DAO is opened on the finished activity, which still serves as a context.
        assertTrue(new ImportedDocumentsDao(importing).filteredValues().isEmpty());
    }
}
