/*
 * Checks that the tutorial can be opened again from the main screen's intro menu item and shows
 * its first page title. Skip then returns to the same main screen instead of starting a new one.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void introductionReplaysFromTheMenuAndSkipReturnsToTheMainScreen() {
        // The tutorial is marked as seen first, so the launch lands on the main screen instead of
        // the first-run tutorial that StartActivityTest covers.
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        Host host = new Host();
        Activity main = host.launch(StartActivity.class);

        shadowOf(main).clickMenuItem(R.id.intro);
        Activity tutorial = host.settle();
        assertTrue(tutorial instanceof TutorialActivity);
        String shown = Host.text(tutorial.getWindow().getDecorView());
        assertTrue(shown, shown.contains(tutorial.getString(R.string.tutorial_title_1)));

        tutorial.findViewById(R.id.skip_btn).performClick();
        // A replay opens no second main screen: Skip goes back to the one that asked for it.
        assertSame(main, host.settle());
    }
}
