package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of marks, one a page of a ViewPager, the current page's mark drawn selected. A tap on a
 * mark reports its index to the listener. While disabled the marks are drawn disabled and taps are
 * ignored.
 */
public abstract class AbsViewPagerIndicator extends View {

    public interface Listener {
        void onPageClick(int pageIndex);
    }

    private final Drawable mMark;
    private Listener mListener = null;
    private int mCount = 0;
    private int mCurrent = -1;

    /**
     * @return drawable of a mark, a state list with the selected (current page) and enabled
     * states.
     */
    protected abstract int getMarkDrawableResId();

    public AbsViewPagerIndicator(final Context context) {
        this(context, null);
    }

    public AbsViewPagerIndicator(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsViewPagerIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mMark = context.getResources().getDrawable(getMarkDrawableResId());
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    /**
     * Takes the page count and current page from the pager.
     */
    public void updateParams(final ViewPager pager) {
        final PagerAdapter adapter = pager.getAdapter();
        mCount = (adapter != null) ? adapter.getCount() : 0;
        mCurrent = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    /**
     * Marks are as wide as the drawable, with half a mark between them.
     */
    private int getMarkStep() {
        return mMark.getIntrinsicWidth() * 3 / 2;
    }

    private int getMarksWidth() {
        return (mCount > 0) ? (mCount * getMarkStep() - getMarkStep() + mMark.getIntrinsicWidth()) : 0;
    }

    private int getMarksLeft() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getMarksWidth()) / 2;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = getPaddingLeft() + getMarksWidth() + getPaddingRight();
        final int height = getPaddingTop() + mMark.getIntrinsicHeight() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int left = getMarksLeft();
        final int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mMark.getIntrinsicHeight()) / 2;
        for (int i = 0; i < mCount; i++) {
            // A 0 ends a drawable state set, so the states present come first.
            final int[] state = new int[2];
            int n = 0;
            if (i == mCurrent) state[n++] = android.R.attr.state_selected;
            if (isEnabled()) state[n++] = android.R.attr.state_enabled;
            mMark.setState(state);
            final int x = left + i * getMarkStep();
            mMark.setBounds(x, top, x + mMark.getIntrinsicWidth(), top + mMark.getIntrinsicHeight());
            mMark.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled() || mCount == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
            // The mark nearest to the touch; a touch before the first or after the last mark gives
            // an index outside [0, count), which the listener ignores.
            final float x = event.getX() - getMarksLeft() + (getMarkStep() - mMark.getIntrinsicWidth()) / 2f;
            mListener.onPageClick((int) Math.floor(x / getMarkStep()));
        }
        return true;
    }
}
