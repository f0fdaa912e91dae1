/*
 * Checks the first run of the app. Starting it opens the tutorial, and Skip leads to the main
 * screen with its drawer open and one tab per title in drawer_menu_titles. A second start goes
 * straight to the main screen, because skipping the tutorial records it as seen.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstLaunchShowsTheTutorialThenTheMainScreenWithItsDrawer() {
        Host host = new Host();
        Activity tutorial = host.launch(StartActivity.class);
        assertTrue(tutorial instanceof TutorialActivity);

        // Skipping is what records the tutorial as seen, which the later launch relies on.
        tutorial.findViewById(R.id.skip_btn).performClick();
        // The main screen opens its drawer half a second after it starts.
        Activity main = host.after(1000);
        assertTrue(main instanceof MainActivity);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListAdapter tabs = ((ListView) main.findViewById(R.id.drawer_menu)).getAdapter();
        String[] titles = main.getResources().getStringArray(R.array.drawer_menu_titles);
        // The adapter must have one entry per title in the string array, so adding a title without
        // a tab, or a tab without a title, fails here.
        assertEquals(titles.length, tabs.getCount());
        assertTrue(Host.text(drawer).contains(titles[0]));

        // A later launch goes straight to the main screen.
        assertTrue(new Host().launch(StartActivity.class) instanceof MainActivity);
    }
}
