/*
 * Loads bitmaps for ImageLoadRequest objects through three tiers. First it checks the memory cache
 * synchronously, then it reads the disk cache on a local worker pool, and finally it downloads
 * over HTTP on a lower-priority remote pool. A miss in one tier hands the same request to the next
 * job. Whichever job finishes posts a completion message to the engine's Handler, which calls the
 * listener on the Handler's thread. Both pools are static, so all engine instances share the same
 * six worker threads. A canceled request is still reported, but always with a null bitmap.
 */
package com.telvovia.voipclient.common.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.telvovia.voipclient.common.cache.fs.BitmapFSCache;
import com.telvovia.voipclient.common.cache.mem.BitmapMemCache;
import com.telvovia.voipclient.common.http.HttpClient;
import com.telvovia.voipclient.common.http.HttpClientRequest;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.ThreadFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoadEngine {

    private static final Log.Logger LOGGER = new Log.Logger(ImageLoadEngine.class);

    /**
     * The only message code the Handler acts on; its obj is an Object[] holding the request and
     * the bitmap.
     */
    private static final int MSG_REQUEST_COMPLETE = 0;

    private static final int LOCAL_POOL_SIZE = 3;
    private static final int REMOTE_POOL_SIZE = 3;

    /**
     * Disk reads and downloads run in separate pools, so cache hits never wait behind slow network
     * jobs, and downloads run at minimum priority.
     */
    private static final ExecutorService LOCAL_POOL = Executors.newFixedThreadPool(LOCAL_POOL_SIZE, new ThreadFactory(Thread.NORM_PRIORITY));
    private static final ExecutorService REMOTE_POOL = Executors.newFixedThreadPool(REMOTE_POOL_SIZE, new ThreadFactory(Thread.MIN_PRIORITY));

    public interface Listener {
        public void onImageLoadRequestComplete(ImageLoadRequest request, Bitmap bitmap);
    }

    /**
     * Created with the engine, so it binds to the Looper of the thread that constructs the engine.
     * That thread must have a Looper, and completion callbacks run there.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * The listener is held weakly; once it is collected, results are dropped without notice.
     */
    private final WeakReference<Listener> mListenerRef;

    public ImageLoadEngine(final Context context, final Listener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    /**
     * On a memory hit the cached bitmap is returned at once. Otherwise a disk lookup is queued and
     * null is returned, and the result arrives later through the listener. A request whose memory
     * cache has been collected goes straight to the disk job.
     */
    public Bitmap processRequest(final ImageLoadRequest request) {

        final BitmapMemCache bitmapMemCache = request.getBitmapMemCache();
        Bitmap bitmap;

        if (bitmapMemCache != null) {
            bitmap = bitmapMemCache.get(request.getUrlHash(), request.getCacheValidTime());
            if (bitmap != null) {
                return bitmap;
            }
        }

        LOCAL_POOL.submit(new LocalFetchJob(request));
        return null;
    }

    /**
     * Static, and holding the engine weakly, so queued messages do not keep an engine alive. A
     * message that arrives after the engine is collected is ignored.
     */
    private static class Handler extends android.os.Handler {

        private final WeakReference<ImageLoadEngine> mImageLoadEngineRef;

        public Handler(final ImageLoadEngine imageLoadEngine) {
            mImageLoadEngineRef = new WeakReference<ImageLoadEngine>(imageLoadEngine);
        }

        @Override
        public void dispatchMessage(Message msg) {

            if (msg.what == MSG_REQUEST_COMPLETE) {

                final ImageLoadEngine imageLoadEngine = (mImageLoadEngineRef != null ? mImageLoadEngineRef.get() : null);
                if (imageLoadEngine != null) {

                    final Object[] params = (Object[]) msg.obj;
                    final ImageLoadRequest request = (ImageLoadRequest) params[0];
                    final Bitmap bitmap = (Bitmap) params[1];
                    final Listener listener = (imageLoadEngine.mListenerRef != null ? imageLoadEngine.mListenerRef.get() : null);

                    if (listener != null) {
                        listener.onImageLoadRequestComplete(request, bitmap);
                    }
                }
            }
        }
    }

    private abstract class AbsFetchJob implements Runnable {

        private final ImageLoadRequest mRequest;

        public AbsFetchJob(final ImageLoadRequest request) {
            mRequest = request;
        }

        protected ImageLoadRequest getRequest() {
            return mRequest;
        }
    }

    private class LocalFetchJob extends AbsFetchJob {

        public LocalFetchJob(final ImageLoadRequest request) {
            super(request);
        }

        @Override
        public void run() {

            final ImageLoadRequest request = getRequest();
            final BitmapMemCache bitmapMemCache = request.getBitmapMemCache();
            final BitmapFSCache bitmapFsCache = request.getBitmapFSCache();

            Bitmap bitmap = null;

            // A request canceled before the job starts skips every lookup and falls through to
            // report null.
            if (!request.isCanceled()) {

                if (bitmapFsCache != null) {

                    try {
                        bitmap = bitmapFsCache.getData(request.getUrlHash(), request.getCacheValidTime());
                    } catch (Exception e) {
                        LOGGER.e("LocalFetchJob: exception", e);
                    }

                } else {
                    // Without a disk cache the bitmap stays null and the request goes on to the
                    // download pool.
                    bitmap = null;
                }

                if (bitmap != null) {
                    // A disk hit is copied into the memory cache, so the next processRequest for
                    // the same URL returns synchronously.
                    if (bitmapMemCache != null) {
                        bitmapMemCache.put(request.getUrlHash(), bitmap);
                    }
                } else {
                    if (!request.isCanceled()) {
                        // The return matters: the remote job now owns the request and will send
                        // its single completion message, so this job must not send one too.
                        REMOTE_POOL.submit(new RemoteFetchJob(request));
                        return;
                    }
                }
            }

            final Object[] params = new Object[2];
            params[0] = request;
            // The request may have been canceled while the job ran, so the flag is read again
            // here; a canceled request is reported with null.
            params[1] = (!request.isCanceled() ? bitmap : null);

            mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST_COMPLETE, params));
        }
    }

    private class RemoteFetchJob extends AbsFetchJob {

        public RemoteFetchJob(final ImageLoadRequest request) {
            super(request);
        }

        @Override
        public void run() {

            final ImageLoadRequest request = getRequest();
            final BitmapMemCache bitmapMemCache = request.getBitmapMemCache();
            final BitmapFSCache bitmapFsCache = request.getBitmapFSCache();

            Bitmap bitmap = null;

            if (!request.isCanceled()) {

                try {

                    final HttpClient<Bitmap> httpClient = new HttpClient<>();
                    final HttpClientRequest.Builder builder = new HttpClientRequest.Builder();

                    // A plain GET to the request URL with no headers, with the body decoded
                    // directly into a Bitmap. Any exception is logged and leaves bitmap null.
                    builder.setMethod("GET");
                    builder.setUrl(request.getUrl());

                    bitmap = httpClient.executeRequest(builder.build(), new HttpClient.ResponseParser<Bitmap>() {
                        @Override
                        public Bitmap parseHttpClientResponse(InputStream istream) throws Exception {
                            return BitmapFactory.decodeStream(istream);
                        }
                    });

                } catch (Exception e) {
                    LOGGER.e("RemoteFetchJob: exception [" + e + "]");
                }

                // A downloaded bitmap is written to both caches under the URL hash, even if the
                // request was canceled during the download. A failed disk write is only logged,
                // and the bitmap is still delivered unless the request was canceled.
                if (bitmap != null) {
                    if (bitmapMemCache != null) {
                        bitmapMemCache.put(request.getUrlHash(), bitmap);
                    }
                    if (bitmapFsCache != null) {
                        try {
                            bitmapFsCache.cacheData(request.getUrlHash(), bitmap);
                        } catch (Exception e) {
                            LOGGER.e("RemoteFetchJob: Failed to save bitmap: " + request + ", [" + e + "]");
                        }
                    }
                }
            }

            final Object[] params = new Object[2];
            params[0] = request;
            params[1] = (!request.isCanceled() ? bitmap : null);

            mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST_COMPLETE, params));
        }
    }
}
