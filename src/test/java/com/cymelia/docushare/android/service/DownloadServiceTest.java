/*
 * Drives offline downloads through the app's UI against a local server and checks what the
 * download service leaves behind. That means progress broadcasts in order, a toast, no foreground
 * notification, an empty pending-download table and stored copies whose bytes match the server's
 * files under stubs/data/tree. Every test starts in the Projects folder with a local-broadcast
 * receiver that records each progress event as "name STATUS". It adds " (background)" when the
 * service's foreground notification was not up at that moment. Tests act through one Host: they
 * tap or click a menu item, then settle before asserting.
 */
package com.cymelia.docushare.android.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    /**
     * Filled in arrival order by the receiver registered in logInToProjects; each test gets a
     * fresh list with its new instance.
     */
    private final List<String> progress = new ArrayList<String>();
    private Activity main;
    private View decor;

    @Before
    public void logInToProjects() {
        main = host.logIn(server);
        decor = main.getWindow().getDecorView();
        host.tapRow(decor, "Projects");
        // Each progress broadcast, with whether the service's foreground notification was up then.
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Download download = (Download) intent.getSerializableExtra(DownloadService.KEY_DOWNLOAD);
                // Looked up when the broadcast arrives, so the line records whether the service
                // was in the foreground when it reported, not at the end of the test.
                boolean foreground = shadowOf(notifications).getNotification(NotificationId.DOWNLOAD_SERVICE_FOREGROUND.id) != null;
                // For Meeting notes.txt at DONE with the notification already gone this gives
                // "Meeting notes.txt DONE (background)", which would fail the exact matches below.
                progress.add(download.properties.documentName + " " + download.progressState.status + (foreground ? "" : " (background)"));
            }
        }, new IntentFilter(DownloadService.ACTION_DOWNLOAD_PROGRESS));
    }

    @Test
    public void makingAPreviewedDocumentAvailableOfflineStoresItAndItsPreview() throws IOException {
        host.tapRow(decor, "Meeting notes.txt");
        shadowOf(main).clickMenuItem(R.id.download_for_offline);
        host.settle();

        // Only the first two and last two events are pinned, and how many arrive in between is
        // left open; since none carries " (background)", the notification was up for each of them.
        assertEquals(Arrays.asList("Meeting notes.txt PREPARING", "Meeting notes.txt DOWNLOADING"), progress.subList(0, 2));
        assertEquals(Arrays.asList("Meeting notes.txt FINISHING", "Meeting notes.txt DONE"), progress.subList(progress.size() - 2, progress.size()));
        assertEquals("Meeting notes.txt is now available offline.", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once DONE has been reported, the service must have taken down its foreground
        // notification.
        assertNull(shadowOf(notifications).getNotification(NotificationId.DOWNLOAD_SERVICE_FOREGROUND.id));
        // Finished downloads must not linger in the DownloadDao table.
        assertTrue(new DownloadDao(main).asList().isEmpty());

        List<DownloadedDocument> stored = new ArrayList<DownloadedDocument>(new DownloadedDocumentsDao(main).filteredValues());
        assertEquals(1, stored.size());
        DownloadedDocument copy = stored.get(0);
        assertEquals("Meeting notes.txt", copy.displayName);
        assertEquals("text/plain", copy.mimetype);
        // Read relative to the working directory the tests run in.
        byte[] content = Files.readAllBytes(new File("stubs/data/tree/Projects/Meeting notes.txt").toPath());
        assertArrayEquals(content, Files.readAllBytes(DownloadedDocumentProvider.HELPER.getDocument(main, copy).toPath()));
        String preview = new String(Files.readAllBytes(new File(copy.previewFilePath).toPath()), "UTF-8");
        // The preview only has to contain the document's first line, so whatever surrounds that
        // text in the preview file does not matter.
        assertTrue(preview, preview.contains(new String(content, "UTF-8").split("\n")[0]));
    }

    @Test
    public void makingSelectedDocumentsAvailableOfflineStoresEach() {
        // A long press starts the selection; taps add to it.
        host.longPressRow(decor, "Meeting notes.txt");
        host.tapRow(decor, "Budget 2024.xlsx");
        // The list is reached through the parent of a visible row, because the selection's
        // ActionMode sits in AbsListView's private mChoiceActionMode field, read here by
        // reflection.
        AbsListView list = (AbsListView) Host.row(Host.find(decor, "Meeting notes.txt")).getParent();
        ActionMode selection = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Runs the action through the selection's own menu, as a tap in its contextual bar would.
        selection.getMenu().performIdentifierAction(R.id.download_for_offline, 0);
        host.settle();

        // A sorted set makes the check independent of the order in which the DAO returns the
        // copies.
        TreeSet<String> names = new TreeSet<String>();
        for (DownloadedDocument copy : new DownloadedDocumentsDao(main).filteredValues()) {
            names.add(copy.displayName);
            assertTrue(DownloadedDocumentProvider.HELPER.getDocument(main, copy).length() > 0);
        }
        assertEquals(new TreeSet<String>(Arrays.asList("Budget 2024.xlsx", "Meeting notes.txt")), names);
        assertTrue(progress.contains("Budget 2024.xlsx DONE"));
        assertTrue(new DownloadDao(main).asList().isEmpty());
    }

    @Test
    public void makingAVersionAvailableOfflineFromTheVersionHistoryStoresThatVersion() throws IOException {
        host.tapRow(decor, "Meeting notes.txt");
        shadowOf(main).clickMenuItem(R.id.view_version_history);
        host.settle();
        // Selects the 1.0 entry in the history, so the download that follows targets that version
        // instead of the latest.
        host.tapRow(decor, "Version 1.0");
        shadowOf(main).clickMenuItem(R.id.download_for_offline);
        host.settle();

        DownloadedDocument copy = new DownloadedDocumentsDao(main).filteredValues().iterator().next();
        // Compared with the .v1 file rather than the current text, so storing the latest version
        // instead would fail.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/tree/Projects/Meeting notes.txt.v1").toPath()),
                Files.readAllBytes(DownloadedDocumentProvider.HELPER.getDocument(main, copy).toPath()));
    }
}
