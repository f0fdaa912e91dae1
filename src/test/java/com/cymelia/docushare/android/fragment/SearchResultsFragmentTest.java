/*
 * Drives the search flow of the logged-in main activity against a local server seeded from
 * stubs/data plus thirty-one extra files, and checks what the result list, the preview and the
 * menu actions show. Every test goes through search(), which stores the full-text preference and
 * submits a query through the search action view, then settles the host so the results are drawn.
 * Results are read either as window text through Host or from the list inside abs_list_container,
 * whose adapter counts a footer view along with the hits. The server lives for the whole class,
 * while each test logs in anew.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {

    /**
     * Static and started once, so every test in the class runs against the same data directory,
     * including anything earlier tests uploaded to it.
     */
    private static LocalServer server;

    private final Host host = new Host();
    /**
     * Set before each test by logIn and replaced again when a test restores the activity, so the
     * helpers always read menus and views from the current one.
     */
    private Activity main;

    /** The seeded tree plus a folder of 31 documents named "Item NN.txt", one more than a search shows. */
    @BeforeClass
    public static void startServer() throws IOException {
        // A fresh temporary copy, so the server is given its own data directory rather than the
        // checked-in stubs/data tree.
        Path data = Files.createTempDirectory("data");
        try (Stream<Path> seed = Files.walk(Paths.get("stubs/data"))) {
            // Files.walk visits a directory before its contents, so each folder is created before
            // any file is copied into it; the cast lets the stream feed a for-each loop.
            for (Path from : (Iterable<Path>) seed::iterator) {
                // Rebuilds the same relative path under the copy, e.g.
                // stubs/data/tree/Projects/a.txt becomes <data>/tree/Projects/a.txt.
                Path to = data.resolve(Paths.get("stubs/data").relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        // The extra folder sits under tree, next to the seeded folders.
        Path many = Files.createDirectories(data.resolve("tree/Many"));
        for (int i = 1; i <= 31; i++) {
            // %02d pads to two digits, e.g. i = 7 gives "Item 07.txt", so all 31 names share the
            // "Item" prefix that moreHitsThanShownAreTold searches for.
            Files.write(many.resolve(String.format("Item %02d.txt", i)), "item".getBytes(StandardCharsets.UTF_8));
        }
        server = LocalServer.start("--data", data.toString());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void logIn() {
        // A fresh login per test gives each test its own activity and a clean search state.
        main = host.logIn(server);
    }

    @Test
    public void searchByNameListsTheHitsWithTheirLocation() {
        search("report", false);
        String shown = Host.text(decor());
        // A hit's row text puts its name and then, on the next line, the folder it was found in.
        assertTrue(shown, shown.contains("Annual report.pdf\n/Projects/Reports"));
        assertFalse(shown, shown.contains("Welcome.txt"));
        assertFalse(shown, shown.contains("No results"));
    }

    @Test
    public void fullTextSearchShowsTheSnippet() {
        // Full text is on, so the match comes from the file's content and the row shows the
        // matching line as a snippet.
        search("budget review", true);
        String shown = Host.text(decor());
        assertTrue(shown, shown.contains("Meeting notes.txt"));
        assertTrue(shown, shown.contains("Decisions: the budget review moves to Friday."));
        assertFalse(shown, shown.contains("Welcome.txt"));
    }

    @Test
    public void searchThatFindsNothingShowsTheEmptyView() {
        search("nothing like this", true);
        String shown = Host.text(decor());
        assertTrue(shown, shown.contains("No results"));
        // The adapter counts footer views too, so the footer count is subtracted; zero means no
        // hit rows at all.
        assertEquals(0, results().getAdapter().getCount() - results().getFooterViewsCount());
    }

    @Test
    public void moreHitsThanShownAreTold() {
        search("Item", false);
        // 31 files match "Item", but only 30 rows are listed.
        assertEquals(30, results().getAdapter().getCount() - results().getFooterViewsCount());
        // Position 30 comes right after the 30 hits (0 to 29), so it is the footer; a null
        // convertView makes the adapter build the view fresh.
        View footer = results().getAdapter().getView(30, null, results());
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Showing the first 30 results", Host.text(footer).trim());
    }

    @Test
    public void openedResultIsPreviewedWithItsActions() {
        search("Meeting", false);
        // Tapping a hit previews it in place of the list, which the next two asserts check.
        host.tapRow(decor(), "Meeting notes.txt");
        assertNotNull(Host.find(main.findViewById(R.id.preview_container), "Meeting notes.txt"));
        assertEquals(View.GONE, main.findViewById(R.id.abs_list_container).getVisibility());
        // The item's title serves as the failure message, so a hidden action names itself.
        for (int id : new int[] {R.id.open_in, R.id.send, R.id.download_for_offline, R.id.upload_new_version,
                R.id.view_version_history}) {
            assertTrue(menuItem(id).getTitle().toString(), menuItem(id).isVisible());
        }
    }

    @Test
    public void resultIsMadeAvailableOffline() {
        search("Welcome", false);
        host.tapRow(decor(), "Welcome.txt");
        clickMenu(R.id.download_for_offline);
        // The list's toString gives "[Welcome.txt]" only when exactly this one document is stored
        // offline.
        assertEquals("[Welcome.txt]", offlineNames().toString());
    }

    @Test
    public void resultIsSentToAnotherApp() {
        search("Welcome", false);
        host.tapRow(decor(), "Welcome.txt");
        clickMenu(R.id.send);
        // Send first shows a dialog of choices; its list is an AdapterView, so the "Other app" row
        // is picked through performItemClick with its own position.
        View choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View row = Host.row(Host.find(choices, "Other app"));
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // peekNextStartedActivity reads the started intent without consuming it; it is a chooser
        // that carries the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        host.settle();
    }

    @Test
    public void propertiesOfAResultAreShown() {
        search("Budget", false);
        // The row's info button opens a properties dialog instead of previewing the document.
        Host.row(Host.find(decor(), "Budget 2024.xlsx")).findViewById(R.id.info).performClick();
        host.settle();
        String shown = Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Budget 2024.xlsx"));
    }

    /** A version picked from the app's own picker (Available offline) is uploaded to the previewed result. */
    @Test
    public void newVersionOfAResultIsUploadedFromAvailableOffline() {
        // Welcome.txt is made available offline first, so the app's own picker has a file to
        // offer.
        search("Welcome", false);
        host.tapRow(decor(), "Welcome.txt");
        clickMenu(R.id.download_for_offline);
        search("Outline", false);
        host.tapRow(decor(), "Outline.txt");
        clickMenu(R.id.upload_new_version);
        // Picking "Available offline" opens the app's picker, which is then the top screen, hence
        // host.top().
        host.tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Available offline");
        host.tapRow(host.top().getWindow().getDecorView(), "Welcome.txt");
        // The upload dialog names the picked file before the comment is typed and the upload is
        // confirmed.
        Dialog upload = ShadowDialog.getLatestDialog();
        String shown = Host.text(upload.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Welcome.txt"));
        ((android.widget.EditText) upload.findViewById(R.id.new_version_comment)).setText("From offline");
        upload.findViewById(R.id.btn_positive).performClick();
        host.settle();
        // The history of Outline.txt now lists the uploaded file as version 2.0, marked Current,
        // with the typed comment.
        clickMenu(R.id.view_version_history);
        shown = Host.text(decor());
        assertTrue(shown, shown.contains("Version 2.0\nCurrent\nFrom offline"));
    }

    /** Turning relative dates on redraws the rows and leaves the list hidden behind the preview. */
    @Test
    public void dateFormatChangeKeepsThePreviewInFront() {
        search("Meeting", false);
        host.tapRow(decor(), "Meeting notes.txt");
        clickMenu(R.id.setting);
        // Advances the clock 500 ms before taking the latest dialog.
        host.after(500);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.relative_dates).performClick();
        settings.findViewById(R.id.btn_positive).performClick();
        host.settle();
        // A fresh ApplicationPreferences reads the stored value, so this checks that the choice
        // was saved, not only shown.
        assertTrue(new ApplicationPreferences(main).getUseRelativeDates());
        // GONE means the list was redrawn behind the preview and not brought to the front.
        assertEquals(View.GONE, main.findViewById(R.id.abs_list_container).getVisibility());
    }

    /**
     * Stores the full-text choice before submitting, so the search runs in the requested mode.
     */
    private void search(String query, boolean fullText) {
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setUseFullTextSearch(fullText);
        MenuItem item = menuItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        host.settle();
    }

    private MenuItem menuItem(int id) {
        return shadowOf(main).getOptionsMenu().findItem(id);
    }

    private void clickMenu(int id) {
        // Asserting visibility first makes a hidden action fail the test instead of being clicked
        // silently through the shadow.
        assertTrue(menuItem(id).isVisible());
        shadowOf(main).clickMenuItem(id);
        host.settle();
    }

    private ListView results() {
        // The result list is taken as the second child of abs_list_container; the cast fails if
        // that layout changes.
        return (ListView) ((android.view.ViewGroup) main.findViewById(R.id.abs_list_container)).getChildAt(1);
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    private static List<String> offlineNames() {
        List<String> names = new ArrayList<String>();
        // Reads every stored offline document's displayName, in the DAO's order.
        for (BaseDocument document : new DownloadedDocumentsDao(RuntimeEnvironment.getApplication()).asList()) {
            names.add(document.displayName);
        }
        return names;
    }

    @Test
    public void printResultReachesTheScreenRestoredMeanwhile() {
        search("Welcome", false);
        host.tapRow(main.getWindow().getDecorView(), "Welcome.txt");
        // Clicks without settling, so the print request is still pending when the activity is
        // restored.
        shadowOf(main).clickMenuItem(R.id.print);
        // Android ends the app and brings it back while the print request runs.
        main = host.restore();

        // The toast must come from the restored screen, since the request finished after the
        // restore.
        assertEquals("Sent to the printer.", ShadowToast.getTextOfLatestToast());
    }
}
