/*
 * Shows a contact photo for a list of contact identifiers, falling back to a default image. Before
 * loading, the first non-empty identifier is looked up in a shared memory cache keyed by the hex
 * of its hash code. On a miss, a task queries the contacts for each identifier in turn until one
 * yields a photo, caching each result it publishes. A static list of weak listener references
 * links attached views to contactsUpdated. That method clears the cache and flags each view, so
 * its next setIdentifiers call reloads without using the cache.
 */
package com.telvovia.voipclient.common.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.telvovia.voipclient.common.cache.GlobalCache;
import com.telvovia.voipclient.common.tasks.AbsAsyncTask;
import com.telvovia.voipclient.common.utils.Contacts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactImageView extends AbsImageView {
    private static final String CONTACTS_BITMAP_ALIAS = "IMG_CONTACT";
    /**
     * Shared by all instances and holds listeners only weakly; entries whose listener is gone are
     * trimmed on each attach, detach and update.
     */
    private static final ArrayList<WeakReference<ContactsUpdateListener>> CONTACTS_UPDATE_LISTENERS =
            new ArrayList<WeakReference<ContactsUpdateListener>>();
    /**
     * Kept so stopImageLoading can cancel the running load.
     */
    private PictureLoadTask mPictureLoadTask = null;
    /**
     * The last identifiers applied, compared against new ones to skip needless reloads.
     */
    private final ArrayList<String> mIdentifiers = new ArrayList<String>();
    /**
     * Set by contactsUpdated. It forces the next setIdentifiers to reload and the next load to
     * skip the cache, then is cleared at the end of startImageLoading.
     */
    private boolean mForceReload = false;

    private final PictureLoadTask.Listener mPictureLoadTaskListener = new PictureLoadTask.Listener() {
        @Override
        public void onContactPictureLoaded(final Bitmap bitmap) {
            // Receives the task's result, which is null when no identifier yielded a photo.
            postLoadComplete(bitmap);
        }
    };

    private final ContactsUpdateListener mContactsUpdateListener = new ContactsUpdateListener() {
        @Override
        public void onContactsUpdated() {
            mForceReload = true;
        }
    };

    public ContactImageView(final Context context) {
        super(context);
    }

    public ContactImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registers this view for contact updates while attached, after dropping stale entries.
        trimContactsUpdateListeners();
        CONTACTS_UPDATE_LISTENERS.add(new WeakReference<ContactsUpdateListener>(
                mContactsUpdateListener));
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        trimContactsUpdateListeners();
        // Removes every entry pointing at this view's listener. Scanning backwards keeps removals
        // from shifting indices not yet visited.
        for (int i = CONTACTS_UPDATE_LISTENERS.size() - 1; i >= 0; --i) {
            if (CONTACTS_UPDATE_LISTENERS.get(i).get() == mContactsUpdateListener) {
                CONTACTS_UPDATE_LISTENERS.remove(i);
            }
        }
    }

    public void setIdentifiers(final String[] identifiers) {
        setIdentifiers((identifiers != null) ? Arrays.asList(identifiers) : null);
    }

    /**
     * Reloads only when forced, when the count differs, or when any position holds a different
     * string; TextUtils.equals treats two nulls as equal. Null counts as zero identifiers, so null
     * after an empty list causes no reload.
     */
    public void setIdentifiers(final List<String> identifiers) {
        final int identifiersCount = (identifiers != null) ? identifiers.size() : 0;
        boolean reload = mForceReload || (mIdentifiers.size() != identifiersCount);
        if (!reload) {
            for (int i = 0; i < mIdentifiers.size(); ++i) {
                final String currentIdentifier = mIdentifiers.get(i);
                final String newIdentifier = identifiers.get(i);
                if (!TextUtils.equals(currentIdentifier, newIdentifier)) {
                    reload = true;
                    break;
                }
            }
        }
        if (reload) {
            // The identifiers are copied, so later changes to the caller's list do not reach this
            // view.
            mIdentifiers.clear();
            if (identifiers != null) {
                for (final String identifier : identifiers) {
                    mIdentifiers.add(identifier);
                }
            }
            reloadImage();
        }
    }

    private static void trimContactsUpdateListeners() {
        for (int i = CONTACTS_UPDATE_LISTENERS.size() - 1; i >= 0; --i) {
            if (CONTACTS_UPDATE_LISTENERS.get(i).get() == null) {
                CONTACTS_UPDATE_LISTENERS.remove(i);
            }
        }
    }

    /**
     * Call after contacts change. Cached photos are dropped, and each attached view is flagged to
     * reload on its next setIdentifiers call.
     */
    public static void contactsUpdated() {
        // Clear the cache
        GlobalCache.Memory.getBitmapMemCache(CONTACTS_BITMAP_ALIAS).clear();
        // Notify listeners
        trimContactsUpdateListeners();
        for (final WeakReference<ContactsUpdateListener> listenerRef : CONTACTS_UPDATE_LISTENERS) {
            final ContactsUpdateListener listener = listenerRef.get();
            if (listener != null) {
                listener.onContactsUpdated();
            }
        }
    }

    @Override
    protected void startImageLoading() {
        if (mIdentifiers.size() > 0) {
            // Try to get bitmap from memory cache
            Bitmap bitmap = null;
            // Only the first non-empty identifier's cache entry is consulted: the loop breaks
            // after it whether or not it hit. mForceReload turns that lookup into a miss.
            for (final String identifier : mIdentifiers) {
                if (TextUtils.isEmpty(identifier)) {
                    continue;
                }
                final Bitmap cachedBitmap = mForceReload ? null : GlobalCache.Memory
                        .getBitmapMemCache(CONTACTS_BITMAP_ALIAS).get(
                                Long.toHexString(identifier.hashCode()));
                if (cachedBitmap != null) {
                    bitmap = cachedBitmap;
                }
                break;
            }
            if (bitmap != null) {
                applyImage(bitmap);
            } else {
                // On a miss the default image is shown with the loading flag set while the task
                // searches all identifiers.
                mPictureLoadTask = new PictureLoadTask(getContext(), mIdentifiers,
                        mPictureLoadTaskListener);
                mPictureLoadTask.execute();
                setLoading(true);
                applyDefaultImage();
            }
        } else {
            applyDefaultImage();
        }
        // Cleared here, so only one load after contactsUpdated ignores the cache.
        mForceReload = false;
    }

    @Override
    protected void stopImageLoading() {
        // Stop the loading task
        if (mPictureLoadTask != null) {
            mPictureLoadTask.cancel();
            mPictureLoadTask = null;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Internals
    // //////////////////////////////////////////////////////////////////////

    private interface ContactsUpdateListener {
        public abstract void onContactsUpdated();
    }

    /**
     * Copies the identifiers and holds the context and listener only weakly. It yields null if the
     * context is gone, and delivers a result only if the listener is still reachable and the task
     * was not cancelled.
     */
    private static class PictureLoadTask extends AbsAsyncTask<Object, Bitmap> {
        private final WeakReference<Context> mContextRef;
        private final ArrayList<String> mIdentifiers = new ArrayList<String>();
        private final WeakReference<Listener> mListenerRef;

        public interface Listener {
            void onContactPictureLoaded(Bitmap bitmap);
        }

        private PictureLoadTask(final Context context, final List<String> identifiers,
                                final Listener listener) {
            mContextRef = new WeakReference<Context>(context);
            mListenerRef = new WeakReference<Listener>(listener);
            for (final String identifier : identifiers) {
                mIdentifiers.add(identifier);
            }
        }

        @Override
        protected int getTimeout() {
            // Disable timeout
            return Integer.MAX_VALUE;
        }

        @Override
        protected Bitmap doInBackground() {
            Bitmap bitmap = null;
            final Context context = mContextRef.get();
            if (context != null) {
                final ContentResolver cr = context.getContentResolver();
                // Each non-empty identifier is trimmed for the lookup, and its result, found or
                // not, is published. The first photo found ends the search, so a later identifier
                // is queried only after every earlier one returned null.
                for (final String identifier : mIdentifiers) {
                    if (TextUtils.isEmpty(identifier)) {
                        continue;
                    }
                    bitmap = Contacts.getContactPhotoByIdentifier(cr, identifier.trim());
                    publishProgress(identifier, bitmap);
                    if (bitmap != null) {
                        break;
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(final Object... values) {
            super.onProgressUpdate(values);
            // The key is built from the untrimmed identifier's hash, the same key
            // startImageLoading looks up.
            GlobalCache.Memory.getBitmapMemCache(CONTACTS_BITMAP_ALIAS).put(
                    Long.toHexString(values[0].hashCode()), (Bitmap) values[1]);
        }

        @Override
        protected void onFinished() {
            super.onFinished();
            final Listener listener = (mListenerRef != null) ? mListenerRef.get() : null;
            // A cancelled task, as after stopImageLoading, delivers nothing.
            if ((listener != null) && !isCancelled()) {
                listener.onContactPictureLoaded(getResult());
            }
        }

    }

}
