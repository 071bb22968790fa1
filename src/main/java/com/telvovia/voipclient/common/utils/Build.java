/*
 * Holds app build facts read once from the package manager, plus readers for encoded properties
 * and manifest meta-data. initialize must run before the getters: each getter asserts it, and that
 * assertion throws while uninitialized. If the package lookup fails, initialize still counts as
 * done and keeps the defaults: not debug, an empty name and code 0.
 */
package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public class Build {

	private static boolean sInitialized = false;
	
	private static boolean sDebugMode = false;
	private static String sVersionName = "";
	private static int sVersionCode = 0; 

	public static void initialize(Context context) {
		// Set before the lookups, so a failure below still counts as initialized.
		sInitialized = true;
		
		final PackageManager pm = context.getPackageManager();

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(),0);

			// Debug mode follows the debuggable flag of the installed application.
			sDebugMode = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			sVersionName = packInfo.versionName;
			sVersionCode = packInfo.versionCode;
		} catch (final Exception e) {
		}
	}

	public static boolean isInitialized() {
		return sInitialized;
	}
	
	public static boolean isDebugMode() {
		Assert.ASSERT(sInitialized);
		return sDebugMode;
	}

	public static String getVersionName() {
		Assert.ASSERT(sInitialized);
		return sVersionName;
	}

	public static int getVersionCode(Context context) {
		Assert.ASSERT(sInitialized);
		return sVersionCode;
	}

	/**
	 * Reverses the string, Base64-decodes it three times and loads the result as properties; any
	 * failure returns null instead of a partly filled set.
	 */
	public static Properties readEncodedBuildProperties(
			final String resourceName) {
		Properties properties = null;
		try {
			properties = new Properties();
			byte[] bytes = new StringBuffer(resourceName).reverse().toString()
					.getBytes();
			for (int i = 0; i < 3; i++) {
				bytes = Base64.decode(bytes, Base64.DEFAULT);
			}
			properties.load(new ByteArrayInputStream(bytes));
		} catch (final Exception e) {
			properties = null;
		}
		return properties;
	}

	public static String readMetaDataFromManifest(Context context,
			String metaDataName) {
		String metaData = null;
		try {
			final ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// A missing meta-data bundle or key yields null: the exception from a missing bundle
			// is caught, and getString returns null for an absent key.
			metaData = ai.metaData.getString(metaDataName);
		} catch (final Exception e) {
			metaData = null;
		}
		return metaData;
	}
}
