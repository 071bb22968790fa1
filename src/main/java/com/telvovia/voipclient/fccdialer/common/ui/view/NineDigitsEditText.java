/*
 * Numeric edit field that accepts at most nine digits plus the NumberFormatUtils delimiter. An
 * input filter drops any other character and cuts input off at nine digits. Text set from code
 * passes through formatDigits, and the text is reformatted when the field loses focus.
 * extractDigits returns only the digits of the current text.
 */
package com.telvovia.voipclient.fccdialer.common.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import com.telvovia.voipclient.common.utils.NumberFormatUtils;

/**
 * Edit text with nine digits.
 */
public class NineDigitsEditText extends EditText {

    /**
     * One reusable builder per thread for the filter, emptied at the start of each call.
     */
    private final static ThreadLocal<StringBuilder> STRING_BUILDER = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    public NineDigitsEditText(Context context) {
        super(context);
        init();
    }

    public NineDigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NineDigitsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{mInputFilter});
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(NumberFormatUtils.formatDigits(text), type);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            super.setText(NumberFormatUtils.formatDigits(getText()));
        }
    }

    public String extractDigits() {
        return NumberFormatUtils.extractDigits(getText());
    }

    private final InputFilter mInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end,
                final Spanned dest, final int dstart, final int dend) {

            final StringBuilder builder = STRING_BUILDER.get();
            builder.delete(0, builder.length());

            // Counts the digits that stay in dest outside the range being replaced, [dstart,
            // dend). For example, with dest "12345678" and "345" pasted at the end, eight digits
            // remain, so only "3" is kept.
            int digitsCount = 0;

            // Count digits in "dest"

            for (int i = 0; i < dest.length(); ++i) {
                if (i < dstart || i >= dend) {
                    if (Character.isDigit(dest.charAt(i))) {
                        ++digitsCount;
                    }
                }
            }

            // Read text

            for (int i = start; i < end; ++i) {
                // Stops at nine digits, so any delimiter after the limit is dropped as well.
                if (digitsCount >= 9) {
                    break;
                }
                final char ch = source.charAt(i);
                if (Character.isDigit(ch)) {
                    ++digitsCount;
                    builder.append(ch);
                } else if (ch == NumberFormatUtils.DELIMITER_CHAR) {
                    builder.append(ch);
                }
            }

            return builder.toString();
        }
    };
}
