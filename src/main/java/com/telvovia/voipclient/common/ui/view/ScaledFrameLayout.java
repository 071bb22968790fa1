/*
 * Scales the pixel sizes, margins, paddings and text sizes of a whole view tree according to how
 * large this frame is compared with its parent. When the frame's size changes, calcScale compares
 * the frame with its parent and blends the smaller ratio toward 1 by the scale factor. If the
 * result differs from the last applied scale, doScale walks the tree. Each view's starting values
 * are captured once in mOriginalLayoutParams, so every rescale starts from those values and never
 * compounds. Views implementing Unscalable are skipped together with their subtrees, and the scale
 * factor survives instance-state save and restore.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.CommonUtils;
import com.telvovia.voipclient.common.utils.SparseArrayWithLongKey;

public class ScaledFrameLayout extends FrameLayout {

    /**
     * Marker interface. doScale skips such a view, and because recursion into children happens
     * inside the skipped branch, its descendants are skipped too.
     */
    public interface Unscalable {
    }

    /**
     * Captured starting values per view, keyed by the view's hashCode. An entry is written on a
     * view's first visit and never refreshed, so later outside edits to that view's params are
     * overwritten by scaled originals.
     */
    private final SparseArrayWithLongKey<ViewLayoutParams> mOriginalLayoutParams =
            new SparseArrayWithLongKey<ViewLayoutParams>();
    /**
     * Last applied scale; NaN until a scale has been applied.
     */
    private float mScale = Float.NaN;
    /**
     * Blend between the fitted scale (0) and no scaling (1), kept within [0, 1] by setScaleFactor.
     */
    private float mScaleFactor = 1.0f;

    public ScaledFrameLayout(final Context context) {
        super(context);
        init();
    }

    public ScaledFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaledFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.mScaleFactor = mScaleFactor;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // The restored factor only takes effect at the next scale() call, for example on the
            // next size change.
            mScaleFactor = savedState.mScaleFactor;

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-measures and re-lays out only when a new scale was applied, because doScale changed
        // children's params after this pass measured them; the EXACTLY specs keep the frame at the
        // size it was just given.
        if (scale()) {
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
            onMeasure(widthMeasureSpec, heightMeasureSpec);
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        // Params with WRAP_CONTENT in either dimension are not applied; the scale is derived from
        // this frame's own size, so that size must not come from its scaled content.
        if (Assert.ASSERT(params.width != ViewGroup.LayoutParams.WRAP_CONTENT &&
                params.height != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            super.setLayoutParams(params);
        }
    }

    public void setScaleFactor(final float scaleFactor) {
        // Clamps the factor to [0, 1]; for example 1.5 becomes 1 and -0.2 becomes 0. An unchanged
        // value causes no rescale or layout.
        final float newScaleFactor = Math.min(Math.max(scaleFactor, 0), 1);
        if (mScaleFactor != newScaleFactor) {
            mScaleFactor = newScaleFactor;
            scale();
            requestLayout();
        }
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Returns NaN when there is no ViewGroup parent or any of the four sizes is zero. Example: a
     * 300x400 frame in a 600x600 parent gives ratios 0.5 and 0.667, so the minimum is 0.5; with
     * factor 0.4 the result is 0.5 + 0.4 * 0.5 = 0.7.
     */
    private float calcScale() {
        final ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            final ViewGroup parentViewGroup = (ViewGroup) parent;
            final int width = getWidth();
            final int height = getHeight();
            final int parentWidth = parentViewGroup.getWidth();
            final int parentHeight = parentViewGroup.getHeight();
            if (width > 0 && height > 0 && parentWidth > 0 && parentHeight > 0) {
                final float horzScale = (float) width / (float) parentWidth;
                final float vertScale = (float) height / (float) parentHeight;
                final float scale = Math.min(horzScale, vertScale);
                // Capped at 1, so a frame larger than its parent never enlarges its content.
                return Math.min(scale + (mScaleFactor * (1 - scale)), 1);
            }
        }
        return Float.NaN;
    }

    private boolean scale() {
        boolean result = false;
        final float scale = calcScale();
        // The 0.0001 tolerance keeps tiny float differences from triggering a full rescale and
        // re-layout.
        if (!Float.isNaN(scale) && !CommonUtils.floatEquals(mScale, scale, 0.0001f)) {
            mScale = scale;
            result = true;
            doScale(this, mScale);
        }
        return result;
    }

    private void doScale(final View view, final float scale) {
        if (!(view instanceof Unscalable)) {
            // Values are captured on the first visit, so the view's current params at that moment
            // become its baseline.
            ViewLayoutParams viewLayoutParams = mOriginalLayoutParams.get(view.hashCode());
            if (viewLayoutParams == null) {
                viewLayoutParams = updateViewLayoutParams(view);
            }

            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // The frame itself keeps its own layout params and only has its padding scaled;
            // MATCH_PARENT and WRAP_CONTENT are left as they are because they are not pixel sizes.
            if (layoutParams != null && view != this) {
                if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT &&
                        layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // Example: an original width of 200 at scale 0.7 becomes 140.
                    layoutParams.width = Math.round(viewLayoutParams.mWidth * scale);
                }

                if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT &&
                        layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutParams.height = Math.round(viewLayoutParams.mHeight * scale);
                }

                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginLayoutParams.leftMargin = Math.round(viewLayoutParams.mMarginLeft * scale);
                    marginLayoutParams.rightMargin = Math.round(viewLayoutParams.mMarginRight * scale);
                    marginLayoutParams.topMargin = Math.round(viewLayoutParams.mMarginTop * scale);
                    marginLayoutParams.bottomMargin = Math.round(viewLayoutParams.mMarginBottom * scale);
                }

                // Reassigning the params makes the view pick up the changed sizes and margins.
                view.setLayoutParams(layoutParams);
            }

            view.setPadding(
                    Math.round(viewLayoutParams.mPaddingLeft * scale),
                    Math.round(viewLayoutParams.mPaddingTop * scale),
                    Math.round(viewLayoutParams.mPaddingRight * scale),
                    Math.round(viewLayoutParams.mPaddingBottom * scale)
            );

            // Pixel units are used because getTextSize gave pixels when the value was captured;
            // for example, 42px at scale 0.7 becomes 29.4px.
            if (view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, viewLayoutParams.mTextSize * scale);
            }

            if (view instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    doScale(viewGroup.getChildAt(i), scale);
                }
            }
        }
    }

    /**
     * Records the view's current sizes, margins, padding and text size and stores them under its
     * hashCode. A view without layout params keeps the MATCH_PARENT defaults, which doScale never
     * resizes anyway.
     */
    private ViewLayoutParams updateViewLayoutParams(final View view) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        final ViewLayoutParams viewLayoutParams = new ViewLayoutParams();
        if (layoutParams != null) {
            viewLayoutParams.mWidth = layoutParams.width;
            viewLayoutParams.mHeight = layoutParams.height;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                viewLayoutParams.mMarginLeft = marginLayoutParams.leftMargin;
                viewLayoutParams.mMarginTop = marginLayoutParams.topMargin;
                viewLayoutParams.mMarginRight = marginLayoutParams.rightMargin;
                viewLayoutParams.mMarginBottom = marginLayoutParams.bottomMargin;
            }
        }

        viewLayoutParams.mPaddingLeft = view.getPaddingLeft();
        viewLayoutParams.mPaddingTop = view.getPaddingTop();
        viewLayoutParams.mPaddingRight = view.getPaddingRight();
        viewLayoutParams.mPaddingBottom = view.getPaddingBottom();

        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            viewLayoutParams.mTextSize = textView.getTextSize();
        }

        mOriginalLayoutParams.put(view.hashCode(), viewLayoutParams);

        return viewLayoutParams;
    }

    private static class ViewLayoutParams {
        public int mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        public int mHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        public int mMarginLeft = 0;
        public int mMarginTop = 0;
        public int mMarginRight = 0;
        public int mMarginBottom = 0;
        public int mPaddingLeft = 0;
        public int mPaddingTop = 0;
        public int mPaddingRight = 0;
        public int mPaddingBottom = 0;
        public float mTextSize = 0;
    }

    /**
     * Carries mScaleFactor alongside the superclass state. The parcel constructor reads the float
     * after the super state, matching the order in which writeToParcel writes it.
     */
    private static class SavedState extends AbsViewSavedState {
        private float mScaleFactor = Float.NaN;

        protected SavedState(final Parcel parcel, final ClassLoader classLoader) {
            super(parcel, classLoader);
            mScaleFactor = parcel.readFloat();
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);

            dest.writeFloat(mScaleFactor);
        }

        /**
         * Creator the framework uses to rebuild SavedState from a parcel, passing a class loader
         * through to the superclass state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(
                new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(final Parcel in, final ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(final int size) {
                        return new SavedState[size];
                    }
                }
        );
    }
}
