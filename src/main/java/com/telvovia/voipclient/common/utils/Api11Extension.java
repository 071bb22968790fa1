/*
 * Lets callers set a view's alpha and layer type without checking the platform level themselves.
 * ApiFactory picks an implementation on first use and keeps it: from Honeycomb on, calls go to the
 * View methods, and on older platforms both methods do nothing.
 */
package com.telvovia.voipclient.common.utils;

import android.annotation.SuppressLint;
import android.view.View;

@SuppressWarnings({ "unused", "deprecation" })
public class Api11Extension {

	public interface Api {

		@SuppressLint("NewApi")
		public void setAlpha(final View view, final float alpha);

		@SuppressLint("NewApi")
		public void setLayerType(final View view, final int layerType);
	}

	public static class ApiFactory {

		private static Api sApi = null;

		public static Api getApi() {
			if (sApi == null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					sApi = new ApiImpl11();
				} else {
					sApi = new ApiImpl();
				}
			}
			return sApi;
		}
	}

	private static class ApiImpl implements Api {

		public void setAlpha(final View view, final float alpha) {
		}

		@Override
		public void setLayerType(final View view, final int layerType) {
		}
	}

	@SuppressLint("NewApi")
	private static class ApiImpl11 implements Api {

		@Override
		public void setAlpha(final View view, final float alpha) {
			view.setAlpha(alpha);
		}

		@Override
		public void setLayerType(final View view, final int layerType) {
			// Passes a null Paint, so the layer gets no extra paint settings.
			view.setLayerType(layerType, null);
		}
	}
}
