/*
 * Static view helpers decide whether a view is really shown, where it sits on screen, whether a
 * screen point falls inside it, and how to size a view to an aspect ratio. Positions pass between
 * methods as one long made by DoubleInt.encode and read back with its decode methods, so
 * viewHitTest and getLocationOnTheView both build on getLocationOnTheScreen. Aspect-ratio sizing
 * works through the measurableView interface and reads the measured size, so that size must
 * already be set.
 */
package com.telvovia.voipclient.common.utils;

import android.view.View;
import android.view.ViewParent;

public class ViewUtils {

    /**
     * One reusable two-element buffer per thread saves getLocationOnTheScreen an allocation per
     * call without letting threads overwrite each other's coordinates.
     */
    private static final ThreadLocal<int[]> LOCATION_ARRAY = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[2];
        }
    };

    /**
     * Returns true only when the window is visible and the view and each View ancestor up to the
     * root are VISIBLE; if the Assert.ASSERT non-null check fails, the result is false.
     */
    public static boolean isViewShown(View view) {
        boolean result = false;
        if (Assert.ASSERT(view != null)) {
            if (view.getWindowVisibility() == View.VISIBLE) {

                do {
                    // Check android:visibility
                    if (view.getVisibility() != View.VISIBLE) {
                        break;
                    }

                    ViewParent parent = view.getParent();
                    // Reaching a null or non-View parent means every view in the chain was
                    // visible, so the walk ends with true.
                    if (parent == null) {
                        result = true;
                        break;
                    }

                    if (!(parent instanceof View)) {
                        result = true;
                        break;
                    }

                    // Check the parent's visibility
                    view = (View) parent;
                } while (true);
            }
        }
        return result;
    }


    // Returns view's location on the screen as encoded int pair, see DoubleInt.encode
    public static long getLocationOnTheScreen(View view, int xOffset, int yOffset) {
        // Get the view's location on the screen
        int[] loc = LOCATION_ARRAY.get();
        // The buffer is reused across calls on this thread, so it is zeroed before
        // getLocationOnScreen fills it.
        loc[0] = 0;
        loc[1] = 0;
        view.getLocationOnScreen(loc);
        return DoubleInt.encode(loc[0] + xOffset, loc[1] + yOffset);
    }


    // Returns position on the view as encoded int pair, see DoubleInt.encode
    public static long getLocationOnTheView(View view, int x, int y) {
        // Subtracts the view's screen origin from a screen point, e.g. a view at (50, 100) turns
        // the point (70, 130) into (20, 30).
        long viewLocation = ViewUtils.getLocationOnTheScreen(view, 0, 0);
        return DoubleInt.encode(x - DoubleInt.decodeFirstInt(viewLocation), y - DoubleInt.decodeSecondInt(viewLocation));
    }


    public static boolean viewHitTest(int x, int y, View view) {
        boolean result = false;
        if (view != null) {
            if (isViewShown(view)) {
                long loc = getLocationOnTheScreen(view, 0, 0);

                int left = DoubleInt.decodeFirstInt(loc);
                int top = DoubleInt.decodeSecondInt(loc);
                int right = left + view.getWidth();
                int bottom = top + view.getHeight();

                // Edges are inclusive: a view at left 10 with width 100 gives right 110, and x =
                // 110 still hits.
                if ((x >= left) && (y >= top) && (x <= right) && (y <= bottom)) {
                    result = true;
                }
            }
        }
        return result;
    }


    public interface measurableView {
        public int getMeasuredWidth();

        public int getMeasuredHeight();

        public int getPaddingLeft();

        public int getPaddingTop();

        public int getPaddingRight();

        public int getPaddingBottom();

        public void applyMeasuredDimension(int width, int height);
    }


    /**
     * Recomputes only the one non-EXACTLY dimension from the other; if both or neither are
     * EXACTLY, or the ratio is NaN or zero, the measured size is left as it was.
     */
    public static void measureViewByAspectRatio(measurableView view, int widthMeasureSpec, int heightMeasureSpec, float aspectRatio, int maxWidth, int maxHeight) {
        final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

        final boolean widthDynamic = (widthSpecMode != View.MeasureSpec.EXACTLY);
        final boolean heightDynamic = (heightSpecMode != View.MeasureSpec.EXACTLY);

        if (Float.isNaN(aspectRatio) || aspectRatio == 0) {
            return;
        }

        if (widthDynamic && !heightDynamic) {
            // Width growing with height

            final int horizontalPadding = view.getPaddingLeft() + view.getPaddingRight();
            final int verticalPadding = view.getPaddingTop() + view.getPaddingBottom();

            // Content height times the ratio plus padding: height 200, vertical padding 20, ratio
            // 1.5 and horizontal padding 10 give 180 × 1.5 + 10 = 280, which an AT_MOST spec of
            // 250 caps to 250.
            final int newWidth = (int) ((view.getMeasuredHeight() - verticalPadding) * aspectRatio) + horizontalPadding;
            final int width = resolveAdjustedSize(newWidth, maxWidth, widthMeasureSpec);

            view.applyMeasuredDimension(width, view.getMeasuredHeight());

        } else if (!widthDynamic && heightDynamic) {
            // Height growing with width

            final int horizontalPadding = view.getPaddingLeft() + view.getPaddingRight();
            final int verticalPadding = view.getPaddingTop() + view.getPaddingBottom();

            // Content width divided by the ratio, truncated toward zero: width 310 with horizontal
            // padding 10 and ratio 1.5 gives 200 plus vertical padding.
            final int newHeight = (int) ((view.getMeasuredWidth() - horizontalPadding) / aspectRatio) + verticalPadding;
            final int height = resolveAdjustedSize(newHeight, maxHeight, heightMeasureSpec);

            view.applyMeasuredDimension(view.getMeasuredWidth(), height);
        }
    }

    /**
     * Clamps the desired size by spec mode and maxSize; from measureViewByAspectRatio the spec is
     * never EXACTLY, so only UNSPECIFIED and AT_MOST apply there, and an unknown mode returns
     * desiredSize unchanged.
     */
    private static int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
        int result = desiredSize;

        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                // Parent says we can be as big as we want.
                // Just return the smallest of size and maxSize
                result = Math.min(desiredSize, maxSize);
                break;
            case View.MeasureSpec.AT_MOST:
                // Parent says we can be as big as we want, up to specSize.
                // Return the smallest of size, specSize and maxSize
                result = Math.min(Math.min(desiredSize, specSize), maxSize);
                break;
            case View.MeasureSpec.EXACTLY:
                // No choice. Do what we are told.
                result = specSize;
                break;
            default:
                break;
        }
        return result;
    }
}
