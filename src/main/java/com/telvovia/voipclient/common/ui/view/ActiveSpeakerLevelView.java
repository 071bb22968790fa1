/*
 * Renders a speaker's audio level as a vertical column of nine colored blocks that fill from the
 * bottom up. A level clamped to a configurable min/max range is mapped to a count of lit blocks.
 * Those blocks are painted into a small fixed-size bitmap, which is then stretched over the padded
 * content area when drawn. The bitmap is repainted on every draw and exists only while the view is
 * attached and has a non-empty content area. It is recycled on detach. The range and level, but
 * not the active flag, are carried through instance-state save and restore.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.View;

public class ActiveSpeakerLevelView extends View {

    /**
     * Block height and bitmap width in bitmap pixels, with a one-pixel gap between blocks, so the
     * bitmap is 6 wide and 9*6 + 8*1 = 62 tall before scaling.
     */
    private static final int BLOCK_SIZE = 6;
    private static final int BLOCK_SPACE_SIZE = 1;

    private static final int DYNAMIC_LEVELS_COUNT = 9;

    private static final int DEFAULT_MIN_LEVEL = 0;
    private static final int DEFAULT_MAX_LEVEL = 15;

    /**
     * Entry i-1 colors block i counted from the bottom, so the bottom block uses the first entry
     * and the top block the last. Block indices run 1 to 9, so each of the three tables needs
     * DYNAMIC_LEVELS_COUNT entries.
     */
    private static final int[] DYNAMIC_ACTIVE_LEVEL_COLORS =
            new int[]{
                    0xFF5B7FCF,
                    0xFF5ABEDF,
                    0xFF7DCB82,
                    0xFF97E25A,
                    0xFFC2DF5A,
                    0xFFDCDF5A,
                    0xFFF3E05A,
                    0xFFFFB15B,
                    0xFFFF5A5A
            };

    /**
     * Used for lit blocks while the view is not active, so the column still shows the level but in
     * one gray.
     */
    private static final int[] DYNAMIC_INACTIVE_LEVEL_COLORS =
            new int[]{
                    0xFFB8B8B8,
                    0xFFB8B8B8,
                    0xFFB8B8B8,
                    0xFFB8B8B8,
                    0xFFB8B8B8,
                    0xFFB8B8B8,
                    0xFFB8B8B8,
                    0xFFB8B8B8,
                    0xFFB8B8B8,
            };

    /**
     * Used for every block above the current level, whatever the active flag.
     */
    private static final int[] DYNAMIC_UNFILLED_LEVEL_COLORS =
            new int[]{
                    0xFFE8E8E8,
                    0xFFE8E8E8,
                    0xFFE8E8E8,
                    0xFFE8E8E8,
                    0xFFE8E8E8,
                    0xFFE8E8E8,
                    0xFFE8E8E8,
                    0xFFE8E8E8,
                    0xFFE8E8E8,
            };
    private int mMinLevel = DEFAULT_MIN_LEVEL;
    private int mMaxLevel = DEFAULT_MAX_LEVEL;
    /**
     * Kept inside mMinLevel..mMaxLevel by setLevel and the two range setters.
     */
    private int mLevel = mMinLevel;
    private boolean mIsActive = true;

    /**
     * Offscreen bitmap and the canvas that draws into it; both are null while detached or while
     * the content area is empty.
     */
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;

    /**
     * True only between attach and detach; updateBitmap allocates nothing while it is false.
     */
    private boolean mAttached = false;

    private final Rect mDrawSrcRect = new Rect();
    private final Rect mDrawDestRect = new Rect();
    private final Rect mDrawBlockRect = new Rect();
    private final Paint mDrawPaint = new Paint();

    /**
     * Filtering smooths the bitmap when it is stretched from 6x62 to the content area.
     */
    private final Paint mBitmapDrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ActiveSpeakerLevelView(Context context) {
        super(context);
        init();
    }

    public ActiveSpeakerLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActiveSpeakerLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    public void setActive(boolean isActive) {
        if (mIsActive != isActive) {
            mIsActive = isActive;
            invalidate();
        }
    }

    /**
     * Raising the minimum above the maximum drags the maximum up with it, then setLevel re-clamps
     * the current level. For example, min 20 with max 15 and level 10 gives range 20..20 and level
     * 20.
     */
    public void setMinLevel(int minLevel) {
        if (mMinLevel != minLevel) {
            mMinLevel = minLevel;
            if (mMinLevel > mMaxLevel) {
                mMaxLevel = mMinLevel;
            }
            setLevel(mLevel);
            invalidate();
        }
    }

    /**
     * Mirror of setMinLevel: lowering the maximum below the minimum pulls the minimum down, then
     * the level is re-clamped.
     */
    public void setMaxLevel(int maxLevel) {
        if (mMaxLevel != maxLevel) {
            mMaxLevel = maxLevel;
            if (mMaxLevel < mMinLevel) {
                mMinLevel = mMaxLevel;
            }
            setLevel(mLevel);
            invalidate();
        }
    }

    public void setLevel(int level) {
        // Out-of-range values are clamped rather than rejected, e.g. 40 with the default range
        // 0..15 stores 15.
        if (level < mMinLevel) {
            level = mMinLevel;
        } else if (level > mMaxLevel) {
            level = mMaxLevel;
        }
        if (mLevel != level) {
            mLevel = level;
            invalidate();
        }
    }

    public int getMinLevel() {
        return mMinLevel;
    }

    public int getMaxLevel() {
        return mMaxLevel;
    }

    public int getLevel() {
        return mLevel;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap's own size is fixed, so this only matters when the content area becomes empty
        // or non-empty.
        updateBitmap();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Must be set before updateBitmap, which allocates only while attached.
        mAttached = true;
        updateBitmap();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        destroyBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Repainting here picks up the latest level and active flag; the setters' invalidate calls
        // are what lead to this.
        updateBitmap();
        if (mBitmap != null) {
            mDrawSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            // The destination is the padded content area, so the 6x62 bitmap is stretched to
            // whatever size the view has.
            mDrawDestRect.set(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            // clipRect returns false when the resulting clip is empty, and then nothing is drawn.
            if (canvas.clipRect(mDrawDestRect)) {
                canvas.drawBitmap(mBitmap, mDrawSrcRect, mDrawDestRect, mBitmapDrawPaint);
            }
        }
    }

    /**
     * Maps the level to 0..9 lit blocks by scaling the covered fraction of the range by 9, adding
     * 0.4, rounding and clamping. With range 0..15: level 8 gives 4.8 + 0.4 = 5.2, so 5 blocks;
     * level 1 gives 0.6 + 0.4 = 1.0, so 1 block; level 15 gives 9.4, so 9 blocks. A range of zero
     * width lights none.
     */
    private int getDynamicLevel() {
        return (mMaxLevel - mMinLevel) >= 1
                ? Math.max(
                Math.min(
                        Math.round(0.4f + (((mLevel - mMinLevel) / ((float) mMaxLevel - mMinLevel)) * DYNAMIC_LEVELS_COUNT)),
                        DYNAMIC_LEVELS_COUNT),
                0) :
                0;
    }

    private void updateBitmap() {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if ((width >= 1) && (height >= 1) && mAttached) {
            final int bitmapWidth = BLOCK_SIZE;
            // Nine blocks of 6 plus eight gaps of 1 gives 62.
            final int bitmapHeight = (DYNAMIC_LEVELS_COUNT * BLOCK_SIZE) + (BLOCK_SPACE_SIZE * (DYNAMIC_LEVELS_COUNT - 1));
            if ((mBitmap == null) || (mBitmap.getWidth() != bitmapWidth) || (mBitmap.getHeight() != bitmapHeight)) {
                destroyBitmap();
                mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
            }
            // Clearing first leaves the one-pixel gaps transparent.
            mBitmap.eraseColor(Color.TRANSPARENT);
            mDrawBlockRect.set(0, 0, bitmapWidth, 0);
            // Walks from the top block (i = 9) down. Block i's top edge is (9 - i) * 7, so block 9
            // spans 0..6 and block 1 spans 56..62.
            for (int i = DYNAMIC_LEVELS_COUNT; i >= 1; --i) {
                mDrawBlockRect.top = ((DYNAMIC_LEVELS_COUNT - i) * BLOCK_SIZE) + ((DYNAMIC_LEVELS_COUNT - i) * BLOCK_SPACE_SIZE);
                mDrawBlockRect.bottom = mDrawBlockRect.top + BLOCK_SIZE;
                // A block is lit when its index is at most the dynamic level, so lit blocks always
                // form one run starting at the bottom.
                mDrawPaint.setColor(
                        (i <= getDynamicLevel()) ?
                                (mIsActive ? DYNAMIC_ACTIVE_LEVEL_COLORS[i - 1] : DYNAMIC_INACTIVE_LEVEL_COLORS[i - 1]) :
                                DYNAMIC_UNFILLED_LEVEL_COLORS[i - 1]);
                mCanvas.drawRect(mDrawBlockRect, mDrawPaint);
            }
        } else {
            // Frees the bitmap whenever the view is detached or has no content area to draw into.
            destroyBitmap();
        }
    }

    /**
     * Recycles the pixel memory at once. The canvas is dropped too, since it targets that bitmap.
     */
    private void destroyBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mCanvas = null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the range and level are stored; mIsActive is not part of the saved state.
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.mMinLevel = mMinLevel;
        state.mMaxLevel = mMaxLevel;
        state.mLevel = mLevel;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Fields are assigned directly, bypassing the setters' clamping and invalidate, and
            // requestLayout then schedules a layout pass.
            mMinLevel = ss.mMinLevel;
            mMaxLevel = ss.mMaxLevel;
            mLevel = ss.mLevel;
            requestLayout();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private static class SavedState extends AbsViewSavedState {
        /**
         * The creator passes the class loader through to the parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(
                        new ParcelableCompatCreatorCallbacks<SavedState>() {
                            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                                return new SavedState(in, loader);
                            }

                            public SavedState[] newArray(int size) {
                                return new SavedState[size];
                            }
                        });
        private int mMinLevel = DEFAULT_MIN_LEVEL;
        private int mMaxLevel = DEFAULT_MAX_LEVEL;
        private int mLevel = mMinLevel;

        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);
            // The read order must match the write order in writeToParcel: min, max, level.
            mMinLevel = parcel.readInt();
            mMaxLevel = parcel.readInt();
            mLevel = parcel.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mMinLevel);
            dest.writeInt(mMaxLevel);
            dest.writeInt(mLevel);
        }
    }
}
