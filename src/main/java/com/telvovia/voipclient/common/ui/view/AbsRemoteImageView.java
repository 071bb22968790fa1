package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.telvovia.voipclient.common.cache.GlobalCache;
import com.telvovia.voipclient.common.cache.fs.BitmapFSCache;
import com.telvovia.voipclient.common.cache.mem.BitmapMemCache;
import com.telvovia.voipclient.common.io.ImageLoadRequest;
import com.telvovia.voipclient.common.io.ImageLoader;

import java.lang.ref.WeakReference;

/**
 * Base class to display images received from remote source.
 * Asks for image loading from a remote server in case if it isn't available in cache.
 *
 * Holds the bitmap caches by weak references.
 *
 * Handles possible image loading errors.
 */
public abstract class AbsRemoteImageView extends AbsImageView{

    private static final String REMOTE_IMG_KEY_PREFIX = "remoteimg_";

    private static final int DEF_RETRIES_COUNT = 3;

    private String mUrl = null;
    private ImageLoadRequest mRequest = null;
    private int mRetriesCount = DEF_RETRIES_COUNT;
    private int mRetriesCounter = DEF_RETRIES_COUNT;

    private WeakReference<BitmapMemCache> mBitmapMemCacheRef = null;
    private WeakReference<BitmapFSCache> mBitmapFSCacheRef = null;

    /*************************************************************************************************/
    /* Construction
    /*************************************************************************************************/

    /**
     * Constructor.
     *
     * @param context   Context.
     */
    public AbsRemoteImageView(final Context context){
        super(context);
        init();
    }

    /**
     * Constructor.
     *
     * @param context   Context.
     * @param attrs     Attributes.
     */
    public AbsRemoteImageView(final Context context, final AttributeSet attrs){
        super(context, attrs);
        init();
    }

    /**
     * Constructor.
     *
     * @param context   Context.
     * @param attrs     Attributes.
     * @param defStyle  Default style.
     */
    public AbsRemoteImageView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Init.
     */
    private void init(){
        // Caches are held weakly, so the view never keeps them alive. A collected cache reads back
        // as null.
        mBitmapMemCacheRef = new WeakReference<BitmapMemCache>(GlobalCache.Memory.getBitmapMemCache());
        mBitmapFSCacheRef = new WeakReference<BitmapFSCache>(GlobalCache.FileSystem.getBitmapFSCache(getContext()));
    }

    /*************************************************************************************************/
    /* Public Methods
    /*************************************************************************************************/

    /**
     * Sets URL to load.
     *
     * @param url URL to load.
     */
    public void setUrl(final String url){
        // Nothing happens when both URLs are null. A reload happens when the URL changes, or when
        // the same URL is set while the default image is shown. The retry budget is refilled from
        // mRetriesCount.
        if ((mUrl != null || url != null) && (!TextUtils.equals(mUrl, url) || isDefault())){
            mUrl = url;
            mRetriesCounter = mRetriesCount;
            reloadImage();
        }
    }

    /**
     * Sets BitmapMemCache to use.
     *
     * @param cache BitmapMemCache to use.
     */
    public void setBitmapMemCache(final BitmapMemCache cache){
        final BitmapMemCache oldCache = (mBitmapMemCacheRef != null) ? mBitmapMemCacheRef.get() : null;
        if (oldCache != cache){
            // A null cache drops the reference entirely, and the getter then returns null.
            mBitmapMemCacheRef = (cache != null) ? new WeakReference<BitmapMemCache>(cache) : null;
        }
    }

    /**
     * Sets BitmapFSCache to use.
     *
     * @param cache BitmapFSCache to use.
     */
    public void setBitmapFSCache(final BitmapFSCache cache){
        final BitmapFSCache oldCache = (mBitmapFSCacheRef != null) ? mBitmapFSCacheRef.get() : null;
        if (oldCache != cache){
            mBitmapFSCacheRef = (cache != null) ? new WeakReference<BitmapFSCache>(cache) : null;
        }
    }

    /**
     * Sets retries count. Defines how many times image loading will be restarted in case of error.
     *
     * @param count Retries count.
     */
    public void setRetriesCount(final int count){
        // Takes effect only from the next setUrl that reloads, since only there is the counter
        // refilled.
        if (mRetriesCount != count){
            mRetriesCount = count;
        }
    }

    /**
     * @return BitmapMemCache used by the image view.
     */
    public BitmapMemCache getBitmapMemCache(){
        return (mBitmapMemCacheRef != null) ? mBitmapMemCacheRef.get() : null;
    }

    /**
     * @return BitmapFSCache used by the image view.
     */
    public BitmapFSCache getBitmapFSCache(){
        return (mBitmapFSCacheRef != null) ? mBitmapFSCacheRef.get() : null;
    }

    /**
     * @return Retries count to load an image.
     */
    public int getRetriesCount(){
        return mRetriesCount;
    }

    /*************************************************************************************************/
    /* Overridden Methods
    /*************************************************************************************************/

    @Override
    protected String getDefaultImageKey(){
        // The prefix keeps these default-image keys apart from the base class keys in the shared
        // cache.
        return REMOTE_IMG_KEY_PREFIX + super.getDefaultImageKey();
    }

    @Override
    protected void startImageLoading(){
        if (mUrl != null){
            mRequest = new ImageLoadRequest.Builder(mUrl, mImageLoadRequestListener)
                    .setBitmapMemCache(mBitmapMemCacheRef)
                    .setBitmapFSCache(mBitmapFSCacheRef)
                    .build();

            // A non-null result is shown at once. Otherwise the default image is shown with the
            // loading indicator until the listener reports.
            final Bitmap bitmap = ImageLoader.getInstance(getContext()).processRequest(mRequest);
            if (bitmap != null){
                applyImage(bitmap);
            }else {
                setLoading(true);
                applyDefaultImage();
            }
        }else {
            applyDefaultImage();
        }
    }

    @Override
    protected void stopImageLoading(){
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    /*************************************************************************************************/
    /* Callbacks
    /*************************************************************************************************/

    private final ImageLoadRequest.Listener mImageLoadRequestListener = new ImageLoadRequest.Listener(){
        @Override
        public void onImageLoadRequestComplete(final ImageLoadRequest request, final Bitmap bitmap){
            // Callbacks from cancelled or replaced requests are ignored.
            if (mRequest == request) {
                postLoadComplete(bitmap);
                if (null == bitmap) {
                    // A retry happens only after a null result. reloadImage also cancels the
                    // just-posted completion, so its default image does not apply. With a count of
                    // 3 there are three retries; the fourth failure drops the counter to -1 and
                    // the posted completion applies the default image.
                    if (--mRetriesCounter >= 0){
                        reloadImage();
                    }
                }
            }
        }
    };
}
