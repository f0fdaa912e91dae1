/*
 * Common base for the app's activities. It logs every lifecycle callback, tells DocuShareApp about
 * each resume and pause, and passes every activity result to DocuShareApp's pass-code check after
 * the normal handling. It also maps the action bar Home item to Up navigation, and it implements
 * ActivityHolder by returning itself.
 */
package com.cymelia.docushare.android.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;

import com.cymelia.docushare.android.DocuShareApp;

public class BaseActivity extends FragmentActivity implements ActivityHolder {

    /**
     * getClass() gives the runtime subclass, so the log lines name the concrete activity rather
     * than BaseActivity.
     */
    private final String logTag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // True when there is no saved state, that is, when the activity was not recreated from a
        // previous instance.
        Log.i(logTag, "onCreate: clean start = " + (savedInstanceState == null));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        Log.i(logTag, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.i(logTag, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.i(logTag, "onResume");
        super.onResume();
        // Runs after super.onResume, so DocuShareApp is told only once the framework has resumed
        // the activity.
        DocuShareApp.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        Log.i(logTag, "onPause");
        super.onPause();
        // Paired with onActivityResumed, and likewise called after the framework step.
        DocuShareApp.onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        Log.i(logTag, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // NavUtils goes to the parent activity declared for this activity and ends this
                // one, instead of just popping the back stack.
                NavUtils.navigateUpFromSameTask(this);
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result, after super has dispatched the result to any
        // fragment that started the request.
        DocuShareApp.onActivityResultCheckPassCode(this, requestCode, resultCode, data);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Gets the application object from this activity as its context.
     */
    protected DocuShareApp getDocuShareApp() {
        return DocuShareApp.get(this);
    }
}
