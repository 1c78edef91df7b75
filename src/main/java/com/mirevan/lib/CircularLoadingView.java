/*
 * Draws a 270-degree arc whose start angle startAnim turns through a full circle each second,
 * repeating until stopAnim cancels it. Each animation step stores the angle and invalidates the
 * view, so onDraw redraws the arc at the new angle.
 */
package com.mirevan.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.mirevan.poptodo.R;

/**
 * A spinning arc shown while something loads.
 */
public class CircularLoadingView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private ValueAnimator animator;
	private float startAngle;

	public CircularLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is four density-independent pixels wide; onDraw insets the arc by this width
		// so the stroke stays inside the view's bounds.
		paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
		paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
	}

	public void startAnim() {
		// Any running animator is cancelled first, so repeated calls never leave two animators
		// driving the angle.
		stopAnim();
		animator = ValueAnimator.ofFloat(0f, 360f);
		animator.setDuration(1000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(a -> {
			startAngle = (float) a.getAnimatedValue();
			invalidate();
		});
		animator.start();
	}

	public void stopAnim() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = paint.getStrokeWidth();
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(oval, startAngle, 270f, false, paint);
	}
}
