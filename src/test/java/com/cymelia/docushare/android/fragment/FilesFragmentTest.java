/*
 * Drives the document browser against a local document server and checks both the screen and the
 * server afterwards. It covers listing and browsing folders, previews with and without a server
 * rendition, opening items in other apps, the download cache, viewing and editing properties,
 * creating collections, deleting one or several items, pull to refresh, grid and list modes, and
 * every upload source, including camera media and new versions. Each test gets its own server and
 * login. Results are read back through the app's own CMIS session, cleared first so values come
 * from the server, or through a second session acting as another client. Static helpers find form
 * rows by their label text and type into them.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.datetime.PickDateDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.datetime.PickTimeDialogFragment;
import com.cymelia.docushare.android.helpers.DateTimeHelper;
import com.cymelia.docushare.android.helpers.network.API2WebViewClient;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import org.robolectric.shadows.ShadowView;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.google.common.io.ByteStreams;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.activity.ImportDocumentActivity;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.service.UploadService;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {
    private static LocalServer server;

    private final Host host = new Host();
    private Activity main;

    /** Each test gets a fresh server, as the tests change what it holds. */
    @Before
    public void logIn() throws IOException {
        // The server is started before login so the app signs in to this test's server. @After
        // closes it again, so no server outlives its test.
        server = LocalServer.start();
        main = host.logIn(server);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void logInListsTheRootFolder() {
        String shown = Host.text(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Projects"));
        assertTrue(shown, shown.contains("Welcome.txt"));
        assertTrue(shown, shown.contains("Archive"));
    }

    @Test
    public void openTextDocumentShowsTheAppsOwnPreview() throws IOException {
        host.tapRow(decor(), "Welcome.txt");

        String preview = preview();
        assertTrue(preview, preview.contains("Welcome to the document server."));
        // A plain text document is previewed from a local file without API2WebViewClient, the
        // client that the rendition test below shows serving a preview's assets.
        assertFalse(webView().getWebViewClient() instanceof API2WebViewClient);
        // The preview header shows the document name.
        assertEquals("Welcome.txt", Host.text(main.findViewById(R.id.web_view_preview)).trim());
    }

    @Test
    public void openDocumentWithRenditionShowsTheServersPreviewAndItsAssets() throws IOException {
        open("Projects", "Reports");
        host.tapRow(decor(), "Annual report.pdf");

        String preview = preview();
        assertTrue(preview, preview.contains("<h1>Annual report.pdf</h1>"));
        assertTrue(preview, preview.contains("src=\"page.png\""));
        // The WebView would ask for the picture next to the preview file; the app's client fetches it.
        WebViewClient client = webView().getWebViewClient();
        assertTrue(String.valueOf(client), client instanceof API2WebViewClient);
        String previewUrl = shadowOf(webView()).getLastLoadedUrl();
        // The asset URL is the preview URL cut after its last slash, followed by page.png, which
        // is how a relative src resolves. For a/b/c this gives a/b/page.png.
        String asset = previewUrl.substring(0, previewUrl.lastIndexOf('/') + 1) + "page.png";
        WebResourceResponse response = client.shouldInterceptRequest(webView(), asset);
        assertNotNull(response);
        assertEquals("image/png", response.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/rendition/page.png")), read(response.getData()));
        // The preview page itself is not intercepted. A null answer lets the WebView load it from
        // its own file URL.
        assertNull(client.shouldInterceptRequest(webView(), previewUrl));
    }

    @Test
    public void openInAnotherAppHandsItAReadableContentUri() throws IOException {
        Host.installViewer();
        host.tapRow(decor(), "Welcome.txt");
        shadowOf(main).clickMenuItem(R.id.open_in);
        host.settle();

        // The last intent in sentOut is the one that Open in started.
        Intent view = host.sentOut.get(host.sentOut.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The viewer app can read a content URI only with this grant flag set on the intent.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes read through the app's provider must equal those of the file of the same name
        // under stubs/data/tree.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/tree/Welcome.txt")),
                read(main.getContentResolver().openInputStream(view.getData())));
    }

    @Test
    public void linkObjectOpensItsUrl() {
        Host.installViewer();
        open("Projects");
        host.tapRow(decor(), "Project site");

        Intent view = host.sentOut.get(host.sentOut.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.invalid/project", view.getDataString());
        // A link opens nothing in the preview pane, which stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.preview_container).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void listBesideThePreviewHidesAndShows() {
        host.tapRow(decor(), "Welcome.txt");
        View list = main.findViewById(R.id.abs_list_container);
        assertEquals(View.VISIBLE, list.getVisibility());

        main.findViewById(R.id.hide_abs_list_btn).performClick();
        host.settle();
        assertEquals(View.GONE, list.getVisibility());
        // While the list is hidden, its hide button is gone and only unhide is offered.
        assertEquals(View.GONE, main.findViewById(R.id.hide_abs_list_btn).getVisibility());

        main.findViewById(R.id.unhide_abs_list_btn).performClick();
        host.settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.hide_abs_list_btn).getVisibility());
    }

    @Test
    public void withTheDownloadCacheOnASecondOpenTakesTheCachedCopy() throws IOException {
        new ApplicationPreferences(main).setUseDownloadCache(true);
        // The cache singleton is reset after the cache is turned on, so that it takes this test's
        // cache folder.
        forgetFileCache();
        host.tapRow(decor(), "Welcome.txt");
        File[] cached = main.getCacheDir().listFiles();
        // The first open leaves exactly one file in the cache folder.
        assertEquals(1, cached.length);
        // An old modification time marks the cached file. If the second open downloaded the
        // document again and rewrote the file, the time would change.
        assertTrue(cached[0].setLastModified(1000000000000L));
        host.back();

        host.tapRow(decor(), "Welcome.txt");
        assertTrue(preview().contains("Welcome to the document server."));
        // The stamp is unchanged, so the second preview came from the cached copy.
        assertEquals(1000000000000L, cached[0].lastModified());
    }

    @Test
    public void viewPropertiesShowsTheServersValues() {
        open("Projects");
        DialogFragment view = properties("Budget 2024.xlsx");
        View shown = view.getDialog().getWindow().getDecorView();
        assertEquals("Budget 2024.xlsx", Host.text(shown.findViewById(R.id.title)).trim());
        assertEquals("BUD-2024", value(shown, "Reference"));
        // Web site is not among the properties shown first. The show-all button adds it.
        assertNull(Host.find(shown, "Web site"));
        shown.findViewById(R.id.btn_show_all_properties).performClick();
        assertEquals("http://example.invalid/budget", value(shown, "Web site"));
        // The positive button of the view dialog is shown; the edit test uses it to open the edit
        // dialog.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_positive).getVisibility());
    }

    @Test
    public void editPropertiesOfEveryKindSavesThemOnTheServer() {
        open("Projects");
        shadowOf(main).clickMenuItem(R.id.view_mode_list);
        host.settle();
        properties("Budget 2024.xlsx").getDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();
        // The edit dialog is in the files fragment's child fragment manager under this tag, like
        // the view dialog that properties() looks up.
        DialogFragment edit = (DialogFragment) files().getChildFragmentManager().findFragmentByTag("EditObjectPropertiesDialogFragment");
        View form = edit.getDialog().getWindow().getDecorView();
        form.findViewById(R.id.btn_show_all_properties).performClick();

        // One field of each kind is set: text, a choice list, whole and decimal numbers, a
        // true-or-false choice, and a date with a time.
        type(form, "Summary", "Budget for 2024, approved");
        Spinner department = (Spinner) row(form, "Department").findViewById(R.id.spinner);
        // Position 1 of the department list is read back below as Engineering.
        department.setSelection(1);
        type(form, "Contact e-mail", "ops@example.invalid");
        type(form, "Notes", "Final figures.");
        type(form, "Pages", "42");
        type(form, "Amount", "99.5");
        row(form, "Approved").findViewById(R.id.radio_btn_true).performClick();
        row(form, "Due date").findViewById(R.id.date).performClick();
        host.settle();
        // The date picker is a child of the edit dialog. DatePicker and GregorianCalendar both
        // count months from 0, so month 5 is the same month in both places.
        DialogFragment date = (DialogFragment) edit.getChildFragmentManager().findFragmentByTag(PickDateDialogFragment.TAG);
        ((DatePicker) date.getDialog().findViewById(R.id.date_picker)).updateDate(2025, 5, 30);
        date.getDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();
        row(form, "Due date").findViewById(R.id.time).performClick();
        host.settle();
        DialogFragment time = (DialogFragment) edit.getChildFragmentManager().findFragmentByTag(PickTimeDialogFragment.TAG);
        TimePicker timePicker = (TimePicker) time.getDialog().findViewById(R.id.time_picker);
        // The hour and minute set here join the chosen date in the value expected at the end.
        timePicker.setCurrentHour(9);
        timePicker.setCurrentMinute(15);
        time.getDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();
        form.findViewById(R.id.btn_positive).performClick();
        host.settle();

        assertEquals(main.getString(R.string.edit_object_properties_success_toast), ShadowToast.getTextOfLatestToast());
        // The list row shows the new summary right away.
        assertTrue(Host.text(Host.row(Host.find(decor(), "Budget 2024.xlsx"))).contains("Budget for 2024, approved"));
        // Read back from the server.
        View shown = properties("Budget 2024.xlsx").getDialog().getWindow().getDecorView();
        shown.findViewById(R.id.btn_show_all_properties).performClick();
        assertEquals("BUD-2024", value(shown, "Reference"));
        assertEquals("Engineering", value(shown, "Department"));
        assertEquals("ops@example.invalid", value(shown, "Contact e-mail"));
        assertEquals("Final figures.", value(shown, "Notes"));
        // Keywords was not edited, so it keeps the server's value through the save.
        assertEquals("budget, 2024", value(shown, "Keywords"));
        assertEquals("42", value(shown, "Pages"));
        assertEquals("99.5", value(shown, "Amount"));
        assertEquals(main.getString(R.string.view_object_properties_value_true), value(shown, "Approved"));
        // The expected text is built with the app's own DateTimeHelper, so it follows the device's
        // locale and time zone.
        assertEquals(DateTimeHelper.formatDateTime(main, new GregorianCalendar(2025, 5, 30, 9, 15)), value(shown, "Due date"));
    }

    @Test
    public void createCollectionMakesItOnTheServerAndTheFolderShowsIt() {
        open("Pictures");
        shadowOf(main).clickMenuItem(R.id.create_collection);
        host.settle();
        // The create dialog is in the activity's fragment manager, not the files fragment's child
        // manager that holds the property dialogs.
        DialogFragment create = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("CreateCollectionDialogFragment");
        View form = create.getDialog().getWindow().getDecorView();
        // Show all reveals Summary beside Name.
        form.findViewById(R.id.btn_show_all_properties).performClick();
        type(form, "Name", "Scans");
        type(form, "Summary", "Scanned pages");
        form.findViewById(R.id.btn_positive).performClick();
        host.settle();

        assertEquals(main.getString(R.string.collection_has_been_created), ShadowToast.getTextOfLatestToast());
        // Read back from the server.
        View shown = properties("Scans").getDialog().getWindow().getDecorView();
        shown.findViewById(R.id.btn_show_all_properties).performClick();
        assertEquals("Scans", value(shown, "Name"));
        assertEquals("Scanned pages", value(shown, "Summary"));
    }

    @Test
    public void deleteOneDocumentAfterTheConfirmation() {
        open("Archive");
        host.tapRow(decor(), "Old plan.txt");
        shadowOf(main).clickMenuItem(R.id.delete);
        host.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_positive).performClick();
        host.settle();

        assertEquals(main.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        // Deleting the open document also closes its preview.
        assertEquals(View.GONE, main.findViewById(R.id.preview_container).getVisibility());
        assertNull(Host.find(decor(), "Old plan.txt"));
        // Gone on the server: the folder read again does not list it.
        host.back();
        open("Archive");
        assertNull(Host.find(decor(), "Old plan.txt"));
    }

    @Test
    public void deleteSeveralItemsThroughTheSelectionMode() {
        open("Projects", "Reports");
        // The list is found as the parent of the Drafts row, so the test works whichever view mode
        // the folder is in.
        AbsListView list = (AbsListView) Host.row(Host.find(decor(), "Drafts")).getParent();
        // A long press on the first starts the selection; taps add the others.
        list.setItemChecked(list.getPositionForView(Host.row(Host.find(decor(), "Drafts"))), true);
        // settle lets the selection mode come up before the tap that adds the second row.
        host.settle();
        host.tapRow(decor(), "Quarterly review.docx");
        // Delete sits in the selection's overflow menu.
        actionMode(list).getMenu().performIdentifierAction(R.id.delete, 0);
        host.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation counts the checked items: Drafts and Quarterly review.docx give 2.
        assertTrue(Host.text(confirm.getWindow().getDecorView()).contains("Delete 2 items from the server?"));
        confirm.findViewById(R.id.btn_positive).performClick();
        host.settle();

        assertEquals("2 items deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.find(decor(), "Drafts"));
        assertNull(Host.find(decor(), "Quarterly review.docx"));
        // The row that was not checked stays.
        assertNotNull(Host.find(decor(), "Annual report.pdf"));
        host.back();
        // Back goes up to Projects, so opening Reports again lists it anew, without the deleted
        // rows.
        open("Reports");
        assertNull(Host.find(decor(), "Drafts"));
        assertNull(Host.find(decor(), "Quarterly review.docx"));
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    /** Opens the folders along a path from the current one. */
    private void open(String... names) {
        // Each name must be a row of the folder opened by the previous tap, so the path starts at
        // the current folder.
        for (String name : names) {
            host.tapRow(decor(), name);
        }
    }

    private Fragment files() {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Taps the info icon of a row and returns the properties dialog that opens. */
    private DialogFragment properties(String name) {
        Host.row(Host.find(decor(), name)).findViewById(R.id.info).performClick();
        host.settle();
        // The files fragment is the one in main_content, and the dialog is looked up by tag in its
        // child manager.
        return (DialogFragment) files().getChildFragmentManager().findFragmentByTag("ViewObjectPropertiesDialogFragment");
    }

    /** The form row whose label shows this text. */
    static TableRow row(View form, String label) {
        View view = Host.find(form, label);
        // The method climbs from the label until it reaches a TableRow. The label must sit inside
        // one; otherwise the climb runs past the top of the hierarchy and fails with an exception.
        while (!(view instanceof TableRow)) {
            view = (View) view.getParent();
        }
        return (TableRow) view;
    }

    static String value(View form, String label) {
        // The value is the TextView with id value in that row.
        return ((TextView) row(form, label).findViewById(R.id.value)).getText().toString();
    }

    /** Selects the field's text and types over it, one key at a time. */
    static void type(View form, String label, String text) {
        EditText field = (EditText) row(form, label).findViewById(R.id.text);
        // The whole text is replaced with the first character and the rest are appended one at a
        // time, so the field's change listeners run once per character. The text must not be
        // empty, because substring(0, 1) would throw.
        field.getText().replace(0, field.length(), text.substring(0, 1));
        for (int i = 1; i < text.length(); i++) {
            field.getText().append(text.charAt(i));
        }
    }

    private WebView webView() {
        return (WebView) main.findViewById(R.id.web_view);
    }

    /** The HTML the preview's WebView was asked to load. */
    private String preview() throws IOException {
        // The last loaded URL must be a local file: URL. The file at its path is read and decoded
        // as UTF-8.
        String url = shadowOf(webView()).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("file:"));
        return new String(Files.readAllBytes(new File(android.net.Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The file cache is a singleton that keeps the first cache folder it was given. On a device
     * each start of the app is a new process; here each test has a new app folder but the same
     * loaded classes, so the cache is made to start anew as it would.
     */
    private static void forgetFileCache() {
        try {
            java.lang.reflect.Field instance = com.cymelia.docushare.android.helpers.FileCache.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // A static field is read with a null target, so setting it to null empties the
            // singleton's holder.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The selection mode the list started (the overflow menu's items act on its menu). */
    private static ActionMode actionMode(AbsListView list) {
        try {
            // AbsListView keeps its multiple-choice action mode in the private mChoiceActionMode
            // field, so it is read by reflection.
            java.lang.reflect.Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
            mode.setAccessible(true);
            return (ActionMode) mode.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        // The finally block closes the stream even when reading fails.
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    @Test
    public void browseIntoSubfoldersThenUpWithBackAndTheBreadcrumb() {
        host.tapRow(decor(), "Projects");
        host.tapRow(decor(), "Reports");
        String shown = Host.text(decor());
        assertTrue(shown, shown.contains("Annual report.pdf") && shown.contains("Drafts") && shown.contains("Quarterly review.docx"));
        // The second document of Projects is not listed, so the screen shows only Reports'
        // contents.
        assertFalse(shown, shown.contains("Budget 2024.xlsx"));
        String path = Host.text(breadcrumb());
        // The breadcrumb shows the root's name and then each opened folder, one per line.
        assertTrue(path, path.contains("Local server\nProjects\nReports"));

        // Back goes up one level to Projects.
        host.back();
        shown = Host.text(decor());
        assertTrue(shown, shown.contains("Budget 2024.xlsx") && shown.contains("Reports"));
        assertFalse(shown, shown.contains("Annual report.pdf"));

        host.tapRow(decor(), "Reports");
        host.tapRow(decor(), "Drafts");
        assertTrue(Host.text(decor()).contains("Outline.txt"));
        // Tapping a breadcrumb entry jumps up several levels at once, from Drafts to Projects, and
        // drops the deeper entries.
        Host.find(breadcrumb(), "Projects").performClick();
        host.settle();
        shown = Host.text(decor());
        assertTrue(shown, shown.contains("Budget 2024.xlsx"));
        assertFalse(shown, shown.contains("Outline.txt"));
        assertFalse(Host.text(breadcrumb()).contains("Drafts"));

        // The first breadcrumb entry leads back to the root listing.
        Host.find(breadcrumb(), "Local server").performClick();
        host.settle();
        shown = Host.text(decor());
        assertTrue(shown, shown.contains("Welcome.txt") && shown.contains("Archive"));
    }

    @Test
    public void pullToRefreshShowsWhatChangedOnTheServer() {
        host.tapRow(decor(), "Pictures");
        addDocumentOnTheServer("Collection-3", "Added elsewhere.txt"); // the Pictures folder
        // The open list does not reload by itself, so the document added elsewhere is not shown
        // yet.
        assertFalse(Host.text(decor()).contains("Added elsewhere.txt"));

        // Pulling down on the SwipeRefreshLayout is what makes the list read the folder again.
        pullDown((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh));
        String shown = Host.text(decor());
        // Logo.png, listed before, is still there alongside the new document.
        assertTrue(shown, shown.contains("Added elsewhere.txt") && shown.contains("Logo.png"));
    }

    @Test
    public void switchBetweenGridAndListViewShowsTheServersIconsSizesAndDates() {
        // The folder opens in the grid, with big icons.
        assertTrue(main.findViewById(android.R.id.list) instanceof GridView);
        // Grid rows use the big icon variants. The icon is identified by the resource id it was
        // made from.
        assertEquals(R.drawable.ic_filetype_text_big, iconOf(Host.row(Host.find(decor(), "Welcome.txt"))));

        shadowOf(main).clickMenuItem(R.id.view_mode_list);
        host.settle();
        assertTrue(main.findViewById(android.R.id.list) instanceof ListView);
        View welcome = Host.row(Host.find(decor(), "Welcome.txt"));
        assertEquals(R.drawable.ic_filetype_text, iconOf(welcome));
        // List rows show the size and date that grid rows leave out.
        assertEquals("235 B", textOf(welcome, R.id.size));
        // Seeded on the server at 2024-01-16 10:00 UTC, shown in the device's time zone.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(Date.from(Instant.parse("2024-01-16T10:00:00Z"))),
                textOf(welcome, R.id.date));
        // The description comes from the document's server properties.
        assertEquals("Start here", textOf(welcome, R.id.description));
        // Folders get the small folder icon in list mode.
        assertEquals(R.drawable.ic_folder_small_normal, iconOf(Host.row(Host.find(decor(), "Projects"))));

        shadowOf(main).clickMenuItem(R.id.view_mode_grid);
        host.settle();
        assertTrue(main.findViewById(android.R.id.list) instanceof GridView);
        assertTrue(Host.text(decor()).contains("Welcome.txt"));
    }

    private View breadcrumb() {
        // The breadcrumb is the action bar's custom view.
        return main.getActionBar().getCustomView();
    }

    private static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row) {
        // The drawable's source resource id is read through its Robolectric shadow, so the check
        // compares ids instead of bitmaps.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A person pulls the list down from its top and lets go. The spinner then settles with a view
     * animation whose end starts the refresh; it runs on drawn frames, as on a device.
     */
    private void pullDown(View view) {
        // Real view animations are on only for this gesture. The finally block turns them off
        // again, so a failing pull does not leave them on for later tests.
        ShadowView.setUseRealViewAnimations(true);
        try {
            long time = SystemClock.uptimeMillis();
            // The touches run down the middle of the view. Down is at y 10, then moves at 60, 110
            // and so on up to 960, nineteen moves in all, then up at 1000. Each event's time
            // matches its y in milliseconds.
            float x = view.getWidth() / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 60; y <= 1000; y += 50) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
            host.after(1000); // the animation starts on this frame
            host.after(1000); // and ends by this one
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** Another client of the same server files a document meanwhile. */
    private static void addDocumentOnTheServer(String folderId, String name) {
        Map<String, String> parameters = new HashMap<String, String>();
        // A second CMIS session over AtomPub with the test user works alongside the app's session,
        // so the change reaches the server from outside the app.
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
        parameters.put(SessionParameter.ATOMPUB_URL, "http://127.0.0.1:" + server.port + "/docushare/ds_mobile_connector/atom");
        parameters.put(SessionParameter.USER, "DS/" + LocalServer.USER);
        parameters.put(SessionParameter.PASSWORD, LocalServer.PASSWORD);
        // The first repository the server lists is used.
        Session session = SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
        byte[] content = "added".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
        // The content stream's length is taken from the encoded bytes, so it matches what is sent.
        properties.put(PropertyIds.NAME, name);
        ((Folder) session.getObject(folderId)).createDocument(properties,
                new ContentStreamImpl(name, BigInteger.valueOf(content.length), "text/plain", new ByteArrayInputStream(content)), null);
    }


    /**
     * These are the object ids of the root folder and of Projects, used to read documents back
     * from the server. ROOT holds Welcome.txt, and PROJECTS is where the upload tests file theirs.
     */
    private static final String ROOT = "Collection-1";
    private static final String PROJECTS = "Collection-4";

    @Test
    public void uploadsAFileFromAnotherApp() throws Exception {
        host.tapRow(decor(), "Projects");
        Intent chooser = chooseSource(R.id.upload, "Other applications");
        // Other applications starts a chooser wrapping a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        host.answer(chooser, Activity.RESULT_OK, new Intent().setData(otherAppsFile("plan.txt", "The plan")));

        // The Name field is filled from the picked file's name and can be changed before
        // uploading.
        assertEquals("plan.txt", field("Name").getText().toString());
        field("Name").setText("Plan");
        upload();

        // The new upload is the first row of the folder list.
        assertTrue(Host.text(list()), Host.text(list()).startsWith("Plan\n"));
        Document uploaded = onServer(PROJECTS, "Plan");
        assertEquals("The plan", content(uploaded));
        assertEquals("cmis:document", uploaded.getType().getId());
    }

    @Test
    public void uploadsSeveralFilesAtOnce() throws Exception {
        host.tapRow(decor(), "Projects");
        Intent chooser = chooseSource(R.id.upload, "Other applications");
        // Two files come back as ClipData: the first is made with newRawUri and the second is
        // added as an item.
        ClipData picked = ClipData.newRawUri(null, otherAppsFile("one.txt", "One"));
        picked.addItem(new ClipData.Item(otherAppsFile("two.txt", "Two")));
        Intent result = new Intent();
        result.setClipData(picked);
        host.answer(chooser, Activity.RESULT_OK, result);

        String shown = Host.text(list());
        // Several files upload without the name form, and neither row shows a failure.
        assertTrue(shown, shown.contains("one.txt") && shown.contains("two.txt") && !shown.contains("Failed"));
        assertEquals("One", content(onServer(PROJECTS, "one.txt")));
        assertEquals("Two", content(onServer(PROJECTS, "two.txt")));
    }

    @Test
    public void uploadsADocumentAvailableOffline() throws Exception {
        host.tapRow(decor(), "Welcome.txt");
        // Welcome.txt is first made available offline from its preview, so the Available offline
        // source has it to offer.
        shadowOf(main).clickMenuItem(R.id.download_for_offline);
        host.settle();
        host.back();
        host.tapRow(decor(), "Projects");
        chooseSource(R.id.upload, "Available offline");
        // The offline picker is the activity on top, and tapping the document picks it.
        host.tapRow(host.top().getWindow().getDecorView(), "Welcome.txt");
        upload();

        // The copy in Projects has the same content as the original in the root.
        assertEquals(content(onServer(ROOT, "Welcome.txt")), content(onServer(PROJECTS, "Welcome.txt")));
    }

    @Test
    public void uploadsAnImportedDocument() throws Exception {
        // Another app shares a file with this one, which imports it.
        host.start(new Intent(Intent.ACTION_SEND).setClass(main, ImportDocumentActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, otherAppsFile("shared.txt", "Shared")));
        // back leaves the import screen for the main screen.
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
                // The receiver unregisters before acting, so only the first progress broadcast
                // clicks cancel.
                LocalBroadcastManager.getInstance(main).unregisterReceiver(this);
                Host.row(Host.find(list(), "draft.txt")).findViewById(R.id.cancel_btn).performClick();
            }
        }, new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
        upload();

        assertEquals(null, Host.find(list(), "draft.txt"));
        assertEquals(null, onServer(PROJECTS, "draft.txt"));
        // The cancelled upload is also gone from the upload DAO, so nothing is kept for a retry.
        assertTrue(new NewDocumentUploadDao(main).asList().isEmpty());
    }

    @Test
    public void uploadsATakenPhotoResized() throws Exception {
        host.tapRow(decor(), "Projects");
        Intent camera = chooseMedia("Take photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the picture where the app asked.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 400 by 300 picture is written to the path given in EXTRA_OUTPUT. The camera's answer
        // carries no data, because the file is already in place.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        host.answer(camera, Activity.RESULT_OK, null);

        Spinner size = (Spinner) row("Image size").findViewById(R.id.spinner);
        assertEquals("Original size", size.getSelectedItem());
        // Option 1 halves each side: 400 by 300 becomes the 200 by 150 checked below.
        size.setSelection(1);
        // The name is read from the form before uploading, because the app fills it in.
        String name = field("Name").getText().toString();
        upload();

        Document photo = onServer(PROJECTS, name);
        // The stored file name is the form's name with .jpg added.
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
        // A recorded video gets a default name that begins with "Video ".
        assertTrue(name, name.startsWith("Video "));
        upload();

        assertTrue(Host.text(list()), Host.text(list()).contains(name + "\n"));
        Document video = onServer(PROJECTS, name);
        // The stored file name is the form's name with .mp4 added, and the content is that of the
        // returned file.
        assertEquals(name + ".mp4", video.getContentStreamFileName());
        assertEquals("moving pictures", content(video));
    }

    @Test
    public void uploadsANewVersion() throws Exception {
        host.tapRow(decor(), "Projects");
        host.tapRow(decor(), "Meeting notes.txt");
        host.answer(chooseSource(R.id.upload_new_version, "Other applications"), Activity.RESULT_OK,
                new Intent().setData(otherAppsFile("notes-v4.txt", "Notes, fourth take")));
        // The form shows the current version label 3.0 and the chosen file's name.
        assertTrue(Host.text(form()), Host.text(form()).contains("Current version\n3.0\nNew version file\nnotes-v4.txt\n"));
        ((EditText) form().findViewById(R.id.new_version_comment)).setText("Fourth take");
        upload();

        // A fresh read of Document-4 shows the checked-in version 4.0, with its comment and
        // content.
        Document notes = (Document) session().getObject("Document-4");
        assertEquals("4.0", notes.getVersionLabel());
        assertEquals("Fourth take", notes.getCheckinComment());
        assertEquals("Notes, fourth take", content(notes));
        // The open preview is reloaded with the new version's content.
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
        // The refused upload leaves an error dialog, whose view is kept to compare with the next
        // one.
        View error = form();
        assertTrue(Host.text(error), Host.text(error).startsWith("Upload of new version failed\n"));
        form().findViewById(R.id.btn_positive).performClick(); // Retry: refused again
        host.settle();
        // Retry opens a new dialog that carries the same error text.
        assertNotSame(error, form());
        assertEquals(Host.text(error), Host.text(form()));
        form().findViewById(R.id.btn_negative).performClick(); // Back
        host.settle();

        // Document-1 stays at version 1.0, and no new-version upload is left stored.
        assertEquals("1.0", ((Document) session().getObject("Document-1")).getVersionLabel());
        assertTrue(new NewVersionUploadDao(main).asList().isEmpty());
    }

    /** Opens the source chooser from this menu item, chooses the source and returns what the app started for another app. */
    private Intent chooseSource(int menuItem, String source) {
        shadowOf(main).clickMenuItem(menuItem);
        host.settle();
        host.tapRow(form(), source);
        // takeOthers returns the intent the app started for another app, so the caller can answer
        // it with host.answer.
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
        // The label's direct parent is taken as the row, unlike row(View, String), which climbs to
        // a TableRow.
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
        // clear empties the session's object cache, so the reads that follow go to the server and
        // show its current state.
        session.clear();
        return session;
    }

    /** The document with this name in the server's folder, read afresh, or null. */
    private static Document onServer(String folderId, String name) {
        // The method returns null when no child has the name. The cast assumes a matching child is
        // a document.
        for (CmisObject child : ((Folder) session().getObject(folderId)).getChildren()) {
            if (child.getName().equals(name)) {
                return (Document) child;
            }
        }
        return null;
    }

    private static String content(Document document) throws IOException {
        // The whole content stream is read and decoded as UTF-8.
        return new String(ByteStreams.toByteArray(document.getContentStream().getStream()), StandardCharsets.UTF_8);
    }

    private View list() {
        return main.findViewById(R.id.main_content);
    }

    /** A file that another app offers, as its picker hands it back. */
    private static Uri otherAppsFile(String name, String content) throws IOException {
        // Files go to the app's external cache under other-app and are handed over as file URIs. A
        // file with the same name is overwritten.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "other-app");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }
}
