/*
 * Tests the properties dialog shown when a file picked from another application is uploaded into
 * Projects. The @Before step logs in, chooses upload and picks Other applications. It then writes
 * report.txt to the external cache directory and answers the picker's intent with that file's URI,
 * leaving the properties form as the latest dialog. The test edits the form, changes the document
 * type and checks what reaches the server through the app's own CMIS session.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadDocumentPropertiesDialogFragmentTest {

    /**
     * Id of the folder in which the upload is searched for on the server.
     */
    private static final String PROJECTS = "Collection-4";

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private Activity main;

    @Before
    public void pickAFileToUpload() throws IOException {
        main = host.logIn(server);
        host.tapRow(main.getWindow().getDecorView(), "Projects");
        shadowOf(main).clickMenuItem(R.id.upload);
        host.settle();
        host.tapRow(form(), "Other applications");
        // Written first, so the URI handed back points to a real file.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "report.txt");
        Files.write(file.toPath(), "The report".getBytes(StandardCharsets.UTF_8));
        // takeOthers() yields the intent the app started for other applications. Answering it with
        // RESULT_OK plays the user picking the file.
        host.answer(host.takeOthers(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void anotherTypeRebuildsTheFormKeepingTheInputAndUploadWaitsForRequiredFields() {
        // Upload starts on because the required fields are already filled. An empty Name turns it
        // off.
        assertTrue(upload().isEnabled());
        field("Name").setText("");
        assertFalse(upload().isEnabled());
        field("Name").setText("Report");
        assertTrue(upload().isEnabled());

        Spinner types = (Spinner) row("Document type").findViewById(R.id.spinner);
        // Finds the Record choice by display name. The loop does not stop at a match, so the last
        // match is the one selected.
        for (int i = 0; i < types.getCount(); i++) {
            if (((Choice<?>) types.getItemAtPosition(i)).getDisplayName().equals("Record")) {
                types.setSelection(i);
            }
        }
        // Selecting another type rebuilds the form, and settle() lets that finish before the form
        // is read.
        host.settle();

        String shown = Host.text(form());
        // The Record form adds a Reference field and a Department menu set to Sales, and the typed
        // Name survives the rebuild.
        assertTrue(shown, shown.contains("Reference\n") && shown.contains("Department\nSales\n"));
        assertEquals("Report", field("Name").getText().toString());
        // Reference is required for a Record and is still empty, so upload stays off until it is
        // filled.
        assertFalse(upload().isEnabled());
        field("Reference").setText("R-7");
        assertTrue(upload().isEnabled());
        upload().performClick();
        host.settle();

        // The server copy proves that the type and both property values were sent, Department with
        // its default.
        CmisObject uploaded = onServer(PROJECTS, "Report");
        assertEquals("ds:Record", uploaded.getType().getId());
        assertEquals("R-7", uploaded.getPropertyValue("ds:reference$STRING"));
        assertEquals("Sales", uploaded.getPropertyValue("ds:department$MENU"));
    }

    /** The dialog on top. */
    private static View form() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Takes the label's direct parent as the row, so label and field are expected to share one
     * parent view.
     */
    private static View row(String label) {
        return (View) Host.find(form(), label).getParent();
    }

    private static EditText field(String label) {
        return (EditText) row(label).findViewById(R.id.text);
    }

    private static View upload() {
        return form().findViewById(R.id.btn_positive);
    }

    /**
     * clear() drops cached objects so the folder's children are read fresh. The method returns
     * null if no child carries the name.
     */
    private static CmisObject onServer(String folderId, String name) {
        Session session = ((DocuShareApp) RuntimeEnvironment.getApplication()).loginTaskData.session;
        session.clear();
        for (CmisObject child : ((Folder) session.getObject(folderId)).getChildren()) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }
}
