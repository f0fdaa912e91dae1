/*
 * Exercises the audio recording dialog reached from the create-media menu in Projects, with the
 * device's recorder replaced by the Microphone shadow registered through @Config. Each tap on the
 * record button toggles between recording and stopped, and the upload button follows whether a
 * finished recording is kept. The shadow writes a numbered text file wherever the app set its
 * output. The static nothingHeard flag, reset before each test, makes the shadow's stop() throw.
 * onServer() reads the uploaded document back through the app's own CMIS session.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;

import com.google.common.io.ByteStreams;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordAudioStateTest.Microphone.class)
public class RecordAudioStateTest {

    /**
     * Folder id under which the uploaded recording is looked up. It is the collection the tests
     * open as Projects.
     */
    private static final String PROJECTS = "Collection-4";

    @ClassRule
    public static final LocalServer server = new LocalServer();
    /**
     * Counts every start across the shadow's calls, so each written file says which start made it.
     * It is static because the shadow has no link to the test instance.
     */
    private static int recordings;
    /** Whether the recorder has heard nothing yet, so that its stop fails as a device's does. */
    private static boolean nothingHeard;

    private final Host host = new Host();
    private Activity main;

    /** The device's recorder: it writes the recording where the app asked (Robolectric's writes nothing). */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void start() {
            super.start();
            try {
                // The file holds plain text rather than audio, which lets the test compare the
                // uploaded bytes with the recording number.
                Files.write(new File(getOutputPath()).toPath(), ("recording " + ++recordings).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        @Implementation
        protected void stop() {
            // Thrown in place of stopping, so the shadow's own stop is never reached and the app
            // has to cope with a failed stop.
            if (nothingHeard) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    @Before
    public void logIn() {
        // Reset here because a static flag left true by one test would make every stop fail in the
        // next.
        nothingHeard = false;
        main = host.logIn(server);
    }

    @Test
    public void recordsAgainAfterConfirmationAndUploadsTheRecording() throws IOException {
        host.tapRow(main.getWindow().getDecorView(), "Projects");
        shadowOf(main).clickMenuItem(R.id.create_media);
        host.settle();
        host.tapRow(form(), "Record audio");
        View audio = form();
        // The dialog fills Name with a proposed value. It is read here so that the uploaded
        // document can be found by that name.
        String name = ((EditText) ((View) Host.find(audio, "Name").getParent()).findViewById(R.id.text)).getText().toString();
        assertFalse(upload(audio).isEnabled());

        // The first tap starts recording and the second stops it. Only once stopped is there
        // something to upload.
        tap(audio, R.id.btn_record);
        assertFalse(upload(audio).isEnabled());
        tap(audio, R.id.btn_record);
        assertTrue(upload(audio).isEnabled());

        // A third tap, made while a recording is kept, asks before replacing it instead of
        // recording at once.
        tap(audio, R.id.btn_record);
        View confirmation = form();
        assertTrue(Host.text(confirmation), Host.text(confirmation).startsWith("Replace recording\n"));
        tap(confirmation, R.id.btn_positive);
        // Confirming discards the kept recording, so upload stays off until the next tap stops the
        // new one.
        assertFalse(upload(audio).isEnabled());
        tap(audio, R.id.btn_record);
        tap(audio, R.id.btn_positive);

        // The uploaded file is named after Name with .amr added. Its bytes are those written on
        // the second start, so the first recording was not the one sent.
        Document uploaded = onServer(PROJECTS, name);
        assertEquals(name + ".amr", uploaded.getContentStreamFileName());
        assertEquals("recording 2", new String(ByteStreams.toByteArray(uploaded.getContentStream().getStream()), StandardCharsets.UTF_8));
    }

    @Test
    public void stopAtOnceKeepsNoRecordingAndRecordsAgain() {
        host.tapRow(main.getWindow().getDecorView(), "Projects");
        shadowOf(main).clickMenuItem(R.id.create_media);
        host.settle();
        host.tapRow(form(), "Record audio");
        View audio = form();

        // With the flag set, the second tap's stop throws and the dialog keeps no recording, so
        // upload stays off.
        nothingHeard = true;
        tap(audio, R.id.btn_record);
        tap(audio, R.id.btn_record);
        assertFalse(upload(audio).isEnabled());

        // Once stop succeeds again, the same dialog records normally, which shows the failure left
        // it usable.
        nothingHeard = false;
        tap(audio, R.id.btn_record);
        tap(audio, R.id.btn_record);
        assertTrue(upload(audio).isEnabled());
    }

    /**
     * Clicks the view and settles, so the dialog's reaction has finished before the next
     * assertion.
     */
    private void tap(View root, int id) {
        root.findViewById(id).performClick();
        host.settle();
    }

    /** The dialog on top. */
    private static View form() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static View upload(View form) {
        return form.findViewById(R.id.btn_positive);
    }

    /**
     * clear() empties the session's cache, so the folder's children are fetched again and include
     * the new upload. The method returns null if no child has the name.
     */
    private static Document onServer(String folderId, String name) {
        Session session = ((DocuShareApp) RuntimeEnvironment.getApplication()).loginTaskData.session;
        session.clear();
        for (CmisObject child : ((Folder) session.getObject(folderId)).getChildren()) {
            if (child.getName().equals(name)) {
                return (Document) child;
            }
        }
        return null;
    }
}
