/*
 * Base for dialogs that pick both a date and a time: subclasses supply the layout, view ids,
 * texts, date picker mode and button handlers, and onCreate binds them. A date picker and a time
 * picker hold the selection. setCalendar gives both the same rounded calendar, and
 * getSelectedCalendar merges the date from one with the hour and minute from the other. These
 * methods use pickers found in onCreate, so they must not be called before the dialog is created.
 */
package com.telvovia.voipclient.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvovia.voipclient.common.ui.view.AbsDatePicker;
import com.telvovia.voipclient.common.ui.view.AbsTimePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * AbsDateTimeSelectDialog implements date/time selection dialog
 */
public abstract class AbsDateTimeSelectDialog extends AbsAlertDialog{

    private AbsDatePicker mDatePicker  = null;
    private AbsTimePicker mTimePicker  = null;

    protected abstract int getLayoutResId();
    protected abstract int getTitleTextViewResId();
    protected abstract int getDatePickerViewResId();
    /**
     * Must resolve in the layout to an AbsTimePicker, as the other ids must to their cast types; a
     * missing or mistyped view makes onCreate fail.
     */
    protected abstract int getTimePickerViewResId();
    protected abstract int getLeftButtonViewResId();
    protected abstract int getRightButtonViewResId();
    protected abstract int getNowButtonViewResId();
    protected abstract int getDatePickerMode();

    protected abstract String getTitleText();
    protected abstract String getLeftButtonText();
    protected abstract String getRightButtonText();
    protected abstract void onLeftButtonClick();
    protected abstract void onRightButtonClick();

    /**
     * Constructor of <code>AbsDateTimeSelectDialog</code>.
     *
     * @param context the context
     */
    public AbsDateTimeSelectDialog(final Context context) {
        super(context);
    }

    /**
     * Constructor of <code>AbsDateTimeSelectDialog</code>.
     * Uses the given theme and context.
     *
     * @param context the context
     * @param theme the theme
     */
    protected AbsDateTimeSelectDialog(
            final Context context,
            final int theme) {
        super(context, theme);
    }

    /**
     * Constructor of <code>AbsDateTimeSelectDialog</code>.
     *
     * @param context the context
     * @param cancelable is it cancelable
     * @param cancelListener the callback
     */
    protected AbsDateTimeSelectDialog(
            final Context context,
            final boolean cancelable,
            final DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(getLayoutResId(), null);
        setContentView(view);

        // Initialize layout
        final TextView titleTextView = (TextView) findViewById(getTitleTextViewResId());
        mDatePicker = (AbsDatePicker) findViewById(getDatePickerViewResId());
        mTimePicker = (AbsTimePicker) findViewById(getTimePickerViewResId());
        final TextView leftButtonTextView = (TextView) findViewById(getLeftButtonViewResId());
        final TextView rightButtonTextView = (TextView) findViewById(getRightButtonViewResId());
        final View buttonNow = findViewById(getNowButtonViewResId());

        titleTextView.setText(getTitleText());
        leftButtonTextView.setText(getLeftButtonText());
        rightButtonTextView.setText(getRightButtonText());

        leftButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The handler runs before dismiss, while the pickers still hold the selection it
                // may read.
                onLeftButtonClick();
                dismiss();
            }
        });
        rightButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onRightButtonClick();
                dismiss();
            }
        });
        buttonNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Now goes through setCalendar like any other value, so the current time is also
                // rounded up to a five-minute step, in the picker's time zone.
                Calendar calendar = (Calendar) mDatePicker.getCalendar().clone();
                calendar.setTimeInMillis(System.currentTimeMillis());
                setCalendar(calendar);
            }
        });

        mDatePicker.setMode(getDatePickerMode());

        // The initial value is the current moment, rounded by setCalendar.
        setCalendar(Calendar.getInstance());
    }

    /**
     * Assigns new calendar, rounding minutes up to a multiple of 5
     * @param calendar new calendar with correct date/time
     */
    public void setCalendar(final Calendar calendar){
        // Working on a clone leaves the caller's calendar unchanged.
        final Calendar update = (Calendar) calendar.clone();
        final int mod = update.get(Calendar.MINUTE) % 5;
        if (mod != 0){
            // Rounds up, never down: at 10:07 mod is 2 and 3 is added to reach 10:10; at 10:58
            // adding 2 carries into the hour for 11:00, and at 23:57 the carry moves the date too.
            update.add(Calendar.MINUTE, (5 - mod));
        }

        // Cleared after rounding, so 10:05:30 becomes 10:05:00, not 10:10.
        update.set(Calendar.SECOND, 0);
        update.set(Calendar.MILLISECOND, 0);

        // Both pickers get the same instance, so the shown date and time agree.
        mDatePicker.setCalendar(update);
        mTimePicker.setCalendar(update);
    }

    /**
     * Returns current selected calendar
     * @return selected calendar
     */
    protected Calendar getSelectedCalendar(){
        final Calendar calendar = (Calendar) mDatePicker.getCalendar().clone();
        // Five-argument Calendar.set stores the hour as hour of day; seconds and milliseconds are
        // then zeroed so equal picks give equal calendars.
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getHour(), mTimePicker.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Returns current selected calendar formatted with the default date/time format
     * @return date time converted into string
     */
    protected String getSelectedDateTime(){
        final Calendar calendar = getSelectedCalendar();
        final DateFormat format = DateFormat.getDateTimeInstance();
        // Using the calendar's zone keeps the text equal to the picked date and time rather than
        // converting it to the device zone.
        format.setTimeZone(calendar.getTimeZone());

        return format.format(getSelectedCalendar().getTime());
    }
}
