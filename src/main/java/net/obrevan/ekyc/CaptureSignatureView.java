/*
 * A drawing view that records finger strokes as a signature. Finished strokes are painted onto an
 * offscreen bitmap made in onSizeChanged, while the stroke in progress stays in path. onDraw
 * paints white, then the bitmap, then the live path. Touch events drive touchStart, touchMove and
 * touchUp in turn, and getBitmap or getBytes export the picture by rendering the parent view.
 */
package net.obrevan.ekyc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CaptureSignatureView extends View {

	/**
	 * Last point added to the current stroke, together with mY; touchMove measures each new
	 * position from here.
	 */
	private float mX;

	private float mY;

	private float strokeWidth;

	private Path path;

	private Paint bitmapPaint;

	private Paint paint;

	/**
	 * Minimum movement in pixels along either axis before touchMove extends the stroke.
	 */
	private float touchTolerance;

	/**
	 * Holds committed strokes. This bitmap and its canvas are created in onSizeChanged, which must
	 * run before onDraw or touchUp use them.
	 */
	private Bitmap bitmap;

	private Canvas canvas;

	public CaptureSignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.touchTolerance = 4;
		this.strokeWidth = 4;
		this.path = new Path();
		this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
		this.paint = new Paint();

		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
		this.paint.setColor(Color.argb(255, 0, 0, 0));
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeJoin(Paint.Join.ROUND);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		this.paint.setStrokeWidth(this.strokeWidth);
	}

	/**
	 * Smooths the stroke by using the previous point as the control point and the midpoint as the
	 * end. From (10,10), a move to (12,13) is ignored because both offsets are under 4. A move to
	 * (10,15) adds quadTo(10,10,10,12.5) and makes (10,15) the last point.
	 */
	private void touchMove(float f, float f2) {
		float abs = Math.abs(f - this.mX);
		float abs2 = Math.abs(f2 - this.mY);
		if (abs >= this.touchTolerance || abs2 >= this.touchTolerance) {
			Path path = this.path;
			float f3 = this.mX;
			float f4 = this.mY;
			path.quadTo(f3, f4, (f + f3) / 2.0f, (f2 + f4) / 2.0f);
			this.mX = f;
			this.mY = f2;
		}
	}

	private void touchStart(float f, float f2) {
		this.path.reset();
		this.path.moveTo(f, f2);
		this.mX = f;
		this.mY = f2;
	}

	/**
	 * Commits the stroke to the bitmap. A tap with no accepted move leaves only a moveTo, which
	 * counts as an empty path, so a single dot is drawn instead.
	 */
	private void touchUp() {
		if (!this.path.isEmpty()) {
			this.path.lineTo(this.mX, this.mY);
			this.canvas.drawPath(this.path, this.paint);
		} else {
			this.canvas.drawPoint(this.mX, this.mY, this.paint);
		}
		this.path.reset();
	}

	/**
	 * Captures the parent view at the parent's size, not this view alone, so anything else the
	 * parent draws is included.
	 */
	public Bitmap getBitmap() {
		View rootView = (View) getParent();
		Bitmap returnedBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		rootView.layout(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
		rootView.draw(canvas);

		return returnedBitmap;
	}

	public byte[] getBytes() {
		Bitmap bitmap = getBitmap();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	@Override
	protected void onDraw(Canvas canvas2) {
		super.onDraw(canvas2);
		// -1 is the ARGB int for opaque white, which gives the signature a white background.
		canvas2.drawColor(-1);
		canvas2.drawBitmap(this.bitmap, 0.0f, 0.0f, this.bitmapPaint);
		canvas2.drawPath(this.path, this.paint);
	}

	@Override
	protected void onSizeChanged(int i, int i2, int i3, int i4) {
		super.onSizeChanged(i, i2, i3, i4);
		// A zero height is replaced by the parent's height so the bitmap can still be created.
		if (i2 <= 0) {
			View rootView = (View) getParent();
			i2 = rootView.getHeight();
		}
		this.bitmap = Bitmap.createBitmap(i, i2, Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(this.bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		super.onTouchEvent(motionEvent);
		float x = motionEvent.getX();
		float y = motionEvent.getY();
		// Actions 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; others, such as cancel,
		// are ignored. Returning true keeps the rest of the gesture coming to this view.
		switch (motionEvent.getAction()) {
			case 0:
				touchStart(x, y);
				invalidate();
				break;
			case 1:
				touchUp();
				invalidate();
				break;
			case 2:
				touchMove(x, y);
				invalidate();
				break;
		}
		return true;
	}
}
