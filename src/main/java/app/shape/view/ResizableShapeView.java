/*
 * Wraps shape content in a frame with a square resize handle pinned to its bottom-right corner,
 * shown only while the shape is active. Pressing and dragging the handle grows or shrinks the
 * view's layout params. During the drag it switches the shared status to resizing and back, and
 * reports start, move and end through the base class's handler messages. Drawing pushes the stored
 * scale, angle and position onto the view's own transform properties. Deselecting hides the handle
 * and takes text content out of edit mode.
 */
package app.shape.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;

import net.velrirel.eboard.controls.ShapeTextView;

public class ResizableShapeView extends SelectableShapeView {
	/**
	 * True only between the handle's down and its up or cancel; isMovable reports it.
	 */
	protected boolean resizing;
	/**
	 * Used both as the handle's side length and as the floor for width and height during a resize.
	 */
	private int minSize = 48;
	/**
	 * Handle-relative point of the press, kept for the whole gesture.
	 */
	private float downX, downY;
	private FrameLayout resizeHandle, contentLayout;
	private View resizable;
	private ImageView imageContent;
	
	public ResizableShapeView(Context context) {
		super(context);
		initView();
	}

	@Override
	public boolean isMovable() {
		return this.resizing;
	}

	public FrameLayout getResizable() {
		return this.resizeHandle;
	}

	@Override
	public void setSelectedState(boolean selected) {
		if (selected == true) {
			// Bringing the handle to the front keeps it above content added after initView.
			this.resizeHandle.bringToFront();
			this.resizeHandle.setVisibility(View.VISIBLE);
			this.status =  activeStatus;
		} else {
			if (this.resizeHandle != null) {
				this.resizeHandle.setVisibility(View.INVISIBLE);
				this.status =  idleStatus;
				// Deselecting also ends text editing in the content through releaseContent.
				this.releaseContent();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("............", String.format("WRAPPER SIZE (%f %f %f %f) %f -> %f %f", this.scaleX, this.getScaleX(), this.scaleY, this.getScaleY(), this.angle, this.getRotation(), radiansToDegrees(this.angle)));
		// Scale and angle are applied here rather than when they change, so updates from touch
		// handling take effect on the next draw; the angle is kept in radians and converted, so
		// π/2 becomes a rotation of 90 degrees.
		if (this.scaleX != this.getScaleX()) {
			this.setScaleX(this.scaleX);
		}
		if (this.scaleY != this.getScaleY()) {
			this.setScaleY(this.scaleY);
		}
		if (this.getRotation() != radiansToDegrees(this.angle)) {
			this.setRotation(radiansToDegrees(this.angle));
		}
		Log.d("............", String.format("WRAPPER SIZE %f %f -> %f %f", this.getX(), this.position.getX(), this.getY(), this.position.getY()));
		// The base onDraw is not called, so this repeats its translation and border steps.
		if (this.getX() != this.position.getX()) {
			this.setTranslationX(position.getX());
		}
		if (this.getY() != this.position.getY()) {
			this.setTranslationY(position.getY());
		}
		if (status != idleStatus) {
			drawBorder(canvas);
		}
	}

	@Override
	public void setPosition(float x, float y) {
		Log.d("............", String.format("setPosition %f %f -> %f %f", x, y, this.position.getX(), this.position.getY()));
		// Only stores the position; nothing is invalidated here, so the view moves on its next
		// draw.
		if ((x != position.getX()) || (y != position.getY())) {
			position.set(x, y);
		}
	}
	
	public void setImage(Bitmap image) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
         
        ImageView imageView = new ImageView(this.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setImageBitmap(image);
        imageView.clearColorFilter();
        // Only the previous image is removed, so views added through setContentView stay beside
        // the new image.
        if (imageContent != null) {
            contentLayout.removeView(imageContent);
        }
        imageContent = imageView;
        contentLayout.addView(imageView, params);
	}
	
	public void setContentView(View view) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Children accumulate here, and releaseContent looks only at the first one.
        contentLayout.addView(view, params);
		
	}


	public void initView() {
		// The inflated layout must be added before findViewById can find contentLayout, and the
		// handle is created after it so it sits above the content.
		final View view = FrameLayout.inflate(this.getContext(), R.layout.ui_component_resizable_layout, null);
		addView(view);
		this.contentLayout = (FrameLayout) findViewById(ViewIds.contentLayout);
		initResizeHandle();
		resizable = getResizable();
		resizable.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(".......", String.format("MotionEvent : %s -> (%d)", resizing ? "true" : "false", event.getAction()));

				// The raw action is switched on, so pointer down and up events of further fingers
				// carry index bits and fall to default.
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						resizing = true;
						downX = event.getX();
						downY = event.getY();
						setStatus(resizingStatus);
						sendEventStart(event.getX(), event.getY());
						// Returning true on down makes the handle the target for the rest of the
						// gesture, so later move and up events still reach it although those cases
						// return false.
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						Log.d(".......", String.format("resizeUsingTouchLocation : %f -> (%f %f)", getRotateAngle(), event.getX(), event.getY()));
						// This is the live params object, changed in place; requestLayout below
						// makes the new size take effect.
						ViewGroup.LayoutParams newSize = getLayoutParams();
						// Touch x and y are relative to the handle, which follows the bottom right
						// corner, so the growth is how far the touch is from where the handle was
						// pressed, with minSize as the floor. Width 200, pressed at x 10, and x -20
						// gives 170, while x -170 gives 48.
						if(event.getX() - downX + newSize.width > minSize) {
							newSize.width += event.getX() - downX;
						} else {
							newSize.width = minSize;
						}

						if(event.getY() - downY + newSize.height > minSize) {
							newSize.height += event.getY() - downY;
						} else {
							newSize.height =  minSize;
						}
						sendEventMove(event.getX(), event.getY());
						requestLayout();
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						// Cancel is treated like up, so an interrupted drag still leaves resizing
						// and tells the handler the gesture ended.
						resizing = false;
						setStatus(selectedStatus);
						sendEventEnd();
						break;
					}
					default: {
						break;
					}
				}
				return false;
			}
		});
	}

	public void initResizeHandle() {
		this.resizeHandle = new FrameLayout(this.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(minSize, minSize);
		// The handle stays at the bottom-right corner as the frame grows, which is why touch
		// points relative to it shift during a resize.
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		this.addView(resizeHandle, params);
		this.resizeHandle.setBackgroundColor(Color.GREEN);
		this.resizeHandle.bringToFront();
		this.resizeHandle.setVisibility(View.INVISIBLE);
		// Starts idle and hidden, matching the unselected state.
		status = idleStatus;
	}

	public void releaseContent() {
		Log.d("..............", String.format("PARAMS setView releaseContent %d", contentLayout.getChildCount()));
		// Only the first child is checked; a ShapeTextView there leaves edit mode, other content
		// is left alone.
		if (this.contentLayout.getChildCount() > 0) {
			 View childView = contentLayout.getChildAt(0);
			 if (childView instanceof ShapeTextView) {
				 Log.d("..............", String.format("PARAMS setView releaseContent... %d", contentLayout.getChildCount()));
				 ((ShapeTextView)childView).exitEditMode();
			 }
		}
	}
}
