package com.cymelia.docushare.android.fragment.dialog.datetime;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import com.cymelia.docushare.android.helpers.Fragments;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Wraps TimePickerDialog and reports the picked time to the parent fragment. The property id is
 * attached to every result.
 */
public class PickTimeDialogFragment extends DialogFragment
{
    public static final String TAG = PickTimeDialogFragment.class.getSimpleName();

    private static final String KEY_TITLE = "title";
    private static final String KEY_INITIAL_VALUE = "initial_value";
    private static final String KEY_PROPERTY_ID = "property_id";

    private PickTimeDialogFragmentListener listener;

    private TimePickerDialog.TimePickerDialogListener timePickerListener = new TimePickerDialog.TimePickerDialogListener()
    {
        @Override
        public void onTimeSet(TimePicker picker, int hour, int minute)
        {
            // Results arriving after onDetach are dropped, because the listener is null by then.
            if (listener != null)
            {
                // The date part is today in the default zone; only hour and minute come from the
                // picker. Seconds and milliseconds are zeroed, so two picks of 14:30 compare
                // equal.
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                listener.onTimeSet(calendar, getArguments().getString(KEY_PROPERTY_ID));
            }
        }

        @Override
        public void onCancel()
        {
            if (listener != null)
            {
                listener.onTimeSetCancel(getArguments().getString(KEY_PROPERTY_ID));
            }
        }
    };

    /**
     * Show a dialog that let the user select a time
     *
     * @param title the title of the dialog to display
     * @param initialValue the initial value to be set when opening the dialog
     * @param propertyId the propertyId to keep track which property we are updating
     *
     * @return new PickTimeDialogFragment
     */
    public static PickTimeDialogFragment create(String title, GregorianCalendar initialValue, String propertyId)
    {
        Bundle extras = new Bundle();
        extras.putString(KEY_TITLE, title);
        // The initial value may be null. onCreateDialog then starts from the current time.
        extras.putSerializable(KEY_INITIAL_VALUE, initialValue);
        extras.putString(KEY_PROPERTY_ID, propertyId);

        PickTimeDialogFragment picker = new PickTimeDialogFragment();
        Fragments.setArguments(picker, extras);
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Get extras
        Bundle extras = getArguments();
        String title = extras.getString(KEY_TITLE);
        GregorianCalendar initialValue = (GregorianCalendar) extras.getSerializable(KEY_INITIAL_VALUE);
        if (initialValue == null)
        {
            initialValue = new GregorianCalendar();
        }
        else
        {
            // Cloned before changing its zone, so the calendar stored in the arguments is not
            // modified.
            initialValue = (GregorianCalendar)initialValue.clone();
            initialValue.setTimeZone(TimeZone.getDefault());
        }
        // Only hour and minute are used; the date part of the initial value is ignored. The
        // 24-hour mode follows the device setting, not the saved value.
        int hourOfDay = initialValue.get(Calendar.HOUR_OF_DAY);
        int minute = initialValue.get(Calendar.MINUTE);

        // Create dialog
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                                                       timePickerListener,
                                                       hourOfDay, minute,
                                       	               DateFormat.is24HourFormat(getActivity()));
        if (title != null)
        {
            dialog.setTitle(title);
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        TimePickerDialog dialog = (TimePickerDialog) getDialog();
        if (dialog != null) {
            // The current time is stored in the arguments, so a recreated dialog reopens on the
            // user's pick rather than on the original value.
            getArguments().putSerializable(KEY_INITIAL_VALUE, dialog.getCurrentTime());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        // This makes sure that the parent fragment has implemented the callback interface.
        // If not, it throws an exception
        Fragment parent = getParentFragment();
        // Without a parent fragment, the cast of null succeeds and the listener stays null, so
        // results are silently skipped.
        try
        {
            listener = (PickTimeDialogFragmentListener) parent;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Parent fragment " + parent.getClass() + " must implement " + PickTimeDialogFragmentListener.class);
        }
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
     * Interface to be implemented by the parent fragment to be notified when the time is set
     */
    public interface PickTimeDialogFragmentListener
    {
        /**
         * Callback when the {@link TimePickerDialog} is cancelled by the user
         *
         * @param property the property id which was set
         */
        void onTimeSetCancel(String property);

        /**
         * Callback when the {@link TimePickerDialog} is closed by the user and the new time is set
         *
         * @param date the selected time
         * @param property the property id that was set
         */
        void onTimeSet(GregorianCalendar date, String property);
    }
}
