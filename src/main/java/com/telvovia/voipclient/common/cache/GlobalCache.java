/*
 * Keeps process-wide registries of bitmap caches, one for memory-backed and one for
 * file-system-backed caches, looked up by alias with IMAGES as the default. Each lookup scans its
 * static list linearly and creates and registers a new cache on the first request for an alias.
 * Later calls with the same alias therefore share one instance.
 */
package com.telvovia.voipclient.common.cache;

import android.content.Context;
import android.text.TextUtils;

import com.telvovia.voipclient.common.cache.fs.BitmapFSCache;
import com.telvovia.voipclient.common.cache.mem.BitmapMemCache;

import java.util.ArrayList;

public class GlobalCache {

	public static final String DEFAULT_BITMAPS_CACHE_ALIAS = "IMAGES";

	/*
	 * Memory cache
	 */
	public static class Memory {

		private static final ArrayList<BitmapMemCache> CACHES = new ArrayList<BitmapMemCache>();

		public static BitmapMemCache getBitmapMemCache() {
			return getBitmapMemCache(DEFAULT_BITMAPS_CACHE_ALIAS);
		}

		public static BitmapMemCache getBitmapMemCache(String alias) {
			for (BitmapMemCache cache : CACHES) {
				if (TextUtils.equals(cache.getAlias(), alias)) {
					return cache;
				}
			}
			final BitmapMemCache cache = new BitmapMemCache(alias);
			CACHES.add(cache);
			return cache;
		}
	}

	/*
	 * File system cache
	 */
	public static class FileSystem {

		private static final ArrayList<BitmapFSCache> CACHES = new ArrayList<BitmapFSCache>();

		public static BitmapFSCache getBitmapFSCache(Context context) {
			return getBitmapFSCache(context, DEFAULT_BITMAPS_CACHE_ALIAS);
		}

		public static BitmapFSCache getBitmapFSCache(Context context, String alias) {
			for (BitmapFSCache cache : CACHES) {
				// Matches the alias against the cache folder name; the Context is used only when a
				// new cache is created, so the contexts passed by later callers are ignored.
				if (TextUtils.equals(cache.getCacheFolder(), alias)) {
					return cache;
				}
			}
			final BitmapFSCache cache = new BitmapFSCache(context, alias);
			CACHES.add(cache);
			return cache;
		}
	}
}
