/*
 * Checks, under Robolectric, that a locale-change broadcast makes the app drop its CMIS session's
 * cache. The test logs in against the local server, keeps the session's current cache and switches
 * the default locale. It then sends ACTION_LOCALE_CHANGED and waits for the one registered
 * receiver's pending result to finish before comparing caches. The default locale is process-wide,
 * so the @After method puts back the one captured at construction for later tests.
 */
package com.cymelia.docushare.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;

import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.client.runtime.cache.Cache;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeReceiverTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    /**
     * Captured when JUnit creates the test instance, before the test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void localeChangeDropsTheCachedSession() throws Exception {
        DocuShareApp app = (DocuShareApp) RuntimeEnvironment.getApplication();
        Host host = new Host();
        host.logIn(server);
        SessionImpl session = (SessionImpl) app.loginTaskData.session;
        Cache cached = session.getCache();

        // As the system does after the user picks another language.
        Locale.setDefault(Locale.FRANCE);
        Intent changed = new Intent(Intent.ACTION_LOCALE_CHANGED);
        app.sendBroadcast(changed);
        host.settle();

        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(changed);
        // Exactly one receiver must listen for the action, so that get(0) below is the receiver
        // under test.
        assertEquals(1, receivers.size());
        // The receiver clears the session on its own thread and then finishes the broadcast.
        shadowOf(shadowOf(receivers.get(0)).getOriginalPendingResult()).getFuture().get(10, TimeUnit.SECONDS);
        // Compared by identity, not equality: only a different cache object shows the old one was
        // replaced, whatever either holds.
        assertNotSame(cached, session.getCache());
    }
}
