package com.galdarix.isc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片
 *
 * Draws its bitmap cut to the largest circle that fits inside the padding, scaled so the bitmap
 * fills the circle and centred on it. A drawable that is not a bitmap is drawn as ImageView does.
 */
public class RoundImageView extends ImageView {
	private static final String TAG = "RoundImageView";

	private final Paint paint = new Paint();
	private final Matrix matrix = new Matrix();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Any other drawable falls back to ImageView; for bitmaps scaleType and the image matrix
		// are not used.
		if (!(drawable instanceof BitmapDrawable)
				|| ((BitmapDrawable) drawable).getBitmap() == null) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Half the shorter content side: content of 100 x 60 gives radius 30.
		float radius = Math.min(width, height) / 2f;
		// Zero or less when the padding takes up the whole view; nothing is drawn.
		if (radius <= 0) {
			return;
		}
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;

		// Centre crop: the shorter bitmap side spans the circle's diameter.
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius
				/ bitmap.getHeight());
		// A 200 x 100 bitmap with radius 30 gets scale max(0.3, 0.6) = 0.6, giving 120 x 60, whose
		// shorter side equals the 60 diameter.
		matrix.setScale(scale, scale);
		// Translated after scaling, so the scaled bitmap's centre lands on the circle's centre.
		matrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY
				- bitmap.getHeight() * scale / 2f);

		// CLAMP only matters outside the bitmap, which the scale keeps outside the circle.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(centerX, centerY, radius, paint);
	}

}
