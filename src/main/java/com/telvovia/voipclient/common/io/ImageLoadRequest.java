/*
 * Describes one image load: the URL, a weakly held listener, a cache validity time, and weak
 * references to the memory and disk caches to use. It also holds a cancel flag that worker threads
 * poll. The configuration lives in a private Data object that the Builder fills. build copies it,
 * so changing the builder afterwards leaves requests already built unchanged.
 */
package com.telvovia.voipclient.common.io;

import android.graphics.Bitmap;

import com.telvovia.voipclient.common.cache.GlobalCache;
import com.telvovia.voipclient.common.cache.fs.BitmapFSCache;
import com.telvovia.voipclient.common.cache.mem.BitmapMemCache;

import java.lang.ref.WeakReference;

public class ImageLoadRequest {

    public interface Listener {
        public void onImageLoadRequestComplete(final ImageLoadRequest request, final Bitmap bitmap);
    }

    private static class Data {

        /**
         * Shared by all requests; each Data made from a URL takes the next value. Copies keep the
         * source's id, so two requests built from one Builder share the same id.
         */
        private static int sIdsCounter = 0;

        private int mId = ++sIdsCounter;
        /**
         * The value handed to the caches when the builder sets no validity time.
         */
        private long mCacheValidTime = Long.MAX_VALUE;
        private final String mUrl;
        private final WeakReference<Listener> mListenerRef;
        /**
         * By default a request uses the global memory cache and no disk cache, so disk caching
         * happens only when a builder sets one.
         */
        private WeakReference<BitmapMemCache> mBitmapMemCacheRef = new WeakReference<>(GlobalCache.Memory.getBitmapMemCache());
        private WeakReference<BitmapFSCache> mBitmapFSCacheRef = null;

        public Data(final Data data) {
            mUrl = data.mUrl;
            mListenerRef = data.mListenerRef;
            mId = data.mId;
            mCacheValidTime = data.mCacheValidTime;
            mBitmapMemCacheRef = data.mBitmapMemCacheRef;
            mBitmapFSCacheRef = data.mBitmapFSCacheRef;
        }

        public Data(final String url, final Listener listener) {
            mUrl = url;
            mListenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * Volatile because cancel may be called on one thread while the engine's pool threads read the
     * flag.
     */
    private volatile boolean mCanceled = false;
    private final Data mData;

    private ImageLoadRequest(final Data data) {
        mData = new Data(data);
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public String getUrl() {
        return mData.mUrl;
    }

    /**
     * Returns null once the listener has been garbage collected, so callers must check.
     */
    public Listener getListener() {
        return (mData.mListenerRef != null ? mData.mListenerRef.get() : null);
    }

    public int getId() {
        return mData.mId;
    }

    public long getCacheValidTime() {
        return mData.mCacheValidTime;
    }

    public BitmapMemCache getBitmapMemCache() {
        return (mData.mBitmapMemCacheRef != null ? mData.mBitmapMemCacheRef.get() : null);
    }

    public BitmapFSCache getBitmapFSCache() {
        return (mData.mBitmapFSCacheRef != null ? mData.mBitmapFSCacheRef.get() : null);
    }

    /**
     * The cache key is String.hashCode written in hex. For the URL "a" the hash is 97, giving
     * "61". Equal URLs always map to the same key.
     */
    public String getUrlHash() {
        return Integer.toHexString(mData.mUrl.hashCode());
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Image load request: ")
                .append(mData.mUrl)
                .toString();
    }

    public static class Builder {

        private final Data mData;

        public Builder(final String url, final Listener listener) {
            mData = new Data(url, listener);
        }

        public Builder setCacheValidTime(final long cacheValidTime) {
            mData.mCacheValidTime = cacheValidTime;
            return this;
        }

        /**
         * Passing null turns off the memory cache for this request instead of falling back to the
         * global one.
         */
        public Builder setBitmapMemCache(final BitmapMemCache bitmapMemCache) {
            mData.mBitmapMemCacheRef = (bitmapMemCache != null ? new WeakReference<>(bitmapMemCache) : null);
            return this;
        }

        public Builder setBitmapMemCache(final WeakReference<BitmapMemCache> bitmapMemCacheRef) {
            mData.mBitmapMemCacheRef = bitmapMemCacheRef;
            return this;
        }

        public Builder setBitmapFSCache(final BitmapFSCache bitmapFSCache) {
            mData.mBitmapFSCacheRef = (bitmapFSCache != null ? new WeakReference<>(bitmapFSCache) : null);
            return this;
        }

        public Builder setBitmapFSCache(final WeakReference<BitmapFSCache> bitmapFSCacheRef) {
            mData.mBitmapFSCacheRef = bitmapFSCacheRef;
            return this;
        }

        /**
         * Builds from a copy of the current Data, so the same builder can be used again.
         */
        public ImageLoadRequest build() {
            return new ImageLoadRequest(mData);
        }
    }
}
