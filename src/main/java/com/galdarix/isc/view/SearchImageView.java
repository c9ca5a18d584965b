package com.galdarix.isc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * 搜索设备动画
 *
 * Draws the image set by setImgRes over its own content, centred and at the size set by setSize.
 * Between startCycle and stopCycle the image turns round the view's centre, redrawn every
 * FRAME_DELAY ms; after stopCycle it stays at the angle it reached.
 */
public class SearchImageView extends ImageView {
	private static final String TAG = "SearchImageView";

	// 每帧旋转角度和间隔(毫秒)
	private static final float FRAME_DEGREES = 10;
	private static final long FRAME_DELAY = 50;

	private Bitmap src = null;
	// Drawn size in px; 0 means the bitmap's own size.
	private int imgWidth = 0;
	/**
	 * Set through setSize in dp and stored in px.
	 */
	private int imgHeight = 0;
	private float degrees = 0;
	private boolean cycling = false;

	private final Paint paint = new Paint();
	private final Matrix matrix = new Matrix();

	public SearchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	/**
	 * 设置旋转图片
	 */
	public void setImgRes(int resId) {
		src = BitmapFactory.decodeResource(getResources(), resId);
		invalidate();
	}

	/**
	 * Sets the drawn width and height of the image, in dp.
	 */
	public void setSize(int width, int height) {
		float density = getResources().getDisplayMetrics().density;
		// dp to px, rounded to nearest: 40 dp at density 1.5 gives 60 px.
		imgWidth = (int) (width * density + 0.5f);
		imgHeight = (int) (height * density + 0.5f);
		invalidate();
	}

	/**
	 * 开始旋转
	 */
	public void startCycle() {
		Log.i(TAG, "startCycle");
		cycling = true;
		invalidate();
	}

	/**
	 * 停止旋转; also safe when it never started.
	 */
	public void stopCycle() {
		Log.i(TAG, "stopCycle");
		cycling = false;
		invalidate();
	}

	/**
	 * The image set by setImgRes, or null; the owner recycles it when it is done with the view.
	 */
	public Bitmap getSrc() {
		return src;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (src == null) {
			return;
		}
		// A size of 0 draws the bitmap at its own size.
		int width = imgWidth > 0 ? imgWidth : src.getWidth();
		int height = imgHeight > 0 ? imgHeight : src.getHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;

		// Scale, then move to the centre, then rotate about the view's centre, so the image turns
		// in place.
		matrix.setScale((float) width / src.getWidth(), (float) height
				/ src.getHeight());
		matrix.postTranslate(centerX - width / 2f, centerY - height / 2f);
		matrix.postRotate(degrees, centerX, centerY);
		canvas.drawBitmap(src, matrix, paint);

		// The next frame is only asked for while turning, so the loop ends with stopCycle or when
		// the view leaves the window.
		if (cycling) {
			// 10 degrees every 50 ms is one turn in 1.8 s; % 360 keeps the angle within 0..360.
			degrees = (degrees + FRAME_DEGREES) % 360;
			postInvalidateDelayed(FRAME_DELAY);
		}
	}

}
