/*
 * Checks the main screen's navigation drawer. Each of its four tabs puts its own fragment into
 * main_content, and the failed-uploads tab shows a counter of the stored uploads that failed.
 * Before the app starts, the test stores one failed upload through its DAO, so the counter has
 * something to count. It then walks the tabs by tapping their titles in the drawer and checks
 * which fragment is in the content area after each tap.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.AvailableOfflineFragment;
import com.cymelia.docushare.android.fragment.FailedToUploadFragment;
import com.cymelia.docushare.android.fragment.ImportedFragment;
import com.cymelia.docushare.android.fragment.account.AccountsFragment;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Host host = new Host();
    private Activity main;

    @Test
    public void eachDrawerTabOpensItsFragmentAndTheFailedUploadCounterShows() {
        // An upload that failed earlier is still waiting for a retry.
        NewDocumentUploadDao uploads = new NewDocumentUploadDao(RuntimeEnvironment.getApplication());
        // The id comes from the DAO's assignId. The FAILED progress status together with
        // failedOnce is what the assertions below expect to count: the counter reads "1", and
        // plan.txt appears in the failed tab's list.
        NewDocumentUpload failed = new NewDocumentUpload(uploads.assignId(), "file:///sdcard/plan.txt", "plan.txt",
                new Bundle(), "Collection-2", "account", "Local server\\Archive", -1);
        failed.failedOnce = true;
        failed.progressState = new UploadService.ProgressState(100, 0, false, UploadService.ProgressState.Status.FAILED, null);
        uploads.put(failed);
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        main = host.launch(StartActivity.class);
        assertTrue(content() instanceof AccountsFragment);

        String[] titles = main.getResources().getStringArray(R.array.drawer_menu_titles);
        View failedTab = Host.row(Host.find(openDrawer(), titles[3]));
        assertEquals("1", ((TextView) failedTab.findViewById(R.id.counter)).getText().toString());
        assertEquals(View.VISIBLE, failedTab.findViewById(R.id.counter).getVisibility());

        Class<?>[] fragments = {AccountsFragment.class, AvailableOfflineFragment.class, ImportedFragment.class, FailedToUploadFragment.class};
        // The tabs are visited as 3, 1, 2, 0 so that every tap changes the content, because the
        // screen opens on tab 0. Ending on 0 also checks the way back to the accounts list.
        // fragments is indexed by the tab's position in drawer_menu_titles.
        for (int tab : new int[] {3, 1, 2, 0}) {
            host.tapRow(openDrawer(), titles[tab]);
            host.after(1000);
            // The title is passed as the assertion message, so a failure names the tab whose
            // fragment was wrong.
            assertEquals(titles[tab], fragments[tab], content().getClass());
            if (tab == 3) {
                assertTrue(Host.text(main.findViewById(R.id.main_content)).contains("plan.txt"));
            }
        }
    }

    /** Opens the drawer with the action bar's home button, as a person does; returns its list. */
    private View openDrawer() {
        // The home button is clicked only while the drawer is closed, so repeated calls leave it
        // open. The following after(1000) gives it time to open before its list is looked up.
        if (!((MainActivity) main).isDrawerOpened()) {
            shadowOf(main).clickMenuItem(android.R.id.home);
            host.after(1000);
        }
        return main.findViewById(R.id.drawer_menu);
    }

    private Object content() {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content);
    }
}
