/*
 * Holds a list of items for a list-style Android widget and supplies the count, item lookup and
 * position-based ids, leaving view creation to subclasses. Every change made through setItems or
 * addItems ends with notifyDataSetChanged so attached views refresh.
 */
package com.telvovia.voipclient.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsItemsAdapter<Item> extends BaseAdapter {

	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private final LayoutInflater mInflater;

	public AbsItemsAdapter(Context context, List<Item> items) {
		mInflater = LayoutInflater.from(context);
		setItems(items);
	}
	
	public AbsItemsAdapter(Context context) {
		this(context, null);
	}

	/**
	 * Replaces the contents; a null list leaves the adapter empty.
	 */
	public void setItems(List<Item> items) {
		mItems.clear();
		addItems(items);
	}

	public void addItems(List<Item> items) {
		if (items != null) {
			mItems.addAll(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the live backing list, so edits made through it do not trigger a change notification
	 * on their own.
	 */
	public ArrayList<Item> getItems() {
		return mItems;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null instead of throwing.
		if (position >= 0 && position < mItems.size()) {
			return mItems.get(position);
		}
		return null;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected Context getContext() {
		return mInflater.getContext();
	}

	protected LayoutInflater getLayoutInflater() {
		return mInflater;
	}
}
