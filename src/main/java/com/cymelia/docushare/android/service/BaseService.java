/*
 * Base Android service that logs each lifecycle callback under the subclass's simple name. It
 * gives subclasses helpers for in-process broadcasts, toast messages and the session of the
 * logged-in account. onCreate must run first, because it creates the LocalBroadcastManager and the
 * single Toast that those helpers use.
 */
package com.cymelia.docushare.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.task.data.LoginTaskData;

import org.apache.chemistry.opencmis.client.api.Session;

@SuppressLint("Registered")
public class BaseService extends Service {

    /**
     * Evaluated per instance, so logs carry the concrete subclass name rather than BaseService.
     */
    protected final String tag = getClass().getSimpleName();

    private LocalBroadcastManager localBroadcastManager;

    private Toast toast;

    @SuppressLint("ShowToast")
    @Override
    public void onCreate() {
        log("onCreate");
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        // One Toast is created here and reused; each toast call sets its text and shows it again.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand: intent = " + intent + ", flags =  " + flags + ", startId = " + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind: intent = " + intent);
        // Returning null means clients cannot bind unless a subclass overrides this.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        log("onRebind: intent = " + intent);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind: intent = " + intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log("onTaskRemoved: rootIntent = " + rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    protected void unregisterLocalReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    protected void sendLocalBroadcastSync(Intent intent) {
        // Delivers to matching local receivers before returning, on the calling thread.
        localBroadcastManager.sendBroadcastSync(intent);
    }

    protected void log(String msg) {
        Log.d(tag, msg);
    }

    /**
     * The Throwable overload logs at error level; the other overload logs at debug level.
     */
    protected void log(String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    protected Session getSession(String accountId) {
        LoginTaskData loginTaskData = DocuShareApp.get(this).loginTaskData;
        // Yields the session only when the current login belongs to accountId, else null;
        // accountId must be non-null or equals throws.
        return (loginTaskData != null && accountId.equals(loginTaskData.accountId)) ? loginTaskData.session : null;
    }

    protected void toast(CharSequence msg) {
        toast.setText(msg);
        toast.show();
    }

    protected void toast(int msgRes) {
        toast.setText(msgRes);
        toast.show();
    }
}
