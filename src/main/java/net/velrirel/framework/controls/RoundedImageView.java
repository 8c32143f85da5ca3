/*
 * AsyncImageView that clips its drawing to a rounded rectangle over the whole view before drawing
 * the image.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RoundedImageView extends AsyncImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path clippingPath = new Path();
		clippingPath.addRoundRect(
				new RectF(0, 0, getWidth(), getHeight()), 90, 90, Path.Direction.CW);

		canvas.clipPath(clippingPath);
		super.onDraw(canvas);
	}
}
