/*
 * Drives the create-collection dialog through the running app against a local server. Each test
 * starts from the @Before step, which logs in, opens the Pictures collection, picks Create
 * collection from the menu and keeps the dialog's decor view in form. The tests then check the
 * Name field and the Create button on that window. name() searches form from the Name label to its
 * text box, so every helper call depends on that setup having run first.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;

import com.cymelia.docushare.android.Host;
import com.cymelia.docushare.android.LocalServer;
import com.cymelia.docushare.android.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateCollectionDialogFragmentTest {

    /**
     * One local server is started by the class rule and shared by every test in the class.
     */
    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private View form;

    /** Logs in, opens Pictures and chooses Create collection. */
    @Before
    public void openTheForm() {
        Activity main = host.logIn(server);
        View decor = main.getWindow().getDecorView();
        host.tapRow(decor, "Pictures");
        shadowOf(main).clickMenuItem(R.id.create_collection);
        host.settle();
        // settle() runs before the tag lookup so that the fragment transaction begun by the menu
        // click has been applied by then.
        form = ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("CreateCollectionDialogFragment")).getDialog().getWindow().getDecorView();
    }

    @Test
    public void createStaysDisabledWhileTheNameIsBlank() {
        View create = form.findViewById(R.id.btn_positive);
        assertFalse(create.isEnabled());
        // Spaces alone count as blank, so Create stays off. Appending Scans then gives "   Scans",
        // which enables it.
        name().append("   ");
        assertFalse(create.isEnabled());
        name().append("Scans");
        assertTrue(create.isEnabled());
        name().getText().clear();
        assertFalse(create.isEnabled());
    }

    @Test
    public void theNameDropsTheCharactersATitleMayNotHave() {
        // Each character goes in as its own append, as typing would, so the filter judges one key
        // at a time. The slash, colon, quotes and question mark are refused and the space stays,
        // giving Q1Q2 plans.
        for (char c : "Q1/Q2: \"plans\"?".toCharArray()) {
            name().append(String.valueOf(c));
        }
        assertEquals("Q1Q2 plans", name().getText().toString());
        // Pasted text keeps its other characters.
        name().getText().replace(0, name().length(), "a\\b|c<d>e*f#g");
        assertEquals("abcdefg", name().getText().toString());
    }

    /**
     * Climbs from the label's view to its enclosing TableRow and takes the text box inside it. The
     * field is found by the label the user reads, because the text id is shared by every row.
     */
    private EditText name() {
        View view = Host.find(form, "Name");
        while (!(view instanceof TableRow)) {
            view = (View) view.getParent();
        }
        return (EditText) view.findViewById(R.id.text);
    }
}
