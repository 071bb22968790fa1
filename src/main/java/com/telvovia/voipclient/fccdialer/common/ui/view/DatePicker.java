/*
 * Supplies AbsDatePicker with this module's item layout, item text view id and background drawable
 * through three overrides; the constructors only pass their arguments through.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.telvovia.voipclient.common.ui.view.AbsDatePicker;
import com.telvovia.voipclient.fccdialer.common.R;

/**
 * Extension of the date picker.
 */
public class DatePicker extends AbsDatePicker {

    /**
     * XML inflation uses the (Context, AttributeSet) constructor below; this one is for creating
     * the view in code.
     */
    public DatePicker(final Context context) {
        super(context);
    }

    public DatePicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These overrides only give AbsDatePicker this module's resources, the same as TimePicker's.
     */
    @Override
    protected int getItemResId() {
        return R.layout.fcc_date_time_picker_item;
    }

    @Override
    protected int getItemTextViewResId() {
        return R.id.text;
    }

    @Override
    protected int getBackgroundDrawableResId() {
        return R.drawable.fcc_date_time_picker_bg;
    }
}
