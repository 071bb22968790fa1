/*
 * Reads this app's version name and code from the package manager, returning "" or 0 when that
 * lookup throws, and compares dotted version strings part by part as numbers.
 */
package com.telvovia.voipclient.common.utils;

import android.content.Context;

public class Version {

    public static String getVersionName(final Context context) {
        String result = "";
        try {
            final String packageName = context.getPackageName();
            result = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            //  Ignore
        }
        return result;
    }

    public static int getVersionCode(final Context context) {
        int result = 0;
        try {
            final String packageName = context.getPackageName();
            result = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            //  Ignore
        }
        return result;
    }

    /**
     * Returns true when ver1 is equal to or newer than ver2 over their first actualPartsCount
     * parts, compared as integers, so "1.10" beats "1.9". Later parts are ignored. Empty input,
     * too few parts or a non-numeric part give false. Example: ("2.3.1", "2.3.7", 2) finds 2=2 and
     * 3=3 and returns true.
     */
    public static boolean isVersionUpToDate(final String ver1, final String ver2, final int actualPartsCount) {
        final boolean defaultResult = false;
        if (android.text.TextUtils.isEmpty(ver1) || android.text.TextUtils.isEmpty(ver2)) {
            return defaultResult;
        }
        final String[] parts1 = ver1.split("\\.");
        final String[] parts2 = ver2.split("\\.");
        if ((parts1.length < actualPartsCount) || (parts2.length < actualPartsCount)) {
            return defaultResult;
        }
        for (int i = 0; i < actualPartsCount; ++i) {
            try {
                final int v1 = Integer.parseInt(parts1[i]);
                final int v2 = Integer.parseInt(parts2[i]);
                if (v1 != v2) {
                    return (v1 > v2);
                }
            } catch (Exception e) {
                return defaultResult;
            }
        }
        // Reached when every compared part is equal, or straight away when actualPartsCount is 0
        // or less.
        return true;
    }
}
