/*
 * Checks that the pick screen for imported documents can return several chosen documents at once.
 * Setup hands two small text files to the import screen as a share from another app. The test then
 * starts the picker in multiple mode, builds a selection with a long press and a tap, and confirms
 * it from the selection's menu. Each returned URI is read back through the content resolver.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseDocumentPickActivity;
import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportedDocumentPickActivityTest {

    @Rule
    public final TemporaryFolder otherApp = new TemporaryFolder();

    private final Host host = new Host();

    /** Another app shared two notes with the app. */
    @Before
    public void importTwoNotes() throws Exception {
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        for (String name : new String[] {"Shopping list.txt", "Recipes.txt"}) {
            File file = otherApp.newFile(name);
            // Each file holds "Notes: " followed by its own name, so the contents read back at the
            // end tell the two documents apart without relying on URIs or names.
            Files.write(file.toPath(), ("Notes: " + name).getBytes(StandardCharsets.UTF_8));
            host.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    .setClass(RuntimeEnvironment.getApplication(), ImportDocumentActivity.class));
        }
    }

    @Test
    public void severalPickedDocumentsAreReturnedAsUrisTheProviderServes() throws Exception {
        Activity picker = host.start(new Intent(RuntimeEnvironment.getApplication(), ImportedDocumentPickActivity.class)
                .putExtra(BaseDocumentPickActivity.KEY_MULTIPLE, true));
        View decor = picker.getWindow().getDecorView();
        host.longPressRow(decor, "Recipes.txt");
        host.tapRow(decor, "Shopping list.txt");
        // The done item has no button of its own, so the selection's action mode is read from the
        // list's private field and its menu is used.
        ActionMode selection = ReflectionHelpers.getField(picker.findViewById(android.R.id.list), "mChoiceActionMode");
        selection.getMenu().performIdentifierAction(R.id.done, 0);
        host.settle();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The contents are compared as a set, so the order in which the picker lists the returned
        // URIs does not matter, only that both documents come back once each.
        Set<String> picked = new HashSet<String>();
        for (Uri uri : shadowOf(picker).getResultIntent().<Uri>getParcelableArrayListExtra(BaseDocumentPickFragment.KEY_URIS)) {
            InputStream in = picker.getContentResolver().openInputStream(uri);
            picked.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            in.close();
        }
        assertEquals(new HashSet<String>(Arrays.asList("Notes: Recipes.txt", "Notes: Shopping list.txt")), picked);
    }
}
