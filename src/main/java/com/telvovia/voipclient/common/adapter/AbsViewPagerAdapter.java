/*
 * Builds ViewPager pages from a list of page keys, with subclasses creating, refreshing and
 * tearing down the view for each key. Each attached view carries its key as its tag, and that key
 * is what instantiateItem returns, so isViewFromObject matches a view to its page by identity.
 * Destroyed views are stashed in a small cache for reuse by the next page of the same class.
 * notifyDataSetChanged re-runs the subclass update on every view still attached.
 */
package com.telvovia.voipclient.common.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.telvovia.voipclient.common.utils.Assert;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbsViewPagerAdapter<Page> extends PagerAdapter {

	private final ViewsCache<Page> mViewsCache = new ViewsCache<Page>();

	private List<Page> mPages = null;
	private final Context mContext;

	/**
	 * Weak references to views currently in the container; entries whose view has been collected
	 * are pruned whenever destroyItem or notifyDataSetChanged walks the list.
	 */
	private LinkedList<WeakReference<View>> mAttachedViews = new LinkedList<WeakReference<View>>();

	public AbsViewPagerAdapter(Context context, List<Page> pages) {
		mContext = context;
		mPages = pages;
	}

	public void invalidateCache() {
		mViewsCache.clear();
	}

	public Context getContext() {
		return mContext;
	}

	public void setPages(List<Page> pages) {
		mPages = pages;
		notifyDataSetChanged();
	}

	protected abstract View createViewForPage(Page key);

	protected abstract void updateViewForPage(View view, Page key);

	protected abstract void handleViewDestroyForPage(View view, Page key);

	private void updateView(View view, Page key) {
		updateViewForPage(view, key);
		// The tag is set after the subclass update, and this tag is what isViewFromObject and
		// destroyItem read to find the page.
		view.setTag(key);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mPages != null) {
			final Page key = mPages.get(position);
			// A cached view is reused only if one was destroyed earlier for a key of the same
			// class; otherwise the subclass creates a fresh one.
			View view = mViewsCache.getViewFromCache(key);
			if (view == null) {
				view = createViewForPage(key);
			}
			if (view != null) {
				container.addView(view, 0);
				mAttachedViews.add(new WeakReference<View>(view));
				updateView(view, key);
				return key;
			}
		}
		Assert.ASSERT();
		return null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Walks children from last to first so that removing the child at index does not shift the
		// indices still to be visited.
		for (int index = container.getChildCount() - 1; index >= 0; index--) {
			final View view = container.getChildAt(index);
			if (isViewFromObject(view, object)) {

				final Page key = (Page) view.getTag();
				if (key != null) {
					handleViewDestroyForPage(view, key);
				}

				container.removeViewAt(index);

				for (Iterator<WeakReference<View>> iterator = mAttachedViews.iterator(); iterator.hasNext();) {
					final WeakReference<View> ref = iterator.next();
					final View attachedView = ref.get();
					if (attachedView == null || attachedView == view) {
						iterator.remove();
					}
				}

				// The removed view goes back into the cache keyed by its page's class, replacing
				// any view already cached for that class.
				if (key != null) {
					mViewsCache.addViewToCache(key, view);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return (mPages != null ? mPages.size() : 0);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view.getTag() == object);
	}

	@Override
	public void notifyDataSetChanged() {
		for (Iterator<WeakReference<View>> iterator = mAttachedViews.iterator(); iterator.hasNext();) {
			final WeakReference<View> ref = iterator.next();
			final View view = ref.get();
			if (view != null) {
				final Page key = (Page) view.getTag();
				updateView(view, key);
			} else {
				iterator.remove();
			}
		}
		super.notifyDataSetChanged();
	}

	public Object getItemAt(int index) {
		return (mPages != null ? mPages.get(index) : null);
	}

	private static class ViewsCache<Page> {

		private HashMap<String, View> mCache = new HashMap<String, View>();

		public void addViewToCache(Page page, View view) {
			mCache.put(page.getClass().getName(), view);
		}

		public View getViewFromCache(Page page) {
			return mCache.remove(page.getClass().getName());
		}

		public void clear() {
			mCache.clear();
		}
	}

	public interface PageImpl<Page> {

		int getPageViewResourceId(AbsViewPagerAdapter<Page> pager);

		void updatePageView(AbsViewPagerAdapter<Page> pager, View view);

		void handlePageViewDestroy(AbsViewPagerAdapter<Page> pager, View view);
	}
}
