/*
 * An AlertDialog that places a TimePicker inside the app's shared dialog frame, with its own title
 * view and Set and Cancel buttons. It reports either the chosen hour and minute or a cancel to a
 * single listener. The constructor inflates the frame, wires both buttons, and inflates the picker
 * layout into the frame's content wrapper. It then calls setView and applies the initial hour,
 * minute and 24-hour mode. The callback is cleared after its first use, so the listener hears at
 * most once, from whichever of Set or Cancel happens first. getCurrentTime and the saved state
 * both read the picker's current values.
 */
package com.cymelia.docushare.android.fragment.dialog.datetime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerDialog extends AlertDialog implements OnTimeChangedListener
{
    private static final String TAG = TimePickerDialog.class.getName();

    /**
     * Bundle keys under which onSaveInstanceState writes the picker's hour, minute and 24-hour
     * flag, and from which onRestoreInstanceState reads them back.
     */
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String IS_24_HOUR = "is24hour";

    private final TimePicker mTimePicker;
    /**
     * Set to null after the first onTimeSet or onCancel, so later button presses or cancels do not
     * notify the listener again.
     */
    private TimePickerDialogListener mCallback;
    private boolean mIs24HourView;
    private TextView titleView;
    private Button setTimeBtn;
    private Button cancelBtn;

    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the 'Set' button).
     */
    public interface TimePickerDialogListener
    {
        /**
         * @param view The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute The minute that was set.
         */
        void onTimeSet(TimePicker view, int hourOfDay, int minute);

        void onCancel();
    }

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    public TimePickerDialog(Context context,
                                 TimePickerDialogListener callBack,
                                 int hourOfDay, int minute,
                                 boolean is24HourView)
    {
        // Delegates with theme 0, so theme resolution is left to AlertDialog's constructor.
        this(context, 0 /* theme */, callBack, hourOfDay, minute, is24HourView);
    }

    @SuppressLint("InflateParams")
    public TimePickerDialog(Context context,
                                 int theme,
                                 TimePickerDialogListener callBack,
                                 int hourOfDay, int minute,
                                 boolean is24HourView)
    {
        super(context, theme);
        mCallback = callBack;
        mIs24HourView = is24HourView;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.dialog, null);

        titleView = (TextView) dialog.findViewById(R.id.title);
        // The context is cast to Activity here, so creating this dialog with any other kind of
        // Context throws ClassCastException.
        titleView.setTypeface(DocuShareApp.get((Activity)context).typefaceRobotoThin);
        // This calls the overridden setTitle, which writes into titleView; titleView must be
        // assigned above or this line would throw NullPointerException.
        setTitle(R.string.time_picker_dialog_title);

        cancelBtn = (Button) dialog.findViewById(R.id.btn_negative);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new ClickListener()
        {
            @Override
            protected void click(View v)
            {
                // The overridden cancel below reports onCancel to the listener before closing the
                // dialog.
                cancel();
            }
        });

        setTimeBtn = (Button) dialog.findViewById(R.id.btn_positive);
        setTimeBtn.setText(R.string.date_time_set);
        setTimeBtn.setOnClickListener(new ClickListener()
        {
            @Override
            protected void click(View v)
            {
                tryNotifyTimeSet();
            }
        });

        // The picker layout is attached into the frame's content wrapper; mTimePicker is then
        // looked up from that same frame.
        inflater.inflate(R.layout.dialog_time_picker, (ViewGroup) dialog.findViewById(R.id.content_wrapper), true);

        setView(dialog);
        /* The time Picker dialog */
        mTimePicker = (TimePicker) dialog.findViewById(R.id.time_picker);

        // These values come straight from the constructor arguments; TimePicker expects the hour
        // in the 0–23 range even when the AM/PM view is shown.
        mTimePicker.setIs24HourView(mIs24HourView);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setOnTimeChangedListener(this);
    }

    /**
     * Both setTitle overrides write into the custom titleView instead of AlertDialog's own title
     * area.
     */
    @Override
    public void setTitle(int titleId)
    {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        titleView.setText(title);
    }

    public void updateTime(int hourOfDay, int minutOfHour)
    {
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minutOfHour);
    }

    @Override
    public void cancel()
    {
        // The listener is told only if it has not already been notified by Set; the dialog is
        // cancelled either way.
        if (mCallback != null)
        {
            mCallback.onCancel();
            mCallback = null;
        }

        super.cancel();
    }

    /**
     * Registered in the constructor, but changes are ignored: values are read only when Set is
     * pressed, the state is saved, or getCurrentTime is called.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
    }

    public TimePicker getTimePicker()
    {
        return mTimePicker;
    }

    private void tryNotifyTimeSet()
    {
        // If Cancel already ran, the listener is skipped, but the dialog still closes below.
        if (mCallback != null)
        {
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            mCallback = null;
        }

        // Called outside the guard, so the Set button always closes the dialog.
        dismiss();
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle state = super.onSaveInstanceState();
        // Saves the picker's live values, so a restore brings back the time the user had reached
        // rather than the constructor's initial time.
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The 24-hour mode is reapplied before the hour and minute are set back on the picker.
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
    }

    /**
     * Get the current time entered
     *
     * @return a {@link GregorianCalendar} which contains the selected time
     */
    public GregorianCalendar getCurrentTime()
    {
        // Starts from the current date and time in the default zone and replaces only the time of
        // day. For example, a picker showing 14:05 yields today's date at 14:05:00.000.
        GregorianCalendar result = new GregorianCalendar();
        result.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
        result.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    private void log(String msg)
    {
        Log.d(TAG, msg);
    }
}
