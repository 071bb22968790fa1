/*
 * Date-time picker dialog that reports the chosen moment through a listener when the right (OK)
 * button is pressed. Layout ids and labels come from overrides that the date-time base class uses.
 * Create fixes the picker mode, so one class serves both past-only and future-only selection.
 */
package com.telvovia.voipclient.fccdialer.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.telvovia.voipclient.common.ui.dialog.AbsDateTimeSelectDialog;
import com.telvovia.voipclient.common.ui.view.AbsDatePicker;
import com.telvovia.voipclient.fccdialer.common.R;

import java.util.Calendar;

public class SelectDateTimeDialog extends AbsDateTimeSelectDialog {
    /**
     * MODE_PAST is the default for dialogs built with the public constructor, since only create
     * changes it.
     */
    private int mDatePickerMode = AbsDatePicker.MODE_PAST;
    /**
     * Optional callback. When it is null, OK reports nothing.
     */
    private Listener mListener = null;

    public SelectDateTimeDialog(Context context) {
        super(context);
    }

    protected SelectDateTimeDialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected SelectDateTimeDialog(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Stores the mode and listener before the dialog is shown, so getDatePickerMode returns the
     * caller's choice when the base class asks for it.
     */
    public static SelectDateTimeDialog create(final Context context, final int datePickerMode, final Listener listener) {
        final SelectDateTimeDialog dialog = new SelectDateTimeDialog(context, true, null);
        dialog.mDatePickerMode = datePickerMode;
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fcc_dlg_date_time_select;
    }

    @Override
    protected int getTitleTextViewResId() {
        return R.id.text_title;
    }

    @Override
    protected int getDatePickerViewResId() {
        return R.id.picker_date;
    }

    @Override
    protected int getTimePickerViewResId() {
        return R.id.picker_time;
    }

    @Override
    protected int getLeftButtonViewResId() {
        return R.id.btn_left;
    }

    @Override
    protected int getRightButtonViewResId() {
        return R.id.btn_right;
    }

    @Override
    protected int getNowButtonViewResId() {
        return R.id.btn_calendar;
    }

    @Override
    protected String getTitleText() {
        return this.getContext().getString(R.string.select_date);
    }

    @Override
    protected String getLeftButtonText() {
        return this.getContext().getString(R.string.cancel);
    }

    @Override
    protected String getRightButtonText() {
        return this.getContext().getString(R.string.ok);
    }

    @Override
    protected int getDatePickerMode() {
        return this.mDatePickerMode;
    }

    /**
     * Cancel adds no behaviour here and never notifies the listener.
     */
    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
        if (this.mListener != null) {
            // The selection is read from the base class at click time, so it reflects the picker
            // state as it was when OK was pressed.
            this.mListener.onDateTimeSelected(this.getSelectedCalendar());
        }
    }

    public interface Listener
    {
        void onDateTimeSelected(Calendar date);
    }
}
