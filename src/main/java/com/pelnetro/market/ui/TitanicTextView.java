/*
 * Fills the text with a wave pattern: onSizeChanged paints one wave tile into a bitmap shader, and
 * onDraw sets that shader on the text paint, shifted by maskX and maskY. Both setters invalidate,
 * so each animated change redraws the text.
 */
package com.pelnetro.market.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 用波浪填充文字的 TextView，波浪的位置由 maskX、maskY 决定
 */
public class TitanicTextView extends TextView {

	private BitmapShader shader;
	private final Matrix shaderMatrix = new Matrix();
	private float maskX;
	private float maskY;
	private float offsetY;

	public TitanicTextView(Context context) {
		super(context);
	}

	public TitanicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getMaskX() {
		return maskX;
	}

	public void setMaskX(float maskX) {
		this.maskX = maskX;
		invalidate();
	}

	public float getMaskY() {
		return maskY;
	}

	public void setMaskY(float maskY) {
		this.maskY = maskY;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		// 一段宽为 h 的波浪：上半为淡色，下半为文字颜色，横向重复
		Bitmap wave = Bitmap.createBitmap(h, h * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(wave);
		// Keeps the RGB of the text colour and replaces its alpha with 0x60, giving a translucent
		// tint for the part above the wave.
		canvas.drawColor(getCurrentTextColor() & 0x00ffffff | 0x60000000);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getCurrentTextColor());
		Path path = new Path();
		path.moveTo(0, h);
		for (int x = 0; x <= h; x++) {
			// Draws one full sine period across the tile width with amplitude h/8 around y = h;
			// with h = 80 the line swings 10 pixels up and down.
			path.lineTo(x, h + (float) Math.sin(2 * Math.PI * x / h) * h / 8);
		}
		path.lineTo(h, h * 2);
		path.lineTo(0, h * 2);
		path.close();
		canvas.drawPath(path, paint);
		shader = new BitmapShader(wave, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
		// Maps tile row h to view row h/2, so the wave line sits at mid-height and maskY moves it
		// from there; CLAMP repeats the edge rows beyond the tile vertically.
		offsetY = -h / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shader != null) {
			getPaint().setShader(shader);
			shaderMatrix.setTranslate(maskX, offsetY + maskY);
			shader.setLocalMatrix(shaderMatrix);
		}
		super.onDraw(canvas);
	}
}
