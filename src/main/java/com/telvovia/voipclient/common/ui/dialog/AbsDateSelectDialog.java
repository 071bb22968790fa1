/*
 * Base for date-only picker dialogs: subclasses supply the layout, view ids, texts, picker mode
 * and button handlers, and onCreate wires them together. The date picker holds the only state.
 * setCalendar pushes a date into it, while getSelectedCalendar and getSelectedDateTime read it
 * back as midnight of the chosen day. All three use the picker found in onCreate, so they must not
 * be called before the dialog is created.
 */
package com.telvovia.voipclient.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvovia.voipclient.common.ui.view.AbsDatePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * AbsDateSelectDialog implements date selection dialog
 */
public abstract class AbsDateSelectDialog extends AbsAlertDialog{

    private AbsDatePicker mDatePicker  = null;

    /**
     * Each id must name a view in this layout of the cast type: TextView for title and side
     * buttons, AbsDatePicker for the picker, any View for the now button; otherwise onCreate fails
     * on the cast or a null view.
     */
    protected abstract int getLayoutResId();
    protected abstract int getTitleTextViewResId();
    protected abstract int getDatePickerViewResId();
    protected abstract int getLeftButtonViewResId();
    protected abstract int getRightButtonViewResId();
    protected abstract int getNowButtonViewResId();
    /**
     * Passed to the picker's setMode before the initial date is set.
     */
    protected abstract int getDatePickerMode();

    protected abstract String getTitleText();
    protected abstract String getLeftButtonText();
    protected abstract String getRightButtonText();
    protected abstract void onLeftButtonClick();
    protected abstract void onRightButtonClick();

    /**
     * Constructor of <code>AbsDateSelectDialog</code>.
     *
     * @param context the context
     */
    public AbsDateSelectDialog(final Context context) {
        super(context);
    }

    /**
     * Constructor of <code>AbsDateSelectDialog</code>.
     * Uses the given theme and context.
     *
     * @param context the context
     * @param theme the theme
     */
    protected AbsDateSelectDialog(
            final Context context,
            final int theme) {
        super(context, theme);
    }

    /**
     * Constructor of <code>AbsDateSelectDialog</code>.
     *
     * @param context the context
     * @param cancelable is it cancelable
     * @param cancelListener the callback
     */
    protected AbsDateSelectDialog(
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
        final TextView leftButtonTextView = (TextView) findViewById(getLeftButtonViewResId());
        final TextView rightButtonTextView = (TextView) findViewById(getRightButtonViewResId());
        final View buttonNow = findViewById(getNowButtonViewResId());

        titleTextView.setText(getTitleText());
        leftButtonTextView.setText(getLeftButtonText());
        rightButtonTextView.setText(getRightButtonText());

        // The handler runs before dismiss, so it can still read the picker through
        // getSelectedCalendar.
        leftButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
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
                // Cloning keeps the picker's time zone and other calendar settings and replaces
                // only the instant with now, instead of building a calendar in the default zone.
                Calendar calendar = (Calendar) mDatePicker.getCalendar().clone();
                calendar.setTimeInMillis(System.currentTimeMillis());
                setCalendar(calendar);
            }
        });

        mDatePicker.setMode(getDatePickerMode());

        // Starts on the current date in the default time zone and locale.
        setCalendar(Calendar.getInstance());
    }

    /**
     * Assigns new calendar
     * @param calendar new calendar with correct date/time
     */
    public void setCalendar(final Calendar calendar){
        mDatePicker.setCalendar(calendar);
    }

    /**
     * Returns current selected calendar
     * @return selected calendar
     */
    protected Calendar getSelectedCalendar(){
        // The clone inherits the picker's zone; hour, minute, second and millisecond are then
        // forced to zero, so the result is the start of the chosen day whatever time the picker's
        // calendar held.
        final Calendar calendar = (Calendar) mDatePicker.getCalendar().clone();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), 0, 0);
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
        // Formatting in the calendar's own zone keeps the text on the picked day; the device
        // default zone could shift it across midnight.
        format.setTimeZone(calendar.getTimeZone());

        return format.format(getSelectedCalendar().getTime());
    }
}
