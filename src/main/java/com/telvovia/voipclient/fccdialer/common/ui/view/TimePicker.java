/*
 * Adapts AbsTimePicker to this app by returning the resource IDs it asks for: the item layout, the
 * text view inside it, the style of the colon label and the background drawable.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.telvovia.voipclient.common.ui.view.AbsTimePicker;
import com.telvovia.voipclient.fccdialer.common.R;

/**
 * Extension of the time picker.
 */
public class TimePicker extends AbsTimePicker {

    public TimePicker(final Context context) {
        super(context);
    }

    public TimePicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getItemResId() {
        return R.layout.fcc_date_time_picker_item;
    }

    /**
     * ID of the text view inside the layout returned by getItemResId.
     */
    @Override
    protected int getItemTextViewResId() {
        return R.id.text;
    }

    @Override
    protected int getColonTextViewStyleResId() {
        return R.style.textFCCFormLabel;
    }

    @Override
    protected int getBackgroundDrawableResId() {
        return R.drawable.fcc_date_time_picker_bg;
    }
}
