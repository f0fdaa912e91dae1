/*
 * Tests the imported-documents screen under Robolectric by sharing two text files into the app,
 * then acting on them through the screen's menus. The setup imports the files through
 * ImportDocumentActivity and keeps the last activity. Each test then drives single-row actions or
 * the list's multi-selection action mode. The tests check started intents, what a receiving app
 * can read through the shared URIs, the DAO's stored records and the files left in the app's
 * imported directory.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.ImportDocumentActivity;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportedFragmentTest {

    /**
     * Holds the files standing in for another app's storage; JUnit deletes them after each test.
     */
    @Rule
    public final TemporaryFolder otherApp = new TemporaryFolder();

    private final Host host = new Host();
    private Activity main;
    private View decor;

    /** Another app shares two notes; the last import leaves the Imported tab open. */
    @Before
    public void importTwoNotes() throws Exception {
        // Set before any activity starts, so every launch below already reads the tutorial as
        // shown.
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        for (String name : new String[] {"Shopping list.txt", "Recipes.txt"}) {
            File file = otherApp.newFile(name);
            Files.write(file.toPath(), ("Notes: " + name).getBytes(StandardCharsets.UTF_8));
            // Each pass launches a fresh share of one file and overwrites main, so only the
            // activity from the second import, Recipes.txt, is kept.
            main = host.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    .setClass(RuntimeEnvironment.getApplication(), ImportDocumentActivity.class));
        }
        decor = main.getWindow().getDecorView();
        Host.installViewer();
    }

    /** What another app reads through the URI the app handed it: the content and its name. */
    private String read(Uri uri) throws Exception {
        InputStream in = main.getContentResolver().openInputStream(uri);
        String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        // A null projection asks the provider for all its columns, so both DISPLAY_NAME and SIZE
        // must be among them.
        Cursor about = main.getContentResolver().query(uri, null, null, null, null);
        about.moveToFirst();
        String name = about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        long size = about.getLong(about.getColumnIndex(OpenableColumns.SIZE));
        about.close();
        // For the Recipes file this gives "Recipes.txt (18): Notes: Recipes.txt", since "Notes: "
        // is 7 characters and the name is 11.
        return name + " (" + size + "): " + content;
    }

    private ActionMode selection() {
        // Reads the list view's private mChoiceActionMode field by reflection, because AbsListView
        // has no public getter for its active multi-choice action mode.
        return ReflectionHelpers.getField(main.findViewById(android.R.id.list), "mChoiceActionMode");
    }

    @Test
    public void oneImportedDocumentIsPreviewedSentOpenedInAnotherAppAndDeleted() throws Exception {
        host.tapRow(decor, "Recipes.txt");
        ImportedDocument recipes = null;
        // Keeps the last stored document whose display name matches; if none matches, recipes
        // stays null and the preview check below fails with a NullPointerException.
        for (ImportedDocument document : new ImportedDocumentsDao(main).filteredValues()) {
            recipes = "Recipes.txt".equals(document.displayName) ? document : recipes;
        }
        WebView preview = (WebView) main.findViewById(R.id.web_view);
        assertEquals(Uri.fromFile(new File(recipes.previewFilePath)).toString(), shadowOf(preview).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.send);
        // The started activity is a wrapper, and the actual share intent is nested in its
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Recipes.txt (18): Notes: Recipes.txt", read(uri));

        shadowOf(main).clickMenuItem(R.id.open_in);
        // Unlike Send, Open in starts its ACTION_VIEW intent directly, carrying the same URI that
        // was shared.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("text/plain", main.getContentResolver().getType(uri));
        host.settle();

        shadowOf(main).clickMenuItem(R.id.delete);
        host.settle();
        // Deletion waits for the confirmation dialog, so nothing is removed until its positive
        // button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();
        assertEquals("Document deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.find(decor, "Recipes.txt"));
        assertTrue(Host.find(decor, "Shopping list.txt") != null);
        assertEquals(1, new ImportedDocumentsDao(main).filteredValues().size());
        assertTrue(!new File(recipes.previewFilePath).exists());
        // This counts directory entries, not documents, and with one document left the test
        // expects two entries.
        assertEquals(2, new File(main.getFilesDir(), "imported").list().length);
    }

    @Test
    public void severalImportedDocumentsAreSentAndDeletedTogether() throws Exception {
        // The long press starts the selection mode with Recipes, and the tap then adds Shopping
        // list to it.
        host.longPressRow(decor, "Recipes.txt");
        host.tapRow(decor, "Shopping list.txt");
        selection().getMenu().performIdentifierAction(R.id.send, 0);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        host.settle();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Set<String> sent = new HashSet<String>();
        // The sent URIs are collected into a set, so their order does not affect the result.
        // Shopping list's size is 24, from 7 plus its 17-character name.
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            sent.add(read(uri));
        }
        assertEquals(new HashSet<String>(Arrays.asList("Recipes.txt (18): Notes: Recipes.txt",
                "Shopping list.txt (24): Notes: Shopping list.txt")), sent);

        // Both rows are selected again, the same way, before the delete action.
        host.longPressRow(decor, "Recipes.txt");
        host.tapRow(decor, "Shopping list.txt");
        selection().getMenu().performIdentifierAction(R.id.delete, 0);
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();
        assertTrue(new ImportedDocumentsDao(main).filteredValues().isEmpty());
        // Once both documents are deleted, the imported directory must be left with no entries at
        // all.
        assertEquals(0, new File(main.getFilesDir(), "imported").list().length);
        assertNull(Host.find(decor, "Recipes.txt"));
        assertNull(Host.find(decor, "Shopping list.txt"));
    }
}
