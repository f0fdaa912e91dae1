/*
 * Application subclass that does one-time process setup and holds the pass-code lock state that
 * all activities share. onCreate sets up analytics and reports any crash saved during the previous
 * run. It also seeds default accounts on first launch, builds the extension-to-type lookup and
 * loads two fonts. Activities report each resume and pause through the static hooks: a pause arms
 * a one-second timer that sets showLock, and a resume either cancels that timer or starts
 * pass-code entry. onActivityResultCheckPassCode then clears showLock on success, or sends the
 * user to the home screen when the code is invalid.
 */
package com.cymelia.docushare.android;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.cymelia.docushare.android.activity.PassCodeLockActivity;
import com.cymelia.docushare.android.activity.base.ActivityHolder;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DocuShareApp extends Application {

    private static final String TAG = DocuShareApp.class.getSimpleName();

    /**
     * Static, so it lives for the whole process and does not belong to any activity instance.
     */
    public static Map<String, DSPrintEmailAvailabilityItem> dSPrintSendAvailabilityMap = new HashMap<String, DSPrintEmailAvailabilityItem>();

    public Tracker tracker;
    /**
     * Built in onCreate; it maps an extension to its FileExtensionType without regard to letter
     * case, and yields UNKNOWN for any extension not listed.
     */
    public Function<String, FileExtensionType> fileExtensionTypeFunction;

    public LoginTaskData loginTaskData;

    public Typeface typefaceRobotoLight;
    public Typeface typefaceRobotoThin;

    private ApplicationPreferences applicationPreferences;

    /**
     * True means the next resume must ask for the pass code; it starts true so the first resume
     * after launch locks, and the pause timer sets it back to true.
     */
    private boolean showLock = true;

    /**
     * The pending one-shot timer from the last pause, or null; destroyTimer cancels it before a
     * new one is made.
     */
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);

        applicationPreferences = new ApplicationPreferences(getApplicationContext());
        // Tracking is switched on or off from the user's send-reports preference before the
        // tracker is created.
        Trackers.enableTracking(this, applicationPreferences.getSendReports());

        tracker = googleAnalytics.newTracker(R.xml.tracker);
        tracker.enableExceptionReporting(true);

        // This is a stack trace saved by the crash handler below during the previous run. It is
        // cleared before it is sent, so a given crash is reported only once, as a fatal exception.
        final String lastError = applicationPreferences.getLastErrorString();
        if (lastError != null) {
            applicationPreferences.clearLastErrorString();
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(lastError).setFatal(true).build());
        }

        // The existing handler is captured first so the new one can pass control to it after
        // saving the trace, which keeps the platform's normal crash handling.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Saves the full stack trace as text so the next onCreate can report it.
                applicationPreferences.setLastErrorString(Throwables.getStackTraceAsString(ex));
                defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });

        // Runs only while the preference flag is set, and the flag is cleared after every account
        // is stored, so seeding happens once. The beta resource flag picks the single beta account
        // instead of the default list.
        if (applicationPreferences.isDefaultAccountsSetupRequired()) {
            Trackers.sendEvent(this, R.string.ga_categoty_installation, R.string.ga_action_first_launch);
            AccountDao accountDao = new AccountDao(getApplicationContext());
            List<Account> defaultAccounts;
            if (getResources().getBoolean(R.bool.beta)) {
                defaultAccounts = getBetaAccounts();
            } else {
                defaultAccounts = getDefaultAccounts();
            }
            for (Account account : defaultAccounts) {
                accountDao.put(account);
            }
            applicationPreferences.setDefaultAccountsSetupRequired(false);
        }

        // Keys compare without regard to case, so a lookup of "PDF" finds an entry stored as
        // "pdf". Guava's builder rejects duplicate keys at build(), so two types must not list the
        // same extension in any letter case.
        ImmutableSortedMap.Builder<String, FileExtensionType> fileExtensionTypeMapBuilder = ImmutableSortedMap
                .<String, FileExtensionType> orderedBy(String.CASE_INSENSITIVE_ORDER);
        for (FileExtensionType fileExtensionType : FileExtensionType.values()) {
            for (String extension : fileExtensionType.getExtensions(this)) {
                fileExtensionTypeMapBuilder.put(extension, fileExtensionType);
            }
        }
        // With a default value, Functions.forMap returns UNKNOWN instead of throwing for an
        // extension that is not in the map.
        fileExtensionTypeFunction = Functions.forMap(fileExtensionTypeMapBuilder.build(), FileExtensionType.UNKNOWN);

        typefaceRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        typefaceRobotoThin = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
    }

    /**
     * Each call builds fresh Account objects, and accounts given a random UUID get a new id every
     * time.
     */
    private static final List<Account> getDefaultAccounts() {
        return ImmutableList.of(createCognianceAccount(),
                createXeroxAccount(),
                createDSAccount(),
                createXeroxDocuShareAccount(),
                createDsXeroxAccount());
    }

    private static final List<Account> getBetaAccounts() {
        return ImmutableList.of(createDefaultProductionAccount());
    }

    private static final Account createDefaultProductionAccount() {
        Account account = new Account();
        account.id = "";
        account.description = "Xerox DocuShare";
        account.domain = "DocuShare";
        account.username = "demo_user_a";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = true;
        account.port = "443";
        account.serverAddress = "server-a.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        return account;
    }

    private static final Account createXeroxDocuShareAccount() {
        Account account = new Account();
        account.id = "";
        account.description = "Xerox DocuShare";
        account.domain = "DocuShare";
        account.username = "demo_user_b";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = true;
        account.port = "443";
        account.serverAddress = "server-b.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        return account;
    }

    private static final Account createCognianceAccount() {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.description = "Dev test account";
        account.domain = "DocuShare";
        account.username = "demo_user_c";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = false;
        account.port = "80";
        account.serverAddress = "server-c.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        return account;
    }

    private static final Account createDSAccount() {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.description = "ds";
        account.domain = "DocuShare";
        account.username = "demo_user_d";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = false;
        account.port = "80";
        account.serverAddress = "server-c.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        return account;
    }

    private static final Account createXeroxAccount() {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.description = "Xerox DS test account";
        account.domain = "DocuShare";
        account.username = "demo_user_c";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = true;
        account.port = "443";
        account.serverAddress = "server-b.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        return account;
    }

    private static final Account createDsXeroxAccount() {
        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.description = "Sample account";
        account.domain = "DocuShare";
        account.username = "demo_user_e";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = true;
        account.port = "443";
        account.serverAddress = "server-b.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        return account;
    }

    /**
     * Casts the activity's Application, which throws ClassCastException if the process application
     * is not a DocuShareApp.
     */
    public static DocuShareApp get(Activity activity) {
        return (DocuShareApp) activity.getApplication();
    }

    public static DocuShareApp get(Service service) {
        return (DocuShareApp) service.getApplication();
    }

    /**
     * When the caller asks to skip the lock while a lock is pending and enabled, showLock is
     * cleared first. Then, if no lock is pending or the feature is off, showLock stays false and
     * the pause timer is cancelled; otherwise pass-code entry starts. Example: a pause at t=0
     * followed by a resume at t=0.4s cancels the timer and no lock appears, while a resume at
     * t=1.5s finds showLock true and prompts.
     */
    public static void onActivityResumed(ActivityHolder activityHolder, boolean doNotShowLockScreen) {
        Log.d(TAG, "onActivityResumed class:" + activityHolder.getClass().getSimpleName() + " skipLock:"
                + doNotShowLockScreen);
        final DocuShareApp docuShareApp = get(activityHolder.getActivity());
        if (doNotShowLockScreen && docuShareApp.showLock && docuShareApp.applicationPreferences.getPassCodeLockEnabled()) {
            docuShareApp.showLock = false;
        }
        if (!docuShareApp.showLock || !docuShareApp.applicationPreferences.getPassCodeLockEnabled()) {
            // Also forces false while the lock is disabled, so enabling it later does not prompt
            // until a pause has let the timer fire.
            docuShareApp.showLock = false;
            docuShareApp.destroyTimer();
        } else {
            PassCodeLockActivity.startEnterPassCode(activityHolder);
        }
    }

    public static void onActivityResumed(ActivityHolder activityHolder) {
        onActivityResumed(activityHolder, false);
    }

    public static void onActivityPaused(ActivityHolder activityHolder) {
        Log.d(TAG, "onActivityPaused class:" + activityHolder.getClass().getSimpleName());
        final DocuShareApp docuShareApp = get(activityHolder.getActivity());
        // Any earlier timer is cancelled, so at most one is pending at a time.
        docuShareApp.destroyTimer();
        // Re-arm the pass code lock unless another activity resumes within a second.
        docuShareApp.timer = new Timer();
        // The task runs on the Timer's own background thread after 1000 ms.
        docuShareApp.timer.schedule(new TimerTask() {

            @Override
            public void run() {
                docuShareApp.showLock = true;
            }
        }, 1000);
    }

    /**
     * Cancels and drops the pending timer, and does nothing when there is none.
     */
    private void destroyTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * For the onActivityResult of an activity that started pass-code entry. An invalid code sends
     * the user to the home screen and leaves showLock set, so the next resume asks again.
     * RESULT_OK clears showLock, and any other result changes nothing.
     */
    public static void onActivityResultCheckPassCode(final Activity activity, final int requestCode,
            final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResultCheckPassCode activity:" + activity.getClass().getSimpleName() + " requestCode:"
                + requestCode + " resultCode:" + resultCode);
        if (PassCodeLockActivity.isPassCodeInvalid(resultCode)) {
            activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        } else if (Activity.RESULT_OK == resultCode) {
            get(activity).showLock = false;
        }
    }

}
