/*
 * Drives a TitanicTextView's wave with two property animators played together. maskX runs linearly
 * from 0 to 200 every second and restarts, while maskY swings from 20 to -20 and back every two
 * seconds. Both repeat forever, so the set is cancelled once the view is detached from its window.
 */
package com.pelnetro.market.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 让 TitanicTextView 的波浪不停地横向流动、上下起伏
 */
public class Titanic {

	private AnimatorSet animatorSet;

	public void start(final TitanicTextView textView) {
		// The property names must match setMaskX and setMaskY on the view, which ObjectAnimator
		// finds by name.
		ObjectAnimator wave = ObjectAnimator.ofFloat(textView, "maskX", 0, 200);
		wave.setRepeatCount(ValueAnimator.INFINITE);
		wave.setDuration(1000);
		wave.setInterpolator(new LinearInterpolator());
		ObjectAnimator rise = ObjectAnimator.ofFloat(textView, "maskY", 20, -20);
		rise.setRepeatCount(ValueAnimator.INFINITE);
		rise.setRepeatMode(ValueAnimator.REVERSE);
		rise.setDuration(2000);
		animatorSet = new AnimatorSet();
		animatorSet.playTogether(wave, rise);
		animatorSet.start();
		textView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
			}

			public void onViewDetachedFromWindow(View v) {
				animatorSet.cancel();
			}
		});
	}
}
