/*
 * Walks the pass-code lock through its whole life from the settings dialog. It is switched on with
 * a new code entered twice, changed after the old code is given, and switched off with the current
 * code. Helpers open the dialog from the menu, type codes by clicking the lock screen's digit
 * buttons, and confirm the dialog. After each save the test reads the stored flag and code from
 * ApplicationPreferences. The typing helper is public and static and works with any Host whose top
 * activity is the lock screen.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckedTextView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassCodeLockActivityTest {

    /**
     * Button ids are indexed by digit value, so DIGITS[7] is the id of the 7 key.
     */
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private final Host host = new Host();
    private ApplicationPreferences prefs;
    private Activity main;

    @Before
    public void openMain() {
        prefs = new ApplicationPreferences(RuntimeEnvironment.getApplication());
        prefs.setTutorialShown(true);
        main = host.launch(StartActivity.class);
    }

    /** Types a code on the pass-code screen; it is checked half a second after the fourth digit. */
    public static void type(Host host, String code) {
        Activity lock = host.top();
        for (char digit : code.toCharArray()) {
            // digit - '0' turns the character into its index, so '5' gives 5. Any character other
            // than 0 to 9 falls outside the array and throws.
            lock.findViewById(DIGITS[digit - '0']).performClick();
        }
        host.after(500);
    }

    static String title(Activity lock) {
        return Host.text(lock.findViewById(R.id.passcode_title)).trim();
    }

    /** Opens Settings from the menu and taps a view in it; returns the dialog. */
    private Dialog settingsTap(int id) {
        // The menu opens the settings dialog after a delay, so the clock is moved on half a second
        // before the latest dialog is taken.
        shadowOf(main).clickMenuItem(R.id.setting);
        host.after(500);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(id).performClick();
        // settle lets the screen that the tap starts, such as the lock screen, come up before the
        // caller looks at host.top().
        host.settle();
        return settings;
    }

    private void save(Dialog settings) {
        settings.findViewById(R.id.btn_positive).performClick();
        host.settle();
    }

    @Test
    public void passCodeIsSetChangedAndSwitchedOffFromSettings() {
        // Set: the new code, entered twice.
        Dialog settings = settingsTap(R.id.passcode_lock);
        Activity lock = host.top();
        assertEquals(lock.getString(R.string.passcode_enter_your_new_passcode), title(lock));
        type(host, "1234");
        assertEquals(lock.getString(R.string.passcode_confirm_your_passcode), title(lock));
        type(host, "1234");
        // Being back on the main screen shows that the lock screen finished once the two entries
        // matched.
        assertSame(main, host.top());
        // The checkbox in the dialog changes at once, but the preferences are checked only after
        // save, which is when the test expects them to be written.
        assertTrue(((CheckedTextView) settings.findViewById(R.id.passcode_lock)).isChecked());
        save(settings);
        assertTrue(prefs.getPassCodeLockEnabled());
        assertEquals("1234", prefs.getPassCodeLockValue());

        // Change: the old code first (a wrong one is refused), then the new one twice.
        settings = settingsTap(R.id.passcode_lock_change);
        lock = host.top();
        // A wrong old code shows a toast and leaves the screen asking for the current code again,
        // so the next entry is still the old code, followed by the new one twice.
        type(host, "9999");
        assertEquals(lock.getString(R.string.passcode_not_correct), ShadowToast.getTextOfLatestToast());
        assertEquals(lock.getString(R.string.passcode_enter_your_passcode), title(lock));
        type(host, "1234");
        type(host, "5678");
        type(host, "5678");
        assertSame(main, host.top());
        save(settings);
        assertEquals("5678", prefs.getPassCodeLockValue());

        // Off: only with the code.
        settings = settingsTap(R.id.passcode_lock);
        // Switching the lock off also goes through the lock screen, which asks only once for the
        // current code.
        assertTrue(host.top() instanceof PassCodeLockActivity);
        type(host, "5678");
        assertSame(main, host.top());
        assertFalse(((CheckedTextView) settings.findViewById(R.id.passcode_lock)).isChecked());
        save(settings);
        assertFalse(prefs.getPassCodeLockEnabled());
    }
}
