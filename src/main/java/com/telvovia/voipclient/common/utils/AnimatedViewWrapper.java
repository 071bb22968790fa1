/*
 * Wraps one view and fades it in or out with an alpha animation when its visibility is changed
 * through setAnimatedVisibility. The wrapper keeps the requested visibility and the alpha the last
 * animation ended on, so a new fade starts where a canceled one stopped. syncAnimations must be
 * called after the view's visibility is changed directly, so the stored state matches the view
 * again. Below Honeycomb the visibility is set at once without animation.
 */
package com.telvovia.voipclient.common.utils;

import android.annotation.SuppressLint;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimatedViewWrapper<T extends View> {

	public static final int VISIBILIY_ANIMATION_DURATION_NONE = 0;
	public static final int VISIBILIY_ANIMATION_DURATION_SHORT = 400;
	public static final int VISIBILIY_ANIMATION_DURATION_LONG = 800;

	private final T mTargetView;

	private Animator mVisibilityAnimator = null;
	/**
	 * Visibility last requested, which may differ from the view's own while a fade runs.
	 */
	private int mAnimatedVisibility = View.VISIBLE;
	/**
	 * Alpha the next animation starts from: 1 or 0 after a sync, otherwise the value an earlier
	 * animation ended on.
	 */
	private float mAnimatedVisibilityLastAlphaLevel = 1;
	/**
	 * Set by a cancel so that the end callback following it does not apply a visibility the new
	 * request no longer wants.
	 */
	private boolean mAnimatedVisibilityCanceled = false;

	public AnimatedViewWrapper(T targetView) {
		mTargetView = targetView;
		syncAnimations();
	}

	public T getView() {
		return mTargetView;
	}

	public void cancelAnimations() {
		cancelVisibilityAnimation();
	}

	public void syncAnimations() {
		cancelAnimations();
		mAnimatedVisibility = mTargetView.getVisibility();
		mAnimatedVisibilityLastAlphaLevel = mAnimatedVisibility == View.VISIBLE ? 1
				: 0;
	}

	/**
	 * Repeating the current request is ignored, so a fade running toward the same state is not
	 * restarted.
	 */
	public void setAnimatedVisibility(int visibility, int animationDuration) {
		if (mAnimatedVisibility != visibility) {
			mAnimatedVisibility = visibility;
			updateAnimatedVisibility(animationDuration);
		}
	}

	public int getAnimatedVisibility() {
		return mAnimatedVisibility;
	}

	private void cancelVisibilityAnimation() {
		if (mVisibilityAnimator != null) {
			mVisibilityAnimator.cancel();
			mVisibilityAnimator = null;
		}
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	private void updateAnimatedVisibility(int animationDuration) {
		cancelVisibilityAnimation();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Fading to any value other than VISIBLE, such as GONE, runs from the stored alpha to
			// 0; the view is made VISIBLE at the start so the fade can be seen, and the requested
			// visibility is applied at the end.
			mVisibilityAnimator = ObjectAnimator.ofFloat(mTargetView, "alpha",
					mAnimatedVisibilityLastAlphaLevel,
					mAnimatedVisibility == View.VISIBLE ? 1 : 0);

			// A negative duration is clamped to 0.
			mVisibilityAnimator.setDuration(Math.max(animationDuration, 0));

			mVisibilityAnimator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					mAnimatedVisibilityCanceled = false;
					mTargetView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					mAnimatedVisibilityCanceled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Records the alpha reached even when canceled, so a fade-out canceled at 0.4
					// makes the next fade-in start at 0.4.
					mAnimatedVisibilityLastAlphaLevel = (Float) ((ObjectAnimator) animation)
							.getAnimatedValue("alpha");
					if (!mAnimatedVisibilityCanceled) {
						mTargetView.setVisibility(mAnimatedVisibility);
					}
				}
			});

			mVisibilityAnimator.start();
		} else {
			mTargetView.setVisibility(mAnimatedVisibility);
		}
	}
}
