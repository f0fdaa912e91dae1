/*
 * Tests the version history of /Projects/Meeting notes.txt on a local server, reached before each
 * test by logging in, opening Projects, previewing the document and choosing view_version_history.
 * Tests read the window text through Host, tap rows and breadcrumbs, and check the options menu of
 * the current activity. hold and release swap the executor behind paused AsyncTasks for a plain
 * list, so a test can inspect the screen while background loads are still waiting and then let
 * them run in the order they were queued.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.SearchView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import android.widget.EditText;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionHistoryFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private Activity main;

    /** Logs in, opens /Projects/Meeting notes.txt (three versions) and its version history. */
    @Before
    public void openVersionHistory() {
        main = host.logIn(server);
        host.tapRow(decor(), "Projects");
        host.tapRow(decor(), "Meeting notes.txt");
        clickMenu(R.id.view_version_history);
    }

    @Test
    public void versionsAreListedNewestFirstWithTheirComments() {
        String shown = Host.text(decor());
        // indexOf gives -1 for a missing block, so 0 <= v3 < v2 < v1 proves all three are present
        // and newest first; if v2 were missing, v2 = -1 and v3 < v2 would fail.
        int v3 = shown.indexOf("Version 3.0\nCurrent\nAdded the action items");
        int v2 = shown.indexOf("Version 2.0\nAdded the decisions");
        int v1 = shown.indexOf("Version 1.0\nFirst notes");
        assertTrue(shown, 0 <= v3 && v3 < v2 && v2 < v1);
    }

    @Test
    public void versionIsPreviewedAndMadeAvailableOffline() throws IOException {
        host.tapRow(decor(), "Version 2.0");
        assertEquals(View.VISIBLE, main.findViewById(R.id.preview_container).getVisibility());
        assertNotNull(Host.find(main.findViewById(R.id.preview_container), "Meeting notes.txt"));
        clickMenu(R.id.download_for_offline);
        List<DownloadedDocument> offline = new DownloadedDocumentsDao(main).asList();
        assertEquals(1, offline.size());
        // The stored size equals the size of the .v2 file, proving version 2's content was
        // downloaded rather than the current one.
        assertEquals(Files.size(Paths.get("stubs/data/tree/Projects/Meeting notes.txt.v2")), offline.get(0).size);
    }

    @Test
    public void versionInfoIsShown() {
        Host.row(Host.find(decor(), "Version 1.0")).findViewById(R.id.info).performClick();
        host.settle();
        String shown = Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Meeting notes.txt"));
        // Label and value sit on adjacent lines of the info dialog.
        assertTrue(shown, shown.contains("Version Label\n1.0"));
    }

    /** The folder crumb goes back to the folder as it was left: the document still previewed. */
    @Test
    public void folderCrumbGoesBackToTheFolderAsLeft() {
        // The "Projects" breadcrumb.
        Host.find(decor(), "Projects").performClick();
        host.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.preview_container).getVisibility());
        assertNotNull(Host.find(main.findViewById(R.id.preview_container), "Meeting notes.txt"));
    }

    @Test
    public void rootCrumbGoesBackToTheRootFolder() {
        // The "Local server" breadcrumb leads to the account's root, where Welcome.txt and Archive
        // live.
        Host.find(decor(), "Local server").performClick();
        host.settle();
        assertEquals(View.GONE, main.findViewById(R.id.preview_container).getVisibility());
        assertNotNull(Host.find(decor(), "Welcome.txt"));
        assertNotNull(Host.find(decor(), "Archive"));
    }

    @Test
    public void documentsTabComesBackToTheFolderBeneath() {
        String[] titles = main.getResources().getStringArray(R.array.drawer_menu_titles);
        // Goes to tab 1 and then back to tab 0, each time opening the drawer with the home button
        // and waiting a second of clock time around the tap.
        for (int tab : new int[] {1, 0}) {
            shadowOf(main).clickMenuItem(android.R.id.home);
            host.after(1000);
            host.tapRow(main.findViewById(R.id.drawer_menu), titles[tab]);
            host.after(1000);
        }
        // Projects, with the document still previewed; not the account's root.
        String shown = Host.text(decor());
        assertTrue(shown, shown.contains("Meeting notes.txt") && !shown.contains("Welcome.txt"));
    }

    @Test
    public void latestVersionIsOfferedOnlyOnceTheHistoryIsRead() {
        // Leaves the history first so that opening it again is the load that gets held.
        host.back();
        List<Runnable> held = hold();
        clickMenu(R.id.view_version_history);
        // While the history load is held, the latest-version action stays hidden; it appears only
        // once release has let the load finish.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.download_latest_version).isVisible());
        release(held);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.download_latest_version).isVisible());
    }

    @Test
    public void searchWhileTheCrumbsFolderLoadsLooksThroughTheAccount() {
        // Holding the root folder's load lets the search be submitted while that folder is still
        // loading.
        List<Runnable> held = hold();
        Host.find(decor(), "Local server").performClick();
        host.settle();
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("Meeting", true);
        release(held);
        // A result row, with the folder it was found in.
        assertTrue(Host.text(decor()), Host.text(decor()).contains("Meeting notes.txt\n/Projects"));
    }

    /** Background tasks started from now on wait until released, as on a slow network. */
    private static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<Runnable>();
        // Each task handed to the executor is only added to the list, so nothing runs until
        // release.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    private void release(List<Runnable> held) {
        // The default executor is restored first, so tasks started by the held ones run normally
        // instead of being captured again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) {
            // Held tasks run in the order they were queued, and settle lets their results reach
            // the screen.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        host.settle();
    }

    private void clickMenu(int id) {
        // Asserting visibility first makes a hidden action fail the test instead of being clicked
        // silently.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(id).isVisible());
        shadowOf(main).clickMenuItem(id);
        host.settle();
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    @Test
    public void emailResultReachesTheScreenRestoredMeanwhile() {
        host.tapRow(main.getWindow().getDecorView(), "Version 2.0");
        // The returned dialog is the e-mail form, whose recipient field is filled before sending.
        Dialog form = host.chooseEmailFromServer();
        ((EditText) form.findViewById(R.id.email_to)).setText("reader@example.org");
        // No settle here, so the e-mail request is still running when the activity is restored.
        form.findViewById(R.id.btn_positive).performClick();
        // Android ends the app and brings it back while the e-mail request runs.
        main = host.restore();

        assertEquals("E-mail sent.", ShadowToast.getTextOfLatestToast());
    }
}
