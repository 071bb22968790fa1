/*
 * Typed in-memory caches that all share one static MemoryPool and keep their entries apart by
 * pairing each string key with the cache's alias in a CompoundKey. Subclasses wrap values in one
 * of the Items types, whose estimateSize gives the pool its size measure. get, remove, clear and
 * reduceMemUsage rebuild the same compound key or filter on the alias, so they touch only this
 * cache's entries. Caches built without an alias share the null alias and so see each other's
 * keys.
 */
package com.telvovia.voipclient.common.cache.mem;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.telvovia.voipclient.common.cache.mem.pool.MemoryPool;
import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Hardware;

public abstract class AbsMemoryCache<Value> {

	protected static class Items {

		public static class StringItem extends MemoryPool.Item {

			public StringItem(String string) {
				super(string);
			}

			@Override
			public int estimateSize(Object value) {
				// Counts two bytes per char, so a 10-character string estimates as 20; any other
				// value type counts as 0.
				return value instanceof String ? ((String) value).length() * 2
						: 0;
			}
		}

		public static class BitmapItem extends MemoryPool.Item {

			public BitmapItem(Bitmap bitmap) {
				super(bitmap);
			}

			@Override
			public int estimateSize(Object value) {
				// Measures pixels rather than bytes: a 100 x 50 bitmap estimates as 5000.
				return value instanceof Bitmap ? ((Bitmap) value).getWidth()
						* ((Bitmap) value).getHeight() : 0;
			}
		}

		public static class BinaryItem extends MemoryPool.Item {

			public BinaryItem(byte[] bytes) {
				super(bytes);
			}

			@Override
			public int estimateSize(Object value) {
				return value instanceof byte[] ? ((byte[]) value).length : 0;
			}
		}
	}

	private static class CompoundKey {

		private final String mAlias;
		private final String mKey;

		public CompoundKey(String alias, String cacheKey) {
			mAlias = alias;
			mKey = cacheKey;
		}

		@Override
		public boolean equals(Object o) {
			boolean res = false;
			if (o instanceof CompoundKey) {
				final String alias = ((CompoundKey) o).mAlias;
				final String cacheKey = ((CompoundKey) o).mKey;
				// TextUtils.equals treats two nulls as equal, so a null alias or key still
				// matches.
				res = TextUtils.equals(mAlias, alias)
						&& TextUtils.equals(mKey, cacheKey);
			}

			return res;
		}

		@Override
		public int hashCode() {
			final int code1 = mAlias != null ? mAlias.hashCode() : 0;
			final int code2 = mKey != null ? mKey.hashCode() : 0;
			// Summing the two hashes keeps hashCode consistent with equals, since equal keys have
			// equal parts.
			return code1 + code2;
		}
	}

	/**
	 * One pool for every subclass and instance, capped at 1000 entries and at a size picked by
	 * memory tier.
	 */
	private static final MemoryPool POOL = new MemoryPool(1000,
			getDefaultMemoryPoolSize());

	private final String mAlias;

	public AbsMemoryCache() {
		this(null);
	}

	public AbsMemoryCache(String alias) {
		mAlias = alias;
	}

	private static int getDefaultMemoryPoolSize() {
		final int memSize = Hardware.estimateTotalMemory();
		final int size;
		switch (memSize) {
		case Hardware.MEM_SIZE_UNKNOWN:
		case Hardware.MEM_SIZE_LESS_256MB:
			// 5 * 1024 * 1000 is 5,120,000 size units; each larger tier raises it, and the default
			// branch, taken for any other tier, gives 61,440,000.
			size = 5 * 1024 * 1000;
			break;

		case Hardware.MEM_SIZE_LESS_512MB:
			size = 10 * 1024 * 1000;
			break;

		case Hardware.MEM_SIZE_LESS_1GB:
			size = 20 * 1024 * 1000;
			break;

		case Hardware.MEM_SIZE_LESS_2GB:
			size = 40 * 1024 * 1000;
			break;

		default:
			size = 60 * 1024 * 1000;
			break;
		}

		return size;
	}

	public String getAlias() {
		return mAlias;
	}

	protected <T extends MemoryPool.Item> void put(String cacheKey, T item,
			boolean replace) {

		POOL.put(new CompoundKey(mAlias, cacheKey), item, replace);
	}

	public Value get(String cacheKey) {
		// Long.MAX_VALUE makes the entry count as valid at any age, as long as the pool still
		// holds its value.
		return get(cacheKey, Long.MAX_VALUE);
	}

	public Value get(String cacheKey, long cacheValidTime) {
		Value value = null;
		try {
			value = (Value) POOL.get(new CompoundKey(mAlias, cacheKey),
					cacheValidTime);
		} catch (Exception e) {
			Assert.ASSERT();
		}

		return value;
	}

	public void remove(String cacheKey) {
		POOL.remove(new CompoundKey(mAlias, cacheKey));
	}

	public void clear() {
		clear(null);
	}

	public void clear(MemoryPool.Filter filter) {
		final MemoryPool.Filter overriddenFilter = new MemoryPool.Filter() {

			@Override
			public boolean filter(Object key, Object value) {
				boolean res = false;
				if (key instanceof CompoundKey) {
					if (TextUtils.equals(mAlias, ((CompoundKey) key).mAlias)) {
						// The caller's filter sees the plain cache key rather than the
						// CompoundKey; with no filter, every entry of this alias matches.
						res = filter != null ? filter.filter(
								((CompoundKey) key).mKey, value) : true;
					}
				}

				return res;
			}
		};

		POOL.clear(overriddenFilter);
	}

	public void reduceMemUsage() {
		reduceMemUsage(null);
	}

	public void reduceMemUsage(MemoryPool.Filter filter) {
		final MemoryPool.Filter overriddenFilter = new MemoryPool.Filter() {

			@Override
			public boolean filter(Object key, Object value) {
				boolean res = false;
				if (key instanceof CompoundKey) {
					if (TextUtils.equals(mAlias, ((CompoundKey) key).mAlias)) {
						res = filter != null ? filter.filter(
								((CompoundKey) key).mKey, value) : true;
					}
				}

				return res;
			}
		};

		// Matching entries are only demoted to soft references, not removed.
		POOL.reduceMemUsage(overriddenFilter);
	}
}
