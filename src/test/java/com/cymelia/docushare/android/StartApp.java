/*
 * Launches the app's launcher activity and prints each screen's class, title and visible text to
 * standard output. When the first screen has a Skip button, it presses it, lets a second pass and
 * prints the screen now on top.
 */
package com.cymelia.docushare.android;

import android.app.Activity;
import android.view.View;

import com.cymelia.docushare.android.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as Android launches it, under Robolectric: the launcher activity, then each
 * screen it leads to, printed as a person sees it. The tutorial is left with its Skip button.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        Activity screen = host.launch(StartActivity.class);
        print(screen);
        // Null when the first screen has no Skip button; only that screen is then printed.
        View skip = screen.findViewById(R.id.skip_btn);
        if (skip != null) {
            skip.performClick();
            print(host.after(1000));
        }
    }

    private static void print(Activity screen) {
        // A header line with the activity's simple class name and title, followed by its text one
        // line per TextView.
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        System.out.print(Host.text(screen.getWindow().getDecorView()));
    }
}
