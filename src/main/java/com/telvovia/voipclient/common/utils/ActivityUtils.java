/*
 * Static helpers for the windows, focus and full-screen mode of Android activities.
 * resolveActivity unwraps a Context to its Activity and is used by the focus helper. The relative
 * size helpers pick a fraction by orientation, scale the display size and pass the pixel value to
 * the absolute setters. Full-screen mode depends on the platform level: ScreenModeFactory creates
 * one ScreenMode implementation lazily and keeps it, and every implementation first applies
 * FLAG_FULLSCREEN through ScreenMode.Generic before setting any system UI flags.
 */
package com.telvovia.voipclient.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class ActivityUtils {

	/**
	 * Follows getBaseContext through ContextWrapper layers until an Activity is found; returns
	 * null when the chain ends at a context that is neither, or when context is null.
	 */
	public static Activity resolveActivity(Context context) {
		Activity activity = null;
		while (true) {
			if (context instanceof Activity) {
				activity = (Activity) context;
				break;
			}
			if (context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			} else {
				break;
			}
		}
		return activity;
	}

	/**
	 * Reads, changes and writes back the whole LayoutParams, because window changes take effect
	 * only through setAttributes.
	 */
	@SuppressWarnings("deprecation")
	public static void setWindowWidth(Window window, int width) {
		final WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		window.setAttributes(params);
	}

	@SuppressWarnings("deprecation")
	public static void setWindowHeight(Window window, int height) {
		final WindowManager.LayoutParams params = window.getAttributes();
		params.height = height;
		window.setAttributes(params);
	}

	/**
	 * The width becomes a fraction of the default display width, chosen by the current
	 * orientation: with a 1080 px wide display in portrait and 0.8 for portrait, the window gets
	 * (int)(1080 * 0.8) = 864 px. Any orientation other than landscape uses the portrait value,
	 * and the cast truncates toward zero.
	 */
	public static void setWindowRelativeWidth(Context context, Window window,
			float widthPercentForPortraitMode,
			float widthPercentForLandscapeMode) {
		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		final Display display = windowManager.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = 0;

		float widthPercent = widthPercentForPortraitMode;
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			widthPercent = widthPercentForLandscapeMode;
		}
		width = (int) (display.getWidth() * widthPercent);

		setWindowWidth(window, width);
	}

	/**
	 * Works like setWindowRelativeWidth but uses the display height, so the same orientation rule
	 * and truncation apply.
	 */
	public static void setWindowRelativeHeight(Context context, Window window,
			float heightPercentForPortraitMode,
			float heightPercentForLandscapeMode) {
		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		final Display display = windowManager.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int height = 0;

		float heightPercent = heightPercentForPortraitMode;
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			heightPercent = heightPercentForLandscapeMode;
		}
		height = (int) (display.getHeight() * heightPercent);

		setWindowHeight(window, height);
	}

	/**
	 * Clears focus only from an EditText and moves its cursor to the start, then hides the
	 * keyboard through the decor view. Does nothing when the context does not lead to an Activity.
	 */
	public static void clearCurrentFocusAndHideSoftKeyboard(Context context) {
		final Activity activity = resolveActivity(context);
		if (activity != null) {
			final View focusedView = activity.getCurrentFocus();
			if (focusedView instanceof EditText) {
				focusedView.clearFocus();
				((EditText) focusedView).setSelection(0);
			}

			final View view = activity.getWindow().getDecorView();
			if (view != null) {
				KeyboardUtils.hideSoftKeyboard(view);
			}
		}
	}

	public interface ScreenMode {

		public void setFullScreen(final Activity activity,
				final boolean isFullScreen);

		/**
		 * Step shared by every implementation: sets or clears FLAG_FULLSCREEN on the window
		 * attributes and writes them back.
		 */
		static class Generic {

			public static void setFullScreen(final Activity activity,
					final boolean isFullScreen) {
				final WindowManager.LayoutParams attrs = activity.getWindow()
						.getAttributes();
				if (isFullScreen) {
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				} else {
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				}
				activity.getWindow().setAttributes(attrs);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static class ScreenModeImpl implements ScreenMode {

		@Override
		public void setFullScreen(final Activity activity,
				final boolean isFullScreen) {
			ScreenMode.Generic.setFullScreen(activity, isFullScreen);
		}
	}

	/**
	 * Used from Honeycomb up to, but not including, Ice Cream Sandwich: full-screen also puts the
	 * system bars in low profile, and leaving full-screen sets the flags back to 0.
	 */
	@SuppressWarnings("deprecation")
	private static class ScreenModeImpl11 implements ScreenMode {

		/**
		 * Last flag passed to setSystemUiVisibility; it starts at -1 so the first call always
		 * applies, and later calls skip a repeat of the same flag.
		 */
		private int mLastSetFlag = -1;

		@SuppressLint("NewApi")
		@Override
		public void setFullScreen(final Activity activity,
				final boolean isFullScreen) {
			ScreenMode.Generic.setFullScreen(activity, isFullScreen);
			int flag = isFullScreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0;
			if (mLastSetFlag != flag) {
				mLastSetFlag = flag;
				activity.getWindow().getDecorView().setSystemUiVisibility(flag);
			}
		}
	}

	/**
	 * Used from Ice Cream Sandwich on: full-screen hides the navigation bar, otherwise the bars
	 * are kept in low profile, with the same repeat guard as ScreenModeImpl11.
	 */
	@SuppressWarnings("deprecation")
	private static class ScreenModeImpl14 implements ScreenMode {

		private int mLastSetFlag = -1;

		@SuppressLint("NewApi")
		@Override
		public void setFullScreen(final Activity activity,
				final boolean isFullScreen) {
			ScreenMode.Generic.setFullScreen(activity, isFullScreen);
			int flag = isFullScreen ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					: View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if (mLastSetFlag != flag) {
				mLastSetFlag = flag;
				activity.getWindow().getDecorView().setSystemUiVisibility(flag);
			}
		}
	}

	public static class ScreenModeFactory {

		/**
		 * Created on first request and then shared, so the repeat guard of the chosen
		 * implementation spans all activities.
		 */
		private static ScreenMode sScreenMode = null;

		public static ScreenMode getScreenMode() {
			if (sScreenMode == null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					sScreenMode = new ScreenModeImpl14();
				} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					sScreenMode = new ScreenModeImpl11();
				} else {
					sScreenMode = new ScreenModeImpl();
				}
			}
			return sScreenMode;
		}
	}
}
