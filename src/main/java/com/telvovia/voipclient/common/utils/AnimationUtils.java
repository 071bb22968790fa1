/*
 * Helpers that change a view's visibility through an alpha fade. ViewAnimation holds at most one
 * running animator and cancels it before starting another. ViewAnimationWraper binds one view and
 * a duration to a ViewAnimation, turning an animated flag into either that duration or 0.
 * Animation runs only from Honeycomb on and only for a positive duration; otherwise the visibility
 * is set directly.
 */
package com.telvovia.voipclient.common.utils;

import android.annotation.SuppressLint;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimationUtils {

	public static boolean isAnimationSupported() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	public static class ViewAnimation {

		/**
		 * Animation in progress, or null; cleared on cancel and when an animation ends.
		 */
		private Animator mViewAlphaAnimator = null;

		public void cancelViewAlphaAnimator() {
			if (mViewAlphaAnimator != null) {
				mViewAlphaAnimator.cancel();
				mViewAlphaAnimator = null;
			}
		}

		@SuppressLint({ "NewApi", "InlinedApi" })
		public void setViewVisibilityUsingAlphaAnimator(final View view,
				final int visibility, final int duration) {
			cancelViewAlphaAnimator();

			final boolean isOldVisible = (view.getVisibility() == View.VISIBLE);
			final boolean isNewVisible = (visibility == View.VISIBLE);

			// Acts only on a change between VISIBLE and not visible; going from INVISIBLE to GONE
			// does nothing, since both count as not visible.
			if (isOldVisible != isNewVisible) {
				if (duration > 0 && isAnimationSupported()) {
					// Fades from 0 to 1 when showing and from 1 to 0 when hiding, always starting
					// at the full end value rather than the view's current alpha.
					mViewAlphaAnimator = ObjectAnimator.ofFloat(view, "alpha",
							isNewVisible ? 0.0f : 1.0f, !isNewVisible ? 0.0f
									: 1.0f);
					mViewAlphaAnimator.setDuration(duration);
					mViewAlphaAnimator.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationStart(Animator animation) {
							// A view being shown is made visible before the fade-in so it can be
							// seen; a view being hidden stays visible until the end.
							if (isNewVisible) {
								view.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Alpha is reset to 1 at once, so a view that faded out shows fully
							// the next time it is made visible.
							mViewAlphaAnimator = null;
							ObjectAnimator
									.ofFloat(view, "alpha", new float[] { 1.0f,
											1.0f }).setDuration(0).start();
							view.setVisibility(visibility);
						}
					});
					mViewAlphaAnimator.start();
				} else {
					view.setVisibility(visibility);
				}
			}
		}
	}

	public static class ViewAnimationWraper<T extends View> {

		private static final int ANIMATION_DURATION = 200;

		private final T mView;
		private final ViewAnimation mViewAnimation = new ViewAnimation();
		private int mAnimationDuration = ANIMATION_DURATION;

		public ViewAnimationWraper(final T view, final int animationDuration) {
			mView = view;
			mAnimationDuration = animationDuration;
		}

		public ViewAnimationWraper(final T view) {
			this(view, ANIMATION_DURATION);
		}

		public T getView() {
			return mView;
		}

		/**
		 * With animated false the duration passed on is 0, which sets the visibility directly.
		 */
		public void setVisibilityUsingAlphaAnimation(int visibility,
				boolean animated) {
			cancelViewAlphaAnimation();
			mViewAnimation
					.setViewVisibilityUsingAlphaAnimator(mView, visibility,
							animated ? mAnimationDuration : 0);
		}

		public void cancelViewAlphaAnimation() {
			mViewAnimation.cancelViewAlphaAnimator();
		}
	}
}
