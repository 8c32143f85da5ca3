/*
 * Animation that moves a view's width and x position inside an AbsoluteLayout toward targets by
 * rewriting its layout params on each frame. On each frame the current values move by
 * interpolatedTime of the remaining gap, not from the starting values. The last frame sets the
 * exact targets. It also copies the final width and height to an optional child view.
 */
package net.velrirel.framework.controls;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class ResizeAnimation extends Animation {

	int targetWidth;
	int originaltWidth;
	int newWidth = 0;
	int targetX = 0;
	int originaltX = 0;
	boolean expand;
	View view;
	boolean fillParent;

	View childLayout = null;
	int newX = 0;

	/**
	 * This form leaves targetX at 0, so the last frame moves the view to x 0.
	 */
	public ResizeAnimation(View v, int targetWidth, boolean fillParent) {
		view = v;
		originaltWidth = v.getMeasuredWidth();

		this.targetWidth = targetWidth;

		newWidth = originaltWidth;
		// Equal widths count as expanding.
		expand = originaltWidth > targetWidth ? false : true;
		this.fillParent = fillParent;
	}

	public ResizeAnimation(View v, int targetWidth, int originalX, int targetX,
			boolean fillParent) {
		view = v;
		originaltWidth = v.getMeasuredWidth();

		this.targetWidth = targetWidth;

		newWidth = originaltWidth;
		expand = originaltWidth > targetWidth ? false : true;

		this.targetX = targetX;
		this.originaltX = originalX;
		this.newX = originalX;
		this.fillParent = fillParent;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation t) {

		// 확장일 경우
		if (expand == true && newWidth < targetWidth) {
			newWidth = (int) (newWidth + (targetWidth - newWidth) * interpolatedTime);
			newX = (int) (newX + (targetX - newX) * interpolatedTime);
		}
	    if (expand == false && newWidth > targetWidth) {
			// Compound assignment truncates the float result back to int.
			newWidth -= (newWidth - targetWidth) * interpolatedTime;
			newX -= (newX - targetX) * interpolatedTime;
	    }

		if (interpolatedTime == 1) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view
					.getLayoutParams();
			params.width = targetWidth;
			params.x = targetX;
			view.setLayoutParams(params);

			// The child gets the final size by writing its params directly, without calling
			// setLayoutParams.
			if (childLayout != null) {
				childLayout.getLayoutParams().width = params.width;
				childLayout.getLayoutParams().height = params.height;
			}
		} else {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view
					.getLayoutParams();
			params.width = newWidth;
			params.x = newX;
			view.setLayoutParams(params);
		}
		view.requestLayout();

	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
	
	
	public void setChildLayout(View v) {
		childLayout = v;
	}
}
