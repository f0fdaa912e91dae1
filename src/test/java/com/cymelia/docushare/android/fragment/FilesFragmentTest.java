package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.view.View;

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

import java.io.IOException;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {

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
}
