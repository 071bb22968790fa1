package com.telvovia.voipclient.common.cache.fs;

import android.content.Context;
import android.os.Environment;

import com.telvovia.voipclient.common.utils.Log;

import java.io.File;
import java.io.IOException;

/**
 * Base for caches that keep one file per id under the app's cache directory. Subclasses supply the
 * file format through doCacheData and doGetData.
 */
public abstract class AbsFileSystemCache<CacheData> {

	public static class Utils {

		private static String getCacheRoot(Context context) {
			return context.getCacheDir().getAbsolutePath();
		}

		public static File getCacheFolder(Context context, String folder)
				throws IOException {
			// The folder name is appended to the root with no separator, so it must begin with
			// one. A null folder means the root itself.
			folder = folder != null ? getCacheRoot(context) + folder
					: getCacheRoot(context);
			return getAbsFolder(folder);
		}

		/**
		 * Missing parent folders are created too. An existing folder is returned as it is.
		 */
		private static File getAbsFolder(String folder) throws IOException {
			final File file = new File(folder);
			if (!file.exists()) {
				if (!file.mkdirs()) {
					throw new IOException("Failed to create folder: " + folder);
				}
			}

			return file;
		}

		public static void deleteCacheFolder(Context context, String folder)
				throws IOException {
			folder = getCacheRoot(context) + folder;
			deleteFile(new File(folder));
		}

		/**
		 * Depth first: children are deleted before their directory, because a non-empty directory
		 * cannot be deleted. A missing file is not an error.
		 */
		private static void deleteFile(File file) throws IOException {
			if (file.exists()) {
				if (file.isDirectory()) {
					final String[] list = file.list();
					for (final String name : list) {
						final File toBeDeleted = new File(file, name);
						deleteFile(toBeDeleted);
					}
				}
				if (!file.delete()) {
					throw new IOException("Failed to delete file: " + file);
				}
			}
		}
	}

	private static final Log.Logger LOGGER = new Log.Logger(AbsFileSystemCache.class);

	private final Context mContext;
	private final String mCacheFolder;

	/**
	 * Initializes a new instance of the {@link AbsFileSystemCache}.
	 * 
	 * @param context
	 *            the context object to fetch various resources
	 * @param cacheFolder
	 *            the folder under which data will be stored
	 */
	public AbsFileSystemCache(Context context, String cacheFolder) {
		// retain the application context
		mContext = context.getApplicationContext();
		mCacheFolder = cacheFolder;
	}

	/**
	 * Returns the cache folder
	 * 
	 * @return the cache folder
	 */
	public String getCacheFolder() {
		return mCacheFolder;
	}

	/**
	 * Gets the absolute cache file for the specified id.
	 * 
	 * @param id
	 *            the ID that is associated with the requested cached file
	 * @return absolute cache file for the specified id
	 * @throws IOException
	 *             if the cache folder could not be created
	 */
	protected File getCacheFile(String id) throws IOException {
		// Resolving the file also creates the cache folder if it is missing, which is where the
		// IOException comes from.
		final File cacheRoot = Utils.getCacheFolder(mContext, mCacheFolder);
		return new File(cacheRoot, id);
	}

	/**
	 * Caches the specified data into file system.
	 * 
	 * @param id
	 *            the ID to be associated with the cached file
	 * @param cacheData
	 *            the data to be written into the cache file
	 * @throws Exception
	 */
	public void cacheData(String id, CacheData cacheData) throws Exception {
		// When storage is unavailable or the data is null, nothing is written and no error is
		// raised.
		if (!hasStorage(true)) {
			return;
		}

		if (cacheData == null) {
			return;
		}

		final File file = getCacheFile(id);
		// since same file will be used to cache data, make sure to delete it
		// first
		file.delete();
		doCacheData(file, cacheData);
	}

	/**
	 * Caches the specified data using the specified cache file.
	 * 
	 * @param cacheFile
	 *            the cache file object to which the cached data is written
	 * @param cacheData
	 *            the data to be written into the cache file
	 * @throws Exception
	 */
	protected abstract void doCacheData(File cacheFile, CacheData cacheData)
			throws Exception;

	/**
	 * Gets cached data from the file system cache.
	 * 
	 * @param id
	 *            the ID under which the data is retrieved
	 * @param cacheValidTime
	 *            the time interval for a cache to be considered valid
	 * @return the data if found in the cache; null otherwise
	 */
	public CacheData getData(String id, long cacheValidTime) {
		if (!hasStorage(false)) {
			return null;
		}

		// Failures while resolving or decoding are logged, never thrown, and the caller gets null.
		try {
			final File file = getCacheFile(id);
			if (file.exists()) {
				// Age is wall-clock time since the file's modification time. With cacheValidTime
				// 60000, a file written 30000 ms ago is returned. A file 60000 ms old or more, or
				// one with a negative age after a clock change, is deleted. A cacheValidTime of
				// zero or less never returns data.
				final long deltaTime = System.currentTimeMillis()
						- file.lastModified();

				if ((cacheValidTime > 0) && deltaTime >= 0
						&& deltaTime < cacheValidTime) {
					return doGetData(file);
				}

				// the cached file is no longer valid
				try {
					file.delete();
				} catch (Exception e) {
					LOGGER.e("Failed to delete file: " + file, e);
				}
			}
		} catch (Exception e) {
			LOGGER.e("Failed to read file: " + id, e);
		}

		return null;
	}

	/**
	 * Gets the appropriate object with data from the file system cache.
	 * 
	 * @param cacheFile
	 *            the file where the data is stored
	 * @return the object with the data
	 * @throws Exception
	 */
	protected abstract CacheData doGetData(File cacheFile) throws Exception;

	/**
	 * Removes the file associated with the specified id from the cache.
	 * 
	 * @param id
	 *            the ID under which the file is stored
	 * @return true, if the file has been found and removed
	 * @throws IOException
	 */
	protected boolean removeFile(String id) throws IOException {
		// Returns false when storage is unavailable, when the file is absent, or when deletion
		// fails.
		if (!hasStorage(true)) {
			return false;
		}

		final File file = getCacheFile(id);
		boolean res = file.exists();
		if (res) {
			res = file.delete();
		}

		return res;
	}

	/**
	 * Resets the specified cache.
	 * 
	 * @param id
	 *            the ID associated with the cached file that is to be deleted
	 */
	public void resetCache(String id) {
		try {
			removeFile(id);
		} catch (Exception e) {
			LOGGER.e("Failed to reset cache for: " + id, e);
		}
	}

	/**
	 * Resets all caches.
	 */
	public void resetCache() {
		try {
			Utils.deleteCacheFolder(mContext, mCacheFolder);
		} catch (Exception e) {
			LOGGER.e("Failed to reset cache folder: " + mCacheFolder, e);
		}
	}

	/**
	 * Checks if external storage is available.
	 * 
	 * @param requireWriteAccess
	 *            true if external storage is also required to be in write mode
	 * @return true if external storage is available, false otherwise
	 */
	protected static boolean hasStorage(boolean requireWriteAccess) {
		boolean res = false;

		// A read-only mount is enough for reads only. Writes need MEDIA_MOUNTED.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			res = true;
		} else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			res = true;
		}

		return res;
	}
}
