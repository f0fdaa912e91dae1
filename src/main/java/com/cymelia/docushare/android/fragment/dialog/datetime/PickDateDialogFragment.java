package com.cymelia.docushare.android.fragment.dialog.datetime;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.DatePicker;

import com.cymelia.docushare.android.helpers.Fragments;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Wraps this package's DatePickerDialog and reports the result to the parent fragment. Each result
 * carries the property id, so one parent can drive several date fields.
 */
public class PickDateDialogFragment extends DialogFragment
{
    public static final String TAG = PickDateDialogFragment.class.getSimpleName();

    private static final String KEY_TITLE = "title";
    private static final String KEY_INITIAL_VALUE = "initial_value";
    private static final String KEY_PROPERTY_ID = "property_id";

    private PickDateDialogFragmentListener listener;

    private DatePickerDialog.DatePickerDialogListener datePickerDialogListener = new DatePickerDialog.DatePickerDialogListener()
    {
        @Override
        public void onDateSet(DatePicker picker, int year, int month, int day)
        {
            // Results arriving after onDetach are dropped, because the listener is null by then.
            if (listener != null)
            {
                // This is midnight of the picked day in the default time zone. The month is
                // zero-based as in Calendar, so 0 is January.
                GregorianCalendar calendar = new GregorianCalendar(year, month, day);
                listener.onDateSet(calendar, getArguments().getString(KEY_PROPERTY_ID));
            }
        }

        @Override
        public void onCancel()
        {
            if (listener != null)
            {
                listener.onDateSetCancel(getArguments().getString(KEY_PROPERTY_ID));
            }
        }
    };

    /**
     * Show a dialog that let the user select a date
     *
     * @param title the title of the dialog to display
     * @param initialValue the initial value to be set when opening the dialog
     * @param propertyId the propertyId to keep track which property we are updating
     *
     * @return DialogFragment
     */
    public static PickDateDialogFragment create(String title, GregorianCalendar initialValue, String propertyId)
    {
        Bundle extras = new Bundle();
        extras.putString(KEY_TITLE, title);
        // The initial value may be null. onCreateDialog then starts from the current date.
        extras.putSerializable(KEY_INITIAL_VALUE, initialValue);
        extras.putString(KEY_PROPERTY_ID, propertyId);
        PickDateDialogFragment picker = new PickDateDialogFragment();
        Fragments.setArguments(picker, extras);
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Get extras
        Bundle extras = getArguments();
        String title = extras.getString(KEY_TITLE);
        GregorianCalendar initialValue = (GregorianCalendar)extras.getSerializable(KEY_INITIAL_VALUE);
        if (initialValue == null) {
            initialValue = new GregorianCalendar();
        }
        else {
            // Cloned before changing its zone, so the calendar stored in the arguments is not
            // modified.
            initialValue = (GregorianCalendar)initialValue.clone();
            // Fields are read in the device zone. The picker therefore shows the local day of that
            // instant, which can differ from the day in the zone it was created in.
            initialValue.setTimeZone(TimeZone.getDefault());
        }
        int year = initialValue.get(Calendar.YEAR);
        int month = initialValue.get(Calendar.MONTH);
        int day = initialValue.get(Calendar.DAY_OF_MONTH);

        // Create dialog
        setCancelable(true);
        // Large and extra-large screens ask the picker to prefer the calendar view.
        boolean preferCalendar = getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                                                       	   datePickerDialogListener,
                                                       	   year, month, day,
                                                       	   preferCalendar);
        if (title != null) dialog.setTitle(title);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        // This makes sure that the parent fragment has implemented the callback interface.
        // If not, it throws an exception
        Fragment parent = getParentFragment();
        // The listener comes from the parent fragment, not the activity. Without a parent, the
        // cast of null succeeds and the listener stays null, so results are silently skipped.
        try {
            listener = (PickDateDialogFragmentListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent fragment " + parent.getClass() + " must implement " + PickDateDialogFragmentListener.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        DatePickerDialog dialog = (DatePickerDialog) getDialog();
        if (dialog != null) {
            // The current pick is stored in the arguments rather than in outState. The recreated
            // dialog then reopens on what the user had chosen, not on the original value.
            getArguments().putSerializable(KEY_INITIAL_VALUE, dialog.getCurrentDate());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The listener is cleared on detach, so late picker callbacks cannot reach a parent that is
     * gone.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        // Removing our listener
        listener = null;
    }

    @Override
    public void onDestroyView()
    {
        // Clear the dismiss message so the dialog is not dismissed along with the view
        if (getDialog() != null)
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Interface to be implemented by the parent fragment to be notified when the date is set
     */
    public interface PickDateDialogFragmentListener
    {
        /**
         * Callback when the {@link DatePickerDialog} is cancelled by the user
         *
         * @param property the property id which was set
         */
        void onDateSetCancel(String property);

        /**
         * Callback when the {@link DatePickerDialog} is closed by the user and the new date is set
         *
         * @param date the selected date
         * @param property the property id that was set
        */
        void onDateSet(GregorianCalendar date, String property);
    }
}
