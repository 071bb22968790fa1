/*
 * Lays out three children as two panes divided by a draggable splitter, side by side or stacked.
 * The splitter position is kept as a fraction of the padded content size, bounded by a min and a
 * max fraction. Each position change is built on a shared scratch State and goes through setState.
 * This applies to the public setters, drags, animated settles and restored instance state.
 * setState copies the change into the internal state, requests layout, and passes the published
 * external state to the onStateChanged hook and to weakly held listeners. onMeasure and onLayout
 * turn the fractions into pixels: a resizable pane follows the splitter, while an unresizable pane
 * keeps a fixed size and slides past the content edge.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Listeners;
import com.telvovia.voipclient.common.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Subclasses must supply the children in order: first pane, second pane, splitter. With any other
 * child count, measure, layout and touch handling leave the children alone, and the view just
 * takes the sizes from its measure specs.
 */
public abstract class AbsSplitPanesLayout extends ViewGroup {

    /**
     * A resizable pane's size follows the splitter; an unresizable pane keeps a fixed size and
     * slides instead. Any other value reaches Assert.ASSERT() in measure and layout.
     */
    public static final int PANE_TYPE_UNRESIZABLE = 0;
    public static final int PANE_TYPE_RESIZABLE = 1;
    /**
     * Horizontal puts the panes side by side and moves the splitter along x; vertical stacks them
     * and moves it along y.
     */
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    /**
     * Holds the splitter position and its bounds as fractions of the padded content size along the
     * split axis. The protected setters keep 0 <= min <= position <= max <= 1 and return this so
     * calls can be chained.
     */
    public static class State {

        private float mSplitterMinPosition = 0.0f;
        private float mSplitterMaxPosition = 1.0f;
        private float mSplitterPosition = 0.0f;

        public float getSplitterMinPosition() {
            return mSplitterMinPosition;
        }

        public float getSplitterMaxPosition() {
            return mSplitterMaxPosition;
        }

        public float getSplitterPosition() {
            return mSplitterPosition;
        }

        /**
         * Copies all three fractions without clamping, so the receiver takes on whatever the
         * source holds.
         */
        public State assign(final State state) {

            mSplitterMinPosition = state.mSplitterMinPosition;
            mSplitterMaxPosition = state.mSplitterMaxPosition;
            mSplitterPosition = state.mSplitterPosition;

            return this;
        }

        /**
         * Clamps to [0, 1], then pushes max and position up when they fall below the new min.
         * Example: min 0.2, max 0.5 and position 0.3, then a call with 0.6, leave all three at
         * 0.6.
         */
        protected State setSplitterMinPosition(final float splitterMinPosition) {
            float newSplitterMinPosition = Math.max(0.0f, Math.min(1.0f, splitterMinPosition));
            if (mSplitterMinPosition != newSplitterMinPosition) {
                mSplitterMinPosition = newSplitterMinPosition;
                if (mSplitterMaxPosition < mSplitterMinPosition) {
                    mSplitterMaxPosition = mSplitterMinPosition;
                }
                if (mSplitterPosition < mSplitterMinPosition) {
                    mSplitterPosition = mSplitterMinPosition;
                }
            }
            return this;
        }

        /**
         * Mirrors setSplitterMinPosition: clamps to [0, 1] and pulls min and position down to the
         * new max. Example: min 0.4 and position 0.7, then a call with 0.3, leave all three at
         * 0.3.
         */
        protected State setSplitterMaxPosition(final float splitterMaxPosition) {
            float newSplitterMaxPosition = Math.max(0.0f, Math.min(1.0f, splitterMaxPosition));
            if (mSplitterMaxPosition != newSplitterMaxPosition) {
                mSplitterMaxPosition = newSplitterMaxPosition;
                if (mSplitterMinPosition > mSplitterMaxPosition) {
                    mSplitterMinPosition = mSplitterMaxPosition;
                }
                if (mSplitterPosition > mSplitterMaxPosition) {
                    mSplitterPosition = mSplitterMaxPosition;
                }
            }
            return this;
        }

        /**
         * Clamps into the current [min, max], so callers changing bounds and position together
         * must set the bounds first. Example: with min 0.2 and max 0.8, a call with 1.5 stores
         * 0.8.
         */
        protected State setSplitterPosition(final float position) {
            float newSplitterPosition = Math.max(mSplitterMinPosition, Math.min(mSplitterMaxPosition, position));
            if (mSplitterPosition != newSplitterPosition) {
                mSplitterPosition = newSplitterPosition;
            }
            return this;
        }

        /**
         * Exact float comparison, used to skip redundant updates and notifications.
         */
        protected boolean equalToState(final State state) {
            return mSplitterPosition == state.mSplitterPosition
                    && mSplitterMinPosition == state.mSplitterMinPosition
                    && mSplitterMaxPosition == state.mSplitterMaxPosition;
        }

        /**
         * Returns one static scratch object shared by every layout instance and overwritten on
         * each call. The result must be passed to setState before the next call and must not be
         * kept. This relies on single-threaded use, such as the UI thread.
         */
        protected State getTransientCopy() {
            sTransientStateCopy.assign(this);
            return sTransientStateCopy;
        }

        private static final State sTransientStateCopy = new State();
    }

    /**
     * Scroller works in integers, so fractions are scaled by this factor while animating. For
     * example, 0.25 becomes 2500, giving steps of 1/10000.
     */
    private static final float SCROLLER_RESOLUTION = 10000.0f;

    /**
     * mInternalState drives measure, layout and saving. mExternalState is the object handed to
     * getState callers and listeners, and it is brought in line after every change.
     */
    private final State mInternalState = new State();
    private final State mExternalState = new State();
    /**
     * Listeners are held through weak references, so a listener with no other strong reference can
     * be collected and then silently stops receiving calls.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used as the origin for the touch-slop check.
     */
    private final Point mTouchDownPoint = new Point();

    private int mOrientation = ORIENTATION_HORIZONTAL;
    private int mFirstPaneType = PANE_TYPE_UNRESIZABLE;
    private int mSecondPaneType = PANE_TYPE_UNRESIZABLE;
    /**
     * Fraction (0 to 1) of the splitter view's measured thickness that the panes leave free. Below
     * 1, the panes reach under the full-size splitter, which as the last child is drawn over them
     * in the default drawing order.
     */
    private float mSplitterWidth = 1.0f;

    // Views
    private View mFirstPaneView = null;
    private View mSecondPaneView = null;
    private View mSplitterView = null;

    // Touch
    private boolean mIsSplitterTouched = false;

    // Scroller
    private Scroller mScroller = null;

    public AbsSplitPanesLayout(final Context context) {
        super(context);
        init(null);
    }

    public AbsSplitPanesLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AbsSplitPanesLayout(final Context context,
                               final AttributeSet attrs,
                               final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * The attributes are unused here; the only setup is the Scroller with the ease-out curve
     * below, which settleSplitterPosition needs.
     */
    private void init(final AttributeSet attrs) {
        mScroller = new Scroller(getContext(), INTERPOLATOR);
    }

    /**
     * Cubic ease-out f(t) = (t - 1)^3 + 1, giving f(0) = 0, f(0.5) = 0.875 and f(1) = 1. The
     * splitter moves fast at first and slows into its target.
     */
    private static final Interpolator INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any animation so the runnable does not keep reposting itself on a detached view.
        stopAnimation();
        removeCallbacks(mScrollerRunnable);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the settings and the internal fractions; SavedState defines how they are parceled.
        final SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.mOrientation = mOrientation;
        ss.mFirstPaneType = mFirstPaneType;
        ss.mSecondPaneType = mSecondPaneType;
        ss.mSplitterWidth = mSplitterWidth;
        ss.mSplitterMinPosition = mInternalState.getSplitterMinPosition();
        ss.mSplitterMaxPosition = mInternalState.getSplitterMaxPosition();
        ss.mSplitterPosition = mInternalState.getSplitterPosition();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            mOrientation = ss.mOrientation;
            mFirstPaneType = ss.mFirstPaneType;
            mSecondPaneType = ss.mSecondPaneType;
            mSplitterWidth = ss.mSplitterWidth;
            // Bounds are applied before the position, starting from the current state. Example:
            // current min and max both 0.5, saved 0.1, 0.9 and 0.7. Min becomes 0.1, max 0.9, then
            // position 0.7 fits; setting the position first would have clamped it to 0.5.
            // Listeners are notified if the result differs.
            setState(mInternalState.getTransientCopy()
                    .setSplitterMinPosition(ss.mSplitterMinPosition)
                    .setSplitterMaxPosition(ss.mSplitterMaxPosition)
                    .setSplitterPosition(ss.mSplitterPosition));
            // Needed when only orientation, pane types or splitter width changed, since setState
            // requests layout only when the fractions differ.
            updateLayout();
        }
    }

    //====================================================================
    // Listener
    //====================================================================

    public interface Listener {
        /**
         * Receives the layout's shared external State, which later changes update in place; copy
         * it with assign to keep a snapshot.
         */
        public void onStateChanged(State state);
    }

    public void addListener(final Listener l) {
        Listeners.addWeakListener(l, mListeners);
    }

    public void removeListener(final Listener l) {
        Listeners.removeWeakListener(l, mListeners);
    }

    //====================================================================
    // Measure
    //====================================================================

    private boolean ensureSubViewsExist() {
        // Reassigns the three child references on every call, so they follow views added or
        // removed since the last pass. Returns false and keeps the old references when the count
        // is not 3.
        if (getChildCount() == 3) {
            mFirstPaneView = getChildAt(0);
            mSecondPaneView = getChildAt(1);
            mSplitterView = getChildAt(2);
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The size set by super.onMeasure is replaced by setMeasuredDimension at the end, which
        // always takes the spec sizes whatever their modes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (ensureSubViewsExist()) {

            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();
            final int paddingRight = getPaddingRight();
            final int paddingBottom = getPaddingBottom();
            final int userWidth = widthSize - paddingLeft - paddingRight;
            final int userHeight = heightSize - paddingTop - paddingBottom;

            if (mOrientation == ORIENTATION_HORIZONTAL) {

                // The splitter picks its own thickness up to the content width but must fill the
                // height. Its measured width then drives the pane widths below.
                mSplitterView.measure(
                        MeasureSpec.makeMeasureSpec(userWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(userHeight, MeasureSpec.EXACTLY));

                // Fractions become pixels by truncating and clamping into [0, userWidth]. Example
                // used below: userWidth 1000 with min 0.2, max 0.8 and position 0.5 gives 200, 800
                // and 500.
                final int minPosition = Math.max(Math.min((int) (userWidth * mInternalState.getSplitterMinPosition()), userWidth), 0);
                final int maxPosition = Math.max(Math.min((int) (userWidth * mInternalState.getSplitterMaxPosition()), userWidth), 0);
                final int position = Math.max(Math.min((int) (userWidth * mInternalState.getSplitterPosition()), userWidth), 0);
                // The band the panes keep clear of, split around the position with the odd pixel
                // on the right. Example: thickness 21 at factor 1.0 gives left 10 and right 11.
                final int splitterWidth = (int) (mSplitterView.getMeasuredWidth() * mSplitterWidth);
                final int left = splitterWidth / 2;
                final int right = splitterWidth - left;
                int leftMeasuredWidth = 0;
                int rightMeasuredWidth = 0;

                // An unresizable first pane always gets its width at the max position, 800 - 10 =
                // 790 with a 20-pixel splitter; a resizable one gets 500 - 10 = 490. Any other
                // type leaves the width at 0.
                if (mFirstPaneType == PANE_TYPE_UNRESIZABLE) {
                    leftMeasuredWidth = maxPosition - left;
                } else if (mFirstPaneType == PANE_TYPE_RESIZABLE) {
                    leftMeasuredWidth = position - left;
                } else {
                    Assert.ASSERT();
                }

                // An unresizable second pane gets its width at the min position, 1000 - 200 - 10 =
                // 790 in the example; a resizable one gets 1000 - 500 - 10 = 490.
                if (mSecondPaneType == PANE_TYPE_UNRESIZABLE) {
                    rightMeasuredWidth = userWidth - minPosition - right;
                } else if (mSecondPaneType == PANE_TYPE_RESIZABLE) {
                    rightMeasuredWidth = userWidth - position - right;
                } else {
                    Assert.ASSERT();
                }

                mFirstPaneView.measure(
                        MeasureSpec.makeMeasureSpec(leftMeasuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(userHeight, MeasureSpec.EXACTLY));

                mSecondPaneView.measure(
                        MeasureSpec.makeMeasureSpec(rightMeasuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(userHeight, MeasureSpec.EXACTLY));

            } else if (mOrientation == ORIENTATION_VERTICAL) {

                // Vertical mirror of the horizontal branch: the splitter fills the width and picks
                // its height. Pane heights follow the same min, max and position rules along y.
                mSplitterView.measure(
                        MeasureSpec.makeMeasureSpec(userWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(userHeight, MeasureSpec.AT_MOST));

                final int minPosition = Math.max(Math.min((int) (userHeight * mInternalState.getSplitterMinPosition()), userHeight), 0);
                final int maxPosition = Math.max(Math.min((int) (userHeight * mInternalState.getSplitterMaxPosition()), userHeight), 0);
                final int position = Math.max(Math.min((int) (userHeight * mInternalState.getSplitterPosition()), userHeight), 0);
                final int splitterHeight = (int) (mSplitterView.getMeasuredHeight() * mSplitterWidth);
                final int top = splitterHeight / 2;
                final int bottom = splitterHeight - top;
                int topMeasuredHeight = 0;
                int bottomMeasuredHeight = 0;

                if (mFirstPaneType == PANE_TYPE_UNRESIZABLE) {
                    topMeasuredHeight = maxPosition - top;
                } else if (mFirstPaneType == PANE_TYPE_RESIZABLE) {
                    topMeasuredHeight = position - top;
                } else {
                    Assert.ASSERT();
                }

                if (mSecondPaneType == PANE_TYPE_UNRESIZABLE) {
                    bottomMeasuredHeight = userHeight - minPosition - bottom;
                } else if (mSecondPaneType == PANE_TYPE_RESIZABLE) {
                    bottomMeasuredHeight = userHeight - position - bottom;
                } else {
                    Assert.ASSERT();
                }

                mFirstPaneView.measure(
                        MeasureSpec.makeMeasureSpec(userWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(topMeasuredHeight, MeasureSpec.EXACTLY));

                mSecondPaneView.measure(
                        MeasureSpec.makeMeasureSpec(userWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(bottomMeasuredHeight, MeasureSpec.EXACTLY));

            } else {
                Assert.ASSERT();
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    //====================================================================
    // Layout
    //====================================================================

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutSubViews();
    }

    /**
     * Places the children from the current size, not the values passed to onLayout. It uses the
     * same fraction-to-pixel conversion as onMeasure.
     */
    private void layoutSubViews() {

        if (ensureSubViewsExist()) {

            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();
            final int paddingRight = getPaddingRight();
            final int paddingBottom = getPaddingBottom();
            final int userWidth = getWidth() - paddingLeft - paddingRight;
            final int userHeight = getHeight() - paddingTop - paddingBottom;

            // The splitter view is laid out at its full measured thickness, centred on the
            // position. The panes stop at the band scaled by mSplitterWidth.
            final int splitterMeasuredWidth = mSplitterView.getMeasuredWidth();
            final int splitterMeasuredHeight = mSplitterView.getMeasuredHeight();
            final int splitterWidth = (int) (splitterMeasuredWidth * mSplitterWidth);
            final int splitterHeight = (int) (splitterMeasuredHeight * mSplitterWidth);

            if (mOrientation == ORIENTATION_HORIZONTAL) {

                final int minPosition = Math.max(Math.min((int) (userWidth * mInternalState.getSplitterMinPosition()), userWidth), 0);
                final int maxPosition = Math.max(Math.min((int) (userWidth * mInternalState.getSplitterMaxPosition()), userWidth), 0);
                final int position = Math.max(Math.min((int) (userWidth * mInternalState.getSplitterPosition()), userWidth), 0);
                final int leftSplitterPartMeasuredWidth = splitterMeasuredWidth / 2;
                final int rightSplitterPartMeasuredWidth = splitterMeasuredWidth - leftSplitterPartMeasuredWidth;
                final int leftSplitterPartWidth = splitterWidth / 2;
                final int rightSplitterPartWidth = splitterWidth - leftSplitterPartWidth;
                // The panes end where the scaled splitter band begins. Example: paddingLeft 0,
                // position 500 and a 20-pixel band put the first pane's right edge at 490 and the
                // second pane's left edge at 510.
                final int firstPaneRight = paddingLeft + position - leftSplitterPartWidth;
                final int secondPaneLeft = paddingLeft + position + rightSplitterPartWidth;

                // An unresizable first pane keeps its right edge at the splitter and starts
                // maxPosition - leftSplitterPartWidth before it, so it slides out past the left
                // padding. Example: left edge 490 - 800 + 10 = -300. At position 800 it starts at
                // 0.
                if (mFirstPaneType ==  PANE_TYPE_UNRESIZABLE) {
                    mFirstPaneView.layout(
                            firstPaneRight - maxPosition + leftSplitterPartWidth,
                            paddingTop,
                            firstPaneRight,
                            paddingTop + userHeight);
                } else if (mFirstPaneType == PANE_TYPE_RESIZABLE) {
                    mFirstPaneView.layout(
                            paddingLeft,
                            paddingTop,
                            firstPaneRight,
                            paddingTop + userHeight);
                } else {
                    Assert.ASSERT();
                }

                mSplitterView.layout(
                        paddingLeft + position - leftSplitterPartMeasuredWidth,
                        paddingTop,
                        paddingLeft + position + rightSplitterPartMeasuredWidth,
                        paddingTop + userHeight);

                // An unresizable second pane starts at the splitter and ends userWidth -
                // minPosition pixels further right, so it slides past the right padding. Example:
                // it ends at 1000 - 200 + 510 = 1310, while the content ends at 1000.
                if (mSecondPaneType ==  PANE_TYPE_UNRESIZABLE) {
                    mSecondPaneView.layout(
                            secondPaneLeft,
                            paddingTop,
                            userWidth - minPosition + secondPaneLeft,
                            paddingTop + userHeight);
                } else if (mSecondPaneType == PANE_TYPE_RESIZABLE) {
                    mSecondPaneView.layout(
                            secondPaneLeft,
                            paddingTop,
                            paddingLeft + userWidth,
                            paddingTop + userHeight);
                } else {
                    Assert.ASSERT();
                }

            } else if (mOrientation == ORIENTATION_VERTICAL) {

                // Vertical mirror of the horizontal branch: the same arithmetic along y. An
                // unresizable top pane slides above the top padding, and an unresizable bottom
                // pane slides below the bottom padding.
                final int minPosition = Math.max(Math.min((int) (userHeight * mInternalState.getSplitterMinPosition()), userHeight), 0);
                final int maxPosition = Math.max(Math.min((int) (userHeight * mInternalState.getSplitterMaxPosition()), userHeight), 0);
                final int position = Math.max(Math.min((int) (userHeight * mInternalState.getSplitterPosition()), userHeight), 0);
                final int topSplitterPartMeasuredHeight = splitterMeasuredHeight / 2;
                final int bottomSplitterPartMeasuredHeight = splitterMeasuredHeight - topSplitterPartMeasuredHeight;
                final int topSplitterPartHeight = splitterHeight / 2;
                final int bottomSplitterPartHeight = splitterHeight - topSplitterPartHeight;
                final int topPaneBottom = paddingTop + position - topSplitterPartHeight;
                final int bottomPaneTop = paddingTop + position + bottomSplitterPartHeight;

                if (mFirstPaneType ==  PANE_TYPE_UNRESIZABLE) {
                    mFirstPaneView.layout(
                            paddingLeft,
                            topPaneBottom - maxPosition + topSplitterPartHeight,
                            paddingLeft + userWidth,
                            topPaneBottom);
                } else if (mFirstPaneType == PANE_TYPE_RESIZABLE) {
                    mFirstPaneView.layout(
                            paddingLeft,
                            paddingTop,
                            paddingLeft + userWidth,
                            topPaneBottom);
                } else {
                    Assert.ASSERT();
                }

                mSplitterView.layout(
                        paddingLeft,
                        paddingTop + position - topSplitterPartMeasuredHeight,
                        paddingLeft + userWidth,
                        paddingTop + position + bottomSplitterPartMeasuredHeight);

                if (mSecondPaneType ==  PANE_TYPE_UNRESIZABLE) {
                    mSecondPaneView.layout(
                            paddingLeft,
                            bottomPaneTop,
                            paddingLeft + userWidth,
                            userHeight - minPosition + bottomPaneTop);
                } else if (mSecondPaneType == PANE_TYPE_RESIZABLE) {
                    mSecondPaneView.layout(
                            paddingLeft,
                            bottomPaneTop,
                            paddingLeft + userWidth,
                            paddingTop + userHeight);
                } else {
                    Assert.ASSERT();
                }

            } else {
                Assert.ASSERT();
            }
        }
    }

    //====================================================================
    // Touch
    //====================================================================

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        // Nothing is consumed here: after tracking the drag, the event always goes on to super, so
        // children still receive it.
        if (ensureSubViewsExist()) {

            final int actionCode = ev.getActionMasked();
            // Raw screen coordinates feed the hit test and slop check; getX and getY, relative to
            // this view, give the new splitter position.
            final int x = (int) ev.getRawX();
            final int y = (int) ev.getRawY();
            final int tx = (int) ev.getX();
            final int ty = (int) ev.getY();

            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    mTouchDownPoint.set(x, y);
                    // A drag can start only from a down event that hits the splitter.
                    mIsSplitterTouched = splitterHitTest(mTouchDownPoint.x, mTouchDownPoint.y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The slop is checked against the down point on every move, so a finger that
                    // returns within the slop stops moving the splitter.
                    if (mIsSplitterTouched && checkTouchSlop(x, y)) {
                        handleSplitterScroll(tx, ty);
                    }
                    break;
            }

            // Any other action ends the drag, including up, cancel and extra pointers going down
            // or up.
            if (actionCode != MotionEvent.ACTION_DOWN && actionCode != MotionEvent.ACTION_MOVE) {
                mIsSplitterTouched = false;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * True once the finger is more than the scaled touch slop away from the down point along
     * either axis.
     */
    private boolean checkTouchSlop(final float x, final float y) {

        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        final float dX = Math.abs(mTouchDownPoint.x - x);
        final float dY = Math.abs(mTouchDownPoint.y - y);
        final int slop = vc.getScaledTouchSlop();

        return dX > slop || dY > slop;
    }

    /**
     * Turns a local coordinate into a fraction of the content size, then clamps it into [min,
     * max]. Example: paddingLeft 0, userWidth 1000 and x 300 give 0.3. The zero-size guard avoids
     * dividing by zero before the first layout.
     */
    private void handleSplitterScroll(final int x, final int y) {

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int userWidth = getWidth() - paddingLeft - paddingRight;
        final int userHeight = getHeight() - paddingTop - paddingBottom;

        if (!ensureSubViewsExist() || userWidth <= 0 || userHeight <= 0) {
            return;
        }

        if (mOrientation == ORIENTATION_HORIZONTAL) {
            final float xPosition = (x - getPaddingLeft()) / (float) userWidth;
            setState(mInternalState.getTransientCopy().setSplitterPosition(xPosition));
        } else if (mOrientation == ORIENTATION_VERTICAL) {
            final float yPosition = (y - getPaddingTop()) / (float) userHeight;
            setState(mInternalState.getTransientCopy().setSplitterPosition(yPosition));
        } else {
            Assert.ASSERT();
        }
    }

    /**
     * Receives raw screen coordinates from dispatchTouchEvent; subclasses can override it to
     * change the grab area.
     */
    protected boolean splitterHitTest(final int x, final int y) {
        return ensureSubViewsExist() && ViewUtils.viewHitTest(x, y, mSplitterView);
    }

    //====================================================================
    // Settings
    //====================================================================

    public void setOrientation(final int orientation) {
        // Orientation and pane types are not part of State, so changing them stops any animation
        // and requests layout but notifies no listener.
        if (mOrientation != orientation) {
            mOrientation = orientation;
            stopAnimation();
            updateLayout();
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setFirstPaneType(final int paneType) {
        if (mFirstPaneType != paneType) {
            mFirstPaneType = paneType;
            stopAnimation();
            updateLayout();
        }
    }

    public int getFirstPaneType() {
        return mFirstPaneType;
    }

    public void setSecondPaneType(final int paneType) {
        if (mSecondPaneType != paneType) {
            mSecondPaneType = paneType;
            stopAnimation();
            updateLayout();
        }
    }

    public int getSecondPaneType() {
        return mSecondPaneType;
    }

    public void setSplitterWidth(final float width) {
        // Clamped into [0, 1]; unlike the other setters, it leaves a running animation alone.
        float newWidth = Math.max(0.0f, Math.min(1.0f, width));
        if (mSplitterWidth != newWidth) {
            mSplitterWidth = newWidth;
            updateLayout();
        }
    }

    public float getSplitterWidth() {
        return mSplitterWidth;
    }

    public void setSplitterMinPosition(final float position) {
        // Each public position setter stops the animation first, so the next frame cannot
        // overwrite the new value. The State setter then adjusts the other fractions as needed.
        stopAnimation();
        setState(mInternalState.getTransientCopy().setSplitterMinPosition(position));
    }

    public float getSplitterMinPosition() {
        return mInternalState.getSplitterMinPosition();
    }

    public void setSplitterMaxPosition(final float position) {
        stopAnimation();
        setState(mInternalState.getTransientCopy().setSplitterMaxPosition(position));
    }

    public float getSplitterMaxPosition() {
        return mInternalState.getSplitterMaxPosition();
    }

    public void setSplitterPosition(final float position) {
        stopAnimation();
        setState(mInternalState.getTransientCopy().setSplitterPosition(position));
    }

    public float getSplitterPosition() {
        return mInternalState.getSplitterPosition();
    }

    /**
     * Sends the splitter to a far bound: below 0.5 it goes to max, otherwise to min. Example:
     * position 0.2 with max 0.8 settles at 0.8.
     */
    public void toggleSplitterPosition(final boolean animated) {
        settleSplitterPosition(mInternalState.getSplitterPosition() < 0.5f
                ? mInternalState.getSplitterMaxPosition()
                : mInternalState.getSplitterMinPosition(), animated);
    }

    /**
     * When animated, scrolls a Scroller along x from the current scaled position by the scaled
     * distance, and mScrollerRunnable applies each frame. Example: 0.3 to 0.8 starts at 3000 with
     * a distance of 5000. The target is not clamped here, but each frame is clamped into [min,
     * max].
     */
    private void settleSplitterPosition(final float position,
                                final boolean animated) {
        stopAnimation();
        if (animated) {
            mScroller.startScroll(
                    splitterPosToScrollerPos(mInternalState.getSplitterPosition()),
                    0,
                    splitterPosToScrollerPos(position - mInternalState.getSplitterPosition()),
                    0);
            post(mScrollerRunnable);
        } else{
            setState(mInternalState.getTransientCopy().setSplitterPosition(position));
        }
    }

    /**
     * Each run applies the scroller's current x as the position and posts itself again, stopping
     * once computeScrollOffset returns false. Removing pending copies before posting keeps at most
     * one queued.
     */
    private final Runnable mScrollerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                setState(mInternalState.getTransientCopy()
                        .setSplitterPosition(scrollerPosToSplitterPos(mScroller.getCurrX())));
                removeCallbacks(mScrollerRunnable);
                post(mScrollerRunnable);
            }
        }
    };

    /**
     * Leaves the splitter wherever the last applied frame put it.
     */
    private void stopAnimation() {
        mScroller.abortAnimation();
        removeCallbacks(mScrollerRunnable);
    }

    /**
     * Truncates toward zero, so the scaled value can fall up to 1/10000 short.
     */
    private  int splitterPosToScrollerPos(final float value) {
        return (int) (SCROLLER_RESOLUTION * value);
    }

    private  float scrollerPosToSplitterPos(final int value) {
        return value / SCROLLER_RESOLUTION;
    }

    //====================================================================
    // Utils
    //====================================================================

    private void setState(final State newState) {
        // Copies the scratch state into the internal one, so nothing keeps the shared copy. No
        // layout or notification happens when nothing changed.
        if (!mInternalState.equalToState(newState)) {
            mInternalState.assign(newState);
            stateUpdated();
        }
    }

    /**
     * Returns the same object on every call, kept equal to the internal state; copy it with assign
     * to keep a snapshot.
     */
    public State getState() {
        if (!mExternalState.equalToState(mInternalState)) {
            mExternalState.assign(mInternalState);
        }
        return mExternalState;
    }

    private void stateUpdated() {

        // Layout is only requested here and runs on a later pass, after the listeners below have
        // been called.
        updateLayout();

        if (!mExternalState.equalToState(mInternalState)) {
            mExternalState.assign(mInternalState);

            // The subclass hook runs before the listeners, and all of them receive the same
            // external object.
            onStateChanged(mExternalState);

            for (WeakReference<Listener> ref : mListeners) {
                final Listener l = ref.get();
                if (l != null) {
                    l.onStateChanged(mExternalState);
                }
            }
        }
    }

    private void updateLayout() {
        requestLayout();
    }

    /**
     * Empty hook for subclasses, called with the external state after each change to the
     * fractions.
     */
    protected void onStateChanged(final State newState) {
    }

    //====================================================================
    // SavedState
    //====================================================================

    private static class SavedState extends AbsViewSavedState {

        /**
         * Defaults match the layout's own field defaults.
         */
        private int mOrientation = ORIENTATION_HORIZONTAL;
        private int mFirstPaneType = PANE_TYPE_UNRESIZABLE;
        private int mSecondPaneType = PANE_TYPE_UNRESIZABLE;
        private float mSplitterWidth = 1.0f;
        private float mSplitterMinPosition = 0.0f;
        private float mSplitterMaxPosition = 1.0f;
        private float mSplitterPosition = 0.0f;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        /**
         * Writes after the superclass data. The Parcel constructor must read the same fields in
         * this exact order.
         */
        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mOrientation);
            out.writeInt(mFirstPaneType);
            out.writeInt(mSecondPaneType);
            out.writeFloat(mSplitterWidth);
            out.writeFloat(mSplitterMinPosition);
            out.writeFloat(mSplitterMaxPosition);
            out.writeFloat(mSplitterPosition);
        }

        protected SavedState(final Parcel parcel,
                             final ClassLoader classLoader) {
            super(parcel, classLoader);
            mOrientation = parcel.readInt();
            mFirstPaneType = parcel.readInt();
            mSecondPaneType = parcel.readInt();
            mSplitterWidth = parcel.readFloat();
            mSplitterMinPosition = parcel.readFloat();
            mSplitterMaxPosition = parcel.readFloat();
            mSplitterPosition = parcel.readFloat();
        }

        /**
         * Parcel creator that passes the class loader through to the Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(
                new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(final Parcel in, final ClassLoader classLoader) {
                        return new SavedState(in, classLoader);
                    }
                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });
    }

}
