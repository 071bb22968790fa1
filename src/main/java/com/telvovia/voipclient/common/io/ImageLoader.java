/*
 * Process-wide front for ImageLoadEngine that merges requests for the same URL. While one request
 * for a URL is in flight, later requests for it wait in a pending list and are answered from its
 * result. The two lists have no locking, and the engine callback runs on the thread that created
 * the loader, so processRequest belongs on that thread too.
 */
package com.telvovia.voipclient.common.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.telvovia.voipclient.common.utils.Assert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class ImageLoader {

    private static ImageLoader sInstance = null;

    /**
     * Only the first call creates the loader; the context passed to any later call is ignored.
     */
    public static ImageLoader getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoader(context);
        }
        return sInstance;
    }

    private final LinkedList<ImageLoadRequest> mProcessingRequests = new LinkedList<>();
    private final LinkedList<ImageLoadRequest> mPendingRequests = new LinkedList<>();
    private final ImageLoadEngine mImageLoadEngine;
    private final ImageLoadEngine.Listener mImageLoaderEngineListener = new ImageLoadEngine.Listener() {

        // A scratch list reused across callbacks and cleared at the end of each one.
        private final ArrayList<ImageLoadRequest> mReadyToWakeUpPendingRequests = new ArrayList<>();

        @Override
        public void onImageLoadRequestComplete(final ImageLoadRequest request, Bitmap bitmap) {

            // A canceled request gets no callback, but the bookkeeping below still runs for it.
            if (!request.isCanceled()) {
                final ImageLoadRequest.Listener listener = request.getListener();
                if (listener != null) {
                    listener.onImageLoadRequestComplete(request, bitmap);
                }
            }

            for (Iterator<ImageLoadRequest> iter = mProcessingRequests.iterator(); iter.hasNext(); ) {
                final ImageLoadRequest processingRequest = iter.next();
                // Removed by identity rather than by URL, so only the request that actually went
                // to the engine leaves the processing list.
                if (processingRequest == request) {
                    iter.remove();
                }
            }

            for (Iterator<ImageLoadRequest> iter = mPendingRequests.iterator(); iter.hasNext(); ) {
                final ImageLoadRequest pendingRequest = iter.next();
                // Every waiting request for the same URL is moved out, canceled or not; canceled
                // ones are skipped in the loop below.
                if (TextUtils.equals(request.getUrl(), pendingRequest.getUrl())) {
                    iter.remove();
                    mReadyToWakeUpPendingRequests.add(pendingRequest);
                }
            }

            for (ImageLoadRequest readyToWakeUpRequest : mReadyToWakeUpPendingRequests) {
                if (!readyToWakeUpRequest.isCanceled()) {
                    final ImageLoadRequest.Listener listener = readyToWakeUpRequest.getListener();
                    if (bitmap != null) {
                        if (listener != null) {
                            listener.onImageLoadRequestComplete(readyToWakeUpRequest, bitmap);
                        }
                    } else {
                        // When the load failed, the first live waiter goes through processRequest
                        // again and becomes the new in-flight request. Later waiters for the same
                        // URL then find it and return to pending. If a cached bitmap comes back
                        // instead, it replaces the null and is handed straight to the remaining
                        // waiters.
                        bitmap = processRequest(readyToWakeUpRequest);
                        if ((bitmap != null) && (listener != null)) {
                            listener.onImageLoadRequestComplete(readyToWakeUpRequest, bitmap);
                        }
                    }
                }
            }

            mReadyToWakeUpPendingRequests.clear();
        }
    };

    private ImageLoader(final Context context) {
        mImageLoadEngine = new ImageLoadEngine(context.getApplicationContext(), mImageLoaderEngineListener);
    }

    public Bitmap processRequest(final ImageLoadRequest request) {

        // Proceeds only when Assert.ASSERT returns true for the not-canceled check; otherwise null
        // is returned.
        if (Assert.ASSERT(!request.isCanceled())) {

            for (Iterator<ImageLoadRequest> iterator = mProcessingRequests.iterator(); iterator.hasNext(); ) {
                final ImageLoadRequest processingRequest = iterator.next();
                // For example, while a request for URL X is in flight, a second request for X is
                // queued and gets null. It is answered when the first one completes.
                if (TextUtils.equals(request.getUrl(), processingRequest.getUrl())) {
                    mPendingRequests.add(request);
                    return null;
                }
            }

            final Bitmap bitmap = mImageLoadEngine.processRequest(request);
            if (bitmap == null) {
                // Only misses are tracked; a synchronous memory hit is returned and never enters
                // the lists.
                mProcessingRequests.add(request);
            }

            return bitmap;
        }

        return null;
    }
}
