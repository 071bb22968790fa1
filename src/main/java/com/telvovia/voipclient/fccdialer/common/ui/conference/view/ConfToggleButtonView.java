/*
 * Draws a two-half on/off switch from two inflated labels and flips its state on each tap. Both
 * labels are always measured and laid out side by side, and only their visibility follows mIsOn,
 * so the switch keeps its size when toggled. State changes go through setIsOn, which ignores
 * repeats and can report to the single registered Listener.
 */
package com.telvovia.voipclient.fccdialer.common.ui.conference.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvovia.voipclient.fccdialer.common.R;

public class ConfToggleButtonView extends ViewGroup {
    /**
     * Receives the new state after each real change, including taps; it is not called when
     * setIsOn(..., false) is used or when the value is unchanged.
     */
    public static interface Listener {
        public void onToggle(ConfToggleButtonView toggleButton, boolean isOn);
    }

    private TextView mOnText = null;
    private TextView mOffText = null;
    private boolean mIsOn = false;
    private Listener mListener = null;

    public ConfToggleButtonView(final Context context) {
        super(context);
        init();
    }

    public ConfToggleButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfToggleButtonView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.toggle_button_bg);

        mOnText = createTextView(R.string.toggle_on, R.drawable.toggle_button_on_bg);
        mOffText = createTextView(R.string.toggle_off, R.drawable.toggle_button_off_bg);

        this.addView(mOnText);
        this.addView(mOffText);

        mOnText.setSelected(true);

        // Taps go through setIsOn(boolean), so they always notify the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsOn(!mIsOn);
            }
        });

        // Applies the initial off state, hiding the on label.
        update();
    }

    /**
     * Inflated with no parent, so layout params from the item layout are not applied; this view
     * positions the label itself in onLayout.
     */
    private TextView createTextView(final int textId, final int backgroundId) {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final TextView textView = (TextView) inflater.inflate(R.layout.conf_toggle_button_text, null);

        // Padding is saved first because setting a background whose drawable has padding replaces
        // the view's padding. Taking the larger value on each side keeps the layout's padding
        // unless the drawable's is bigger.
        final int left = textView.getPaddingLeft();
        final int top = textView.getPaddingTop();
        final int right = textView.getPaddingRight();
        final int bottom = textView.getPaddingBottom();

        textView.setBackgroundResource(backgroundId);

        textView.setPadding(
                Math.max(left, textView.getPaddingLeft()),
                Math.max(top, textView.getPaddingTop()),
                Math.max(right, textView.getPaddingRight()),
                Math.max(bottom, textView.getPaddingBottom()));

        textView.setText(textId);

        return textView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With an exact width each label gets exactly half; otherwise each one is measured against
        // the whole spec.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            mOnText.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.EXACTLY), heightMeasureSpec);
            mOffText.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            mOnText.measure(widthMeasureSpec, heightMeasureSpec);
            mOffText.measure(widthMeasureSpec, heightMeasureSpec);
        }

        final int onTextWidth = mOnText.getMeasuredWidth();
        final int offTextWidth = mOffText.getMeasuredWidth();
        final int onTextHeight = mOnText.getMeasuredHeight();
        final int offTextHeight = mOffText.getMeasuredHeight();

        // Width is twice the wider label, so labels of 60 and 80 give 160. With an exact width of
        // 201 each half is measured at 100, so 200 is reported.
        setMeasuredDimension(Math.max(onTextWidth, offTextWidth) * 2, Math.max(onTextHeight, offTextHeight));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width =  right - left;
        final int height = bottom - top;

        // Splits the bounds at the midpoint: for a width of 200 the on label covers 0 to 100 and
        // the off label 100 to 200.
        mOnText.layout(0, 0, width / 2, height);
        mOffText.layout(width / 2, 0, width, height);
    }

    private void update() {
        // INVISIBLE rather than GONE keeps the hidden label's half reserved.
        mOnText.setVisibility(mIsOn ? View.VISIBLE : View.INVISIBLE);
        mOffText.setVisibility(mIsOn ? View.INVISIBLE : View.VISIBLE);
    }

    public void setIsOn(boolean isOn) {
        setIsOn(isOn, true);
    }

    /**
     * Does nothing when the value is unchanged; pass notifyListener false to set the state from
     * code without a callback.
     */
    public void setIsOn(boolean isOn, boolean notifyListener) {
        if (mIsOn != isOn) {
            mIsOn = isOn;
            update();

            if (notifyListener && null != mListener) {
                mListener.onToggle(this, mIsOn);
            }
        }
    }

    public boolean isOn() {
        return mIsOn;
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }
}
