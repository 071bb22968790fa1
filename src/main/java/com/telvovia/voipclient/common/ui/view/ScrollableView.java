/*
 * Lets a ViewGroup ask whether some child under a touch point can still scroll in a given
 * direction. Views implementing ScrollableView answer for themselves. Other views are asked
 * through ViewCompat, or on platforms older than Ice Cream Sandwich are judged by a positive
 * scroll offset. Helper scans children from last to first, descends into visible child groups, and
 * returns true at the first match.
 */
package com.telvovia.voipclient.common.ui.view;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.telvovia.voipclient.common.utils.ViewUtils;

public interface ScrollableView {

    /**
     * The sign of direction selects the way to test, as in View.canScrollHorizontally; zero is
     * passed through unchanged.
     */
    boolean canScrollHorizontally(final int direction);

    boolean canScrollVertically(final int direction);

    class Helper {
        public static boolean canChildrenBeScrolledHorizontally(final ViewGroup viewGroup, final int dX, final int x, final int y) {
            return canScrollHorizontally(viewGroup, dX, x, y);
        }

        /**
         * Children are scanned from the last index down, so later children, which are drawn on
         * top, are asked first.
         */
        private static boolean canScrollHorizontally(final ViewGroup viewGroup, final int dX, final int x, final int y) {
            for (int i = viewGroup.getChildCount() - 1 ; i >= 0; --i) {
                final View child = viewGroup.getChildAt(i);

                if (ViewUtils.viewHitTest(x, y, child) && child.isEnabled()) {
                    if (child instanceof ScrollableView) {
                        if (((ScrollableView) child).canScrollHorizontally(dX)) {
                            return true;
                        }

                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // On old platforms dX is ignored, and any content scrolled away from its
                        // origin counts as scrollable.
                        if (child.getScrollX() > 0) {
                            return true;
                        }

                    } else if (ViewCompat.canScrollHorizontally(child, dX)) {
                        return true;
                    }
                }

                // Descent into a visible group happens even when that group failed the hit test or
                // is disabled.
                if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                    if (canScrollHorizontally((ViewGroup)child, dX, x, y)) {
                        return true;
                    }
                }

            }

            return false;
        }

        public static boolean canChildrenBeScrolledVertically(final ViewGroup viewGroup, final int dY, final int x, final int y) {
            return canScrollVertically(viewGroup, dY, x, y);
        }

        /**
         * Mirrors the horizontal search using scrollY and vertical scroll checks.
         */
        private static boolean canScrollVertically(final ViewGroup viewGroup, final int dY, final int x, final int y) {
            for (int i = viewGroup.getChildCount() - 1 ; i >= 0; --i) {
                final View child = viewGroup.getChildAt(i);

                if (ViewUtils.viewHitTest(x, y, child) && child.isEnabled()) {
                    if (child instanceof ScrollableView) {
                        if (((ScrollableView) child).canScrollVertically(dY)) {
                            return true;
                        }

                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        if (child.getScrollY() > 0) {
                            return true;
                        }

                    } else if (ViewCompat.canScrollVertically(child, dY)) {
                        return true;
                    }
                }

                if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                    if (canScrollVertically((ViewGroup)child, dY, x, y)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
