/*
 * Exercises the Available offline tab against a local document server. One test covers failed
 * downloads being retried from their rows and a running download being cancelled. The other covers
 * a stored copy being previewed, sent, opened in another app, read through the app's provider and
 * deleted. The server is a class rule shared by both tests, while each test logs in afresh and
 * opens the Projects folder. A download is made to fail by removing the active network while its
 * menu item is clicked. Results are checked in the list, in both DAOs, and in the files under the
 * downloaded folder.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.service.DownloadService;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvailableOfflineFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private Activity main;
    private View decor;

    @Before
    public void logInToProjects() {
        main = host.logIn(server);
        decor = main.getWindow().getDecorView();
        host.tapRow(decor, "Projects");
    }

    /** Previews a document of the open folder and makes it available offline from its menu. */
    private void download(String name, boolean networkLost) {
        host.tapRow(decor, name);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be put back after the click, whether or not
        // it was taken away.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (networkLost) {
            // With no active network the download started by the next click fails, which is how
            // the test produces failed downloads to retry.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        shadowOf(main).clickMenuItem(R.id.download_for_offline);
        host.settle();
        // The network is restored before going back, so the retries later in the test have one
        // again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // back leaves the document's preview for the folder list, so the next call can tap another
        // row.
        host.back();
    }

    private void openAvailableOfflineTab() {
        AdapterView<?> drawer = (AdapterView<?>) main.findViewById(R.id.drawer_menu);
        // Position 1 of the drawer is the Available offline tab, matching the order
        // MainActivityTest checks. The click passes that row's view and id, as a real tap does.
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getItemIdAtPosition(1));
        host.settle();
    }

    private View rowOf(String name) {
        return Host.row(Host.find(decor, name));
    }

    @Test
    public void aFailedDownloadIsRetriedAndARunningOneCancelled() {
        download("Meeting notes.txt", true);
        download("Budget 2024.xlsx", true);
        // Only the latest toast can be read, so only the second failure's message is checked.
        assertEquals("Could not make Budget 2024.xlsx available offline.", ShadowToast.getTextOfLatestToast());

        // Both failed downloads are listed with their retry button.
        openAvailableOfflineTab();
        assertEquals(View.VISIBLE, rowOf("Meeting notes.txt").findViewById(R.id.retry_btn).getVisibility());
        assertEquals(View.VISIBLE, rowOf("Budget 2024.xlsx").findViewById(R.id.retry_btn).getVisibility());

        rowOf("Meeting notes.txt").findViewById(R.id.retry_btn).performClick();
        host.settle();
        // Done now: a stored copy, listed as a document beside the download still failed.
        View retry = rowOf("Meeting notes.txt").findViewById(R.id.retry_btn);
        assertTrue(retry == null || retry.getVisibility() != View.VISIBLE);
        // After the retry there is one stored document, while DownloadDao still holds one entry:
        // the other download, which is still failed.
        assertEquals(1, new DownloadedDocumentsDao(main).filteredValues().size());
        assertEquals(1, new DownloadDao(main).asList().size());

        // The other is retried and cancelled while it downloads.
        final List<String> cancelled = new ArrayList<String>();
        // The receiver cancels on the first DOWNLOADING broadcast. The cancelled.isEmpty() check
        // makes it click cancel only once, even if more progress broadcasts arrive.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Download download = (Download) intent.getSerializableExtra(DownloadService.KEY_DOWNLOAD);
                if (download.progressState.status == DownloadService.ProgressState.Status.DOWNLOADING && cancelled.isEmpty()) {
                    cancelled.add(download.properties.documentName);
                    rowOf(download.properties.documentName).findViewById(R.id.cancel_btn).performClick();
                }
            }
        }, new IntentFilter(DownloadService.ACTION_DOWNLOAD_PROGRESS));
        rowOf("Budget 2024.xlsx").findViewById(R.id.retry_btn).performClick();
        host.settle();

        // Exactly one cancellation happened, and it was for the download that was retried.
        assertEquals("[Budget 2024.xlsx]", cancelled.toString());
        assertNull(Host.find(decor, "Budget 2024.xlsx"));
        // The cancelled download leaves no entry behind, so both failed downloads are now
        // accounted for: one stored and one gone.
        assertTrue(new DownloadDao(main).asList().isEmpty());
        assertEquals(1, new DownloadedDocumentsDao(main).filteredValues().size());
        // The downloaded folder holds two entries after one stored copy and one cancelled
        // download. The delete test shows the count falling to 0 once that stored copy is removed.
        assertEquals(2, new File(main.getFilesDir(), "downloaded").list().length);
    }

    @Test
    public void theOfflineCopyIsPreviewedSentOpenedInAnotherAppAndDeleted() throws Exception {
        // A viewer app is installed so that the Open in menu item has an activity to start.
        Host.installViewer();
        download("Meeting notes.txt", false);
        openAvailableOfflineTab();
        DownloadedDocument copy = new DownloadedDocumentsDao(main).filteredValues().iterator().next();

        host.tapRow(decor, "Meeting notes.txt");
        WebView preview = (WebView) main.findViewById(R.id.web_view);
        // The preview loads the stored copy's own preview file, taken from the DAO entry.
        assertEquals(Uri.fromFile(new File(copy.previewFilePath)).toString(), shadowOf(preview).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.send);
        // Send goes through a chooser, so the actual send intent is carried in the chooser's
        // EXTRA_INTENT extra.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);

        shadowOf(main).clickMenuItem(R.id.open_in);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open in hands over the same URI that send did.
        assertEquals(uri, view.getData());
        assertEquals("text/plain", view.getType());
        host.settle();

        // The other app reads the copy through the app's provider.
        assertEquals("text/plain", main.getContentResolver().getType(uri));
        InputStream in = main.getContentResolver().openInputStream(uri);
        // The content is compared byte for byte with the file of the same name under
        // stubs/data/tree.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/tree/Projects/Meeting notes.txt").toPath()), in.readAllBytes());
        in.close();
        Cursor about = main.getContentResolver().query(uri, null, null, null, null);
        assertTrue(about.moveToFirst());
        assertEquals("Meeting notes.txt", about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // SIZE must equal the size recorded in the DAO entry for the copy.
        assertEquals(copy.size, about.getLong(about.getColumnIndex(OpenableColumns.SIZE)));
        about.close();

        shadowOf(main).clickMenuItem(R.id.delete);
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();
        assertEquals("Document deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(new DownloadedDocumentsDao(main).filteredValues().isEmpty());
        // Deleting removes the DAO entry, every file under downloaded, and the row in the list.
        assertEquals(0, new File(main.getFilesDir(), "downloaded").list().length);
        assertNull(Host.find(decor, "Meeting notes.txt"));
    }
}
