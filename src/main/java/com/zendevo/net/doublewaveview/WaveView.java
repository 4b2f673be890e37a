/*
 * Draws an animated wave banner: a solid background color under four white filled waves of rising
 * opacity, each a chain of quadratic curves. initView fixes the layer settings, onLayout records
 * the size and creates or resizes a looping animator, and each animator frame stores a horizontal
 * offset and invalidates so onDraw rebuilds every layer's path. Later layers are drawn on top, the
 * last one opaque, lower and flatter.
 */
package com.zendevo.net.doublewaveview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class WaveView extends View {

	private Paint mPaint;
	private int width = 0;
	private int height = 0;
	private float offset = 0;
	private int bgColor = 0xffea5404;
	private ValueAnimator animator;

	private List<WaveModel> waveModelList = new ArrayList<WaveModel>();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(bgColor);
		for (WaveModel waveModel : waveModelList) {

			// One Paint serves every layer, so its color is set again before each path is filled.
			mPaint.setColor(waveModel.getWaveColor());

			canvas.drawPath(getPath(waveModel), mPaint);
		}
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {

		WaveModel waveModel1 = new WaveModel();
		waveModel1.setWaveColor(0x33ffffff);
		waveModel1.setBaseLine(0.8f);
		waveModel1.setWaveHeight(100);
		waveModel1.setWaveWidth(1);
		waveModelList.add(waveModel1);

		WaveModel waveModel2 = new WaveModel();
		waveModel2.setWaveColor(0x77ffffff);
		waveModel2.setBaseLine(0.8f);
		waveModel2.setWaveHeight(100);
		waveModel2.setWaveWidth(1);
		waveModelList.add(waveModel2);

		WaveModel waveModel3 = new WaveModel();
		waveModel3.setWaveColor(0xaaffffff);
		waveModel3.setBaseLine(0.8f);
		waveModel3.setWaveHeight(100);
		waveModel3.setWaveWidth(1);
		waveModelList.add(waveModel3);

		WaveModel waveModel4 = new WaveModel();
		waveModel4.setWaveColor(0xffffffff);
		waveModel4.setBaseLine(0.9f);
		waveModel4.setWaveHeight(40);
		waveModel4.setWaveWidth(1);
		waveModelList.add(waveModel4);

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		updateXControl();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (animator != null) {
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null) {
			animator.cancel();
		}
	}

	/**
	 * One animator serves the view: a later layout pass only updates its range to the width. It
	 * stops while the view is detached and starts again when the view is attached.
	 */
	private void updateXControl() {
		if (animator != null) {
			animator.setFloatValues(0, width);
			return;
		}
		animator = ValueAnimator.ofFloat(0, width);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The offset runs linearly from 0 to width every 3000 ms; a trough and crest
				// together span 2*halfWidth, the full width when width is even, so the jump back
				// to 0 leaves the picture unchanged.
				offset = (Float) animation.getAnimatedValue();
				postInvalidate();
			}
		});

		animator.setDuration(3000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.start();
	}

	private Path getPath(WaveModel waveConfig) {

		float baseY = height * waveConfig.getBaseLine();
		// Layers are shifted by their list position times a quarter of the width: with width 1000
		// and four layers, index 2 starts at 2*1000/4 = 500 plus offset, computed in integer
		// arithmetic before offset is added.
		float layerOffset = waveModelList.indexOf(waveConfig) * width
				/ waveModelList.size() + offset;

		// Five half-width segments, i from -3 to 1, span layerOffset-1.5*width to layerOffset+width.
		int halfWidth = width / 2;

		Path path = new Path();
		path.moveTo(-halfWidth * 3, baseY);
		for (int i = -3; i < 2; i++) {
			path.quadTo(layerOffset + i * halfWidth + halfWidth / 2,
					getWaveHeigh((int) baseY, waveConfig.getWaveHeight(), i),
					layerOffset + i * halfWidth + halfWidth, baseY);
		}
		// These lines run down to the bottom corners and close back to the start point, so the
		// fill covers everything below the wave.
		path.lineTo(width, height);
		path.lineTo(0, height);
		path.close();
		return path;
	}

	private int getWaveHeigh(int baseY, int waveHeight, int i) {
		// Java's remainder keeps the sign, so -3 % 2 is -1 and still takes the else branch. With
		// baseY 800 and waveHeight 100 the control point sits at 900 for even i and 700 for odd i,
		// and the curve itself only reaches halfway, 850 or 750.
		if (i % 2 == 0) {
			return baseY + waveHeight;
		} else {
			return baseY - waveHeight;
		}
	}

}
