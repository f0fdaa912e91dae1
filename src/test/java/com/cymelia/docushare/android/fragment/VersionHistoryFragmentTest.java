package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionHistoryFragmentTest {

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
    public void openVersionHistory() {
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        new AccountDao(RuntimeEnvironment.getApplication()).put(server.account("Local server"));
        main = host.launch(StartActivity.class);
        Host.row(Host.find(main.getWindow().getDecorView(), "Local server")).findViewById(R.id.icon).performClick();
        host.settle();
        host.tapRow(main.getWindow().getDecorView(), "Projects");
        host.tapRow(main.getWindow().getDecorView(), "Meeting notes.txt");
        shadowOf(main).clickMenuItem(R.id.view_version_history);
        host.settle();
    }

    @Test
    public void emailResultReachesTheScreenRestoredMeanwhile() {
        host.tapRow(main.getWindow().getDecorView(), "Version 2.0");
        shadowOf(main).clickMenuItem(R.id.send);
        host.settle();
        host.tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "E-mail from server");
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.email_to)).setText("reader@example.org");
        form.findViewById(R.id.btn_positive).performClick();
        // Android ends the app and brings it back while the e-mail request runs.
        main = host.restore();

        assertEquals("E-mail sent.", ShadowToast.getTextOfLatestToast());
    }
}
