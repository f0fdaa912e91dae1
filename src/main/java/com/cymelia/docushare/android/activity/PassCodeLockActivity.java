/*
 * A four-digit passcode pad that another screen starts for a result, in one of three modes: create
 * a passcode, enter it, or enter it to turn the lock off. Each digit button fills the next of four
 * fields. After the fourth digit the digit buttons are detached, and 500 ms later the digits are
 * joined and handed to onPasscode. onPasscode either checks them against the stored value or moves
 * the create flow on (old code, new code, confirmation). finishWith turns the outcome into a
 * result code for the mode. Progress through the flow survives recreation through the
 * saved-instance Bundle.
 */
package com.cymelia.docushare.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.ActivityHolder;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

public class PassCodeLockActivity extends FragmentActivity implements ActivityHolder, View.OnClickListener {

    /**
     * Public request codes are also stored as the mode, so the caller's onActivityResult sees the
     * same value it started with.
     */
    public static final int REQUEST_CODE_CREATE_PASSCODE = 9001;
    public static final int REQUEST_CODE_ENTER_PASSCODE_LOCK_OFF = 1400;

    private static final int REQUEST_CODE_NONE = 0;
    private static final int REQUEST_CODE_ENTER_PASSCODE = 9000;
    /**
     * Returned only by finishWith(false) in plain enter mode, which happens on back press; a wrong
     * code just shows a toast and keeps the screen open.
     */
    private static final int RESULT_CODE_INVALID_PASSCODE = 8000;

    private static final String KEY_REQUEST_TYPE = "request_type";
    public static final String KEY_NEW_PASSCODE = "new_passcode";
    private static final String KEY_PASSCODE_RETRIES = "passcode_retries";
    private static final String KEY_OLD_ENTERED_PASSCODE = "old_entered_passcode";
    private static final String KEY_INPUT_INDEX = "input_index";

    /**
     * The four digit fields; inputIndex (0..3) points at the field the next digit fills.
     */
    private EditText[] editTexts = new EditText[4];
    private int inputIndex = 0;
    /**
     * True once the fourth field is filled and the delayed finish is pending; backspace uses it to
     * cancel that finish.
     */
    private boolean isLastEditText = false;
    /**
     * The ten digit buttons. onClick treats any view other than backspace as one of these and
     * copies its label into a field.
     */
    private int[] idList = new int[] {R.id.button0, R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
    /**
     * Runs finishPasscodeEntering after the fourth digit; backspace removes the pending post.
     */
    private Handler handler = new Handler();
    
    private int requestType;
    private Toast toast;
    private int passCodeRetries;
    /**
     * The stored passcode, loaded only when the lock is enabled; otherwise it stays null.
     */
    private String oldPassCode;
    /**
     * The first entry of the new passcode, waiting for confirmation; null means none has been
     * entered yet.
     */
    private String newPassCode;
    private TextView titleTextView;
    private ApplicationPreferences applicationPreferences;
    /**
     * The old passcode the user typed correctly in create mode. It equals oldPassCode once
     * verified, and both are null when no lock is set, so that step is skipped.
     */
    private String oldEnteredPassCode;
    
    /**
     * Lets callers recognise the failed-entry result in onActivityResult.
     */
    public static boolean isPassCodeInvalid(int resultCode) {
        return (resultCode == RESULT_CODE_INVALID_PASSCODE);
    }
    
    /**
     * The request code doubles as the mode extra read back in onCreate.
     */
    private static void start(ActivityHolder activityHolder, int request) {
        Intent intent = new Intent(activityHolder.getActivity(), PassCodeLockActivity.class);
        intent.putExtra(KEY_REQUEST_TYPE, request);
        activityHolder.startActivityForResult(intent, request);
    }
    
    public static void startCreatePassCode(ActivityHolder activityHolder) {
        start(activityHolder, REQUEST_CODE_CREATE_PASSCODE);
    }
    
    public static void startEnterPassCode(ActivityHolder activityHolder) {
        start(activityHolder, REQUEST_CODE_ENTER_PASSCODE);
    }
    
    public static void startEnterPassCodeLockOff(ActivityHolder activityHolder) {
        start(activityHolder, REQUEST_CODE_ENTER_PASSCODE_LOCK_OFF);
    }
    
    /**
     * Processes the four digits, then resets inputIndex so the next digit goes into the first
     * field.
     */
    private Runnable finishPasscodeEntering = new Runnable() {
        
        @Override
        public void run() {
            onPasscodeEnteringFinished();
            inputIndex = 0;
        }
    };
    
    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passcode);

        // Without the extra the mode is REQUEST_CODE_NONE and the activity finishes at once.
        requestType = getIntent().getIntExtra(KEY_REQUEST_TYPE, REQUEST_CODE_NONE);
        
        if (savedInstanceState != null) {
            newPassCode = savedInstanceState.getString(KEY_NEW_PASSCODE);
            passCodeRetries = savedInstanceState.getInt(KEY_PASSCODE_RETRIES);
            // A saved mode takes precedence over the intent's.
            requestType = savedInstanceState.getInt(KEY_REQUEST_TYPE, requestType);
            oldEnteredPassCode = savedInstanceState.getString(KEY_OLD_ENTERED_PASSCODE);
            inputIndex = savedInstanceState.getInt(KEY_INPUT_INDEX, 0);
        }

        if (requestType == REQUEST_CODE_NONE) {
            finish();
        } else {
            // One toast is reused by notify, so a new message replaces the one showing.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, toast.getXOffset(), -toast.getYOffset());
            titleTextView = (TextView) findViewById(R.id.passcode_title);
            applicationPreferences = new ApplicationPreferences(this);
            // With the lock disabled oldPassCode stays null, which equals a null
            // oldEnteredPassCode and starts create mode at the new-passcode step.
            if (applicationPreferences.getPassCodeLockEnabled()) {
                oldPassCode = applicationPreferences.getPassCodeLockValue();
            }
            
            findEditText(0, R.id.passcode_edit_text_1);
            findEditText(1, R.id.passcode_edit_text_2);
            findEditText(2, R.id.passcode_edit_text_3);
            findEditText(3, R.id.passcode_edit_text_4);
            // The title follows the restored progress, with later checks overriding earlier ones.
            // For example, a restored newPassCode gives the confirm title.
            if (isCreatingPassCode()) {
                titleTextView.setText(R.string.passcode_enter_your_passcode);
                if (Objects.equal(oldPassCode, oldEnteredPassCode)) {
                    titleTextView.setText(R.string.passcode_enter_your_new_passcode);
                }
                if (newPassCode != null) {
                    titleTextView.setText(R.string.passcode_confirm_your_passcode);
                }
            }
            if (isEnteringPassCode() || isEnteringPassCodeLockOff()) {
                titleTextView.setText(R.string.passcode_enter_your_passcode);
            }
            
            Button backspaceButton = (Button) findViewById(R.id.backspace_button);
            backspaceButton.setOnClickListener(this);
            for (int id : idList) {
                final View v = findViewById(id);
                v.setOnClickListener(this);
            }
            
            // Screens smaller than large are held in portrait.
            if (!getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
    
    public void removeButtonsListeners() {
        for (int id : idList) {
            findViewById(id).setOnClickListener(null);
        }
    }
    
    public void addButtonsListeners() {
        for (int id : idList) {
            final View v = findViewById(id);
            v.setOnClickListener(this);
        }
    }


    @Override
    public void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        switch (view.getId()) {
            case R.id.backspace_button:
            {
                // Digits 1 to 3 typed (index 1..3, fourth not typed): step back and clear the
                // previous field. For example, after 1,2,3 the index is 3, and backspace moves it
                // to 2 and clears the third field. At index 0 nothing happens.
                if ((inputIndex > 0 && inputIndex < 3) || (inputIndex == 3 && !isLastEditText)) {
                    inputIndex--;
                    editTexts[inputIndex].getText().clear();
                } else if (inputIndex == 3 && isLastEditText) {
                    handler.removeCallbacks(finishPasscodeEntering);
                    editTexts[inputIndex].getText().clear();
                    isLastEditText = false;
                    addButtonsListeners();
                }
            }
            break;
            default:
            {
                // A fourth digit detaches the digit buttons so no further input arrives during the
                // 500 ms delay; backspace keeps its listener.
                editTexts[inputIndex].setText(((Button)view).getText());
                if (inputIndex < 3) {
                    isLastEditText = false;
                    inputIndex++;
                } else {
                    isLastEditText = true;
                    removeButtonsListeners();
                    handler.postDelayed(finishPasscodeEntering, 500);
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Plain enter mode does not report resume to the app; only create and lock-off modes do.
        if (isCreatingPassCode() || isEnteringPassCodeLockOff()) {
            DocuShareApp.onActivityResumed(this, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // In create mode, leaving the screen resets the flow after 300 ms, so coming back starts
        // again from the first step with cleared fields.
        if (isCreatingPassCode()) {
            DocuShareApp.onActivityPaused(this);
            titleTextView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    oldEnteredPassCode = null;
                    newPassCode = null;
                    passCodeRetries = 0;
                    inputIndex = 0;
                    for (EditText editText : editTexts) {
                        editText.getText().clear();
                    }
                    // The title depends on whether a stored passcode exists, matching the step the
                    // reset flow starts on.
                    titleTextView
                            .setText(oldPassCode != null ? R.string.passcode_enter_your_passcode
                                    : R.string.passcode_enter_your_new_passcode);
                }
            }, 300);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys mirror the ones restored in onCreate.
        outState.putString(KEY_NEW_PASSCODE, newPassCode);
        outState.putInt(KEY_PASSCODE_RETRIES, passCodeRetries);
        outState.putInt(KEY_REQUEST_TYPE, requestType);
        outState.putString(KEY_OLD_ENTERED_PASSCODE, oldEnteredPassCode);
        outState.putInt(KEY_INPUT_INDEX, inputIndex);
    }
    
    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity: RESULT_CODE_INVALID_PASSCODE in
        // plain enter mode, RESULT_CANCELED otherwise.
        finishWith(false);
        super.onBackPressed();
    }

	@Override
	public Activity getActivity() {
		return this;
	}
	    
    private boolean isCreatingPassCode() {
        return requestType == REQUEST_CODE_CREATE_PASSCODE;
    }
    
    private boolean isEnteringPassCode() {
        return requestType == REQUEST_CODE_ENTER_PASSCODE;
    }
    
    private boolean isEnteringPassCodeLockOff() {
        return requestType == REQUEST_CODE_ENTER_PASSCODE_LOCK_OFF;
    }
    
    private void notify(int stringResId) {
        toast.setText(stringResId);
        toast.show();
    }    
    
    protected void onPasscode(String passcode) {
        if (isEnteringPassCode() || isEnteringPassCodeLockOff()) {
            // Compares with the value read fresh from preferences, not with oldPassCode.
            if (Objects.equal(passcode, applicationPreferences.getPassCodeLockValue())) {
                finishWith(true);
            } else {
                notify(R.string.passcode_not_correct);
            }
        } else if (isCreatingPassCode()) {
            // Create flow step 1: until the old passcode has been verified, the input is checked
            // against it.
            if (!Objects.equal(oldPassCode, oldEnteredPassCode)) {
                if (Objects.equal(oldPassCode, passcode)) {
                    oldEnteredPassCode = passcode;
                    titleTextView.setText(R.string.passcode_enter_your_new_passcode);
                } else {
                    titleTextView.setText(R.string.passcode_enter_your_passcode);
                    notify(R.string.passcode_not_correct);
                }
            } else if (newPassCode == null) {
                newPassCode = passcode;
                titleTextView.setText(R.string.passcode_confirm_your_passcode);
            } else if (Objects.equal(newPassCode, passcode)) {
                finishWith(true, newPassCode);
            } else {
                // The first mismatch (retries 1) asks again with a toast. The second mismatch
                // discards the new passcode and goes back to step 2 without a toast.
                passCodeRetries++;
                if (passCodeRetries < 2) {
                    titleTextView.setText(R.string.passcode_confirm_your_passcode);
                    notify(R.string.passcode_confirmation_not_correct);
                } else {
                    titleTextView.setText(R.string.passcode_enter_your_new_passcode);
                    newPassCode = null;
                    passCodeRetries = 0;
                }
            }
        } else {
            // Any other mode ends without success.
            finishWith(false);
        }
    }
    
    private void finishWith(boolean success) {
        finishWith(success, null);
    }
    
    /**
     * The newPassCode parameter shadows the field. In enter mode a failure gives 8000, while
     * create and lock-off modes give RESULT_CANCELED.
     */
    private void finishWith(boolean success, String newPassCode) {
        int result = RESULT_CANCELED;
        if (isEnteringPassCode()) {
            result = success ? RESULT_OK : RESULT_CODE_INVALID_PASSCODE;
        }
        if (isCreatingPassCode() || isEnteringPassCodeLockOff()) {
            result = success ? RESULT_OK : RESULT_CANCELED;
            
        }
        // The extra is added to the launching intent itself and is null except after a successful
        // create.
        setResult(result, getIntent().putExtra(KEY_NEW_PASSCODE, newPassCode));
        finish();
    }
    
    private void findEditText(int index, int resId) {
        editTexts[index] = (EditText)findViewById(resId);
        // Each field is tagged with its position, 0 to 3.
        editTexts[index].setTag(index);
    }

    private String value(int i) {
        return editTexts[i].getText().toString();
    }

    private void onPasscodeEnteringFinished() {
        // The fields are concatenated in order, e.g. "1","2","3","4" gives "1234". They are
        // cleared and the digits re-enabled whatever the outcome, unless onPasscode already
        // finished the activity.
        String passcode = value(0) + value(1) + value(2) + value(3);
        onPasscode(passcode);
        for (EditText editText : editTexts) {
            editText.getEditableText().clear();
        }
        addButtonsListeners();

    }
}
