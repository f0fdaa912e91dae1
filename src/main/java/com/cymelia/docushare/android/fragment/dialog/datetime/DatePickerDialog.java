/*
 * A date picker shown as an AlertDialog. The constructor inflates the app's shared dialog frame,
 * places the DatePicker layout in its content area and wires the frame's two buttons. The set
 * button goes through tryNotifyDateSet, and every way of backing out goes through cancel. Both
 * read and then clear the single listener field, which is what limits the listener to one
 * notification. getCurrentDate reads the picker at any time, whatever the listener state.
 */
package com.cymelia.docushare.android.fragment.dialog.datetime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

import java.util.GregorianCalendar;

/**
 * An AlertDialog built from the app's own frame layout around a DatePicker, the date twin of
 * TimePickerDialog. The listener hears at most one of onDateSet or onCancel, because whichever
 * comes first clears it.
 */
public class DatePickerDialog extends AlertDialog
{
    /**
     * Assigned once in the constructor. It is the picker inside the inflated frame, read both for
     * the callback and by getCurrentDate.
     */
    private final DatePicker mDatePicker;
    /**
     * Non-null only until the first notification, and null from the start if no listener was
     * given.
     */
    private DatePickerDialogListener mCallback;
    /**
     * The title view of the shared frame, which setTitle writes to.
     */
    private TextView titleView;

    /**
     * The callback interface used to indicate the user is done filling in
     * the date (they clicked on the 'Set' button).
     */
    public interface DatePickerDialogListener
    {
        /**
         * @param view The view associated with this listener.
         * @param year The year that was set.
         * @param monthOfYear The month that was set (0-11), as in Calendar.
         * @param dayOfMonth The day of the month that was set.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);

        void onCancel();
    }

    /**
     * @param context Parent; must be an Activity.
     * @param callBack How parent is notified.
     * @param year The initial year.
     * @param monthOfYear The initial month (0-11).
     * @param dayOfMonth The initial day of the month.
     * @param preferCalendarView Whether the picker shows a calendar instead of spinners.
     */
    @SuppressLint("InflateParams")
    public DatePickerDialog(Context context,
                            DatePickerDialogListener callBack,
                            int year, int monthOfYear, int dayOfMonth,
                            boolean preferCalendarView)
    {
        // Theme 0 lets AlertDialog use its default theme.
        super(context, 0 /* theme */);
        // The listener may be null; then neither button notifies anyone, but both still close the
        // dialog.
        mCallback = callBack;

        LayoutInflater dateInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because setView attaches the frame later, which is why the
        // InflateParams lint warning is suppressed.
        View dialog = dateInflater.inflate(R.layout.dialog, null);

        titleView = (TextView) dialog.findViewById(R.id.title);
        // The context is cast to Activity, so this dialog must be built with an Activity context;
        // any other context throws ClassCastException.
        titleView.setTypeface(DocuShareApp.get((Activity)context).typefaceRobotoThin);
        titleView.setText(R.string.date_picker_dialog_title);

        // The negative button is made visible here, and its label is left as the frame layout
        // defines it.
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_negative);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new ClickListener()
        {
            @Override
            protected void click(View v)
            {
                // Back press and touch outside also go through cancel(), so every way of backing
                // out reports onCancel.
                cancel();
            }
        });

        Button setDateBtn = (Button) dialog.findViewById(R.id.btn_positive);
        setDateBtn.setText(R.string.date_time_set);
        setDateBtn.setOnClickListener(new ClickListener()
        {
            @Override
            protected void click(View v)
            {
                tryNotifyDateSet();
            }
        });

        // The picker layout must be inflated into the frame before date_picker can be found below.
        dateInflater.inflate(R.layout.dialog_date_picker, (ViewGroup) dialog.findViewById(R.id.content_wrapper), true);

        // The whole frame, title and buttons included, becomes the dialog's custom view.
        setView(dialog);
        /* The date Picker dialog */
        mDatePicker = (DatePicker) dialog.findViewById(R.id.date_picker);

        // Exactly one of the calendar or the spinners is shown, chosen by preferCalendarView.
        mDatePicker.setCalendarViewShown(preferCalendarView);
        mDatePicker.setSpinnersShown(!preferCalendarView);
        // The null listener means changes in the picker report nothing until the set button is
        // pressed.
        mDatePicker.init(year, monthOfYear, dayOfMonth, null);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // super.setTitle is not called, so the AlertDialog's own title area stays unused.
        titleView.setText(title);
    }

    @Override
    public void cancel()
    {
        if (mCallback != null)
        {
            // onCancel runs before super.cancel(), while the dialog is still showing.
            mCallback.onCancel();
            // Cleared so that a second click or a later cancel cannot notify the listener again.
            mCallback = null;
        }

        // super.cancel() runs even when the listener was already cleared, so the dialog still
        // closes.
        super.cancel();
    }

    private void tryNotifyDateSet()
    {
        if (mCallback != null)
        {
            // Clearing focus commits a value still being typed into the picker before year, month
            // and day are read.
            mDatePicker.clearFocus();
            mCallback.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
            mCallback = null;
        }

        // dismiss is used rather than cancel, so a confirmed date does not also report onCancel.
        // It runs even if the listener was already used.
        dismiss();
    }

    /**
     * Get the current date entered
     *
     * @return a {@link GregorianCalendar} at midnight of the selected day in the default zone
     */
    public GregorianCalendar getCurrentDate()
    {
        // GregorianCalendar takes the same zero-based month the picker returns, with 0 meaning
        // January in both, so no conversion is needed.
        return new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
    }
}
