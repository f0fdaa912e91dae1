/*
 * Builds the About screen. onCreate inflates the layout, turns on up navigation and fills the
 * version label from the installed package. The label is drawn in the app's shared light Roboto
 * typeface.
 */
package com.cymelia.docushare.android.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseActivity;

/**
 * Shows the app's version name. The home button navigates up to the parent activity declared in
 * the manifest, which BaseActivity handles.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView version = (TextView) findViewById(R.id.version);
        // The version name is put into the about_version string resource, so the wording comes
        // from resources and only the name comes from the package.
        version.setText(getString(R.string.about_version, getAppVersion()));
        version.setTypeface(getDocuShareApp().typefaceRobotoLight);
    }

    /**
     * Failing to find the app's own package is treated as fatal.
     */
    private String getAppVersion() {
        try {
            // Flags 0 asks for no extra package details, since only versionName is read.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

}
