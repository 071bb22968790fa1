/*
 * Read-only counterpart of NineDigitsEditText: any text set on it, from code or from the layout,
 * passes through NumberFormatUtils.formatDigits before display, but no filter limits the digit
 * count.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvovia.voipclient.common.utils.NumberFormatUtils;

/**
 * Text view with nine digits.
 */
public class NineDigitsTextView extends TextView {

    public NineDigitsTextView(Context context) {
        super(context);
        init();
    }

    public NineDigitsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NineDigitsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * Overriding this two-argument form also covers setText(CharSequence), which delegates to it.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(NumberFormatUtils.formatDigits(text), type);
    }
}
