/*
 * Base for screens that host a single document-picking fragment in an empty frame layout, with Up
 * navigation enabled. A subclass supplies the fragment through getPickFragment. The static start
 * method launches a subclass for a result, passing the multiple-selection flag as an Intent extra.
 */
package com.cymelia.docushare.android.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;

public abstract class BaseDocumentPickActivity extends BaseActivity {

    /**
     * Extra key under which start stores the boolean multiple-selection flag.
     */
    public static String KEY_MULTIPLE = "multiple";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty_frame);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the framework restores the fragment into main_content. Adding only when
        // the slot is empty avoids stacking a second pick fragment on top of it.
        if (getSupportFragmentManager().findFragmentById(R.id.main_content) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, getPickFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Called once per fresh creation, and only when main_content holds no fragment yet.
     */
    protected abstract BaseDocumentPickFragment getPickFragment();

    /**
     * Launches through the fragment rather than its activity, so the result and requestCode come
     * back to that fragment's onActivityResult.
     */
    public static void start(Fragment fragment, Class<? extends BaseDocumentPickActivity> activityClass,
                             int requestCode, boolean multiple) {
        Intent intent = new Intent(fragment.getActivity(), activityClass);
        intent.putExtra(KEY_MULTIPLE, multiple);
        fragment.startActivityForResult(intent, requestCode);
    }
}
