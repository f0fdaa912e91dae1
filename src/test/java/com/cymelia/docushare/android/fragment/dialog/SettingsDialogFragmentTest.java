/*
 * Checks that each option in the Settings dialog is saved and takes effect in the running app.
 * Before each test the preferences are prepared, the server account is stored and the start
 * activity is launched. logIn() is kept separate so the send-reports test can use Settings without
 * signing in. settings() opens the dialog and taps options, and change() also presses Save. The
 * tests then read the stored preference and look at what the screen, the search or the log shows.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SearchView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private ApplicationPreferences prefs;
    private Activity main;

    @Before
    public void openMain() {
        // The tutorial flag and the account are written before launch, so the start screen opens
        // with the account that logIn() later picks by name.
        prefs = new ApplicationPreferences(RuntimeEnvironment.getApplication());
        prefs.setTutorialShown(true);
        new AccountDao(RuntimeEnvironment.getApplication()).put(server.account("Local server"));
        main = host.launch(StartActivity.class);
    }

    private void logIn() {
        host.logInTo(main, "Local server");
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    /** Opens Settings from the menu and taps the given options. */
    private Dialog settings(int... options) {
        shadowOf(main).clickMenuItem(R.id.setting);
        // The dialog opens half a second after the menu closes.
        host.after(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int option : options) {
            dialog.findViewById(option).performClick();
        }
        return dialog;
    }

    /** Taps the given options in Settings, then Save. */
    private void change(int... options) {
        // Only Save stores the tapped options. settle() lets the app act on them before the test
        // checks anything.
        settings(options).findViewById(R.id.btn_positive).performClick();
        host.settle();
    }

    @Test
    public void relativeDatesRedrawTheListedDates() {
        logIn();
        // Switches the file list to list mode, where each row shows its date as text.
        shadowOf(main).clickMenuItem(R.id.view_mode_list);
        host.settle();
        assertTrue(Host.text(decor()).contains("16 Jan 2024"));

        change(R.id.relative_dates);

        assertTrue(prefs.getUseRelativeDates());
        // The list already shown takes the new format, through the date-format broadcast.
        String shown = Host.text(decor());
        // The old format must be gone and the new one present in the list that was already drawn,
        // with no reload between.
        assertFalse(shown, shown.contains("16 Jan 2024"));
        assertTrue(shown, shown.contains("Jan 16, 2024"));
    }

    @Test
    public void downloadCacheKeepsTheOpenedDocumentInTheCache() {
        logIn();
        change(R.id.download_cache);
        assertTrue(prefs.getUseDownloadCache());

        // Opening the document after the change shows whether it was fetched through the cache.
        host.tapRow(decor(), "Welcome.txt");

        // The preview is built from the cached copy, named after it.
        String previewed = shadowOf(shownWebView(decor())).getLastLoadedUrl();
        // Only the last segment of the loaded URL is checked, so the test does not depend on where
        // the cache directory lies.
        assertTrue(previewed, previewed.substring(previewed.lastIndexOf('/') + 1).startsWith("cached_content_"));
    }

    @Test
    public void fullTextSearchOffMatchesNamesOnly() {
        logIn();
        // Only the content of Meeting notes.txt holds this word.
        assertTrue(search("Attendees").contains("Meeting notes.txt"));
        // back() leaves the search results before the next query.
        host.back();

        change(R.id.full_text_search);

        assertFalse(prefs.getUseFullTextSearch());
        // With full-text search off, a word found only in the content no longer matches, while
        // part of the name still does.
        assertFalse(search("Attendees").contains("Meeting notes.txt"));
        host.back();
        assertTrue(search("notes").contains("Meeting notes.txt"));
    }

    @Test
    public void sendReportsSwitchesAnalyticsOffAndOnAndCancelKeepsIt() {
        // Tapping the option and then Cancel must leave the stored setting at its prior value,
        // which is on.
        settings(R.id.send_reports).findViewById(R.id.btn_negative).performClick();
        host.settle();
        assertTrue(prefs.getSendReports());

        change(R.id.send_reports);
        assertFalse(prefs.getSendReports());
        // With reports off, opening About logs nothing under Analytics. Switched back on, it logs
        // one hit.
        assertEquals(0, hitsOfOpeningAbout());

        change(R.id.send_reports);
        assertTrue(prefs.getSendReports());
        assertEquals(1, hitsOfOpeningAbout());
    }

    private String search(String query) {
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(query, true);
        host.settle();
        return Host.text(decor());
    }

    private int hitsOfOpeningAbout() {
        // The log is cleared first, so only entries from this visit to About are counted.
        ShadowLog.clear();
        shadowOf(main).clickMenuItem(R.id.about);
        host.settle();
        host.back();
        return ShadowLog.getLogsForTag("Analytics").size();
    }

    /**
     * Searches depth first and returns the first WebView that is shown, or null if there is none.
     */
    private static WebView shownWebView(View view) {
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = shownWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
