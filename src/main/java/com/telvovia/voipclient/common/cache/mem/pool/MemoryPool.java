/*
 * Keyed in-memory store that holds each value through an Item carrying both a strong and a soft
 * reference, so values can be demoted and left to the garbage collector instead of being removed.
 * Each put trims the map: it drops items whose value is gone, evicts least recently accessed
 * entries beyond the entry limit, then demotes the least recently accessed strongly held values
 * until the estimated size fits. A static list of weak pool references lets the static methods
 * reach every pool, and registered users postpone the global reduction.
 */
package com.telvovia.voipclient.common.cache.mem.pool;

import android.os.Handler;
import android.os.SystemClock;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.CommonUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class MemoryPool {

	public interface OnLowMemory {
		public void onLowMemory();
	}

	static public interface Filter {
		public boolean filter(Object key, Object value);
	}

	static public abstract class Item {

		/**
		 * While mValue is set the value is strongly held; makeSoftReference clears it so only
		 * mValueRef remains, and makeHardReference restores it if the collector has not yet
		 * cleared the soft reference.
		 */
		private final SoftReference<Object> mValueRef;
		private Object mValue;
		private final long mCreationTime;
		private long mLastAccessTime;

		public Item(Object value) {
			mValue = value;
			mValueRef = new SoftReference<Object>(mValue);
			// Expiry in get is measured from this creation time, while eviction order uses the
			// last access time.
			mCreationTime = SystemClock.elapsedRealtime();
			updateLastAccessTime();
		}

		public void updateLastAccessTime() {
			mLastAccessTime = SystemClock.elapsedRealtime();
		}

		public long getLastAccessTime() {
			return mLastAccessTime;
		}

		public long getCreationTime() {
			return mCreationTime;
		}

		public Object getValue() {
			return mValue != null ? mValue : mValueRef.get();
		}

		public void makeHardReference() {
			if (mValue == null) {
				mValue = mValueRef.get();
			}
		}

		public void makeSoftReference() {
			mValue = null;
		}

		public int estimateSize() {
			// A demoted item counts as 0 even if its soft value still exists, which lets the size
			// loop in trim move on to the next item.
			return mValue != null ? estimateSize(mValue) : 0;
		}

		protected abstract int estimateSize(Object value);
	}

	private static final LinkedList<WeakReference<MemoryPool>> POOLS = new LinkedList<WeakReference<MemoryPool>>();
	private static final LinkedList<WeakReference<Object>> USERS = new LinkedList<WeakReference<Object>>();
	private static final Object LOCK = new Object();
	private static final Handler HANDLER = new Handler();
	private static final int CLEAR_CACHE_DELAY = 3 * 1000;
	private final int mMaxReferences;
	private final int mMaxSize;
	private final Object mLockObject = new Object();
	private final HashMap<Object, Item> mHashMap = new HashMap<Object, Item>();

	public MemoryPool(int maxReferences, int maxSize) {
		super();
		// Negative limits are clamped to 0; an entry limit of 0 makes trim evict until the map is
		// empty.
		mMaxReferences = Math.max(maxReferences, 0);
		mMaxSize = Math.max(maxSize, 0);

		synchronized (LOCK) {
			CommonUtils.addWeakObjectToList(this, POOLS);
		}
	}

	public <T extends Item> void put(Object key, T value, boolean replace) {
		if (key == null || value == null) {
			throw new IllegalArgumentException("key/value is null");
		}

		synchronized (mLockObject) {
			// With replace false an existing key is left as it is and trim is not run.
			if (replace || !mHashMap.containsKey(key)) {
				mHashMap.put(key, value);
				trim();
			}
		}
	}

	public Object get(Object key, long cacheValidTime) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}

		Object res = null;
		synchronized (mLockObject) {
			final Item item = mHashMap.get(key);
			if (item != null) {
				item.updateLastAccessTime();

				// A validity of 0 or less makes every lookup miss and removes the entry.
				final long deltaTime = SystemClock.elapsedRealtime()
						- item.getCreationTime();

				if (cacheValidTime > 0 && deltaTime >= 0
						&& deltaTime < cacheValidTime) {
					res = item.getValue();
					if (res != null) {
						// A hit promotes a demoted value back to a strong reference, and the
						// earlier updateLastAccessTime moves it to the back of the eviction order.
						item.makeHardReference();
					} else {
						remove(key);
					}
				} else {
					remove(key);
				}
			}
		}

		return res;
	}

	public void remove(Object key) {
		synchronized (mLockObject) {
			mHashMap.remove(key);
		}
	}

	public static void clearAllPools() {
		synchronized (LOCK) {
			final Iterator<WeakReference<MemoryPool>> iterator = POOLS
					.iterator();
			while (iterator.hasNext()) {
				final MemoryPool pool = iterator.next().get();
				if (pool != null) {
					pool.clear(null);
				}
			}
		}
	}

	public void clear(Filter filter) {
		synchronized (mLockObject) {
			if (filter != null) {
				// Entries are removed through the key iterator so the map is not changed behind
				// it; the filter may see a null value once the collector has cleared a demoted
				// item.
				final Iterator<Object> i = mHashMap.keySet().iterator();
				while (i.hasNext()) {
					final Object key = i.next();
					final Item item = mHashMap.get(key);
					if (item != null) {
						if (filter.filter(key, item.getValue())) {
							i.remove();
						}
					} else {
						i.remove();
					}
				}
			} else {
				mHashMap.clear();
			}
		}
	}

	public static void reduceMemUsageInAllPools() {
		synchronized (LOCK) {
			final Iterator<WeakReference<MemoryPool>> iterator = POOLS
					.iterator();
			while (iterator.hasNext()) {
				final MemoryPool pool = iterator.next().get();
				if (pool != null) {
					pool.reduceMemUsage(null);
				}
			}
		}
	}

	public void reduceMemUsage(Filter filter) {
		synchronized (mLockObject) {
			final Iterator<Object> i = mHashMap.keySet().iterator();
			while (i.hasNext()) {
				final Object key = i.next();
				final Item item = mHashMap.get(key);
				if (item != null) {
					// Entries are kept and only demoted, so a later get can still return any value
					// the collector has not cleared.
					if (filter == null || filter.filter(key, item.getValue())) {
						item.makeSoftReference();
					}
				} else {
					i.remove();
				}
			}
		}
	}

	public static void handleLowMemory() {
		clearAllPools();
	}

	protected final Object getLockObject() {
		return mLockObject;
	}

	/**
	 * Registers a user of the pools. While a user is registered, any pending
	 * delayed memory reduction of all pools is cancelled.
	 * 
	 * @param user
	 *            the object to be added to the users list.
	 */
	public static void addUser(Object user) {
		if (!Assert.ASSERT(user != null)) {
			return;
		}

		synchronized (LOCK) {
			CommonUtils.addWeakObjectToList(user, USERS);
			HANDLER.removeCallbacks(mReduceMemUsageRunnable);
		}
	}

	/**
	 * Unregisters a user from the pools. If this user is the last one then
	 * the delayed memory reduction for all pools is posted.
	 * 
	 * @param user
	 *            the object to remove from the users list.
	 */
	public static void removeUser(Object user) {
		if (!Assert.ASSERT(user != null)) {
			return;
		}

		synchronized (LOCK) {
			CommonUtils.removeWeakObjectFromList(user, USERS);

			/*
			 * Reduce memory usage of all pools after a delay once no users
			 * remain.
			 */

			if (USERS.isEmpty()) {
				HANDLER.postDelayed(mReduceMemUsageRunnable, CLEAR_CACHE_DELAY);
			}
		}
	}

	private void trim() {
		/*
		 * Clean unused (empty) references
		 */

		final Iterator<Object> i = mHashMap.keySet().iterator();
		while (i.hasNext()) {
			final Object key = i.next();
			final Item item = mHashMap.get(key);
			// An item counts as empty once its strong reference is cleared and the collector has
			// also cleared the soft one.
			if (item != null && item.getValue() != null) {
				continue;
			}

			i.remove();
		}

		/*
		 * Handle max references.
		 */

		Object oldestKey = null;

		// Example: with a limit of 1000 and 1001 entries, the one with the oldest last access time
		// is removed.
		while (mHashMap.size() > mMaxReferences) {
			oldestKey = getOldestAccessedKey(false);
			if (oldestKey == null) {
				break;
			}

			mHashMap.remove(oldestKey);
		}

		/*
		 * Handle max size
		 */

		while (estimateSize() > Math.max(mMaxSize, 0)) {
			// Each pass demotes the oldest strongly held sized item, dropping its size to 0, so
			// the loop ends once the estimate fits or no sized item is left.
			oldestKey = getOldestAccessedKey(true);
			if (oldestKey == null) {
				break;
			}

			final Item item = mHashMap.get(oldestKey);
			if (item != null) {
				item.makeSoftReference();
			} else {
				mHashMap.remove(oldestKey);
			}
		}
	}

	/**
	 * Returns the key with the oldest last access time. With checkSize, only items that hold a
	 * sized value are considered.
	 */
	private Object getOldestAccessedKey(boolean checkSize) {
		// Starting from Long.MAX_VALUE lets any item's access time beat it, so a non-empty map
		// yields a key unless checkSize skips every item; on ties the first key met is kept.
		Object oldestKey = null;
		long oldestAccessTime = Long.MAX_VALUE;

		final Iterator<Object> i = mHashMap.keySet().iterator();
		while (i.hasNext()) {
			final Object key = i.next();
			final Item item = mHashMap.get(key);

			/*
			 * Skip items that currently hold no sized value.
			 */

			if (checkSize && (item.estimateSize() <= 0)) {
				continue;
			}

			/*
			 * Find the object that was accessed the earliest time.
			 */

			if (item.getLastAccessTime() >= oldestAccessTime) {
				continue;
			}

			oldestAccessTime = item.getLastAccessTime();
			oldestKey = key;
		}

		return oldestKey;
	}

	private int estimateSize() {
		int size = 0;
		final Iterator<Object> i = mHashMap.keySet().iterator();
		while (i.hasNext()) {
			final Item item = mHashMap.get(i.next());
			if (item != null) {
				size += item.estimateSize();
			}
		}

		return size;
	}

	private static final Runnable mReduceMemUsageRunnable = new Runnable() {

		@Override
		public void run() {
			reduceMemUsageInAllPools();
		}
	};
}
