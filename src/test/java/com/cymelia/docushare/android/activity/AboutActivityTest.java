/*
 * Checks that the About item of the main screen's menu opens a screen showing the app name and the
 * version line filled in with the installed package's version name.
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

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutFromTheMenuShowsTheAppNameAndVersion() throws Exception {
        // Set before the launch, so the first screen is the main one rather than the tutorial.
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        Host host = new Host();
        Activity main = host.launch(StartActivity.class);

        shadowOf(main).clickMenuItem(R.id.about);
        // settle() starts the activity the menu item asked for and returns it as the new top.
        Activity about = host.settle();
        assertTrue(about instanceof AboutActivity);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertNotNull(version);
        String shown = Host.text(about.getWindow().getDecorView());
        assertTrue(shown, shown.contains(about.getString(R.string.app_name)));
        // The version is compared as the app formats it, through the about_version string, not as
        // the bare name.
        assertTrue(shown, shown.contains(about.getString(R.string.about_version, version)));
    }
}
