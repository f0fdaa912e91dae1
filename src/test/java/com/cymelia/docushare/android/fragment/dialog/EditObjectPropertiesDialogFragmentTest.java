/*
 * Opens the edit-properties dialog for a record in Projects and checks its input rules. The
 * @Before step goes from the row's info button to the view-properties dialog and presses its
 * positive button, which opens the edit dialog in the same child fragment manager; form then holds
 * that dialog's window. field() finds a text box by its row label. type() feeds text one key at a
 * time, so each input filter sees every keystroke as a user would produce it.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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

@RunWith(RobolectricTestRunner.class)
public class EditObjectPropertiesDialogFragmentTest {

    @ClassRule
    public static final LocalServer server = new LocalServer();

    private final Host host = new Host();
    private View form;

    /** Logs in, opens the properties of the record in Projects and presses Edit. */
    @Before
    public void openTheForm() {
        Activity main = host.logIn(server);
        View decor = main.getWindow().getDecorView();
        host.tapRow(decor, "Projects");
        Host.row(Host.find(decor, "Budget 2024.xlsx")).findViewById(R.id.info).performClick();
        host.settle();
        // Both property dialogs live in the child fragment manager of the fragment in
        // main_content, not in the activity's manager, so they are looked up there by tag.
        Fragment files = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_content);
        ((DialogFragment) files.getChildFragmentManager().findFragmentByTag("ViewObjectPropertiesDialogFragment"))
                .getDialog().findViewById(R.id.btn_positive).performClick();
        host.settle();
        form = ((DialogFragment) files.getChildFragmentManager().findFragmentByTag("EditObjectPropertiesDialogFragment"))
                .getDialog().getWindow().getDecorView();
        // Shows all properties before any test looks up a field by its label.
        form.findViewById(R.id.btn_show_all_properties).performClick();
    }

    @Test
    public void saveStaysDisabledWhileARequiredFieldIsBlank() {
        View save = form.findViewById(R.id.btn_positive);
        // Save starts enabled because the stored record already fills every required field.
        assertTrue(save.isEnabled());

        field("Reference").getText().clear();
        assertFalse(save.isEnabled());
        type("Reference", "  ");
        assertFalse(save.isEnabled());
        type("Reference", "BUD-2025");
        assertTrue(save.isEnabled());
    }

    @Test
    public void numberFieldsTakeNoValueOutsideTheirRange() {
        // Pages: 1 to 500; Amount: 0 to 100000.
        type("Pages", "501");
        assertEquals("50", field("Pages").getText().toString());
        // Likewise 100001 goes in as far as 10000, because the final 1 would pass the 100000
        // maximum.
        type("Amount", "100001");
        assertEquals("10000", field("Amount").getText().toString());
        // The minus sign alone is refused against a minimum of 0, so only 7 remains.
        type("Amount", "-7");
        assertEquals("7", field("Amount").getText().toString());
        // The decimal point and fraction are kept: Amount accepts a non-whole value inside its
        // range.
        type("Amount", "12.5");
        assertEquals("12.5", field("Amount").getText().toString());
    }

    private EditText field(String label) {
        View view = Host.find(form, label);
        while (!(view instanceof TableRow)) {
            view = (View) view.getParent();
        }
        return (EditText) view.findViewById(R.id.text);
    }

    /** Selects the field's text and types over it, one key at a time. */
    private void type(String label, String text) {
        EditText field = field(label);
        // The first character replaces the old text, so the field is emptied and refilled in one
        // edit. text must not be empty, or substring(0, 1) throws.
        field.getText().replace(0, field.length(), text.substring(0, 1));
        for (int i = 1; i < text.length(); i++) {
            field.getText().append(text.charAt(i));
        }
    }
}
