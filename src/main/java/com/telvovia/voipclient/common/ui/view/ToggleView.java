/*
 * A two-state switch drawn from bar and handle drawables; the handle can be tapped or dragged
 * between off (0) and on (1). mHandlePosition is the shared float in [0, 1] that onDraw renders.
 * Touch handling sets it while dragging, and a Scroller drives it toward 0 or 1 through a
 * self-reposting runnable started by settleHandle. mIsOn is the logical state: setIsOn changes it,
 * notifies the listener, then settles the handle. Through ScrollableView, enclosing containers can
 * learn whether the handle can still move sideways.
 */
package com.telvovia.voipclient.common.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.telvovia.voipclient.common.R;
import com.telvovia.voipclient.common.utils.CommonUtils;

public class ToggleView extends View implements ScrollableView {

    /**
     * Scroller positions are ints, so handle positions are scaled by this value; for example, 0.35
     * becomes 3500.
     */
    private static final float SCROLLER_RESOLUTION = 10000.0f;

    /**
     * Cubic ease-out: (t - 1)^3 + 1, so t = 0.5 gives 0.875, a fast start that slows toward the
     * end.
     */
    private static final Interpolator INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };

    private Drawable mBarDisabledDrawable = null;
    private Drawable mBarOnDrawable = null;
    private Drawable mBarOffDrawable = null;
    private Drawable mHandleDisabledDrawable = null;
    private Drawable mHandleOnDrawable = null;
    private Drawable mHandleOffDrawable = null;
    /**
     * Largest intrinsic size among the three bar drawables; used for measuring and for the aspect
     * ratio.
     */
    private final Rect mBarDrawableRect = new Rect();
    /**
     * Largest intrinsic size among the three handle drawables; only its aspect ratio is used when
     * drawing.
     */
    private final Rect mHandleDrawableRect = new Rect();

    private boolean mIsOn = false;
    /**
     * 0 is fully off and 1 is fully on; values in between occur during a drag or an animation.
     */
    private float mHandlePosition = 0.0f;

    private final Point mTouchDownPoint = new Point();
    /**
     * Handle position at ACTION_DOWN; drag offsets are added to it.
     */
    private float mTouchDownHandlePosition = 0.0f;
    /**
     * Becomes true once isActualPointerMoveEvent accepts the movement, which separates a drag from
     * a tap.
     */
    private boolean mHandleMoveInProgress = false;

    private Scroller mScroller = null;

    public interface Listener {
        void onToggle(final ToggleView toggleView, final boolean isOn);
    }

    private Listener mListener = null;

    public ToggleView(Context context) {
        super(context);
        init(null);
    }

    public ToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        mBarDisabledDrawable = getResources().getDrawable(R.drawable.ic_toggle_bar_disabled);
        mBarOnDrawable = getResources().getDrawable(R.drawable.ic_toggle_bar_on);
        mBarOffDrawable = getResources().getDrawable(R.drawable.ic_toggle_bar_off);
        mHandleDisabledDrawable = getResources().getDrawable(R.drawable.ic_toggle_handle_disabled);
        mHandleOnDrawable = getResources().getDrawable(R.drawable.ic_toggle_handle_on);
        mHandleOffDrawable = getResources().getDrawable(R.drawable.ic_toggle_handle_off);

        mBarDrawableRect.set(0, 0,
                Math.max(mBarDisabledDrawable.getIntrinsicWidth(),
                        Math.max(mBarOnDrawable.getIntrinsicWidth(),
                                mBarOffDrawable.getIntrinsicWidth())),
                Math.max(mBarDisabledDrawable.getIntrinsicHeight(),
                        Math.max(mBarOnDrawable.getIntrinsicHeight(),
                                mBarOffDrawable.getIntrinsicHeight())));

        mHandleDrawableRect.set(0, 0,
                Math.max(mHandleDisabledDrawable.getIntrinsicWidth(),
                        Math.max(mHandleOnDrawable.getIntrinsicWidth(),
                                mHandleOffDrawable.getIntrinsicWidth())),
                Math.max(mHandleDisabledDrawable.getIntrinsicHeight(),
                        Math.max(mHandleOnDrawable.getIntrinsicHeight(),
                                mHandleOffDrawable.getIntrinsicHeight())));

        mScroller = new Scroller(getContext(), INTERPOLATOR);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the scroller and removes any pending runnable so nothing reposts after detach.
        stopAnimation();
    }

    public boolean isOn() {
        return mIsOn;
    }

    public void setIsOn(final boolean on) {
        // Jumps without animation and notifies the listener.
        setIsOn(on, false, true);
    }

    public void setIsOn(final boolean on, final boolean animated, final boolean notifyListener) {
        // Setting the current state does nothing. The listener runs before the handle moves, so it
        // sees isOn() already changed while mHandlePosition still holds the old value.
        if (mIsOn != on) {
            mIsOn = on;
            if (notifyListener && mListener != null) {
                mListener.onToggle(this, mIsOn);
            }
            settleHandle(animated);
        }
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    private void stopAnimation() {
        mScroller.abortAnimation();
        removeCallbacks(mScrollerRunnable);
    }

    /**
     * Each frame converts the scroller's x to a handle position clamped to [0, 1], redraws, and
     * reposts itself until the scroller finishes; removing callbacks before posting keeps at most
     * one copy pending.
     */
    private final Runnable mScrollerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                mHandlePosition = Math.max(Math.min(scrollerPosToHandlePosition(mScroller.getCurrX()), 1), 0);
                invalidate();
                removeCallbacks(mScrollerRunnable);
                post(mScrollerRunnable);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false while disabled lets the event go to other handlers.
        if (!isEnabled()) {
            return false;
        }

        final int action = event.getActionMasked();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch halts any settle animation, so the drag starts from the handle's
            // displayed position.
            stopAnimation();
            mHandleMoveInProgress = false;
            mTouchDownHandlePosition = mHandlePosition;
            mTouchDownPoint.set(x, y);

        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!mHandleMoveInProgress) {
                mHandleMoveInProgress = CommonUtils.isActualPointerMoveEvent(getContext(), x, y, mTouchDownPoint.x, mTouchDownPoint.y);
            }

            if (mHandleMoveInProgress) {
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                if (width > 0) {
                    final int deltaX = x - mTouchDownPoint.x;
                    mHandlePosition = calcHandlePosition(deltaX);
                    invalidate();
                }
            }

        } else {
            // On a drag, the half the handle ends in decides the state: starting at 0 and dragging
            // 60px over 100px of content gives 0.6, which is on. A tap with no drag toggles.
            // ACTION_CANCEL only settles to the current state.
            if (action == MotionEvent.ACTION_UP) {
                final int deltaX = x - mTouchDownPoint.x;
                final float handlePos = calcHandlePosition(deltaX);
                if (mHandleMoveInProgress) {
                    final boolean on = (handlePos > 0.5f);
                    if (on != mIsOn) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        setIsOn(on, true, true);
                    }

                } else {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    setIsOn(!mIsOn, true, true);
                }
            }

            mHandleMoveInProgress = false;
            // Runs even when setIsOn already settled; it restarts the animation from the current
            // position toward the same target.
            settleHandle(true);
        }

        // Keeps the parent from intercepting the gesture only while a drag is in progress.
        getParent().requestDisallowInterceptTouchEvent(mHandleMoveInProgress);

        return true;
    }

    /**
     * Offsets the touch-down position by deltaX relative to the content width, then clamps to [0,
     * 1]: from 0.2, with deltaX -50 and width 200, the result is -0.05, clamped to 0. Zero width
     * returns 0.
     */
    private float calcHandlePosition(final int deltaX) {
        float pos = 0.0f;
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            pos = mTouchDownHandlePosition + ((float) deltaX / width);
            return Math.max(Math.min(pos, 1), 0);
        }
        return pos;
    }

    /**
     * A positive direction is reported as scrollable while the handle is above 0, a negative one
     * while it is below 1, and zero never.
     */
    @Override
    public boolean canScrollHorizontally(final int direction) {
        if (direction > 0) {
            return (mHandlePosition > 0.0f);

        } else if (direction < 0) {
            return (mHandlePosition < 1.0f);

        } else {
            return false;
        }
    }

    @Override
    public boolean canScrollVertically(final int direction) {
        return false;
    }

    /**
     * Sizes the content area, excluding padding, from the bar drawable. When exactly one dimension
     * is fixed, the other follows the bar's aspect ratio: for a 120x40 bar with height EXACTLY 30
     * and width unspecified, the width is 90.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The superclass sets a measurement first; setMeasuredDimensionWithPaddings replaces it at
        // the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width;
        int height;

        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        wSize = Math.max(wSize - getPaddingLeft() - getPaddingRight(), 0);
        hSize = Math.max(hSize - getPaddingTop() - getPaddingBottom(), 0);

        final boolean resizeWidth = wMode != MeasureSpec.EXACTLY;
        final boolean resizeHeight = hMode != MeasureSpec.EXACTLY;

        if (wMode == MeasureSpec.EXACTLY) {
            width = wSize;

        } else if (wMode == MeasureSpec.AT_MOST) {
            width = Math.min(mBarDrawableRect.width(), wSize);

        } else {
            width = mBarDrawableRect.width();
        }

        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;

        } else if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(mBarDrawableRect.height(), hSize);

        } else {
            height = mBarDrawableRect.height();
        }

        if ((resizeWidth && !resizeHeight) || (!resizeWidth && resizeHeight)) {
            // Both rects must be non-empty, so the bar height is never zero in the ratio division.
            if (!mBarDrawableRect.isEmpty() && !mHandleDrawableRect.isEmpty()) {
                final float ar = ((float) mBarDrawableRect.width() / (float) mBarDrawableRect.height());
                if (resizeWidth) {
                    width = Math.round(height * ar);
                    if (wMode == MeasureSpec.AT_MOST) {
                        width = Math.min(width, wSize);
                    }

                } else if (resizeHeight) {
                    height = Math.round(width / ar);
                    if (hMode == MeasureSpec.AT_MOST) {
                        height = Math.min(height, hSize);
                    }
                }
            }
        }

        // Padding is added back around the content size computed above.
        setMeasuredDimensionWithPaddings(width, height);
    }

    private void setMeasuredDimensionWithPaddings(final int width, final int height) {
        setMeasuredDimension(
                getPaddingLeft() + width + getPaddingRight(),
                getPaddingTop() + height + getPaddingBottom()
        );
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (!mBarDrawableRect.isEmpty() && !mHandleDrawableRect.isEmpty()) {
            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            final int height = getHeight() - getPaddingTop() - getPaddingBottom();
            if (width > 0 && height > 0) {
                // The on layers fade in with the handle position over the fully opaque off layers;
                // for example, a position of 0.5 gives alpha 127.
                final int alpha = Math.max(Math.min((int) (255 * mHandlePosition), 255), 0);

                // The handle's width follows its aspect ratio at the content height; range is its
                // travel. Example: content 120 wide with a 40-wide handle gives range 80, so
                // position 0.5 puts its left edge at padding + 40.
                final float ar = ((float) mHandleDrawableRect.width() / (float) mHandleDrawableRect.height());
                final int handleWidth = Math.round(height * ar);
                final int range = width - handleWidth;
                final int handleLeft = getPaddingLeft() + Math.max(Math.min((int) (range * mHandlePosition), range), 0);

                if (isEnabled()) {
                    mBarOffDrawable.setBounds(
                            getPaddingLeft(), getPaddingTop(),
                            getPaddingLeft() + width, getPaddingTop() + height
                    );
                    mBarOnDrawable.setBounds(
                            getPaddingLeft(), getPaddingTop(),
                            getPaddingLeft() + width, getPaddingTop() + height
                    );
                    mHandleOffDrawable.setBounds(
                            handleLeft, getPaddingTop(),
                            handleLeft + handleWidth, getPaddingTop() + height
                    );
                    mHandleOnDrawable.setBounds(
                            handleLeft, getPaddingTop(),
                            handleLeft + handleWidth, getPaddingTop() + height
                    );

                    mBarOnDrawable.setAlpha(alpha);
                    mHandleOnDrawable.setAlpha(alpha);

                    mBarOffDrawable.draw(canvas);
                    mBarOnDrawable.draw(canvas);
                    mHandleOffDrawable.draw(canvas);
                    mHandleOnDrawable.draw(canvas);

                } else {
                    // The disabled bar and handle are drawn alone, with no alpha blending.
                    mBarDisabledDrawable.setBounds(
                            getPaddingLeft(), getPaddingTop(),
                            getPaddingLeft() + width, getPaddingTop() + height
                    );
                    mHandleDisabledDrawable.setBounds(
                            handleLeft, getPaddingTop(),
                            handleLeft + handleWidth, getPaddingTop() + height
                    );

                    mBarDisabledDrawable.draw(canvas);
                    mHandleDisabledDrawable.draw(canvas);
                }
            }
        }
    }

    /**
     * When animated, scrolls from the current position toward the target; for example, position
     * 0.6 with the switch on starts at 6000 and moves by 4000. Otherwise the handle jumps straight
     * to 0 or 1.
     */
    private void settleHandle(final boolean animated) {
        stopAnimation();
        if (animated) {
            mScroller.startScroll(
                    handlePositionToScrollerPos(mHandlePosition),
                    0,
                    handlePositionToScrollerPos((mIsOn ? 1.0f : 0.0f) - mHandlePosition),
                    0
            );

            post(mScrollerRunnable);

        } else {
            mHandlePosition = (mIsOn ? 1.0f : 0.0f);
            invalidate();
        }
    }

    /**
     * The cast truncates toward zero, so the conversion can lose up to one unit of resolution.
     */
    private int handlePositionToScrollerPos(final float handlePosition) {
        return (int) (handlePosition * SCROLLER_RESOLUTION);
    }

    private float scrollerPosToHandlePosition(final int scrollerPos) {
        return ((float) scrollerPos / SCROLLER_RESOLUTION);
    }
}
