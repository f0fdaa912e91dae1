/*
 * Checks the failed-uploads tab. Three uploads into the Archive folder fail, and the drawer
 * counter shows 3. Retrying one upload, or all of them, fails again and leaves the rows unchanged.
 * Cancelling one upload drops it and brings the counter to 2. Discarding all after confirmation
 * empties the tab and takes the tab out of the drawer. The upload helper writes a file into the
 * app's external cache and sends it through the upload dialog's Other applications source.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FailedToUploadFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private Activity main;

    @Before
    public void logIn() {
        main = host.logIn(server);
    }

    @Test
    public void failedUploadsAreRetriedAndDiscarded() throws IOException {
        // All uploads go to Archive, where the server refuses them, as the failed retries below
        // show.
        host.tapRow(decor(), "Archive");
        for (String name : new String[] {"A", "B", "C"}) {
            upload(name);
        }
        assertEquals("3", openFailedUploads());
        String shown = Host.text(list());
        // Each row's text lists the name, the status and the destination path on separate lines.
        assertTrue(shown, shown.contains("A\nFailed to upload\nLocal server\\Archive"));
        assertTrue(shown, shown.contains("B\n") && shown.contains("C\n"));

        // The server refuses again: each retry is another failure, and the rows stay.
        int toasts = ShadowToast.shownToastCount();
        Host.row(Host.find(list(), "A")).findViewById(R.id.retry_btn).performClick();
        host.settle();
        // A single retry adds exactly one toast, naming the upload that failed.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Upload of A failed.", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.retry_failed_downloads);
        host.settle();
        // Retry all shows one toast per failed upload, so the one from A plus three more gives
        // toasts + 4.
        assertEquals(toasts + 4, ShadowToast.shownToastCount());
        // The list text is unchanged after the retries, so no row was added, dropped or reworded.
        assertEquals(shown, Host.text(list()));

        Host.row(Host.find(list(), "B")).findViewById(R.id.cancel_btn).performClick();
        host.settle();
        // Cancelling a row removes that upload, so the counter read next falls from 3 to 2.
        assertEquals(null, Host.find(list(), "B"));
        assertEquals("2", openFailedUploads());

        shadowOf(main).clickMenuItem(R.id.discard_all_failed_downloads);
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();
        assertEquals(null, Host.find(list(), "Failed to upload"));
        shadowOf(main).clickMenuItem(android.R.id.home);
        host.after(1000);
        // With nothing failed, the drawer no longer lists the Failed to upload row at all, so its
        // title is not found.
        assertEquals(null, Host.find(main.findViewById(R.id.drawer_menu), "Failed to upload"));
    }

    /** Opens the drawer, reads the failed uploads' counter and opens their tab. */
    private String openFailedUploads() {
        shadowOf(main).clickMenuItem(android.R.id.home);
        host.after(1000);
        View drawer = main.findViewById(R.id.drawer_menu);
        // The counter is read from the drawer row before that row is tapped, because the tap opens
        // the tab.
        String counter = ((TextView) Host.row(Host.find(drawer, "Failed to upload")).findViewById(R.id.counter)).getText().toString();
        host.tapRow(drawer, "Failed to upload");
        host.after(1000);
        return counter;
    }

    private View list() {
        return main.findViewById(R.id.main_content);
    }

    private void upload(String name) throws IOException {
        // Files sit under the external cache in other-app, and the app reaches them only through
        // the file URI passed back below.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "other-app");
        dir.mkdirs();
        File file = new File(dir, name + ".txt");
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        shadowOf(main).clickMenuItem(R.id.upload);
        host.settle();
        host.tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Other applications");
        // The app's request to another app is answered with OK and the file's URI, as a file
        // picker would answer it.
        host.answer(host.takeOthers(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) ((View) Host.find(form, "Name").getParent()).findViewById(R.id.text)).setText(name);
        // The Name field is set to the bare name, so the rows read A, B and C without .txt.
        form.findViewById(R.id.btn_positive).performClick();
        host.settle();
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }
}
