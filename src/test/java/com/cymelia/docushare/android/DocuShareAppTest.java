/*
 * Robolectric tests that drive the application's start-up end to end. They cover the first launch
 * with default accounts, the pass code lock across pauses, and crash reporting across simulated
 * process starts. Activities are driven through Host, and preferences are set through
 * ApplicationPreferences before launching. Results are read from the view tree, toasts, intents
 * sent out of the app and the log shadow.
 */
package com.cymelia.docushare.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.PassCodeLockActivity;
import com.cymelia.docushare.android.activity.PassCodeLockActivityTest;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocuShareAppTest {

    /**
     * Each test gets a fresh Host, because JUnit creates a new instance of the class for every
     * test method.
     */
    private final Host host = new Host();
    private ApplicationPreferences prefs;

    @Before
    public void setUp() {
        prefs = new ApplicationPreferences(RuntimeEnvironment.getApplication());
        // Set before each test, so start-up in every test sees the tutorial as already shown.
        prefs.setTutorialShown(true);
    }

    @Test
    public void firstLaunchListsTheDefaultAccounts() {
        Activity main = host.launch(StartActivity.class);

        // Five accounts with placeholder servers, shown in the accounts list.
        assertEquals(5, new AccountDao(main).size());
        // The trailing newline makes each check match a whole line of the collected text, not the
        // start of a longer name.
        String shown = Host.text(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Dev test account\n"));
        assertTrue(shown, shown.contains("Sample account\n"));
        // Stored once: a later start adds none again.
        assertFalse(prefs.isDefaultAccountsSetupRequired());
    }

    @Test
    public void returningAfterAPauseAsksForThePassCode() throws InterruptedException {
        // The lock is configured before the launch, so even the very first start is intercepted.
        prefs.setPassCodeLockEnabled(true);
        prefs.setPassCodeLockValue("1234");

        Activity lock = host.launch(StartActivity.class);
        assertTrue(lock instanceof PassCodeLockActivity);
        PassCodeLockActivityTest.type(host, "9999");
        assertEquals(lock.getString(R.string.passcode_not_correct), ShadowToast.getTextOfLatestToast());
        assertSame(lock, host.top());
        PassCodeLockActivityTest.type(host, "1234");
        Activity main = host.top();
        assertTrue(main instanceof MainActivity);

        // Back within the second after the pause: no code is asked.
        assertSame(main, host.away(0));
        // Back later: the code is asked again.
        assertTrue(host.away(2000) instanceof PassCodeLockActivity);

        // Back on the lock screen goes to the home screen; the app stays locked.
        host.back();
        // host.sentOut collects intents sent out of the app, and the newest entry is the one the
        // back press produced.
        Intent home = host.sentOut.get(host.sentOut.size() - 1);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(host.top() instanceof PassCodeLockActivity);
    }

    @Test
    public void aCrashIsReportedOnceOnTheNextLaunch() {
        // Saved so the finally block can restore the JVM-wide handler; otherwise later tests would
        // inherit the handler left by the last simulated start.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> ended = new ArrayList<Throwable>();
        // The system's own last handler, which ends the process.
        Thread.UncaughtExceptionHandler system = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                ended.add(e);
            }
        };
        try {
            newProcess(system);
            // Calls whatever default handler onCreate left installed. The assertion below shows
            // that it must pass the crash on to the earlier handler exactly once.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("crash to report"));
            assertEquals(1, ended.size());

            // Logs are cleared so that only the report sent by the next start is counted.
            ShadowLog.clear();
            newProcess(system);
            List<String> reports = exceptionHits();
            assertEquals(1, reports.size());
            assertTrue(reports.get(0), reports.get(0).contains("crash to report"));
            assertTrue(reports.get(0), reports.get(0).contains("exf=1"));
            // The stored error is expected to be gone once reported, which is why the third start
            // below reports nothing.
            assertNull(prefs.getLastErrorString());

            ShadowLog.clear();
            newProcess(system);
            assertEquals(0, exceptionHits().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** What Android does for a new process: only its own handler is set, then the application is created. */
    private static void newProcess(Thread.UncaughtExceptionHandler system) {
        Thread.setDefaultUncaughtExceptionHandler(system);
        // A new instance for each start, so nothing kept in the app object's fields carries over
        // between simulated starts.
        DocuShareApp app = new DocuShareApp();
        // Application.attach is not public API, so it is called by reflection. This gives the new
        // app the test application's base context, as the system does before onCreate.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
    }

    private static List<String> exceptionHits() {
        List<String> hits = new ArrayList<String>();
        // Reports are recognised by "t=exception" in messages logged under the Analytics tag, and
        // other messages under that tag are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains("t=exception")) {
                hits.add(item.msg);
            }
        }
        return hits;
    }
}
