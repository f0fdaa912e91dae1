package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowView;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void browseIntoSubfoldersThenUpWithBackAndTheBreadcrumb() {
        host.tapRow(decor(), "Projects");
        host.tapRow(decor(), "Reports");
        String shown = Host.text(decor());
        assertTrue(shown, shown.contains("Annual report.pdf") && shown.contains("Drafts") && shown.contains("Quarterly review.docx"));
        assertFalse(shown, shown.contains("Budget 2024.xlsx"));
        String path = Host.text(breadcrumb());
        assertTrue(path, path.contains("Local server\nProjects\nReports"));

        host.back();
        shown = Host.text(decor());
        assertTrue(shown, shown.contains("Budget 2024.xlsx") && shown.contains("Reports"));
        assertFalse(shown, shown.contains("Annual report.pdf"));

        host.tapRow(decor(), "Reports");
        host.tapRow(decor(), "Drafts");
        assertTrue(Host.text(decor()).contains("Outline.txt"));
        Host.find(breadcrumb(), "Projects").performClick();
        host.settle();
        shown = Host.text(decor());
        assertTrue(shown, shown.contains("Budget 2024.xlsx"));
        assertFalse(shown, shown.contains("Outline.txt"));
        assertFalse(Host.text(breadcrumb()).contains("Drafts"));

        Host.find(breadcrumb(), "Local server").performClick();
        host.settle();
        shown = Host.text(decor());
        assertTrue(shown, shown.contains("Welcome.txt") && shown.contains("Archive"));
    }

    @Test
    public void pullToRefreshShowsWhatChangedOnTheServer() {
        host.tapRow(decor(), "Pictures");
        addDocumentOnTheServer("Collection-3", "Added elsewhere.txt"); // the Pictures folder
        assertFalse(Host.text(decor()).contains("Added elsewhere.txt"));

        pullDown((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh));
        String shown = Host.text(decor());
        assertTrue(shown, shown.contains("Added elsewhere.txt") && shown.contains("Logo.png"));
    }

    @Test
    public void switchBetweenGridAndListViewShowsTheServersIconsSizesAndDates() {
        // The folder opens in the grid, with big icons.
        assertTrue(main.findViewById(android.R.id.list) instanceof GridView);
        assertEquals(R.drawable.ic_filetype_text_big, iconOf(Host.row(Host.find(decor(), "Welcome.txt"))));

        shadowOf(main).clickMenuItem(R.id.view_mode_list);
        host.settle();
        assertTrue(main.findViewById(android.R.id.list) instanceof ListView);
        View welcome = Host.row(Host.find(decor(), "Welcome.txt"));
        assertEquals(R.drawable.ic_filetype_text, iconOf(welcome));
        assertEquals("235 B", textOf(welcome, R.id.size));
        // Seeded on the server at 2024-01-16 10:00 UTC, shown in the device's time zone.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(Date.from(Instant.parse("2024-01-16T10:00:00Z"))),
                textOf(welcome, R.id.date));
        assertEquals("Start here", textOf(welcome, R.id.description));
        assertEquals(R.drawable.ic_folder_small_normal, iconOf(Host.row(Host.find(decor(), "Projects"))));

        shadowOf(main).clickMenuItem(R.id.view_mode_grid);
        host.settle();
        assertTrue(main.findViewById(android.R.id.list) instanceof GridView);
        assertTrue(Host.text(decor()).contains("Welcome.txt"));
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    private View breadcrumb() {
        return main.getActionBar().getCustomView();
    }

    private static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A person pulls the list down from its top and lets go. The spinner then settles with a view
     * animation whose end starts the refresh; it runs on drawn frames, as on a device.
     */
    private void pullDown(View view) {
        ShadowView.setUseRealViewAnimations(true);
        try {
            long time = SystemClock.uptimeMillis();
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
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
        parameters.put(SessionParameter.ATOMPUB_URL, "http://127.0.0.1:" + server.port + "/docushare/ds_mobile_connector/atom");
        parameters.put(SessionParameter.USER, "DS/" + LocalServer.USER);
        parameters.put(SessionParameter.PASSWORD, LocalServer.PASSWORD);
        Session session = SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
        byte[] content = "added".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
        properties.put(PropertyIds.NAME, name);
        ((Folder) session.getObject(folderId)).createDocument(properties,
                new ContentStreamImpl(name, BigInteger.valueOf(content.length), "text/plain", new ByteArrayInputStream(content)), null);
    }
}
