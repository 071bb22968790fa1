/*
 * Flattens an ordered list of sections into one list, where each section wraps a child Adapter and
 * may show a caption row, its child rows, both or neither. Every position-based method walks the
 * sections in order and subtracts each section's visible row count from the position until the
 * position lands inside one section. It then either treats the row as that section's caption or
 * forwards the local index to the child adapter. View types are shared out so that type 0 is the
 * caption and each child's types are shifted past those of earlier sections, and subclasses only
 * supply the caption view.
 */
package com.telvovia.voipclient.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsSectionAdapter<Section extends AbsSectionAdapter.AbsSection> extends BaseAdapter {

	private static final int TYPE_SECTION = 0;

	private final List<AbsSection> mSections;

	public AbsSectionAdapter() {
		this((List<AbsSection>) null);
	}

	public AbsSectionAdapter(List<AbsSection> sections) {
		// The given list is kept, not copied, so later changes to it alter this adapter's rows;
		// callers must call notifyDataSetChanged themselves.
		mSections = (sections == null ? new ArrayList<AbsSection>() : sections);
	}

	public List<AbsSection> getSections() {
		return mSections;
	}

	@Override
	public Object getItem(int position) {
		// Example: with captioned sections of 2 and 3 child rows, position 4 passes the first
		// section (count 3, so position becomes 1) and returns child item 0 of the second section.
		for (AbsSection section : mSections) {
			if (position == 0 && section.isCaptionVisible()) {
				return section;
			}
			int count = 0;
			if (section.isCaptionVisible()) {
				count += 1;
			}
			if (section.isItemsVisible()) {
				count += section.getAdapter().getCount();
				if (position < count) {
					return section.getAdapter().getItem(section.isCaptionVisible() ? (position - 1) : position);
				}
			}
			position -= count;
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (AbsSection section : mSections) {
			if (section.isCaptionVisible()) {
				count += 1;
			}
			if (section.isItemsVisible()) {
				count += section.getAdapter().getCount();
			}
		}
		return count;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the caption type and counts every section's child types even when that
		// section is hidden, so the type range does not depend on visibility.
		int count = 1;
		for (AbsSection section : mSections) {
			count += section.getAdapter().getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int typeStartIndex = 1;
		for (AbsSection section : mSections) {
			int count = 0;
			if (section.isCaptionVisible()) {
				if (position == 0) {
					return TYPE_SECTION;
				}
				count += 1;
			}
			if (section.isItemsVisible()) {
				count += section.getAdapter().getCount();
				if (position < count) {
					// Offsetting by typeStartIndex keeps child type numbers from colliding with
					// TYPE_SECTION or with other sections' types; e.g. the second section's types
					// start at 1 plus the first child's type count.
					return section.getAdapter().getItemViewType(section.isCaptionVisible() ? (position - 1) : position) + typeStartIndex;
				}
			}
			typeStartIndex += section.getAdapter().getViewTypeCount();
			position -= count;
		}
		// Positions past the last visible row fall through to -1.
		return -1;
	}

	@Override
	public long getItemId(int position) {
		for (AbsSection section : mSections) {
			if (position == 0 && section.isCaptionVisible()) {
				// Caption rows have no id of their own and fall through to -1.
				break;
			}
			int count = 0;
			if (section.isCaptionVisible()) {
				count += 1;
			}
			if (section.isItemsVisible()) {
				count += section.getAdapter().getCount();
				if (position < count) {
					return section.getAdapter().getItemId(section.isCaptionVisible() ? (position - 1) : position);
				}
			}
			position -= count;
		}
		return -1L;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Without any visible caption no row can be a caption, so the type lookup is skipped and
		// every row is enabled.
		boolean haveSection = false;
		for (AbsSection section : mSections) {
			if (section.isCaptionVisible()) {
				haveSection = true;
				break;
			}
		}
		if (haveSection) {
			final int itemViewType = getItemViewType(position);
			if (itemViewType == TYPE_SECTION) {
				return false;
			}
		}
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int relativePosition = position;
		for (AbsSection section : mSections) {
			if (relativePosition == 0 && section.isCaptionVisible()) {
				// Section views receive the absolute list position
				return getSectionView(position, convertView, parent);
			}
			int count = 0;
			if (section.isCaptionVisible()) {
				count += 1;
			}
			if (section.isItemsVisible()) {
				count += section.getAdapter().getCount();
				if (relativePosition < count) {
					final Adapter adapter = section.getAdapter();
					return adapter.getView(section.isCaptionVisible() ? (relativePosition - 1) : relativePosition, convertView, parent);
				}
			}
			relativePosition -= count;
		}
		return null;
	}

	protected abstract View getSectionView(int position, View convertView, ViewGroup parent);

	// /////////////////////////////////////////////////////////////////////////
	// Sections
	// /////////////////////////////////////////////////////////////////////////

	protected abstract static class AbsSection {

		public static final int INVISIBLE = 0;
		public static final int FLAG_VISIBLE_CAPTION = 1;
		public static final int FLAG_VISIBLE_ITEMS = 2;
		public static final int VISIBLE = FLAG_VISIBLE_CAPTION | FLAG_VISIBLE_ITEMS;
		public static final int VISIBLE_CAPTION_ONLY = FLAG_VISIBLE_CAPTION;
		public static final int VISIBLE_ITEMS_ONLY = FLAG_VISIBLE_ITEMS;

		private final Adapter mAdapter;
		private final int mVisiblity;

		public AbsSection(Adapter adapter, int visiblity) {
			mAdapter = adapter;
			mVisiblity = visiblity;
		}

		public Adapter getAdapter() {
			return mAdapter;
		}

		public int getVisiblity() {
			return mVisiblity;
		}

		public boolean isCaptionVisible() {
			return (mVisiblity & FLAG_VISIBLE_CAPTION) != 0;
		}

		public boolean isItemsVisible() {
			return (mVisiblity & FLAG_VISIBLE_ITEMS) != 0;
		}
	}

	public static class DefaultSection extends AbsSection {

		private final String mText;

		public DefaultSection(String text, Adapter adapter, int visiblity) {
			super(adapter, visiblity);
			mText = text;
		}

		public String getText() {
			return mText;
		}
	}
}
