/*
 * Stores bitmaps in the file-system cache as PNG files and reads them back by decoding the file,
 * while the base class picks the file, deletes any old copy and checks expiry.
 */
package com.telvovia.voipclient.common.cache.fs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapFSCache extends AbsFileSystemCache<Bitmap> {

	public BitmapFSCache(Context context, String cacheFolder) {
		super(context, cacheFolder);
	}

	@Override
	protected void doCacheData(File cacheFile, Bitmap cacheData)
			throws Exception {
		final FileOutputStream ostream = new FileOutputStream(cacheFile);
		try {
			// PNG is lossless, so the quality argument of 100 does not change the output.
			cacheData.compress(Bitmap.CompressFormat.PNG, 100, ostream);
		} finally {
			try {
				ostream.close();
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	protected Bitmap doGetData(File cacheFile) throws Exception {
		return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
	}
}
