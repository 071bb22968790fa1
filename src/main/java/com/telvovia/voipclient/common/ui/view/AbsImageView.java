/*
 * Base ImageView that ties image loading to whether the view is currently shown. The four
 * visibility and attach callbacks feed updateVisibility, which reloads when the view becomes shown
 * and cancels all pending work when it stops being shown. reloadImage drops queued messages and
 * the running load, then either asks the subclass to startImageLoading or applies the default
 * image. Subclasses report results through postLoadComplete, which queues a message on a Handler
 * bound to the constructing thread's looper, so applyImage or applyDefaultImage runs there.
 * Default bitmaps are decoded from a resource and shared across instances in a memory cache keyed
 * by resource ID and size.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvovia.voipclient.common.cache.GlobalCache;
import com.telvovia.voipclient.common.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Base class for image views.
 * Inheritors handle dynamic image loading.
 */
public abstract class AbsImageView extends ImageView{

    /**
     * Alias of the shared memory cache holding decoded default images for every instance.
     */
    private static final String DEF_IMG_CACHE_ALIAS = "IMG_VIEW_DEF_IMG";

    /**
     * MSG_LOAD_COMPLETE carries the loaded Bitmap (or null on failure) in Message.obj.
     */
    private static final int MSG_LOAD_COMPLETE = 0;
    private static final int MSG_RELOAD_IMAGE = 1;

    /**
     * Created in init before anything can post or remove messages.
     */
    private Handler mHandler = null;

    private int mDefaultImgResId = 0;
    /**
     * Set true by applyDefaultImage and false by applyImage, so it reflects the last image source,
     * not what is drawn.
     */
    private boolean mIsDefault = true;

    private boolean mLoading = false;
    private View mLoadingProgress = null;
    /**
     * Cached result of the last syncVisibility; starting false makes the first update that sees
     * the view shown trigger a reload.
     */
    private boolean mIsShown = false;

    /*************************************************************************************************/
	/* Construction
	/*************************************************************************************************/

    /**
     * Constructor.
     *
     * @param context   Context.
     */
    public AbsImageView(final Context context){
        super(context);
        init();
    }

    /**
     * Constructor.
     *
     * @param context   Context.
     * @param attrs     Attributes.
     */
    public AbsImageView(final Context context, final AttributeSet attrs){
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
    public AbsImageView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Init.
     */
    private void init(){
        // The handler must exist before updateVisibility, because a shown transition leads to
        // cancelAllPendingTasks, which removes messages from it.
        mHandler = new Handler(this);
        updateVisibility();
    }

    /*************************************************************************************************/
	/* Callbacks
	/*************************************************************************************************/

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility){
        super.onVisibilityChanged(changedView, visibility);
        // Each of these callbacks only re-evaluates the shown state; updateVisibility acts only
        // when that state flips.
        updateVisibility();
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility){
        super.onWindowVisibilityChanged(visibility);
        updateVisibility();
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        updateVisibility();
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        updateVisibility();
    }

    /*************************************************************************************************/
	/* Public Methods
	/*************************************************************************************************/

    /**
     * Reload image.
     */
    protected void reloadImage(final boolean pending){
        // A pending reload goes through the handler so several calls in one pass collapse into a
        // single reload; otherwise it runs immediately.
        if (pending){
            postImageReload();
        }else {
            reloadImage();
        }
    }

    /**
     * @return True if it shows default image.
     */
    public boolean isDefault(){
        return mIsDefault;
    }

    /**
     * Sets default image resource ID.
     *
     * @param resId Default image resource id.
     */
    public void setDefaultImgResId(final int resId){
        // Only a real change posts a reload.
        if (mDefaultImgResId != resId){
            mDefaultImgResId = resId;
            postImageReload();
        }
    }

    /**
     * @return The default image resource ID.
     */
    public int getDefaultImgResId(){
        return mDefaultImgResId;
    }

    /**
     * Sets a view that displays loading image state.
     *
     * @param view Loading progress.
     */
    public void setLoadingProgress(final View view){
        if (mLoadingProgress != view){
            // The previous indicator is hidden so it does not stay visible after this view stops
            // controlling it; the new one is then synced to the current loading state.
            if (mLoadingProgress != null){
                mLoadingProgress.setVisibility(GONE);
            }
            mLoadingProgress = view;
            updateLoadingProgressVisibility();
        }
    }

    /**
     * @return A view that displays loading image state.
     */
    public View getLoadingProgress(){
        return mLoadingProgress;
    }

    /*************************************************************************************************/
    /* Internals
	/*************************************************************************************************/

    /**
     * Shows loading indicator.
     */
    private void showLoadingProgress(){
        if (mLoadingProgress != null){
            mLoadingProgress.setVisibility(VISIBLE);
            // No percentage is tracked, so a ProgressBar indicator is switched to indeterminate
            // mode.
            if (mLoadingProgress instanceof ProgressBar){
                ((ProgressBar)mLoadingProgress).setIndeterminate(true);
            }
        }
    }

    /**
     * Hides loading indicator.
     */
    private void hideLoadingProgress(){
        if (mLoadingProgress != null){
            mLoadingProgress.setVisibility(GONE);
        }
    }

    /**
     * Updates loading indicator visibility.
     */
    private void updateLoadingProgressVisibility(){
        if (mLoading){
            showLoadingProgress();
        }else {
            hideLoadingProgress();
        }
    }

    /**
     * Enables loading state.
     *
     * @param enable True if loading state is enabled.
     */
    protected void setLoading(final boolean enable){
        // No-op when the state is unchanged, so the indicator is not toggled needlessly.
        if (mLoading != enable){
            mLoading = enable;
            updateLoadingProgressVisibility();
        }
    }

    /**
     * @return Allowed size for image.
     */
    private int getImageSize(){
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Uses the smaller side of the content area, clamped at zero; e.g. 100x60 with 10 padding
        // per side gives min(80, 40) = 40, and before layout the negative results give 0.
        return Math.max(Math.min(width, height), 0);
    }

    /**
     * @return Allowed width for image.
     */
    protected int getImageWidth(){
        // Width and height both come from getImageSize, so the requested image area is always
        // square.
        return getImageSize();
    }

    /**
     * @return Allowed height for image.
     */
    protected int getImageHeight(){
        return getImageSize();
    }

	/*************************************************************************************************/
    /* Visibility
	/*************************************************************************************************/

    /**
     * Updates current visibility.
     */
    private void updateVisibility(){
        final boolean wasShown = mIsShown;
        // Only a transition acts: becoming shown reloads, becoming hidden cancels pending work and
        // leaves the current drawable in place.
        if (syncVisibility() != wasShown){
            if (mIsShown){
                reloadImage();
            }else {
                cancelAllPendingTasks();
            }
        }
    }

    /**
     * Updates visibility.
     * @return True if view is shown.
     */
    private boolean syncVisibility(){
        // Refreshes mIsShown as a side effect; updateVisibility relies on this to detect
        // transitions.
        mIsShown = ViewUtils.isViewShown(this);
        return mIsShown;
    }

    /*************************************************************************************************/
    /* Pending Operations
    /*************************************************************************************************/

    /**
     * Posts image reload.
     */
    protected void postImageReload(){
        // Cancelling first (including the subclass load) means at most one reload message is
        // queued at a time.
        cancelAllPendingTasks();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RELOAD_IMAGE));
    }

    /**
     * Cancels pending image reload.
     */
    private void cancelImageReload(){
        mHandler.removeMessages(MSG_RELOAD_IMAGE);
    }

    /**
     * Reloads image.
     */
    protected void reloadImage(){
        // Order matters: pending work and the loading state are cleared before a new load starts,
        // so a stale completion cannot overwrite the new result.
        cancelAllPendingTasks();
        setLoading(false);
        if (syncVisibility()){
            startImageLoading();
        }else {
            // When hidden, applyDefaultImage only sets mIsDefault, since it re-checks visibility
            // before touching the drawable.
            applyDefaultImage();
        }
    }

    /**
     * Posts load complete.
     */
    protected void postLoadComplete(final Bitmap bitmap){
        // A newer completion replaces any still queued one, so only the latest bitmap is applied.
        cancelLoadComplete();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_COMPLETE, bitmap));
    }

    /**
     * Cancels pending load complete.
     */
    private void cancelLoadComplete(){
        mHandler.removeMessages(MSG_LOAD_COMPLETE);
    }

    /**
     * Cancels all pending tasks.
     */
    private void cancelAllPendingTasks(){
        // Stops the subclass load first, then drops queued reload and completion messages.
        stopImageLoading();
        cancelImageReload();
        cancelLoadComplete();
    }

    /*************************************************************************************************/
    /* Default Image
    /*************************************************************************************************/

    /**
     * @return Default image.
     */
    public Bitmap getDefaultImage(){
        Bitmap bitmap = null;
        // A resource ID of 0 or less means no default image, and null is returned.
        if (mDefaultImgResId > 0){
            bitmap = GlobalCache.Memory.getBitmapMemCache(DEF_IMG_CACHE_ALIAS).get(getDefaultImageKey(), Long.MAX_VALUE);
            if (null == bitmap) {
                // On a cache miss the resource is decoded again; applyDefaultImage is what stores
                // the result in the cache.
                bitmap = BitmapFactory.decodeResource(getResources(), mDefaultImgResId);
            }
        }
        return bitmap;
    }

    /**
     * Applies default image if possible.
     */
    protected void applyDefaultImage(){
        mIsDefault = true;
        if (syncVisibility()){
            final Bitmap bitmap = getDefaultImage();

            if (bitmap != null){
                // Stored under the size-dependent key, so later views with the same resource and
                // size reuse it.
                GlobalCache.Memory.getBitmapMemCache(DEF_IMG_CACHE_ALIAS).put(getDefaultImageKey(), bitmap);
            }

            // A null bitmap (no default configured) clears the drawable.
            applyImageBitmap(bitmap);
        }
    }

    /**
     * @return Default image key. Inheritors should override this method to relate default image to view state.
     */
    protected String getDefaultImageKey(){
        // The parts are concatenated as decimal strings, e.g. resource 42 at 40x40 gives "424040".
        return String.valueOf(mDefaultImgResId) + String.valueOf(getImageWidth()) + String.valueOf(getImageHeight());
    }

    /*************************************************************************************************/
    /* Image
    /*************************************************************************************************/

    /**
     * Starts image loading.
     */
    protected abstract void startImageLoading();

    /**
     * Stops image loading.
     */
    protected abstract void stopImageLoading();

    /**
     * Applies loaded image.
     * @param bitmap Loaded image.
     */
    protected void applyImage(final Bitmap bitmap){
        // Marks the view as showing a loaded image, which subclasses can query through isDefault.
        mIsDefault = false;
        applyImageBitmap(bitmap);
    }

    /**
     * Applies image bitmap.
     * @param bitmap Bitmap to apply.
     */
    protected void applyImageBitmap(final Bitmap bitmap){
        // Nothing is drawn while hidden; the bitmap is applied again on the next reload after
        // becoming shown.
        if (syncVisibility()){
            // Null or recycled bitmaps clear the drawable instead of being set.
            if ((bitmap != null) && !bitmap.isRecycled()){
                setImageBitmap(bitmap);
            }else {
                setImageDrawable(null);
            }
        }
    }

    /*************************************************************************************************/
    /* Handler
    /*************************************************************************************************/

    /**
     * Handler.
     */
    private static class Handler extends android.os.Handler{

        /**
         * Weak, so messages still queued do not keep a discarded view alive.
         */
        private WeakReference<AbsImageView> mViewRef = null;

        /**
         * Constructor.
         *
         * @param view Related view.
         */
        public Handler(final AbsImageView view){
            super();
            mViewRef = new WeakReference<AbsImageView>(view);
        }

        @Override
        public void handleMessage(final Message msg){
            super.handleMessage(msg);

            // If the view has already been collected, the message is dropped.
            final AbsImageView view = (mViewRef != null) ? mViewRef.get() : null;
            if (view != null){
                switch (msg.what){
                    case MSG_LOAD_COMPLETE: {
                        final Bitmap bitmap = (Bitmap)msg.obj;
                        // A null bitmap signals a failed load, so the default image is shown
                        // instead.
                        if (bitmap != null){
                            view.applyImage(bitmap);
                        }else {
                            view.applyDefaultImage();
                        }
                        // Loading is cleared after the image is applied, which hides the progress
                        // indicator.
                        view.setLoading(false);
                        break;
                    }

                    case MSG_RELOAD_IMAGE:{
                        // Runs the same synchronous reload path as reloadImage(false).
                        view.reloadImage();
                        break;
                    }

                    default:{
                        super.handleMessage(msg);
                        break;
                    }
                }
            }
        }
    }
}
