/*
 * Launch router: opens MainActivity if the tutorial was already marked shown, otherwise
 * TutorialActivity, then finishes so it leaves no entry behind.
 */
package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> clazz;
        if(new ApplicationPreferences(this).isTutorialShown()) {
            clazz = MainActivity.class;
        } else {
            clazz = TutorialActivity.class;
        }
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
        finish();
    }
}
