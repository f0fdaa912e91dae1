/*
 * Acts as Android's side of the app under Robolectric, driving activity and service lifecycles
 * through Robolectric controllers. Every public action (start, back, tapRow, answer, away) ends in
 * settle(). settle() alternates idle(), which drains the main looper and the background executors,
 * with reading what the app asked Robolectric to start or finish. Activities live on a stack whose
 * top is the screen shown, and services live in a map keyed by class. Intents the Host cannot
 * start itself collect in sentOut, where tests read them back with takeOthers() or reply with
 * answer().
 */
package com.cymelia.docushare.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: what Android itself does between the app's calls. It starts
 * the activities and services that the app asks for, keeps the back stack, and runs the main
 * looper and the background tasks until both are idle.
 */
public final class Host {

    /**
     * Top of the deque is the shown activity. start() and restore() push onto it, and settle()
     * pops the activities that are finishing.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * One controller per service class, so a second start of the same service reaches the same
     * instance. A controller leaves the map only when its service has stopped itself.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Incremented before each startCommand, so start ids run 1, 2, 3… across all services of this
     * Host.
     */
    private int startId;
    /** What the app started outside itself (other apps, the home screen), oldest first. */
    public final java.util.List<Intent> sentOut = new java.util.ArrayList<Intent>();

    /**
     * With the three stats, 1<<20 gives 1,048,576 blocks in all, and 1<<19 gives 524,288 of them
     * free and available.
     */
    public Host() {
        // A device has room for the files the app stores; Robolectric's StatFs reports none unless told.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Each test's app is a new process: FileProvider must not keep the file roots of an earlier test's data folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** Starts an activity as the launcher would, pausing and stopping the one on top. */
    public Activity start(Intent intent) {
        // A finishing top is left alone here: settle() will pop it and tear it down, so it is not
        // paused twice.
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null && !top.get().isFinishing()) {
            top.pause().stop();
        }
        // The intent must name a component: classOf() loads the activity class from it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent, Activity.class), intent);
        stack.push(controller);
        // setup() takes the activity up to resumed. settle() then handles whatever it started or
        // finished while doing so, such as a launcher screen that forwards to another and
        // finishes.
        controller.setup();
        return settle();
    }

    /** Starts the app as the launcher does. */
    public Activity launch(Class<? extends Activity> activityClass) {
        // setClass with the application context puts the component in the app's own package, so
        // isOwn() holds for it.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activityClass));
    }

    /**
     * Starts the app past its tutorial with an account for this server, and logs in to it from the
     * accounts list as a person does. Returns the main screen, showing the server's root folder.
     */
    public Activity logIn(LocalServer server) {
        // Both writes happen before the launch, so the first screen reads them.
        new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        // The description stored here must match the text logInTo() looks for.
        new AccountDao(RuntimeEnvironment.getApplication()).put(server.account("Local server"));
        return logInTo(launch(StartActivity.class), "Local server");
    }

    /** On the accounts list, logs in to the account with this description as a person does, by its icon. */
    public Activity logInTo(Activity accounts, String description) {
        // The click goes to the row's icon, not to the row itself. If no visible view shows the
        // description, find() returns null and row() throws.
        row(find(accounts.getWindow().getDecorView(), description)).findViewById(R.id.icon).performClick();
        return settle();
    }

    /** Installs another app on the device that views any file or web address, and takes shares of files. */
    public static void installViewer() {
        // Changes the package manager of the current application only, so resolveActivity then
        // finds this viewer for matching intents.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewerActivity");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter files = new IntentFilter();
        files.addAction(Intent.ACTION_VIEW);
        files.addAction(Intent.ACTION_SEND);
        files.addAction(Intent.ACTION_SEND_MULTIPLE);
        files.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            files.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(viewer, files);
        // This filter matches VIEW of http addresses only; other schemes are not matched by it.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(viewer, web);
    }

    /** On the screen on top, Send → "E-mail from server"; returns the dialog shown next. */
    public Dialog chooseEmailFromServer() {
        // The settle() here makes the Send dialog appear before tapRow() searches it. tapRow()
        // settles again, so the dialog returned is the one the choice led to.
        shadowOf(top()).clickMenuItem(R.id.send);
        settle();
        tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "E-mail from server");
        return ShadowDialog.getLatestDialog();
    }

    /** The activity on top of the back stack. */
    public Activity top() {
        // Null once the last activity has finished and left the stack.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Destroys the top activity and builds it anew from its saved state, as Android does when it
     * brings the app back after ending its process: no fragment instance is kept, retained ones
     * included (static fields stay, unlike a real new process).
     */
    public Activity restore() {
        // Popping first lets the rebuilt controller take the same place on the stack. setup(state)
        // hands the saved bundle to the new activity's creation.
        ActivityController<? extends Activity> old = stack.pop();
        android.os.Bundle state = new android.os.Bundle();
        old.pause().saveInstanceState(state).stop().destroy();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(old.get().getClass(), old.getIntent());
        stack.push(controller);
        controller.setup(state);
        return settle();
    }

    /** Presses Back on the top activity. */
    public Activity back() {
        top().onBackPressed();
        return settle();
    }

    /**
     * Runs the looper and background tasks until idle, then does what Android would with what the
     * app asked for meanwhile: finished activities leave the stack, started activities and
     * services start. Returns the activity now on top.
     */
    public Activity settle() {
        // Rounds repeat until one round finds no started activity, no finished activity and no
        // started service. Each of these can post more work.
        for (boolean busy = true; busy;) {
            // Idling first means work posted by the previous step has run before the queues are
            // read.
            idle();
            java.util.List<Intent> started = new java.util.ArrayList<Intent>();
            // Drains Robolectric's record of started activities. An intent whose component is in
            // the app's package is started here. An intent with no component, such as a VIEW of a
            // URI, always goes to sentOut, even if the app itself could handle it.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                if (next.getComponent() != null && isOwn(next)) {
                    started.add(next);
                } else {
                    sentOut.add(next);
                }
            }
            busy = !started.isEmpty();
            // Pops every finishing activity from the top down, so two finished screens leave in
            // the same round.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                ActivityController<? extends Activity> finished = stack.pop();
                finished.pause();
                // The activity below gets the result and is resumed only when nothing new is to
                // start this round; otherwise the started activity goes on top of it.
                if (!stack.isEmpty() && started.isEmpty()) {
                    Activity finishedActivity = finished.get();
                    try {
                        // A result reaches the activity below when it started this one for it.
                        shadowOf(stack.peek().get()).receiveResult(finished.getIntent(),
                                shadowOf(finishedActivity).getResultCode(), shadowOf(finishedActivity).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // It was started without asking for a result.
                    }
                    // The activity below was stopped when the finished one started above it, so it
                    // is started and then resumed.
                    stack.peek().start().resume();
                }
                // Stopping and destroying come only after the activity below has resumed.
                finished.stop().destroy();
                busy = true;
            }
            // Each start() settles by itself, so a chain of screens is followed to its end within
            // this loop.
            for (Intent next : started) {
                start(next);
            }
            Intent service;
            // The first start of a service class creates it, and later starts only deliver a new
            // command.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            // Iterates over a copy because removing from the map while iterating its values would
            // throw ConcurrentModificationException.
            for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0])) {
                // True once the service has called stopSelf.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    services.remove(controller.get().getClass());
                    controller.destroy();
                }
            }
        }
        return top();
    }

    /** Takes the latest intent the app started for another app (a picker, the camera), or null. */
    public Intent takeOthers() {
        // Last in, first out: each call removes and returns the newest intent.
        return sentOut.isEmpty() ? null : sentOut.remove(sentOut.size() - 1);
    }

    /**
     * Answers an intent the app started for another app, as that app would: the app's activity was
     * left for the other app's and gets the result on its way back, before it resumes. Then settles.
     */
    public Activity answer(Intent request, int resultCode, Intent result) {
        // Assumes the top activity is the one that started the request. Its pause, stop and
        // restart mimic leaving for the other app and coming back, with the result delivered
        // between restart and resume.
        ActivityController<? extends Activity> top = stack.peek();
        top.pause().stop().restart();
        shadowOf(top.get()).receiveResult(request, resultCode, result);
        top.resume();
        return settle();
    }

    /**
     * True while a worker thread of an executor the app made itself (a service's, a task
     * fragment's: unnamed pool threads) runs a task rather than waiting for one.
     */
    private static boolean executorsWorking() {
        // Threads named "pool-…" are the default names given by Executors' thread factory;
        // AsyncTask's own threads are covered by idle() instead. The current thread is skipped.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("pool-") && thread.getKey() != Thread.currentThread()) {
                // Frames run from the top of the stack. The first ThreadPoolExecutor frame is
                // getTask for a worker waiting on its queue, and another method such as runWorker
                // for one that is running a task, so the scan stops at that first frame.
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals(ThreadPoolExecutor.class.getName())) {
                        if (!frame.getMethodName().equals("getTask")) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    private void startService(Intent intent) {
        // Only the first start builds and creates the service. Every start, including the first,
        // sends one command with flags 0 and the next start id.
        Class<? extends Service> serviceClass = classOf(intent, Service.class);
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Needs a non-null component; settle() checks for one before calling this.
     */
    private static boolean isOwn(Intent intent) {
        return intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Loads the component's class by name. asSubclass throws ClassCastException when it is not of
     * the wanted type, and a missing class becomes IllegalArgumentException.
     */
    private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Lets the given time pass on the main looper's clock, then settles. */
    public Activity after(long millis) {
        // Settling first lets pending work finish before the clock moves. idleFor then runs the
        // messages that fall due within the given time.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        // Robolectric draws no frames; views that animate by scrolling move on each one.
        View decor = top().getWindow().getDecorView();
        // createBitmap rejects a zero width or height, and a decor that has not been laid out
        // measures 0, hence the minimum of 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 2; frame++) {
            // Each frame carries the current time, as Android's frames do, so view animations run.
            Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
            // The field is null while the decor is not attached to a window; the frame is then
            // drawn without a new time.
            if (attachInfo != null) {
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
            }
            decor.draw(canvas);
        }
        return settle();
    }

    /**
     * The user leaves the app (Home) and comes back to it after this long, which passes on the
     * real clock (for the app's java.util.Timer threads) and on the main looper's.
     */
    public Activity away(long millis) throws InterruptedException {
        // The top activity stops, as it would when Home is pressed.
        ActivityController<? extends Activity> top = stack.peek();
        top.pause().stop();
        settle();
        // Blocks the test thread for the full time, so a test using this lasts at least that long.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        // Coming back restarts the same activity instance, followed by resume.
        top.restart().resume();
        return settle();
    }

    /** Runs the main looper and waits for AsyncTask's executor and the app's own until none has work left. */
    public static void idle() {
        // The cast relies on AsyncTask's pool being a ThreadPoolExecutor.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // After 60 seconds of work that never goes quiet, the method returns without failing.
        long deadline = System.currentTimeMillis() + 60000;
        // Returns only after three quiet checks in a row, about 20 ms apart, and any busy check
        // resets the count. Busy, quiet, quiet, busy, quiet, quiet, quiet returns after seven
        // rounds.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && !serialTaskUnderWay() && !executorsWorking()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops waiting at once.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * AsyncTask.execute() hands one task at a time to the pool. A task handed to a pool thread
     * that has not woken yet counts as no active thread, yet the serial executor already holds it.
     */
    private static boolean serialTaskUnderWay() {
        try {
            // Reads the serial executor's field for the task it has handed on and not yet
            // finished.
            java.lang.reflect.Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            // Holding the executor's own lock while reading gives a value consistent with its
            // synchronized hand-off to the next task.
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible view under root that shows exactly this text, or null. */
    public static TextView find(View root, String text) {
        // A view that is INVISIBLE or GONE hides its whole subtree, even children marked VISIBLE.
        // Only views from root down are checked.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact, case-sensitive match. The search is depth-first, and the first match in child
        // order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a list (the list's direct child) that shows this text. */
    public static View row(View view) {
        // Climbs from the view until its parent is an AdapterView. A view outside any list fails
        // on reaching the top of the tree.
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row of a list that shows this text, as a person taps a list item. */
    public void tapRow(View root, String text) {
        View row = row(find(root, text));
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        // The position comes from the list itself, and the item id from its adapter at that
        // position.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Holds a finger on the row of a list that shows this text until the list takes the long press. */
    public void longPressRow(View root, String text) {
        // The finger lands on the screen as last drawn: a list whose data just changed ignores touches until laid out.
        after(100);
        View row = row(find(root, text));
        View list = (View) row.getParent();
        // The row's left and top are relative to the list, so this is the row's centre in the
        // coordinates the list's touch events use.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The down time is kept and passed again as the up event's downTime, so both events belong
        // to one gesture.
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The list first sees a tap, then waits for the press to last.
        after(android.view.ViewConfiguration.getTapTimeout());
        after(android.view.ViewConfiguration.getLongPressTimeout());
        // The finger is released only after the long-press timeout has passed on the looper's
        // clock.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The text a person sees under a view, one visible TextView a line. */
    public static String text(View view) {
        // Views are visited depth-first, each visible non-empty TextView adds its text and a
        // newline, and the result ends with a newline when not empty.
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text add no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
