package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.CommonUtils;
import com.telvovia.voipclient.common.utils.Listeners;

import java.lang.ref.WeakReference;

public abstract class AbsSlidingLayout extends ViewGroup {
    /**
     * Edge the child is anchored to and slides out from; it selects the sliding axis and the
     * direction used in the layout, clamp and velocity calculations below.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_TOP = 2;
    public static final int ALIGN_BOTTOM = 3;

    public interface Listener {
        /**
         * Receives the layout's single shared mExternalState object, so its fields reflect later
         * changes if a listener keeps the reference.
         */
        void onStateChanged(State state);
    }

    /**
     * Value holder for the open/closed state, the drag phase and the child's last recorded
     * left/top; each setter returns true only when a field actually changed.
     */
    public static class State {
        public static final int STATE_COLLAPSED = 0;
        public static final int STATE_EXPANDED = 1;

        /**
         * Drag constants reuse ViewDragHelper's values, so drag states from the helper and from
         * State compare directly.
         */
        public static final int DRAG_STATE_IDLE = ViewDragHelper.STATE_IDLE;
        public static final int DRAG_STATE_DRAGGING = ViewDragHelper.STATE_DRAGGING;
        public static final int DRAG_STATE_SETTLING = ViewDragHelper.STATE_SETTLING;

        private int mState = STATE_COLLAPSED;
        private int mDragState = DRAG_STATE_IDLE;
        private final Point mTargetViewPos = new Point();

        public State() {
        }

        /**
         * Copies all four fields, so after assign equalToState(s) is true; stateUpdated relies on
         * this to avoid repeated notifications.
         */
        public void assign(State s) {
            mState = s.mState;
            mDragState = s.mDragState;
            mTargetViewPos.set(s.mTargetViewPos.x, s.mTargetViewPos.y);
        }

        public boolean setState(int state) {
            boolean changed = false;
            if (mState != state) {
                changed = true;
                mState = state;
            }
            return (changed);
        }

        public boolean setDragState(int dragState) {
            boolean changed = false;
            if (mDragState != dragState) {
                changed = true;
                mDragState = dragState;
            }
            return (changed);
        }

        public boolean setTargetViewPos(int x, int y) {
            boolean changed = false;
            if ((mTargetViewPos.x != x) || (mTargetViewPos.y != y)) {
                changed = true;
                mTargetViewPos.set(x, y);
            }
            return (changed);
        }

        public int getState() {
            return (mState);
        }

        public int getDragState() {
            return (mDragState);
        }

        public int getTargetViewX() {
            return (mTargetViewPos.x);
        }

        public int getTargetViewY() {
            return (mTargetViewPos.y);
        }

        /**
         * Compares state, drag state and both position coordinates; a one-pixel move during a drag
         * is enough to count as a change.
         */
        public boolean equalToState(final State s) {
            return ((mState == s.mState) && (mDragState == s.mDragState)
                    && (mTargetViewPos.x == s.mTargetViewPos.x) && (mTargetViewPos.y == s.mTargetViewPos.y));
        }
    }

    private int mAlign = ALIGN_LEFT;
    /**
     * Touch-down coordinates used to decide whether the pointer has moved far enough to count as a
     * drag rather than a tap.
     */
    private final Point mTouchDownPoint = new Point();
    private boolean mPointerMoveDetected = false;
    /**
     * mInternalState is updated on every event; mExternalState is the copy last published to
     * listeners and returned by getState.
     */
    private final State mInternalState = new State();
    private final State mExternalState = new State();

    private ViewDragHelper mDragHelper = null;
    private View mTargetView = null;
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    private final ViewDragHelper.Callback mDragHelperCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Captures only when the layout has exactly one child and that child is the one
            // touched; with zero or several children no drag starts.
            return ((ensureTargetViewExists()) && (child == mTargetView));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Recording the live position lets a layout pass during the drag keep the child where
            // the finger put it instead of snapping it back.
            mInternalState.setTargetViewPos(left, top);
            stateUpdated();
            onExpansionProgress(getAnimationCompletionPercent());
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Tells ViewDragHelper how far the child can travel; with width 400, no padding and
            // minimum width 0 the range is 400.
            return (getWidth() - getPaddingLeft() - getPaddingRight() - calcTargetViewMinWidth(getWidth()));
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return (getHeight() - getPaddingTop() - getPaddingBottom() - calcTargetViewMinHeight(getHeight()));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            final Rect r = calcTargetViewLeftTopCoordinatesBounds(getWidth(), getHeight());
            // Bounds rect holds min/max left in left/right, so the child stays between fully
            // hidden and fully shown on the horizontal axis; on a vertical alignment min equals
            // max, which pins it.
            return (Math.min(Math.max(left, r.left), r.right));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final Rect r = calcTargetViewLeftTopCoordinatesBounds(getWidth(), getHeight());
            return (Math.min(Math.max(top, r.top), r.bottom));
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            switch (dragState) {
                case ViewDragHelper.STATE_IDLE:
                    mInternalState.setDragState(State.DRAG_STATE_IDLE);
                    break;

                case ViewDragHelper.STATE_DRAGGING:
                    mInternalState.setDragState(State.DRAG_STATE_DRAGGING);
                    break;

                case ViewDragHelper.STATE_SETTLING:
                    mInternalState.setDragState(State.DRAG_STATE_SETTLING);
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }

            // When motion ends, a fresh layout places the child at the resting spot for the
            // current state; while dragging or settling, the current position is recorded instead
            // so layout does not move it.
            if (mInternalState.getDragState() == State.DRAG_STATE_IDLE) {
                requestLayout();
            } else {
                if (ensureTargetViewExists()) {
                    mInternalState.setTargetViewPos(mTargetView.getLeft(), mTargetView.getTop());
                }
            }
            stateUpdated();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A touch that never passed the move threshold is treated as a tap: zero velocity
            // makes animateView toggle instead of following any small fling.
            if (!mPointerMoveDetected) {
                xvel = 0;
                yvel = 0;
            }
            switch (mAlign) {
                case ALIGN_LEFT:
                    animateView(xvel);
                    break;

                case ALIGN_RIGHT:
                    // Velocity is negated for right and bottom so a positive value always means
                    // "toward expanded"; e.g. ALIGN_RIGHT with xvel -500 (fling leftward) becomes
                    // 500 and expands.
                    animateView(-xvel);
                    break;

                case ALIGN_TOP:
                    animateView(yvel);
                    break;

                case ALIGN_BOTTOM:
                    animateView(-yvel);
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }

        // Positive velocity expands, negative collapses, and exactly zero (including a tap)
        // toggles the current state.
        private void animateView(float velocity) {
            if (velocity > 0) {
                expand(true);
            } else if (velocity < 0) {
                collapse(true);
            } else {
                toggleView(true);
            }
        }
    };

    public AbsSlidingLayout(final Context context) {
        super(context);
        init(null);
    }

    public AbsSlidingLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AbsSlidingLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        // Sensitivity 1f is ViewDragHelper's default touch-slop scale.
        mDragHelper = ViewDragHelper.create(this, 1f, mDragHelperCallback);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.mAlign = mAlign;
        // Only alignment and open/closed state are saved; drag phase and position are rebuilt by
        // layout after restore.
        state.mState = mInternalState.getState();
        return (state);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable stateParcel) {
        if (stateParcel instanceof SavedState) {
            final SavedState state = (SavedState) stateParcel;
            super.onRestoreInstanceState(state.getSuperState());
            mAlign = state.mAlign;
            // Restoring with cleanDraggerState true cancels any drag and relays out, so the child
            // appears at the saved resting position without animation.
            fixState(state.mState, true);
        } else {
            super.onRestoreInstanceState(stateParcel);
        }
    }

    public void addListener(final Listener l) {
        // Listeners are held through WeakReference; stateUpdated skips references whose listener
        // has been collected, so callers must keep their own strong reference.
        Listeners.addWeakListener(l, mListeners);
    }

    public void removeListener(final Listener l) {
        Listeners.removeWeakListener(l, mListeners);
    }

    /**
     * Refreshes mTargetView from the only child on each call; with zero or several children it
     * returns false and leaves mTargetView at its previous value.
     */
    private boolean ensureTargetViewExists() {
        boolean result = false;
        if (getChildCount() == 1) {
            mTargetView = getChildAt(0);
            result = true;
        }
        return (result);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The child is always measured EXACTLY to the padded size, whatever the spec mode; e.g.
        // width 400 with 16 padding on each side gives a 368-wide child.
        final int tvWidth = calcTargetViewMaxWidth(width);
        final int tvHeight = calcTargetViewMaxHeight(height);

        if (ensureTargetViewExists()) {
            mTargetView.measure(MeasureSpec.makeMeasureSpec(tvWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tvHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        final Rect r = calcDesiredTargetViewCoordinates(width, height);

        if (ensureTargetViewExists()) {
            mTargetView.layout(r.left, r.top, r.right, r.bottom);
        }
        // Progress reported here is 0 or 1 from the stored state only, not from the child's actual
        // offset.
        onExpansionProgress((mInternalState.getState() == State.STATE_COLLAPSED) ? 0 : 1);
    }

    /**
     * Subclasses must route their touch events here; events are dropped while the view is
     * disabled.
     */
    protected void processTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return;
        }
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchDownPoint.set(x, y);
            mPointerMoveDetected = false;
        } else if (!mPointerMoveDetected) {
            // Once a move is detected the flag stays set until the next ACTION_DOWN, so only the
            // first threshold crossing is evaluated.
            mPointerMoveDetected = CommonUtils.isActualPointerMoveEvent(getContext(),
                    x, y, mTouchDownPoint.x, mTouchDownPoint.y);
        }
        // Any exception thrown by ViewDragHelper is caught and ignored, so a failing event simply
        // has no effect.
        try {
            mDragHelper.processTouchEvent(event);
        } catch (Exception e) {
            // swallow!
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Drives smoothSlideViewTo: each frame advances the settle and schedules another until the
        // child reaches its target.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void toggle(boolean animate) {
        if (mInternalState.getState() == State.STATE_COLLAPSED) {
            expand(animate);
        } else {
            collapse(animate);
        }
    }

    public void collapse(boolean animate) {
        applyState(State.STATE_COLLAPSED, animate);
    }

    public void expand(boolean animate) {
        applyState(State.STATE_EXPANDED, animate);
    }

    public State getState() {
        // Returns the live published State object, not a copy; it changes in place as the layout
        // updates.
        return (mExternalState);
    }

    public void setAlign(final int align) {
        if (mAlign != align) {
            mAlign = align;
            // Changing edges resets to the same open/closed state at the new edge, cancelling any
            // drag and relaying out.
            fixState(mInternalState.getState(), true);
        }
    }

    public int getAlign() {
        return (mAlign);
    }

    /**
     * Maps the child's offset on the sliding axis to 0 (collapsed) through 1 (expanded); returns 0
     * without a single child.
     */
    public float getAnimationCompletionPercent() {
        final Rect r = calcTargetViewLeftTopCoordinatesBounds(getWidth(), getHeight());
        if (ensureTargetViewExists()) {
            switch (mAlign) {
                case ALIGN_LEFT:
                    return (calcAnimationCompletionPercent(mTargetView.getLeft(), r.left, r.right));

                case ALIGN_RIGHT:
                    // For ALIGN_RIGHT the collapsed end is the larger left, so begin and end are
                    // swapped; with width 400 and no padding, left 100 gives (400-100)/400 = 0.75.
                    return (calcAnimationCompletionPercent(mTargetView.getLeft(), r.right, r.left));

                case ALIGN_TOP:
                    return (calcAnimationCompletionPercent(mTargetView.getTop(), r.top, r.bottom));

                case ALIGN_BOTTOM:
                    return (calcAnimationCompletionPercent(mTargetView.getTop(), r.bottom, r.top));

                default:
                    Assert.ASSERT();
                    break;
            }
        }
        return (0);
    }

    protected View getTargetView() {
        ensureTargetViewExists();
        return (mTargetView);
    }

    protected void applyState(final int state, final boolean animate) {
        // State is set and drag phase forced to idle first, so the following rect is the resting
        // position for the new state rather than the current drag position.
        fixState(state, false);
        final Rect r = calcDesiredTargetViewCoordinates(getWidth(), getHeight());
        if (animate && ensureTargetViewExists()) {
            // smoothSlideViewTo moves the helper into settling, which fires onViewDragStateChanged
            // and then computeScroll animates the slide.
            mDragHelper.smoothSlideViewTo(mTargetView, r.left, r.top);
            invalidate();
        } else {
            // Without animation, or with no single child, the next layout pass places the child at
            // the resting rect directly.
            requestLayout();
        }
        stateUpdated();
    }

    /**
     * Updates state and publishes it; cleanDraggerState additionally aborts any active drag or
     * settle and forces a relayout so the child snaps into place.
     */
    protected void fixState(int state, boolean cleanDraggerState) {
        mInternalState.setState(state);
        mInternalState.setDragState(State.DRAG_STATE_IDLE);
        if (ensureTargetViewExists()) {
            mInternalState.setTargetViewPos(mTargetView.getLeft(), mTargetView.getTop());
        }
        stateUpdated();
        if (cleanDraggerState) {
            mDragHelper.cancel();
            requestLayout();
        }
    }

    protected void reApplyState(boolean animate) {
        // Reads the published state, which matches mInternalState after any stateUpdated call.
        applyState(getState().getState(), animate);
    }

    private void toggleView(boolean animate) {
        // Mid-settle the state is already the destination, so toggling would reverse it; instead
        // the settle is cancelled and the child snaps to the current state's position.
        if ((mInternalState.getState() == State.STATE_COLLAPSED) && (mInternalState.getDragState() != State.DRAG_STATE_SETTLING)) {
            expand(true);
        } else if ((mInternalState.getState() == State.STATE_EXPANDED) && (mInternalState.getDragState() != State.DRAG_STATE_SETTLING)) {
            collapse(true);
        } else {
            fixState(mInternalState.getState(), true);
        }
    }

    protected int calcTargetViewMaxWidth(final int width) {
        return (width - getPaddingLeft() - getPaddingRight());
    }

    /**
     * Hook for subclasses: pixels of the child left visible when collapsed; 0 hides it completely.
     */
    protected int calcTargetViewMinWidth(final int width) {
        return (0);
    }

    protected int calcTargetViewMaxHeight(final int height) {
        return (height - getPaddingTop() - getPaddingBottom());
    }

    protected int calcTargetViewMinHeight(final int height) {
        return (0);
    }

    protected Rect calcDesiredTargetViewCoordinates(final int width, final int height) {
        final int tvWidth = calcTargetViewMaxWidth(width);
        final int tvHeight = calcTargetViewMaxHeight(height);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = left + tvWidth;
        int bottom = top + tvHeight;
        // During a drag or settle only the sliding axis follows the recorded position; the other
        // axis stays at the padding edge.
        if (mInternalState.getDragState() != State.DRAG_STATE_IDLE) {
            switch (mAlign) {
                case ALIGN_LEFT:
                case ALIGN_RIGHT:
                    left = mInternalState.getTargetViewX();
                    right = left + tvWidth;
                    break;

                case ALIGN_TOP:
                case ALIGN_BOTTOM:
                    top = mInternalState.getTargetViewY();
                    bottom = top + tvHeight;
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        } else {
            switch (mAlign) {
                case ALIGN_LEFT:
                case ALIGN_RIGHT:
                    switch (mInternalState.getState()) {
                        case State.STATE_COLLAPSED:
                            // Collapsed ALIGN_LEFT pushes the child off the left edge leaving the
                            // minimum width showing; width 400, no padding, minimum 50 gives left
                            // -350, so its right edge sits at 50.
                            left = (mAlign == ALIGN_LEFT) ?
                                    getPaddingLeft() + calcTargetViewMinWidth(getWidth()) - tvWidth : width - getPaddingRight() - calcTargetViewMinWidth(getWidth());
                            break;

                        case State.STATE_EXPANDED:
                            // Expanded positions flush the child against its anchoring padding
                            // edge; for ALIGN_RIGHT with width 400 and child 400, left is 0.
                            left = (mAlign == ALIGN_LEFT) ? getPaddingLeft() : width - getPaddingRight() - tvWidth;
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    right = left + tvWidth;
                    break;

                case ALIGN_TOP:
                case ALIGN_BOTTOM:
                    switch (mInternalState.getState()) {
                        case State.STATE_COLLAPSED:
                            top = (mAlign == ALIGN_TOP) ?
                                    getPaddingTop() + calcTargetViewMinHeight(getHeight()) - tvHeight : height - getPaddingBottom() - calcTargetViewMinHeight(getHeight());
                            break;

                        case State.STATE_EXPANDED:
                            top = (mAlign == ALIGN_TOP) ? getPaddingTop() : height - getPaddingBottom() - tvHeight;
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    bottom = top + tvHeight;
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }
        return (new Rect(left, top, right, bottom));
    }

    /**
     * Copies and notifies only when some field differs, so repeated calls with no change fire
     * nothing; the subclass hook runs before listeners.
     */
    private void stateUpdated() {
        if (!mExternalState.equalToState(mInternalState)) {
            mExternalState.assign(mInternalState);
            onStateChanged(mExternalState);
            for (final WeakReference<Listener> listenerRef : mListeners) {
                final Listener l = listenerRef.get();
                if (l != null) {
                    l.onStateChanged(mExternalState);
                }
            }
        }
    }

    /**
     * Returns clamp limits rather than a view rect: left/right hold the min/max allowed left and
     * top/bottom the min/max allowed top. For ALIGN_LEFT with width 400, no padding and minimum 0
     * this is left -400, right 0.
     */
    private Rect calcTargetViewLeftTopCoordinatesBounds(final int width, final int height) {
        // The desired rect supplies the fixed coordinate for the non-sliding axis and the child's
        // width and height.
        final Rect r = calcDesiredTargetViewCoordinates(getWidth(), getHeight());
        int minLeft = r.left;
        int maxLeft = r.left;
        int minTop = r.top;
        int maxTop = r.top;
        if (mAlign == ALIGN_LEFT) {
            minLeft = getPaddingLeft() + calcTargetViewMinWidth(getWidth()) - r.width();
            maxLeft = getPaddingLeft();
        } else if (mAlign == ALIGN_RIGHT) {
            minLeft = getWidth() - getPaddingRight() - r.width();
            maxLeft = getWidth() - getPaddingRight() - calcTargetViewMinWidth(getWidth());
        } else if (mAlign == ALIGN_TOP) {
            minTop = getPaddingTop() + calcTargetViewMinHeight(getHeight()) - r.height();
            maxTop = getPaddingTop();
        } else if (mAlign == ALIGN_BOTTOM) {
            minTop = getHeight() - getPaddingBottom() - r.height();
            maxTop = getHeight() - getPaddingBottom() - calcTargetViewMinHeight(getHeight());
        }
        return (new Rect(minLeft, minTop, maxLeft, maxTop));
    }

    /**
     * Linear fraction of value from begin to end, clamped to 0..1 and working in either direction;
     * equal begin and end yields 0. E.g. value -100, begin -400, end 0 gives 0.75.
     */
    private float calcAnimationCompletionPercent(final int value, final int begin, final int end) {
        float result = 0;
        if (begin < end) {
            result = (float) (value - begin) / (float) (end - begin);
            result = Math.min(Math.max(result, 0), 1);
        } else if (begin > end) {
            result = (float) (begin - value) / (float) (begin - end);
            result = Math.min(Math.max(result, 0), 1);
        }
        return (result);
    }

    protected void onHeaderTouchDownEvent(int x, int y) {
    }

    protected void onStateChanged(final State state) {
    }

    /**
     * Called during drags and slides with the fraction from getAnimationCompletionPercent, and
     * after each layout with 0 or 1.
     */
    protected void onExpansionProgress(float percent) {
    }

    /**
     * Parcel form of the saved alignment and open/closed state; fields are written and read in the
     * same order, align then state.
     */
    private static class SavedState extends AbsViewSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

        private int mAlign = ALIGN_LEFT;
        private int mState = State.STATE_COLLAPSED;

        protected SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            // Read order must match writeToParcel, or the two values swap.
            mAlign = in.readInt();
            mState = in.readInt();
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mAlign);
            dest.writeInt(mState);
        }
    }
}
