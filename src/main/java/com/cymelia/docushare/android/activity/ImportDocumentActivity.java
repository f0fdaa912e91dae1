/*
 * Receives a shared document, runs its import in a task fragment and reports the outcome. onCreate
 * starts the task once, from the intent's stream URI and MIME type. The fragment is found by tag,
 * and this activity is its listener only between onResume and onPause. When the task finishes, the
 * fragment is removed and the activity either opens the main screen, shows an error dialog whose
 * dismissal finishes it, or throws.
 */
package com.cymelia.docushare.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.task.ImportDocumentTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.task.model.Result;

public class ImportDocumentActivity extends FragmentActivity implements
        ImportDocumentTaskFragment.ImportDocumentTaskFragmentListener,
        SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener {

    private static final String TAG = ImportDocumentActivity.class.getSimpleName();

    /**
     * One toast is created up front with empty text and reused; its gravity is set to
     * bottom-centre while the default offsets are kept.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, toast.getXOffset(), toast.getYOffset());
        // Skipped when restoring state, so recreation does not add a second task fragment.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String type = intent.getType();
            ImportDocumentTaskFragment importDocumentTaskFragment = ImportDocumentTaskFragment.create(uri,
                    type, System.currentTimeMillis());
            TaskFragments.addFragment(getSupportFragmentManager(), null, importDocumentTaskFragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaskFragments.setListener(this, findImportDocumentTaskFragment());
    }

    @Override
    protected void onPause() {
        super.onPause();
        TaskFragments.setListener(null, findImportDocumentTaskFragment());
    }

    @Override
    public void onImportDocumentTaskFinished(Result<ImportedDocument> importDocumentTaskResult) {
        // The task fragment is removed before the result is handled, whichever branch follows.
        TaskFragments.removeFragment(getSupportFragmentManager(), findImportDocumentTaskFragment());
        Log.d(TAG, "onImportDocumentTaskFinished " + importDocumentTaskResult);
        if (importDocumentTaskResult.success) {
            Trackers.sendEvent(this, R.string.ga_categoty_imported, R.string.ga_action_imported_successfully,
                    importDocumentTaskResult.data.mimetype);
            toast.setText(getString(R.string.imported_successfully, importDocumentTaskResult.data.displayName));
            toast.show();
            // SINGLE_TOP reuses a MainActivity that is already on top instead of stacking a new
            // one; the extra selects drawer position 2, and then this activity finishes.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("drawer_menu_position", 2);
            startActivity(intent);
            finish();
        } else if (importDocumentTaskResult.error instanceof DocuShareException) {
            DocuShareException docuShareException = (DocuShareException) importDocumentTaskResult.error;
            // Flow id -1 is passed, and the dismissal callback finishes the activity in every
            // case.
            SimpleErrorDialogFragment.show(this,
                    -1,
                    R.string.import_to_docushare,
                    docuShareException.errorType);
        } else {
            // Any error that is not a DocuShareException crashes the process, and DocuShareApp's
            // handler saves the trace so it is reported on the next launch.
            throw new RuntimeException("ImportDocumentActivity.onImportDocumentTaskFinished: unexpected error "
                    + importDocumentTaskResult.error);
        }
    }

    @Override
    public void onSimpleErrorDialogDismissed(int flowId, Bundle data) {
        Log.d(TAG, "onSimpleErrorDialogDismissed");
        finish();
    }

    private ImportDocumentTaskFragment findImportDocumentTaskFragment() {
        return (ImportDocumentTaskFragment) TaskFragments.findByTag(getSupportFragmentManager(),
                ImportDocumentTaskFragment.TAG);
    }

}
