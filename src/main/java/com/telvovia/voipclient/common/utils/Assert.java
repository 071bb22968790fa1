/*
 * Assertion helpers whose failure throws AssertionError before Build is initialized or in debug
 * builds, and otherwise logs the message with its location and stack, then returns false so
 * callers can continue.
 */
package com.telvovia.voipclient.common.utils;

public class Assert {

	public static void ASSERT() {
		ASSERT(null);
	}

	public static void ASSERT(String errorMessage) {
		ASSERT(false, errorMessage);
	}

	public static boolean ASSERT(boolean isOk) {
		return ASSERT(isOk, null);
	}

	public static boolean ASSERT(boolean isOk, String errorMessage) {
		if (!isOk) {
			if (!Build.isInitialized() || Build.isDebugMode()) {
				throw new AssertionError(errorMessage);
			} else {
				Log.e("ASSERT: " + errorMessage + ", "
						+ MethodLocation.getLocation(Assert.class, 6));
				Thread.dumpStack();
			}
			return false;
		}
		return true;
	}
}
