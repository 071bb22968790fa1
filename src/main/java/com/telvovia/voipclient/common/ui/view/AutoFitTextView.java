/*
 * Shrinks its text size one pixel at a time until the text fits on one line within the content
 * width. Each fit runs in onLayout, starting from the size the view had when constructed, so
 * shorter text can grow back. A text change requests layout so the fit is redone.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

    private static final float MIN_SIZE_STEP = 1;
    private static final float MIN_TEXT_SIZE = 8;
    /**
     * Size in pixels captured at construction; every fit starts here, not from the current,
     * possibly shrunk size.
     */
    private float mInitialTextSize = 0;

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInitialTextSize = getTextSize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        mInitialTextSize = getTextSize();
    }

    public AutoFitTextView(Context context) {
        this(context, null);
        mInitialTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Width and height exclude padding and compound drawables. Resizing runs before
        // super.onLayout, so the new size is in place for this pass.
        final int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        final int height = bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop();
        resizeText(width, height);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Leads to onLayout, which refits the new text.
        requestLayout();
    }

    /**
     * Resize the text size with specified width and height
     */
    public void resizeText(int width, int height) {
        final CharSequence text = getText();
        // Empty text or a zero-sized area leaves the current size unchanged.
        if (TextUtils.isEmpty(text) || (width < 1) || (height < 1)) {
            return;
        }
        // Measuring on a copy keeps trial sizes off the view's own paint.
        final TextPaint textPaint = new TextPaint(getPaint());
        float targetTextSize = mInitialTextSize;
        float textWidth = getTextWidth(text, textPaint, targetTextSize);
        // Starting at 20px, if the text first fits at 16px the loop tries 19, 18, 17 and stops at
        // 16. If it never fits, shrinking stops once the size is no longer above 8.
        while (textWidth > width && targetTextSize > MIN_TEXT_SIZE) {
            targetTextSize = targetTextSize - MIN_SIZE_STEP;
            textWidth = getTextWidth(text, textPaint, targetTextSize);
        }
        // Size is set and layout requested only on a change, so the layout this triggers finds the
        // size already correct and requests no further layout.
        if (targetTextSize != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
            requestLayout();
        }
    }

    private float getTextWidth(final CharSequence text, final TextPaint textPaint, final float textSize) {
        float textWidth = 0;
        if (!TextUtils.isEmpty(text)) {
            textPaint.setTextSize(textSize);
            textWidth = textPaint.measureText(text, 0, text.length());
        }
        return textWidth;
    }
}
