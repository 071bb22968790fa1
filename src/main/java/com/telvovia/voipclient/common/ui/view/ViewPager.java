/*
 * Extends the support ViewPager in two ways: its swipe check also asks nested views, including
 * ScrollableView ones, whether they can scroll horizontally, so a drag inside such a child can
 * scroll the child instead of flipping the page; and a shared page transformer forwards each
 * page's transform to views inside that page. Both work by walking the view tree.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telvovia.voipclient.common.utils.DoubleInt;
import com.telvovia.voipclient.common.utils.ViewUtils;

public class ViewPager extends android.support.v4.view.ViewPager {

	public static final PageTransformer DISPATCH_PAGE_TRANSFORMER = new PageTransformer() {
		public void transformPage(final View page, final float position) {
			dispatchPageTransformation(page, page, position);
		}
	};

	public ViewPager(final Context context) {
		super(context);
	}

	public ViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs its own checks only when the default check says no. The drag delta is negated because
	 * canScrollHorizontally takes a scroll direction: dragging right with dX = 10 asks whether the
	 * view can scroll back toward its start, direction -10.
	 */
	@Override
	protected boolean canScroll(final View view, final boolean checkV,
			final int dX, final int x, final int y) {
		boolean result = super.canScroll(view, checkV, dX, x, y);
		if (result) {
			return true;
		}

		// Screen position of the touch, packed as two ints in one long and unpacked with DoubleInt
		// below.
		final long coordinates = ViewUtils.getLocationOnTheScreen(view, x, y);
		if (view instanceof ViewGroup) {
			result = ScrollableView.Helper
					.canChildrenBeScrolledHorizontally((ViewGroup) view, -dX,
							DoubleInt.decodeFirstInt(coordinates),
							DoubleInt.decodeSecondInt(coordinates));
		} else if (view instanceof ScrollableView) {
			result = ((ScrollableView) view).canScrollHorizontally(-dX);
		} else {
			result = ViewCompat.canScrollHorizontally(view, -dX);
		}

		return result;
	}

	/**
	 * Depth-first walk from rootView; a ViewGroup child is only descended into and never itself
	 * called, so only leaf views implementing PageTransformer receive the page and its position.
	 */
	private static void dispatchPageTransformation(final View page,
			final View rootView, final float position) {
		if (rootView instanceof ViewGroup) {
			final ViewGroup parent = (ViewGroup) rootView;
			for (int i = 0; i < parent.getChildCount(); i++) {
				final View view = parent.getChildAt(i);
				if (view instanceof ViewGroup) {
					dispatchPageTransformation(page, view, position);
				} else if (view instanceof PageTransformer) {
					((PageTransformer) view).transformPage(page, position);
				}
			}
		}
	}
}
