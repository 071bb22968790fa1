/*
 * Memory cache for bitmaps; put wraps each bitmap in a BitmapItem, so the shared pool sizes it by
 * pixel count, and replaces an existing entry by default.
 */
package com.telvovia.voipclient.common.cache.mem;

import android.graphics.Bitmap;

public class BitmapMemCache extends AbsMemoryCache<Bitmap> {

	public BitmapMemCache() {
		super();
	}

	public BitmapMemCache(String alias) {
		super(alias);
	}

	public void put(String cacheKey, Bitmap bitmap) {
		put(cacheKey, bitmap, true);
	}

	public void put(String cacheKey, Bitmap bitmap, boolean replace) {
		super.put(cacheKey, new Items.BitmapItem(bitmap), replace);
	}
}
