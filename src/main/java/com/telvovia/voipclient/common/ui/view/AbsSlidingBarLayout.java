/*
 * A two-child container that slides a bar view (second child) in from one edge over or beside a
 * content view (first child). The bar's visibility is a single expansion fraction from 0 to 1,
 * held in mInternalState. Drags, single taps, the show/hide calls and a five-second auto-hide
 * timer all change that fraction, either directly through setState or frame by frame through a
 * Scroller-driven runnable. Each real change goes through stateUpdated, which requests layout and
 * then notifies the subclass hook and the weakly held listeners. onMeasure and layoutSubViews then
 * turn the fraction and the layout-type settings into child sizes and positions.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.CommonUtils;
import com.telvovia.voipclient.common.utils.Listeners;
import com.telvovia.voipclient.common.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Children are picked up by index on every measure, layout and touch pass, so adding or reordering
 * children takes effect on the next pass. Index 0 is the content and index 1 is the bar. Any
 * children past index 1 are never measured or laid out here.
 */
public abstract class AbsSlidingBarLayout extends ViewGroup
{
    /**
     * The working state. It is mutated by drags, animation frames and restore, and always through
     * setState so that changes are announced.
     */
    private final State mInternalState = new State();
    /**
     * A second State handed to getState callers and listeners. It is only brought up to date from
     * mInternalState, so outside code never sees the working object itself.
     */
    private final State mExternalState = new State();
    /**
     * Listeners are held through WeakReference, so a listener with no other strong reference can
     * be dropped without ever being removed. stateUpdated skips cleared references.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    // Align
    //
    public static final int ALIGN_LEFT = 0;
    /**
     * The ALIGN_* values name the edge the bar slides in from. LEFT/RIGHT slide along x and
     * TOP/BOTTOM along y. Any other value falls into the Assert.ASSERT branches.
     */
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_TOP = 2;
    public static final int ALIGN_BOTTOM = 3;
    private int mAlign = ALIGN_LEFT;

    /**
     * How much of the bar is exposed. FLOAT follows the expansion fraction, FIXED_HIDDEN always
     * exposes 0 and FIXED_SHOWN always exposes the full bar, whatever the stored expansion is.
     */
    public static final int BAR_LAYOUT_TYPE_FLOAT = 0;
    public static final int BAR_LAYOUT_TYPE_FIXED_HIDDEN = 1;
    public static final int BAR_LAYOUT_TYPE_FIXED_SHOWN = 2;
    private int mBarLayoutType = BAR_LAYOUT_TYPE_FLOAT;

    /**
     * PARENT_MATCH keeps the content filling the padded area with the bar drawn over it.
     * ATTACHED_TO_BAR_RESIZABLE shrinks the content by the exposed bar size.
     * ATTACHED_TO_BAR_UNRESIZABLE keeps the content's full size and shifts it by the exposed
     * amount, pushing part of it past the far edge.
     */
    public static final int CONTENT_LAYOUT_TYPE_PARENT_MATCH = 0;
    public static final int CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_RESIZABLE = 1;
    public static final int CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_UNRESIZABLE = 2;
    private int mContentLayoutType = CONTENT_LAYOUT_TYPE_PARENT_MATCH;

    /**
     * Bit flags, so TAP and GESTURE can be combined; the default enables both. TAP lets a
     * confirmed single tap toggle the bar, and GESTURE lets pointer drags move it.
     */
    public static final int BAR_SLIDE_TRACKING_FLAG_NONE = 0;
    public static final int BAR_SLIDE_TRACKING_FLAG_TAP = 1;
    public static final int BAR_SLIDE_TRACKING_FLAG_GESTURE = 2;
    private int mBarSlideTrackingFlags = BAR_SLIDE_TRACKING_FLAG_GESTURE | BAR_SLIDE_TRACKING_FLAG_TAP;

    /**
     * Per-gesture switches. disallow* clears them, and every ACTION_DOWN in dispatchTouchEvent
     * sets them back to true, so a disallow call lasts only until the next touch starts.
     */
    private boolean mIsBarSlideTrackingAllowed = true;
    private boolean mIsTapTrackingAllowed = true;

    // Scroller
    //
    private static final float SCROLLER_RESOLUTION = 10000f;

    /**
     * Cubic ease-out: f(v) = (v - 1)^3 + 1. It starts fast and slows near the end, e.g. f(0) = 0,
     * f(0.5) = 1 - 0.125 = 0.875, f(1) = 1.
     */
    private static final Interpolator INTERPOLATOR = new Interpolator()
    {
        @Override
        public float getInterpolation(float value)
        {
            value -= 1;

            return value * value * value + 1;
        }
    };

    /**
     * Raw screen coordinates of the previous dispatched event. Move deltas are measured from here,
     * so they don't shift when this view itself moves during a drag.
     */
    private float mLastMotionEventX = 0;
    private float mLastMotionEventY = 0;
    /**
     * Raw position of the last ACTION_DOWN. It is passed to CommonUtils.isActualPointerMoveEvent
     * to tell a real move from jitter near the touch-down point.
     */
    private float mTouchDownX = 0;
    private float mTouchDownY = 0;

    private View mContentView = null;
    private View mBarView = null;
    /**
     * The first ScrollableView found in the content subtree, or null. Layout uses it to scroll the
     * content by the amount the content view was shifted.
     */
    private ScrollableView mScrollableContentView = null;
    private Scroller mScroller = null;

    /**
     * Milliseconds, used with postDelayed, before a settled floating bar is hidden again.
     */
    private static final int AUTO_HIDE_DELAY = 5 * 1000;

    private boolean mBarAutoHideAllowed = true;

    /**
     * True only while the latest dispatched action was DOWN or MOVE. It pauses auto-hide and the
     * scroll compensation in layoutSubViews while a finger is down.
     */
    private boolean mIsTouched = false;

    private GestureDetector mGestureDetector = null;

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            // A tap while expanded or expanding hides the bar, and a tap while collapsed or
            // collapsing shows it, so a tap during a slide reverses the slide's direction.
            // Returning true whether or not TAP is enabled keeps the detector treating the event
            // as handled.
            if ((mBarSlideTrackingFlags & BAR_SLIDE_TRACKING_FLAG_TAP) != 0)
            {
                final boolean showBar = mInternalState.getState() != State.STATE_EXPANDED && mInternalState.getState() != State.STATE_EXPANDING;
                settleBarPosition(showBar ? 1 : 0, true);
            }

            return true;
        }
    };

    private final Runnable mScrollerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // computeScrollOffset returns false once the scroller has finished or been aborted,
            // which ends this self-reposting loop without extra bookkeeping.
            if (mScroller.computeScrollOffset())
            {
                final float expansion = scrollerPosToBarExpansion(mScroller.getCurrX());
                // The transient copy is a shared scratch object, so it is passed to setState
                // straight away and never kept.
                final State state = mInternalState.getTransientCopy();

                state.setExpansion(expansion);

                setState(state);

                // Removing before posting keeps at most one pending frame in the queue, even if
                // another path has already posted this runnable.
                removeCallbacks(mScrollerRunnable);

                post(mScrollerRunnable);
            }
        }
    };

    private final Runnable mBarAutoHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // This is re-checked when the timer fires because a touch, a layout-type change or
            // setBarAutoHideAllowed may have happened during the delay.
            if (isBarAutoHidePermitted())
            {
                if (mBarLayoutType == BAR_LAYOUT_TYPE_FLOAT)
                {
                    // With content attached to a LEFT or TOP bar, the bar stays up while the
                    // scrollable content is scrolled less than one bar size, e.g. a 300px bar
                    // stays while scrollX is 120. RIGHT and BOTTOM alignments have no such check.
                    if (ensureSubViewsExist() && mScrollableContentView != null && mContentLayoutType != CONTENT_LAYOUT_TYPE_PARENT_MATCH)
                    {
                        final int barWidth = mBarView.getWidth();
                        final int barHeight = mBarView.getHeight();

                        if (mAlign == ALIGN_LEFT && mScrollableContentView.getScrollableContentScrollX() < barWidth)
                        {
                            return;
                        }
                        else if (mAlign == ALIGN_TOP && mScrollableContentView.getScrollableContentScrollY() < barHeight)
                        {
                            return;
                        }
                    }

                    stopAnimation();

                    // Animates from the current expansion to 0. For example, full expansion gives
                    // startScroll(10000, 0, -10000, 0), using the Scroller's default duration.
                    mScroller.startScroll(barExpansionToScrollerPos(mInternalState.getExpansion()), 0, -barExpansionToScrollerPos(mInternalState.getExpansion()), 0);

                    post(mScrollerRunnable);
                }
            }
        }
    };

    public AbsSlidingBarLayout(Context context)
    {
        super(context);
        init(null);
    }

    public AbsSlidingBarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public AbsSlidingBarLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * attrs is accepted but not read. Both helpers need a Context, so they are built here rather
     * than in field initialisers.
     */
    private void init(AttributeSet attrs)
    {
        mScroller = new Scroller(getContext(), INTERPOLATOR);

        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Pending animation frames and the auto-hide timer are dropped so that neither one changes
        // state after the view leaves the window.
        stopAnimation();

        removeCallbacks(mBarAutoHideRunnable);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final SavedState ss = new SavedState(super.onSaveInstanceState());

        ss.mAlign = mAlign;
        // Math.round saves the expansion as 0 or 1. A bar caught mid-slide, e.g. at 0.6, is
        // restored fully shown (1), and one at 0.4 is restored hidden.
        ss.mExpansion = Math.round(mInternalState.getExpansion());

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof SavedState)
        {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Align is assigned directly rather than through setAlign. The setState and
            // requestLayout calls below are what refresh the layout.
            mAlign = ss.mAlign;
            final State newState = mInternalState.getTransientCopy();
            // Only the expansion is restored. The state code is then derived by State.setExpansion
            // from the old and new values.
            newState.setExpansion(ss.mExpansion);
            setState(newState);
            requestLayout();
        }
        else
        {
            super.onRestoreInstanceState(state);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  SavedState
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    static protected class SavedState extends AbsViewSavedState
    {
        /**
         * Alignment and rounded expansion carried across instance-state save and restore. The
         * fields are read in the Parcel constructor in the same order writeToParcel writes them
         * (after the superclass data), and that order must stay in step.
         */
        private int mAlign = ALIGN_LEFT;
        private float mExpansion = 0f;

        public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader)
            {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        });

        protected SavedState(Parcel parcel, ClassLoader classLoader)
        {
            super(parcel, classLoader);
            mAlign = parcel.readInt();
            mExpansion = parcel.readFloat();
        }

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(mAlign);
            out.writeFloat(mExpansion);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  State
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static class State
    {
      /**
       * Expansion fraction plus a derived direction code. The code is only recomputed inside
       * setExpansion, which keeps the pair consistent: 0 means COLLAPSED, 1 means EXPANDED, and
       * values in between are EXPANDING or COLLAPSING depending on the direction of the last
       * change.
       */
      public final static int STATE_COLLAPSED = 0;
      public final static int STATE_COLLAPSING = 1;
      public final static int STATE_EXPANDED = 2;
      public final static int STATE_EXPANDING = 3;

      /**
       * One static scratch instance shared by every State and every layout. Each getTransientCopy
       * call overwrites it, so a returned copy is valid only until the next such call.
       */
      private static final State sTransientStateCopy = new State();

      private float mExpansion = 0;
      private int mState = STATE_COLLAPSED;

      public State()
      {
      }

      public State(State state)
      {
        assign(state);
      }

      /**
       * Copies both fields as they are, without re-deriving the code. It returns this so calls can
       * be chained.
       */
      public State assign(State state)
      {
        mExpansion = state.mExpansion;
        mState = state.mState;
        return this;
      }

      public float getExpansion()
      {
        return mExpansion;
      }

      public int getState()
      {
        return mState;
      }

      protected State setExpansion(float expansion)
      {
        // The input is clamped to [0, 1] first, so drag deltas that overshoot, e.g. 1.2, become 1
        // and yield STATE_EXPANDED.
        expansion = Math.max(0, Math.min(1, expansion));

        // An unchanged expansion leaves the code untouched, so a repeated value doesn't flip
        // EXPANDING to COLLAPSING.
        if (mExpansion != expansion)
        {
          final float oldExpansion = mExpansion;

          mExpansion = expansion;

          if (mExpansion == 0)
          {
            mState = STATE_COLLAPSED;
          }
          else if (mExpansion == 1)
          {
            mState = STATE_EXPANDED;
          }
          else
          {
            // For example, 0.3 to 0.5 gives EXPANDING and 0.5 to 0.3 gives COLLAPSING.
            mState = mExpansion > oldExpansion ? STATE_EXPANDING : STATE_COLLAPSING;
          }
        }

        return this;
      }

      /**
       * Avoids allocating a State on every touch move and animation frame. Callers change the copy
       * and pass it to setState, which copies it back into its own object.
       */
      protected State getTransientCopy()
      {
        sTransientStateCopy.assign(this);
        return sTransientStateCopy;
      }

      /**
       * Both the expansion (through CommonUtils.floatEquals) and the code must match. setState and
       * stateUpdated use this to skip work and notifications for unchanged values.
       */
      protected boolean equalToState(State state)
      {
        return CommonUtils.floatEquals(mExpansion, state.mExpansion, Float.NaN) && mState == state.mState;
      }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Listener
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public interface Listener
    {
        /**
         * Receives the shared external State object. It changes with later updates, so a listener
         * that needs a snapshot must copy it, e.g. with new State(state).
         */
        void onStateChanged(State state);
    }

    /**
     * Implemented by a view somewhere in the content subtree. The layout reads its scroll offsets
     * to decide on auto-hide and shifts it to counter content movement caused by the bar.
     */
    public interface ScrollableView
    {
        int getScrollableContentScrollX();
        int getScrollableContentScrollY();
        void scrollScrollableContentBy(int dx, int dy);
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The superclass result is overridden below by setMeasuredDimension. With fewer than two
        // children, that final call is the only sizing done.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (ensureSubViewsExist())
        {
            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();
            final int paddingRight = getPaddingRight();
            final int paddingBottom = getPaddingBottom();

            final int parentWidthWithPadding = parentWidth - paddingLeft - paddingRight;
            final int parentHeightWithPadding = parentHeight - paddingTop - paddingBottom;

            // The bar is measured first because the content size below depends on its measured
            // size. It is capped (AT_MOST) along the slide axis and forced (EXACTLY) across it,
            // e.g. a LEFT bar fills the padded height and picks its own width.
            if (mAlign == ALIGN_LEFT || mAlign == ALIGN_RIGHT)
            {
                mBarView.measure(MeasureSpec.makeMeasureSpec(parentWidthWithPadding, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeightWithPadding, MeasureSpec.EXACTLY));
            }
            else if (mAlign == ALIGN_TOP || mAlign == ALIGN_BOTTOM)
            {
                mBarView.measure(MeasureSpec.makeMeasureSpec(parentWidthWithPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeightWithPadding, MeasureSpec.AT_MOST));
            }
            else
            {
                Assert.ASSERT();
            }

            if (mAlign == ALIGN_LEFT || mAlign == ALIGN_RIGHT)
            {
                int barWidth = 0;

                switch (mBarLayoutType)
                {
                    case BAR_LAYOUT_TYPE_FLOAT:
                        // The exposed width is truncated to whole pixels. For example, a 300px bar
                        // at expansion 0.5 exposes 150, so RESIZABLE content in a 1080px padded
                        // width gets 930.
                        barWidth = (int) (mBarView.getMeasuredWidth() * mInternalState.mExpansion);
                        break;

                    case BAR_LAYOUT_TYPE_FIXED_HIDDEN:
                        barWidth = 0;
                        break;

                    case BAR_LAYOUT_TYPE_FIXED_SHOWN:
                        barWidth = mBarView.getMeasuredWidth();
                        break;

                    default:
                        Assert.ASSERT();
                        break;
                }

                int width = parentWidthWithPadding;

                // Only RESIZABLE content loses the exposed bar size. PARENT_MATCH and UNRESIZABLE
                // content keep the full padded width; UNRESIZABLE is shifted later, in
                // layoutSubViews.
                if (mContentLayoutType == CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_RESIZABLE)
                {
                    width -= barWidth;
                }

                mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeightWithPadding, MeasureSpec.EXACTLY));
            }
            else if (mAlign == ALIGN_TOP || mAlign == ALIGN_BOTTOM)
            {
                int barHeight = 0;

                switch (mBarLayoutType)
                {
                    case BAR_LAYOUT_TYPE_FLOAT:
                        // Same rule on the vertical axis: the measured bar height times the
                        // expansion, truncated.
                        barHeight = (int) (mBarView.getMeasuredHeight() * mInternalState.mExpansion);
                        break;

                    case BAR_LAYOUT_TYPE_FIXED_HIDDEN:
                        barHeight = 0;
                        break;

                    case BAR_LAYOUT_TYPE_FIXED_SHOWN:
                        barHeight = mBarView.getMeasuredHeight();
                        break;

                    default:
                        Assert.ASSERT();
                        break;
                }

                int height = parentHeightWithPadding;

                if (mContentLayoutType == CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_RESIZABLE)
                {
                    height -= barHeight;
                }

                mContentView.measure(MeasureSpec.makeMeasureSpec(parentWidthWithPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            else
            {
                Assert.ASSERT();
            }
        }

        // The spec sizes are taken whatever the spec mode, so under an AT_MOST or UNSPECIFIED
        // parent this view still reports the spec size.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The passed bounds are ignored. layoutSubViews reads the frame from
        // getLeft/getRight/getTop/getBottom, which the framework has already set by this point.
        layoutSubViews();
    }

    /**
     * Returns false when fewer than two children exist. In that case the cached fields keep
     * whatever they held before, which is null if two children never existed.
     */
    private boolean ensureSubViewsExist()
    {
        boolean result = true;

        if (getChildCount() > 1)
        {
            mContentView = getChildAt(0);
            mBarView = getChildAt(1);

            // The scrollable target is searched again on every call, so replacing a view inside
            // the content is picked up by the next pass.
            mScrollableContentView = findScrollableView(mContentView);
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * A depth-first pre-order search. The parent itself wins first, then each child subtree in
     * index order, and the first match is returned. Non-group leaves give null.
     */
    private ScrollableView findScrollableView(View parent)
    {
        ScrollableView result;

        if (parent instanceof ScrollableView)
        {
            result = (ScrollableView)parent;
        }
        else
        {
            if (parent instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
                {
                    final View view = ((ViewGroup) parent).getChildAt(i);
                    result = findScrollableView(view);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }

            result = null;
        }

        return result;
    }

    private void layoutSubViews()
    {
        if (ensureSubViewsExist() )
        {
            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();
            final int paddingRight = getPaddingRight();
            final int paddingBottom = getPaddingBottom();

            // These are the view's own width and height, not the padded size. Padding is
            // subtracted in each layout call below.
            final int width = getRight() - getLeft();
            final int height = getBottom() - getTop();

            final int barWidth = mBarView.getMeasuredWidth();
            final int barHeight = mBarView.getMeasuredHeight();

            // The content's old position is captured before it is re-laid out, so the scroll
            // compensation below can use the shift between the two layouts.
            final int contentViewLeft = mContentView.getLeft();
            final int contentViewTop = mContentView.getTop();

            int exposedBarWidth = 0, exposedBarHeight = 0;

            switch (mBarLayoutType)
            {
                case BAR_LAYOUT_TYPE_FLOAT:
                    // Like onMeasure, FLOAT exposes a truncated fraction of the measured bar size.
                    // Both axes are computed here, and only the one matching mAlign is used.
                    exposedBarWidth = (int) (barWidth * mInternalState.mExpansion);
                    exposedBarHeight = (int) (barHeight * mInternalState.mExpansion);
                    break;

                case BAR_LAYOUT_TYPE_FIXED_HIDDEN:
                    exposedBarWidth = 0;
                    exposedBarHeight = 0;
                    break;

                case BAR_LAYOUT_TYPE_FIXED_SHOWN:
                    exposedBarWidth = barWidth;
                    exposedBarHeight = barHeight;
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }

            switch (mAlign)
            {
                case ALIGN_LEFT:
                    // The bar's far edge sits at the exposed amount and the rest hangs outside the
                    // padding. For example, pl=0, bar 300 and exposed 150 give left -150 and right
                    // 150.
                    mBarView.layout(paddingLeft + exposedBarWidth - barWidth, paddingTop, paddingLeft + exposedBarWidth, height - paddingBottom);

                    switch (mContentLayoutType)
                    {
                        case CONTENT_LAYOUT_TYPE_PARENT_MATCH:
                            mContentView.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_RESIZABLE:
                            mContentView.layout(paddingLeft + exposedBarWidth, paddingTop, width - paddingRight, height - paddingBottom);

                            if (!mIsTouched && mScrollableContentView != null)
                            {
                                // When the content moves right by d pixels, e.g. from 0 to 150,
                                // the scrollable content is scrolled by d as well. This is skipped
                                // mid-touch so the drag itself isn't disturbed.
                                mScrollableContentView.scrollScrollableContentBy(mContentView.getLeft() - contentViewLeft, 0);
                            }
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_UNRESIZABLE:
                            // The width is unchanged and the whole content slides right by the
                            // exposed amount, so its right part extends past the padded area.
                            mContentView.layout(paddingLeft + exposedBarWidth, paddingTop, width - paddingRight + exposedBarWidth, height - paddingBottom);

                            if (!mIsTouched && mScrollableContentView != null)
                            {
                                mScrollableContentView.scrollScrollableContentBy(mContentView.getLeft() - contentViewLeft, 0);
                            }
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;

                case ALIGN_RIGHT:
                    // Mirror of LEFT: the bar's left edge sits exposedBarWidth inside the right
                    // padding.
                    mBarView.layout(width - paddingRight - exposedBarWidth, paddingTop, width - paddingRight - exposedBarWidth + barWidth, height - paddingBottom);

                    switch (mContentLayoutType)
                    {
                        case CONTENT_LAYOUT_TYPE_PARENT_MATCH:
                            mContentView.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_RESIZABLE:
                            mContentView.layout(paddingLeft, paddingTop, width - paddingRight - exposedBarWidth, height - paddingBottom);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_UNRESIZABLE:
                            // The content slides left by the exposed width. Unlike LEFT and TOP,
                            // no scroll compensation is applied for RIGHT.
                            mContentView.layout(paddingLeft - exposedBarWidth, paddingTop, width - paddingRight - exposedBarWidth, height - paddingBottom);
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;

                case ALIGN_TOP:
                    // Same scheme as LEFT on the y axis: the bar's bottom edge sits at paddingTop
                    // plus the exposed height.
                    mBarView.layout(paddingLeft, paddingTop + exposedBarHeight - barHeight, width - paddingRight, paddingTop + exposedBarHeight);

                    switch (mContentLayoutType)
                    {
                        case CONTENT_LAYOUT_TYPE_PARENT_MATCH:
                            mContentView.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_RESIZABLE:
                            mContentView.layout(paddingLeft, paddingTop + exposedBarHeight, width - paddingRight, height - paddingBottom);

                            if (!mIsTouched && mScrollableContentView != null)
                            {
                                // Counters the content moving down by scrolling its scrollable
                                // view by the same vertical shift.
                                mScrollableContentView.scrollScrollableContentBy(0, mContentView.getTop() - contentViewTop);
                            }
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_UNRESIZABLE:
                            mContentView.layout(paddingLeft, paddingTop + exposedBarHeight, width - paddingRight, height - paddingBottom + exposedBarHeight);

                            if (!mIsTouched && mScrollableContentView != null)
                            {
                                mScrollableContentView.scrollScrollableContentBy(0, mContentView.getTop() - contentViewTop);
                            }
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;

                case ALIGN_BOTTOM:
                    // Mirror of TOP: the bar rises from the bottom padding by the exposed height,
                    // and there is no scroll compensation.
                    mBarView.layout(paddingLeft, height - paddingBottom - exposedBarHeight, width - paddingRight, height - paddingBottom - exposedBarHeight + barHeight);

                    switch (mContentLayoutType)
                    {
                        case CONTENT_LAYOUT_TYPE_PARENT_MATCH:
                            mContentView.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_RESIZABLE:
                            mContentView.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom - exposedBarHeight);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_BAR_UNRESIZABLE:
                            mContentView.layout(paddingLeft, paddingTop - exposedBarHeight, width - paddingRight, height - paddingBottom - exposedBarHeight);
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Raw screen coordinates are used throughout, including the bar hit test and the stored
        // last and down positions.
        final float x = event.getRawX();
        final float y = event.getRawY();

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            mTouchDownX = x;
            mTouchDownY = y;

            // A new touch re-enables drag and tap tracking that a child may have switched off with
            // disallow* during the previous gesture.
            allowBarSlideTracking();
            allowTapTracking();
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
        {
            // The delta is measured from the previous event, not from the touch-down point.
            // Movement inside the slop area is therefore not applied once the threshold is passed.
            final float dX = x - mLastMotionEventX;
            final float dY = y - mLastMotionEventY;

            // Only single-pointer moves that CommonUtils.isActualPointerMoveEvent accepts as real
            // movement away from the down point are turned into bar drags.
            if (event.getPointerCount() == 1 && CommonUtils.isActualPointerMoveEvent(getContext(), x, y, mTouchDownX, mTouchDownY))
            {
                handleScroll(dX, dY);
            }
        }

        if (ensureSubViewsExist() && mIsTapTrackingAllowed)
        {
            // Ignore tap events on the bar view.
            //
            if (!ViewUtils.viewHitTest((int) x, (int) y, mBarView))
            {
                // The detector sees only events that don't hit the bar, so taps on the bar's own
                // controls don't toggle it.
                mGestureDetector.onTouchEvent(event);
            }
        }

        // Any action other than DOWN or MOVE counts as not touched, including UP, CANCEL and
        // secondary-pointer actions. Each of these triggers the settling step below.
        mIsTouched = event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE;

        mLastMotionEventX = x;
        mLastMotionEventY = y;

        // Each event cancels a pending auto-hide. settleBarPosition re-arms it after the touch
        // ends.
        removeCallbacks(mBarAutoHideRunnable);

        if (!mIsTouched)
        {
            // Snaps to the nearest end with animation. For example, 0.4 settles at 0 and 0.5
            // settles at 1, since Math.round rounds halves up.
            settleBarPosition(Math.round(mInternalState.getExpansion()), true);
        }

        // Events are always passed on to children, even while the bar is being dragged. This
        // layout never consumes them itself.
        return super.dispatchTouchEvent(event);
    }

    private void handleScroll(float dX, float dY)
    {
        // A running settle or auto-hide animation is stopped so it doesn't fight the finger.
        if ((mBarSlideTrackingFlags & BAR_SLIDE_TRACKING_FLAG_GESTURE) != 0 && mIsBarSlideTrackingAllowed)
        {
            stopAnimation();

            switch (mBarLayoutType)
            {
                case BAR_LAYOUT_TYPE_FLOAT:
                    // Zero-size bars are skipped to avoid dividing by zero. Zero deltas are
                    // skipped too, since they would change nothing.
                    if (ensureSubViewsExist() && (dX != 0 || dY != 0) && mBarView.getWidth() > 0 && mBarView.getHeight() > 0)
                    {
                        final float expansion = mInternalState.getExpansion();
                        final State state = mInternalState.getTransientCopy();

                        switch (mAlign)
                        {
                            case ALIGN_LEFT:
                                // The delta is scaled by the bar size. For example, dragging right
                                // 60px on a 300px LEFT bar adds 0.2 to the expansion. RIGHT and
                                // BOTTOM subtract, because their bars open toward decreasing
                                // coordinates.
                                state.setExpansion(expansion + dX / mBarView.getWidth());
                                break;

                            case ALIGN_RIGHT:
                                state.setExpansion(expansion - dX / mBarView.getWidth());
                                break;

                            case ALIGN_TOP:
                                state.setExpansion(expansion + dY / mBarView.getHeight());
                                break;

                            case ALIGN_BOTTOM:
                                state.setExpansion(expansion - dY / mBarView.getHeight());
                                break;

                            default:
                                Assert.ASSERT();
                                break;
                        }

                        setState(state);
                    }
                    break;

                case BAR_LAYOUT_TYPE_FIXED_HIDDEN:
                    // Fixed types ignore the drag's direction and just pin the stored expansion to
                    // their fixed value.
                    setState(mInternalState.getTransientCopy().setExpansion(0));
                    break;

                case BAR_LAYOUT_TYPE_FIXED_SHOWN:
                    setState(mInternalState.getTransientCopy().setExpansion(1));
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }

    /**
     * The expansion argument is the target fraction. Callers pass 0 or 1, and setState clamps
     * anything outside that range.
     */
    private void settleBarPosition(float expansion, boolean animated)
    {
        stopAnimation();

        if (animated)
        {
            // Starts at the current scroller position and moves by the scaled difference. For
            // example, going from 0.3 to 1 gives start 3000 and dx 7000.
            mScroller.startScroll(barExpansionToScrollerPos(mInternalState.getExpansion()), 0, barExpansionToScrollerPos(expansion - mInternalState.getExpansion()), 0);
            post(mScrollerRunnable);
        }
        else
        {
            setState(mInternalState.getTransientCopy().setExpansion(expansion));
        }

        // Every settle restarts the auto-hide countdown from zero. The countdown only starts if
        // auto-hide is currently allowed.
        removeCallbacks(mBarAutoHideRunnable);

        if (isBarAutoHidePermitted())
        {
            postDelayed(mBarAutoHideRunnable, AUTO_HIDE_DELAY);
        }
    }

    /**
     * Snaps the bar without animation to where the current layout type wants it: FLOAT rounds to
     * the nearer end, and fixed types go to 0 or 1.
     */
    private void settleBarPosition()
    {
        boolean animated = false;

        switch (mBarLayoutType)
        {
            case BAR_LAYOUT_TYPE_FLOAT:
                settleBarPosition(Math.round(mInternalState.getExpansion()), animated);
                break;

            case BAR_LAYOUT_TYPE_FIXED_HIDDEN:
                settleBarPosition(0, animated);
                break;

            case BAR_LAYOUT_TYPE_FIXED_SHOWN:
                settleBarPosition(1, animated);
                break;

            default:
                Assert.ASSERT();
                break;
        }
    }

    /**
     * May return null if this layout has never had two children.
     */
    public View getBarView()
    {
        ensureSubViewsExist();
        return mBarView;
    }

    public View getContentView()
    {
        ensureSubViewsExist();
        return mContentView;
    }

    /**
     * Expansion is kept as it is. Only the animation is stopped and a relayout requested, so the
     * bar reappears at the same fraction on the new edge.
     */
    public void setAlign(int align)
    {
        if (mAlign != align)
        {
            mAlign = align;
            stopAnimation();
            stateUpdated();
        }
    }

    public int getAlign()
    {
        return mAlign;
    }

    public void setBarLayoutType(int barLayoutType)
    {
        if (mBarLayoutType != barLayoutType)
        {
            mBarLayoutType = barLayoutType;
            settleBarPosition();
            // Called explicitly because settleBarPosition reaches stateUpdated only when the
            // expansion actually changes, while the new type alone already needs a relayout.
            stateUpdated();
        }
    }

    public int getBarLayoutType()
    {
        return mBarLayoutType;
    }

    public void setContentLayoutType(int contentLayoutType)
    {
        if (mContentLayoutType != contentLayoutType)
        {
            mContentLayoutType = contentLayoutType;
            settleBarPosition();
            stateUpdated();
        }
    }

    public int getContentLayoutType()
    {
        return mContentLayoutType;
    }

    /**
     * Takes effect on the next touch event or tap. An animation already in progress is not
     * affected.
     */
    public void setBarSlideTrackingFlags(int flags)
    {
        if (mBarSlideTrackingFlags != flags)
        {
            mBarSlideTrackingFlags = flags;
        }
    }

    public int getBarSlideTrackingFlags()
    {
        return mBarSlideTrackingFlags;
    }

    public void setBarAutoHideAllowed(boolean allowed)
    {
        if (mBarAutoHideAllowed != allowed)
        {
            mBarAutoHideAllowed = allowed;

            // The countdown is restarted from zero when allowed, or just cancelled when not.
            removeCallbacks((mBarAutoHideRunnable));

            if (isBarAutoHidePermitted())
            {
                postDelayed(mBarAutoHideRunnable, AUTO_HIDE_DELAY);
            }
        }
    }

    /**
     * Auto-hide applies only to floating bars and never while a finger is down.
     */
    private boolean isBarAutoHidePermitted()
    {
        return mBarAutoHideAllowed && mBarLayoutType == BAR_LAYOUT_TYPE_FLOAT && !mIsTouched;
    }

    public void showBar(boolean animated)
    {
        settleBarPosition(1, animated);
    }

    public void hideBar(boolean animated)
    {
        settleBarPosition(0, animated);
    }

    /**
     * Measured from the bar's actual laid-out bounds, not from the expansion, and clamped at 0.
     * For example, a LEFT bar whose right edge is 150px past the left padding reports 150.
     */
    public int getBarExpansionInPixels()
    {
        int result = 0;

        if (ensureSubViewsExist())
        {
            switch (mAlign)
            {
                case ALIGN_LEFT:
                    result = Math.max(0, mBarView.getRight() - getPaddingLeft());
                    break;

                case ALIGN_RIGHT:
                    result = Math.max(0, getWidth() - getPaddingRight() - mBarView.getLeft());
                    break;

                case ALIGN_TOP:
                    result = Math.max(0, mBarView.getBottom() - getPaddingTop());
                    break;

                case ALIGN_BOTTOM:
                    result = Math.max(0, getHeight() - getPaddingBottom() - mBarView.getTop());
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }

        return result;
    }

    private void allowBarSlideTracking()
    {
        mIsBarSlideTrackingAllowed = true;
    }

    /**
     * Stops drag handling until the next ACTION_DOWN resets it. Children can call this from their
     * own touch handling.
     */
    public void disallowBarSlideTracking()
    {
        mIsBarSlideTrackingAllowed = false;
    }

    private void allowTapTracking()
    {
        mIsTapTrackingAllowed = true;
    }

    /**
     * Stops feeding the tap detector until the next ACTION_DOWN.
     */
    public void disallowTapTracking()
    {
        mIsTapTrackingAllowed = false;
    }

    /**
     * A synthetic ACTION_CANCEL resets the GestureDetector's tracking, so the current gesture
     * can't end in a confirmed single tap.
     */
    public void disallowGestureTracking()
    {
        mGestureDetector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    private void stopAnimation()
    {
        // abortAnimation moves the scroller to its final position, but removing the runnable means
        // that position is never applied. The bar stays wherever the last frame left it.
        mScroller.abortAnimation();
        removeCallbacks(mScrollerRunnable);
    }

    private int barExpansionToScrollerPos(float expansion)
    {
        // Cast truncation drops any fraction below 1/10000.
        return (int)(expansion * SCROLLER_RESOLUTION);
    }

    private float scrollerPosToBarExpansion(int position)
    {
        return position / SCROLLER_RESOLUTION;
    }

    /**
     * Copies the given values into the internal state and fires stateUpdated only when expansion
     * or code actually differs.
     */
    private void setState(State state)
    {
        if (!mInternalState.equalToState(state))
        {
            mInternalState.assign(state);
            stateUpdated();
        }
    }

    /**
     * Returns the same shared object on every call, synced first. Holders see its values change on
     * later updates.
     */
    public State getState()
    {
        if (!mExternalState.equalToState(mInternalState))
        {
            mExternalState.assign(mInternalState);
        }

        return mExternalState;
    }

    /**
     * Subclass hook, called before any registered listener and with the same external State
     * object.
     */
    protected void onStateChanged(State state)
    {
    }

    private void stateUpdated()
    {
        // Layout is requested even when nothing outside has changed, because the callers that
        // reach this directly (e.g. setAlign) change layout inputs without changing the state.
        requestLayout();

        if (!mExternalState.equalToState(mInternalState))
        {
            mExternalState.assign(mInternalState);

            onStateChanged(mExternalState);

            for (WeakReference<Listener> listenerRef : mListeners)
            {
                final Listener listener = listenerRef.get();

                if (listener != null)
                {
                    listener.onStateChanged(mExternalState);
                }
            }
        }
    }
}
