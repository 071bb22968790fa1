/*
 * Base layout for pickers built from ListViews that settle on a row once scrolling stops.
 * mOnScrollListener posts mSmoothScrollRunnable when a list becomes idle and cancels it for any
 * other scroll state; the runnable calls the subclass's smoothScroll(), which can use
 * smoothScroll(ListView) to align the first visible row with the top padding. getCurrentPos reads
 * the row crossing the vertical centre of the content area, and setCurrentPos positions a list
 * from a value.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * ListView picker.
 */
public abstract class AbsListViewPicker extends LinearLayout{

	/**
	 * Duration in milliseconds passed to ListView.smoothScrollBy.
	 */
	private static final int SMOOTH_SCROLL_DURATION = 300;

	protected Drawable mForeground = null;

	/*************************************************************************************************/
	/* Construction
	/*************************************************************************************************/

	/**
	 * Constructor.
	 *
	 * @param context   The context.
	 */
    public AbsListViewPicker(final Context context){
		super(context);
		init();
	}

	/**
	 * Constructor.
	 *
	 * @param context   The context.
	 * @param attrs     The attributes.
     */
    public AbsListViewPicker(final Context context, final AttributeSet attrs){
		super(context, attrs);
		init();
	}

	/**
	 * Init.
     */
	private void init(){
		// LinearLayout skips its own drawing by default, so this enables drawing for subclasses
		// that paint the foreground.
		setWillNotDraw(false);
		setGravity(Gravity.CENTER_VERTICAL);
		// Called while the constructor runs, so getBackgroundDrawableResId must not depend on
		// subclass instance fields, which are not yet initialized.
		mForeground = getContext().getResources().getDrawable(getBackgroundDrawableResId());
	}

	/*************************************************************************************************/
    /* Overridden Methods
    /*************************************************************************************************/

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// Drops a pending snap so it cannot run against a detached view.
		removeCallbacks(mSmoothScrollRunnable);
	}

	/*************************************************************************************************/
    /* Protected Methods
    /*************************************************************************************************/

	/**
	 * Scrolls the list view.
	 *
	 * @param listView The list view.
     */
	protected void smoothScroll(final ListView listView){
		final View firstChild = listView.getChildAt(0);
		if (firstChild != null){
			if (firstChild.getTop() != getPaddingTop()){
				// Keeps the row if more than half of it is below the top padding; e.g. padding 0,
				// height 100, top -30, bottom 70: 70 > 50 scrolls by -30, while top -80, bottom 20
				// scrolls by 20 to bring the next row to the top.
				if (firstChild.getBottom() > (firstChild.getHeight()/2 + getPaddingTop())){
					listView.smoothScrollBy(firstChild.getTop()-getPaddingTop(), SMOOTH_SCROLL_DURATION);
				}else {
					listView.smoothScrollBy(firstChild.getBottom()-getPaddingTop(), SMOOTH_SCROLL_DURATION);
				}
			}
		}
	}

	/**
	 * Returns current position.
	 *
	 * @param listView The list view.
     */
	protected int getCurrentPos(final ListView listView){
		// Centre of the padded content area; e.g. height 300 with padding 20/20 gives 20 + 130 =
		// 150.
		final int center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom())/2;
		for (int i=0; i<listView.getChildCount(); ++i){
			final View v = listView.getChildAt(i);
			// Strict comparisons: a row whose edge lies exactly on the centre does not match, and
			// if no row matches the default position is returned.
			if (v.getTop() < center && v.getBottom() > center){
				return (listView.getFirstVisiblePosition() + i);
			}
		}
		return getDefaultPosition();
	}

	/**
	 * Sets current position.
	 *
	 * @param listView The list view.
	 * @param pos The position
     */
	protected void setCurrentPos(final ListView listView, final int pos){
		// Row pos-1 is placed at the top of the list, so row pos sits directly below it.
		listView.setSelection(pos-1);
	}

	/*************************************************************************************************/
	/* Scroll Listener
	/*************************************************************************************************/

	protected final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			switch (scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:{
					// Removing before posting ensures only one snap is queued per idle transition.
					removeCallbacks(mSmoothScrollRunnable);
					post(mSmoothScrollRunnable);
					break;
				}

				default:{
					// Any touch or fling cancels a pending snap so it does not fight the user's
					// scroll.
					removeCallbacks(mSmoothScrollRunnable);
					break;
				}
			}
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem,
							 final int visibleItemCount, final int totalItemCount) {

		}
	};

	/**
	 * Runs after the idle state is reported, deferring to the subclass's smoothScroll().
	 */
	private final Runnable mSmoothScrollRunnable = new Runnable(){
		@Override
		public void run(){
			smoothScroll();
		}
	};

	/*************************************************************************************************/
    /* Abstract
    /*************************************************************************************************/

	/**
	 * @return Background drawable resource ID.
	 */
	abstract protected int getBackgroundDrawableResId();

	/**
	 * @return Default position.
     */
	abstract protected int getDefaultPosition();

	/**
	 * Scrolls elements when scroll stops.
     */
	abstract protected void smoothScroll();
}
