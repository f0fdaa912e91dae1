package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.common.io.ByteStreams;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.ImportDocumentActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.service.UploadService;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {

    private static final String ROOT = "Collection-1";
    private static final String PROJECTS = "Collection-4";

    private static LocalServer server;

    private final Host host = new Host();
    private Activity main;

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void logIn() {
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        new AccountDao(RuntimeEnvironment.getApplication()).put(server.account("Local server"));
        main = host.launch(StartActivity.class);
        View decor = main.getWindow().getDecorView();
        Host.row(Host.find(decor, "Local server")).findViewById(R.id.icon).performClick();
        host.settle();
    }

    @Test
    public void logInListsTheRootFolder() {
        String shown = Host.text(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Projects"));
        assertTrue(shown, shown.contains("Welcome.txt"));
        assertTrue(shown, shown.contains("Archive"));
    }

    @Test
    public void uploadsAFileFromAnotherApp() throws Exception {
        host.tapRow(decor(), "Projects");
        Intent chooser = chooseSource(R.id.upload, "Other applications");
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        host.answer(chooser, Activity.RESULT_OK, new Intent().setData(otherAppsFile("plan.txt", "The plan")));

        assertEquals("plan.txt", field("Name").getText().toString());
        field("Name").setText("Plan");
        upload();

        assertTrue(Host.text(list()), Host.text(list()).startsWith("Plan\n"));
        Document uploaded = onServer(PROJECTS, "Plan");
        assertEquals("The plan", content(uploaded));
        assertEquals("cmis:document", uploaded.getType().getId());
    }

    @Test
    public void uploadsSeveralFilesAtOnce() throws Exception {
        host.tapRow(decor(), "Projects");
        Intent chooser = chooseSource(R.id.upload, "Other applications");
        ClipData picked = ClipData.newRawUri(null, otherAppsFile("one.txt", "One"));
        picked.addItem(new ClipData.Item(otherAppsFile("two.txt", "Two")));
        Intent result = new Intent();
        result.setClipData(picked);
        host.answer(chooser, Activity.RESULT_OK, result);

        String shown = Host.text(list());
        assertTrue(shown, shown.contains("one.txt") && shown.contains("two.txt") && !shown.contains("Failed"));
        assertEquals("One", content(onServer(PROJECTS, "one.txt")));
        assertEquals("Two", content(onServer(PROJECTS, "two.txt")));
    }

    @Test
    public void uploadsADocumentAvailableOffline() throws Exception {
        host.tapRow(decor(), "Welcome.txt");
        shadowOf(main).clickMenuItem(R.id.download_for_offline);
        host.settle();
        host.back();
        host.tapRow(decor(), "Projects");
        chooseSource(R.id.upload, "Available offline");
        host.tapRow(host.top().getWindow().getDecorView(), "Welcome.txt");
        upload();

        assertEquals(content(onServer(ROOT, "Welcome.txt")), content(onServer(PROJECTS, "Welcome.txt")));
    }

    @Test
    public void uploadsAnImportedDocument() throws Exception {
        // Another app shares a file with this one, which imports it.
        host.start(new Intent(Intent.ACTION_SEND).setClass(main, ImportDocumentActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, otherAppsFile("shared.txt", "Shared")));
        host.back();
        host.tapRow(decor(), "Projects");
        chooseSource(R.id.upload, "Imported");
        host.tapRow(host.top().getWindow().getDecorView(), "shared.txt");
        upload();

        assertEquals("Shared", content(onServer(PROJECTS, "shared.txt")));
    }

    @Test
    public void cancelsAnUploadInProgress() throws Exception {
        host.tapRow(decor(), "Projects");
        host.answer(chooseSource(R.id.upload, "Other applications"), Activity.RESULT_OK,
                new Intent().setData(otherAppsFile("draft.txt", "Draft")));
        // The person taps the row's cancel button as soon as the upload is under way.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(main).unregisterReceiver(this);
                Host.row(Host.find(list(), "draft.txt")).findViewById(R.id.cancel_btn).performClick();
            }
        }, new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
        upload();

        assertEquals(null, Host.find(list(), "draft.txt"));
        assertEquals(null, onServer(PROJECTS, "draft.txt"));
        assertTrue(new NewDocumentUploadDao(main).asList().isEmpty());
    }

    @Test
    public void uploadsATakenPhotoResized() throws Exception {
        host.tapRow(decor(), "Projects");
        Intent camera = chooseMedia("Take photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the picture where the app asked.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        host.answer(camera, Activity.RESULT_OK, null);

        Spinner size = (Spinner) row("Image size").findViewById(R.id.spinner);
        assertEquals("Original size", size.getSelectedItem());
        size.setSelection(1);
        String name = field("Name").getText().toString();
        upload();

        Document photo = onServer(PROJECTS, name);
        assertEquals(name + ".jpg", photo.getContentStreamFileName());
        BufferedImage uploaded = ImageIO.read(photo.getContentStream().getStream());
        assertEquals(200, uploaded.getWidth());
        assertEquals(150, uploaded.getHeight());
    }

    @Test
    public void uploadsARecordedVideo() throws Exception {
        host.tapRow(decor(), "Projects");
        Intent camera = chooseMedia("Record video");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        host.answer(camera, Activity.RESULT_OK, new Intent().setData(otherAppsFile("VID_1.mp4", "moving pictures")));
        String name = field("Name").getText().toString();
        assertTrue(name, name.startsWith("Video "));
        upload();

        assertTrue(Host.text(list()), Host.text(list()).contains(name + "\n"));
        Document video = onServer(PROJECTS, name);
        assertEquals(name + ".mp4", video.getContentStreamFileName());
        assertEquals("moving pictures", content(video));
    }

    @Test
    public void uploadsANewVersion() throws Exception {
        host.tapRow(decor(), "Projects");
        host.tapRow(decor(), "Meeting notes.txt");
        host.answer(chooseSource(R.id.upload_new_version, "Other applications"), Activity.RESULT_OK,
                new Intent().setData(otherAppsFile("notes-v4.txt", "Notes, fourth take")));
        assertTrue(Host.text(form()), Host.text(form()).contains("Current version\n3.0\nNew version file\nnotes-v4.txt\n"));
        ((EditText) form().findViewById(R.id.new_version_comment)).setText("Fourth take");
        upload();

        Document notes = (Document) session().getObject("Document-4");
        assertEquals("4.0", notes.getVersionLabel());
        assertEquals("Fourth take", notes.getCheckinComment());
        assertEquals("Notes, fourth take", content(notes));
        String preview = shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(preview, new String(Files.readAllBytes(new File(Uri.parse(preview).getPath()).toPath()),
                StandardCharsets.UTF_8).contains("Notes, fourth take"));
    }

    @Test
    public void aNewVersionTheServerRefusesIsRetriedOrDropped() throws Exception {
        host.tapRow(decor(), "Archive");
        host.tapRow(decor(), "Old plan.txt");
        host.answer(chooseSource(R.id.upload_new_version, "Other applications"), Activity.RESULT_OK,
                new Intent().setData(otherAppsFile("plan-v2.txt", "A newer plan")));
        upload();
        View error = form();
        assertTrue(Host.text(error), Host.text(error).startsWith("Upload of new version failed\n"));
        form().findViewById(R.id.btn_positive).performClick(); // Retry: refused again
        host.settle();
        assertNotSame(error, form());
        assertEquals(Host.text(error), Host.text(form()));
        form().findViewById(R.id.btn_negative).performClick(); // Back
        host.settle();

        assertEquals("1.0", ((Document) session().getObject("Document-1")).getVersionLabel());
        assertTrue(new NewVersionUploadDao(main).asList().isEmpty());
    }

    /** Opens the source chooser from this menu item, chooses the source and returns what the app started for another app. */
    private Intent chooseSource(int menuItem, String source) {
        shadowOf(main).clickMenuItem(menuItem);
        host.settle();
        host.tapRow(form(), source);
        return host.takeOthers();
    }

    /** Opens the media chooser, chooses this kind and returns what the app started for the camera app. */
    private Intent chooseMedia(String kind) {
        shadowOf(main).clickMenuItem(R.id.create_media);
        host.settle();
        host.tapRow(form(), kind);
        return host.takeOthers();
    }

    /** The dialog on top. */
    private static View form() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static View row(String label) {
        return (View) Host.find(form(), label).getParent();
    }

    /** The text field of the form's row with this label. */
    private static EditText field(String label) {
        return (EditText) row(label).findViewById(R.id.text);
    }

    /** Taps the dialog's Upload button. */
    private void upload() {
        form().findViewById(R.id.btn_positive).performClick();
        host.settle();
    }

    private static Session session() {
        Session session = ((DocuShareApp) RuntimeEnvironment.getApplication()).loginTaskData.session;
        session.clear();
        return session;
    }

    /** The document with this name in the server's folder, read afresh, or null. */
    private static Document onServer(String folderId, String name) {
        for (CmisObject child : ((Folder) session().getObject(folderId)).getChildren()) {
            if (child.getName().equals(name)) {
                return (Document) child;
            }
        }
        return null;
    }

    private static String content(Document document) throws IOException {
        return new String(ByteStreams.toByteArray(document.getContentStream().getStream()), StandardCharsets.UTF_8);
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    private View list() {
        return main.findViewById(R.id.main_content);
    }

    /** A file that another app offers, as its picker hands it back. */
    private static Uri otherAppsFile(String name, String content) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "other-app");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }
}
