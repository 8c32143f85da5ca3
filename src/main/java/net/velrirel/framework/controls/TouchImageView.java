package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed with two fingers (from 1x up to the maximum
 * zoom) and moved with one while zoomed.
 */
public class TouchImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final PointF last = new PointF();
	private float maxZoom = 3f;
	private float zoom = 1f;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	/** Scales the image to fit the view, centred, at zoom 1. */
	private void fit() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0 || matrix == null)
			return;
		int dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0)
			return;
		float scale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	/** Keeps the zoomed image covering the view, or centred where it is smaller. */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		float[] v = new float[9];
		matrix.getValues(v);
		float w = drawable.getIntrinsicWidth() * v[Matrix.MSCALE_X];
		float h = drawable.getIntrinsicHeight() * v[Matrix.MSCALE_Y];
		matrix.postTranslate(fix(v[Matrix.MTRANS_X], w, getWidth()), fix(v[Matrix.MTRANS_Y], h, getHeight()));
		setImageMatrix(matrix);
	}

	private static float fix(float trans, float size, float viewSize) {
		if (size <= viewSize)
			return (viewSize - size) / 2 - trans;
		if (trans > 0)
			return -trans;
		if (trans + size < viewSize)
			return viewSize - trans - size;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					keepInside();
				}
				last.set(event.getX(), event.getY());
				break;
		}
		return true;
	}
}
