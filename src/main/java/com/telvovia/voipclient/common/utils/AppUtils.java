/*
 * Application-wide helpers for tracking resumed activities, querying tasks and intent handlers,
 * detecting the soft keyboard and keeping the screen bright. Activities report their resume and
 * pause, which builds a list of weak references ordered by resume time; app visibility and the top
 * activity are read from that list. lockScreenBrightness acquires a screen wake lock, and
 * unlockScreenBrightness releases it only after a delay, which a new lock call cancels.
 */
package com.telvovia.voipclient.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {

	/**
	 * Newest resume last; weak references let finished activities be collected, and dead entries
	 * are pruned whenever the list is walked.
	 */
	private final static ArrayList<WeakReference<Activity>> RESUMED_ACTIVITIES = new ArrayList<WeakReference<Activity>>();

	/**
	 * A duplicate resume leaves the list unchanged. The backward loop lets entries be removed by
	 * index without skipping any.
	 */
	public static void handleActivityResume(final Activity activity) {
		for (int i = RESUMED_ACTIVITIES.size() - 1; i >= 0; i--) {
			final Activity tempActivity = RESUMED_ACTIVITIES.get(i).get();
			if (tempActivity == null) {
				RESUMED_ACTIVITIES.remove(i);
			} else if (tempActivity == activity) {
				return;
			}
		}
		RESUMED_ACTIVITIES.add(new WeakReference<Activity>(activity));
	}

	/**
	 * Removes every entry for the activity, along with any collected ones.
	 */
	public static void handleActivityPause(final Activity activity) {
		for (int i = RESUMED_ACTIVITIES.size() - 1; i >= 0; i--) {
			final Activity tempActivity = RESUMED_ACTIVITIES.get(i).get();
			if (tempActivity == null || tempActivity == activity) {
				RESUMED_ACTIVITIES.remove(i);
			}
		}
	}

	public static boolean isAppVisible() {
		for (int i = RESUMED_ACTIVITIES.size() - 1; i >= 0; i--) {
			final Activity activity = RESUMED_ACTIVITIES.get(i).get();
			if (activity == null) {
				RESUMED_ACTIVITIES.remove(i);
			}
		}
		return (RESUMED_ACTIVITIES.size() > 0) ? true : false;
	}

	/**
	 * Returns the most recently resumed activity still alive, or null when there is none.
	 */
	public static Activity getTopActivity() {
		for (int i = RESUMED_ACTIVITIES.size() - 1; i >= 0; i--) {
			final Activity activity = RESUMED_ACTIVITIES.get(i).get();
			if (activity != null) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * Asks for at most one running task and returns it, or null when the list is empty.
	 */
	@SuppressWarnings("deprecation")
	public static ActivityManager.RunningTaskInfo getTopRunningTaskInfo(final Context context) {
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> taskInfo = activityManager
				.getRunningTasks(1);
		return (taskInfo.size() > 0) ? (taskInfo.get(0)) : (null);
	}

	/**
	 * True only when at least one activity matches the intent under the default-only flag; a null
	 * result counts as none.
	 */
	public static boolean intentHasConsumers(final Context context, Intent intent) {
        final List<ResolveInfo> resolvedActivities
        		= context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return ((resolvedActivities != null) && (resolvedActivities.size() > 0));
	}

	/**
	 * Treats the keyboard as shown when more than a third of the root view's height lies outside
	 * the visible frame: with an 1800 px root and a 1000 px visible frame, the difference of 800
	 * exceeds 600.
	 */
	public static boolean isSoftKeyboardShown(final View rootView) {
		final Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		final int windowHeight = rootView.getRootView().getHeight();
		final int viewHeight = r.bottom - r.top;
		final int diff = windowHeight - viewHeight;
		return (diff > windowHeight / 3);
	}

	// Wake lock
	private static final String WAKE_LOCK_TAG = "FCC MEETING CLIENT";
	/**
	 * Milliseconds between unlockScreenBrightness and the actual release.
	 */
	private static final int WAKE_LOCK_RELEASE_DELAY = 3000;
	private static Handler sHandler = null;
	private static PowerManager.WakeLock sWakeLock = null;

	/**
	 * Runs after the delay: releases and drops the lock, and clears sHandler so the next unlock
	 * creates a new Handler.
	 */
	private static final Runnable mWakeLockReleaseRunnable = new Runnable() {

		public void run() {
			sHandler = null;
			if (sWakeLock != null) {
				sWakeLock.release();
				sWakeLock = null;
			}
		}
	};

	@SuppressWarnings("deprecation")
	public static void lockScreenBrightness(final Context context) {
		// Only one lock is held at a time; repeated calls do not acquire again.
		if (sWakeLock == null) {
			final PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			sWakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, WAKE_LOCK_TAG);
			sWakeLock.acquire();
		}

		// Cancels a pending delayed release, so calling lock within 3000 ms of an unlock keeps the
		// same lock held.
		if (sHandler != null) {
			sHandler.removeCallbacks(mWakeLockReleaseRunnable);
			sHandler = null;
		}
	}

	/**
	 * Does nothing when no lock is held.
	 */
	public static void unlockScreenBrightness() {
		if (sWakeLock != null) {
			if (sHandler == null) {
				sHandler = new Handler();
			}
			sHandler.postDelayed(mWakeLockReleaseRunnable, WAKE_LOCK_RELEASE_DELAY);
		}
	}	
}
