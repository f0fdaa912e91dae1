/*
 * Checks that two documents picked from another app for upload are both reported as failed, even
 * though a cancellation with a colliding upload id is already stored. The test seeds
 * CancelledNewDocumentUploadDao and opens Archive. It then chooses "Other applications" in the
 * upload dialog and answers the picker with a ClipData of two files. Finally it opens the drawer
 * and reads the "Failed to upload" counter.
 */
package com.cymelia.docushare.android.task;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultipleUploadTaskTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private Activity main;

    @Before
    public void logIn() {
        main = host.logIn(server);
    }

    @Test
    public void newUploadsAreNotHiddenByAnOldCancellationOfTheirId() throws IOException {
        // Upload ids wrap around: one cancelled long ago has the id the next upload gets.
        NewDocumentUpload cancelledLongAgo = new NewDocumentUpload(100000, "file:///gone.txt", "gone.txt", new Bundle(),
                "Collection-4", null, null, -1);
        new CancelledNewDocumentUploadDao(main).put(cancelledLongAgo);

        host.tapRow(main.getWindow().getDecorView(), "Archive");
        shadowOf(main).clickMenuItem(R.id.upload);
        host.settle();
        host.tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Other applications");
        // newRawUri carries the first file and addItem the second, the way a picker returns
        // several selections.
        ClipData picked = ClipData.newRawUri(null, otherAppsFile("one.txt"));
        picked.addItem(new ClipData.Item(otherAppsFile("two.txt")));
        Intent result = new Intent();
        result.setClipData(picked);
        host.answer(host.takeOthers(), Activity.RESULT_OK, result);

        // The server refuses both: both count as failed uploads.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Waits long enough for both uploads to fail before the counter is read.
        host.after(1000);
        View failed = Host.row(Host.find(main.findViewById(R.id.drawer_menu), "Failed to upload"));
        // The count must be 2: if the stored cancellation were matched to an upload with its id,
        // that failure would be missing from the count.
        assertEquals("2", ((TextView) failed.findViewById(R.id.counter)).getText().toString());
    }

    private static Uri otherAppsFile(String name) throws IOException {
        // Each file's content is just its own name; for example one.txt holds the 7 bytes
        // "one.txt".
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }
}
