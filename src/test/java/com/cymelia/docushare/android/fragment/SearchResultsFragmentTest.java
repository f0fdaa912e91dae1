package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.widget.SearchView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {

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
        Host.row(Host.find(main.getWindow().getDecorView(), "Local server")).findViewById(R.id.icon).performClick();
        host.settle();
    }

    private void search(String query) {
        SearchView searchView = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery(query, true);
        host.settle();
    }

    @Test
    public void printResultReachesTheScreenRestoredMeanwhile() {
        search("Welcome");
        host.tapRow(main.getWindow().getDecorView(), "Welcome.txt");
        shadowOf(main).clickMenuItem(R.id.print);
        // Android ends the app and brings it back while the print request runs.
        main = host.restore();

        assertEquals("Sent to the printer.", ShadowToast.getTextOfLatestToast());
    }
}
