package net.velrirel.framework.eboard;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import java.util.ArrayList;

import net.velrirel.eboard.DrawerImageView;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.MotionEventUtil;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ShapeRecord;

public class DrawingCanvasLayout extends FrameLayout {
	
	protected static float DEFAULT_NAVIGATE_BAR_HEIGHT;
	protected static float DEFAULT_STATUS_BAR_HEIGHT = 50.0f;
	public static int DRAWING_EVENT = 428679;
	
	protected FrameLayout contentMainLayout = null;
	protected DrawerImageView backgroundView;
	protected DrawingCanvas canvasView;
	
	public int nSequence = 0;
	
    public int nDrawingAction = 0;
    protected int nDrawPathCount = 0;
    
	protected long nDrawingStartPosition = 0;
	protected long nDrawingDuration = 0;
	protected boolean bLandscape = false;
	
	private Rect displayRect;
	private float drawerX;
	private float drawerY;
	private Path mPath;
	private Pair<Path, ShapeDocument> mPathDraw;
	public ScaleGestureDetector mScaleDetector;
	protected Matrix matrix;
	private float[] matrixValue;
	protected float origHeight;
	protected float origWidth;
	protected PageDraw pageDrawer;
	protected ArrayList<Pair<Path, ShapeDocument>> paths;
	private Handler scaleCallback;
	private int viewHeight;
	private int viewWidth;
	protected int undonePosition = 0;
	public boolean bTouchDraw = false;
	TouchManager touchManager = null;
	// 1: dragging, 4: second tap of a double tap
	int mode = 0;
	private PointF last = new PointF();
	private PointF start = new PointF();
	private float minScale = 0.5f;
	private float maxScale = 4.0f;
	public float saveScale = 1.0f;
	public float touchScale = 1.0f;
	public float canvasScale = 1.0f;
	private long startTime = 0;
	protected boolean scaleChanged = false;
	protected long drawerDuration = 0;
	protected long drawerStart = 0;
	protected long drawerEnd = 0;
	protected long drawerPrevious = 0;
	
	public void touch_start(float x, float y) {
		// in action 4352 the stored start position is reused instead of the clock
		long totalEllipseTime = (nDrawingAction == 4352 ? nDrawingStartPosition : System.currentTimeMillis());
		drawerPrevious = totalEllipseTime;
		drawerStart = totalEllipseTime;
				
		// The time since the back-dated start position set by setDuration, plus drawerEnd, becomes
		// the stroke's startTime.
		drawerDuration = (totalEllipseTime - nDrawingStartPosition);
		
		ShapeRecord shape = new ShapeRecord();
		shape.type = 0;
		
        matrix.getValues(matrixValue);
		float transX = matrixValue[2];
		float transY = matrixValue[5];
		// Screen point to content point: remove the matrix translation, then divide by both
		// scales. With x = 300, transX = 100, saveScale = 2 and touchScale = 1, startX is 100.
		shape.startX = (x - transX) / saveScale / touchScale;
		shape.startY = (y - transY) / saveScale / touchScale;
		
		Log.d(".............", String.format("TOUCH.. START %f %f (%f %f) -> %f %f -> %f %f", 
				saveScale, touchScale, x, y, transX, transY, shape.startX, shape.startY)); 
				
        mode = 1;

		event_start(shape.startX, shape.startY);
		
		shape.duration = 0;
		
		drawerX = shape.startX;
		drawerY = shape.startY;
		
		// The int cast truncates; times are in milliseconds, so startTime overflows after about 24
		// days of offset.
		mPathDraw.second.header.startTime = (int)(drawerDuration + drawerEnd);
		mPathDraw.second.header.endTime = 0;
		mPathDraw.second.header.eraseTimeValue = 0;
		// Pen width and colour are taken when the stroke starts; later changes to canvasView do
		// not affect this stroke.
		mPathDraw.second.header.scale = canvasView.lineWidth;
		mPathDraw.second.header.color = canvasView.penColor;
		
		bTouchDraw = true;
		mPathDraw.second.shapes.add(shape);
	}
	
	public void touch_move(float x, float y) {
		if (mode == 1 && bTouchDraw) {
			// In action 4352 currentTime equals drawerPrevious, so every recorded duration is 0.
			long currentTime = (nDrawingAction == 4352 ? drawerPrevious : System.currentTimeMillis());
			
			ShapeRecord shape = new ShapeRecord();
			shape.type = 2;
			
			matrix.getValues(matrixValue);
			float transX = matrixValue[2];
			float transY = matrixValue[5];
			shape.startX = (x - transX) / saveScale / touchScale;
			shape.startY = (y - transY) / saveScale / touchScale;
			
			Log.d(".............", String.format("TOUCH.. MOVE %f %f -> %f %f",
					x, y, shape.startX, shape.startY));
			// A point is recorded only if it differs from the last recorded point and event_move
			// accepts it. Its duration is measured from that point, not from the last move event.
			if ((drawerX != shape.startX) || (drawerY != shape.startY)) {
		        if (event_move(shape.startX, shape.startY)) {
		        	drawerX = shape.startX;
					drawerY = shape.startY;
					shape.duration = (int)(currentTime - drawerPrevious);
					mPathDraw.second.shapes.add(shape);
		    		drawerPrevious = currentTime;
		        }
			}
		} else if (!bTouchDraw) {
			// A move with no stroke open starts one, so a stroke can begin without a down event.
			touch_start(x, y);
	    }
	}
	
	public void touch_up() {
		if (bTouchDraw && (mode == 1)) {
			// Only the start record exists, so there was no accepted movement. The tap is dropped
			// instead of stored.
			if (mPathDraw.second.shapes.size() <= 1) {
				bTouchDraw = false;
				DrawerClear();
				return;
			}

	        long currentTime = (nDrawingAction == 4352 ? drawerPrevious : System.currentTimeMillis());
	        
	        ShapeRecord lastPoint = new ShapeRecord();
	        lastPoint.type = 1;
	        // The closing record repeats the last accepted coordinates, not the coordinates of the
	        // up event.
	        lastPoint.startX = drawerX;
			lastPoint.startY = drawerY;
	        
	        lastPoint.duration = (int)(currentTime - drawerPrevious);
	        mPathDraw.second.header.endTime = (int)(currentTime - drawerStart); 
	        
	        mPathDraw.second.shapes.add(lastPoint);
	        mPathDraw.first.addPath(mPath);

	        paths.add(mPathDraw);
	        Log.d("...........", String.format("6PATH COUNT : (%d)", paths.size()));
	        
	        bTouchDraw = false;
	        
	        // paths.size() is read again after removeDrawerItems, so both counters hold the count
	        // left after removal.
	        removeDrawerItems(paths.size(), mPathDraw.second.header.startTime);
	        nDrawPathCount = undonePosition = paths.size();
	        int lastMode = mPathDraw.second.header.mode;
	        Log.d("...........", String.format("TOUCH END -> %d -> %d %d -> (%d) -> %d", 
	        		lastMode, mPathDraw.second.header.startTime, mPathDraw.second.header.endTime,
	        		mPathDraw.second.shapes.size(), paths.size())); 
		} else {
			bTouchDraw = false;
		}
	}

	protected void shapeAction(ShapeDocument shape, int header, int action, long timetick) {
		// This local mode is the shape header's command code, not the touch-gesture field of the
		// same name.
		int mode = shape.header.mode;
		if (mode == 1) {
        	// A clear record wipes the canvas only if shouldDraw accepts the given time tick.
        	if (shape.shouldDraw((int)timetick)) {
        		canvasView.clearCanvas(viewWidth, viewHeight);
            	Log.d(".......", String.format("Mode.CLEAR 7 %d", 7));
        	}
		} else if (mode == 2) {
			// Undo and redo return the new undo position, which replaces undonePosition.
			undonePosition = Undo(header, shape.header.startTime, action);
		} else if (mode == 3) {
			undonePosition = Redo(header, shape.header.startTime, action);
		} else if (mode == 7) {
			commandEvent(DRAWING_EVENT, 7, 0, null);
		} else if (mode == 8) {
			commandEvent(DRAWING_EVENT, 8, 0, null);
		} else if (mode == 9) {
			// Mode 9 is the only forwarded command that passes a value, header.reserved. Modes not
			// listed here are ignored.
			commandEvent(DRAWING_EVENT, 9, shape.header.reserved, null);
		} else if (mode == 14) {
        	pathDraw(shape, header, timetick);
		}
	}
	
	private boolean bRedrawShape = false;
	
	public void shapeSelectClear() {
		Log.d(".....", String.format("shapeSelectClear : %d", 0));
		if (touchManager != null) {
			touchManager.shapeSelectClear();
		}
	}
	
	/**
	 * Always returns true, so the event is consumed even when it is ignored.
	 */
	public boolean touchAction(int drawingAction, int touchMode, MotionEvent event) {
		int action = MotionEventUtil.getAction(event);
		// While a shape is selected, every touch is ignored here.
		if (IsShapeSelected()) {
			Log.d("...............", String.format("touchAction %d %d -> %d %d", 
					nSequence, touchMode, nDrawingAction, 4352));
			return true;
		}
		// In action 4096, touchMode 1 draws and touchMode above 2 pans and zooms. touchMode 2 goes
		// to the else branch; other values are ignored.
		if (drawingAction == 4096 && touchMode != 2) {
			if (touchMode >= 2) {
				mode = 0;
				bTouchDraw = false;
				if (mScaleDetector != null) {
					mScaleDetector.onTouchEvent(event);
				}
				backgroundView.setImageMatrix(matrix);
				gesture_matrix(action, matrix);
			} else {
				if (touchMode != 1) {
					return true;
				}
				bRedrawShape = false;
				// The raw action still holds the pointer index bits, so secondary-pointer events
				// never match the codes below.
				int rawAction = event.getAction();
				if (rawAction == MotionEvent.ACTION_DOWN) {
					touch_start(event.getX(), event.getY());
					return true;
				}
				if (rawAction == MotionEvent.ACTION_UP) {
					touch_up();
					canvasView.invalidate();
					// drawerReset runs after touch_up has stored the finished stroke.
					drawerReset();
					return true;
				}
				if (rawAction != MotionEvent.ACTION_MOVE) {
					return true;
				}
				touch_move(event.getX(), event.getY());
			}
		} else {
			bTouchDraw = false;
			// Outside action 4096, a multi-touch mode only feeds the scale detector.
			if (drawingAction != 4096 && touchMode > 1) {
				if (mScaleDetector != null) {
					mScaleDetector.onTouchEvent(event);
				}
				backgroundView.setImageMatrix(matrix);
				canvasView.invalidate();
				return true;
			}
			float x;
			float y;
			if (touchMode == 2 && drawingAction != 4096) {
				int pointerId = event.getPointerId((0xff00 & action) >> 8);
				x = MotionEventUtil.getX(event, pointerId);
				y = MotionEventUtil.getY(event, pointerId);
			} else {
				x = event.getX();
				y = event.getY();
			}
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				last.set(new PointF(x, y));
				start.set(last);
				mode = 1;
				if (touchMode == 1) {
					// A down within 250 ms of the previous up (startTime is set on up) marks the
					// second tap of a double tap.
					if (System.currentTimeMillis() - startTime <= 250) {
						mode = 4;
						startTime = System.currentTimeMillis();
					}
				} else if (drawingAction == 4096) {
					if (touchMode == 2) {
						if (System.currentTimeMillis() - startTime <= 250) {
							mode = 4;
							startTime = System.currentTimeMillis();
						} else {
							shape_start(5);
						}
						Log.d("........", String.format("MOVE LISTENER : %d", 0));
					} else {
						gesture_start(x, y);
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (mode == 1) {
					float deltaX = x - last.x;
					float deltaY = y - last.y;
					// Translation is limited using the scaled content size against the view size.
					float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
					float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
					last.set(x, y);
					dragTranslate(fixTransX, fixTransY);
					if (touchMode == 1) {
						BouncePageCheck();
					} else if (drawingAction == 4096) {
						if (touchMode == 2) {
							BouncePageCheck();
							if (mScaleDetector != null) {
								mScaleDetector.onTouchEvent(event);
							}
							matrix.getValues(matrixValue);
							shape_move(matrixValue[2], matrixValue[5], saveScale);
						} else {
							gesture_move(x, y);
						}
					}
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
				if (mode == 1) {
					int moveX = (int) Math.abs(x - start.x);
					int moveY = (int) Math.abs(y - start.y);
					// Less than 3 px of movement on both axes counts as a click.
					if (moveX < 3 && moveY < 3) {
						performClick();
					}
					startTime = System.currentTimeMillis();
					if (touchMode == 2) {
						if (mScaleDetector != null) {
							mScaleDetector.onTouchEvent(event);
						}
						if (nDrawingAction == 4096) {
							shape_end();
						}
					}
				} else if (mode == 4 && System.currentTimeMillis() - startTime <= 125) {
					doubleTap(drawingAction);
					startTime = 0;
					if (touchMode == 2 && nDrawingAction == 4096) {
						shape_scale(saveScale);
					}
				}
				mode = 0;
				if (touchMode == 1) {
					int drawFlags = nDrawingAction & 0xa0;
				} else if (drawingAction == 4096 && touchMode != 2) {
					gesture_end();
				}
			}
			backgroundView.setImageMatrix(matrix);
		}
		canvasView.invalidate();
		return true;
	}

	public void setImageBitmap(Bitmap bitmap, boolean isUrl) {
		Log.d(".........", String.format("BITMAP SET : %s -> %s %d", 
				(isUrl ? "TRUE" : "FALSE"), (bitmap == null ? "NULL" : "NOT NULL"), (bitmap == null ? 0 : bitmap.getWidth())));
		// For a URL image with extended content support, a thumbnail replaces the bitmap and also
		// becomes the page background.
		if (isUrl && pageDrawer.isContentSupported(DrawingFile.typeExtended)) {
			Bitmap specialBitmap = getBitmapThumbnail(bitmap, DrawingFile.backgroundType);
			bitmap = specialBitmap;
			getPage().setBackgroundImage(specialBitmap, true);
		}
		Log.d("..........", String.format("SET BACKGROUND : %d", 3));
		if (bitmap == null) {
			Log.d("..........", String.format("SET BACKGROUND : %d", 4));
			// A null bitmap, including a null thumbnail, falls back to the default background.
			bitmap = defaultBackground();
		}
		backgroundView.setImageBitmap(bitmap);
		backgroundView.invalidate();
	}


	public void setContentScale(float scaleX, float scaleY, float focusX, float focusY) {
    	matrix.postScale(scaleX, scaleY, focusX, focusY);
		touchManager.setTranslate(saveScale, saveScale, matrixValue[2], matrixValue[5], saveScale * canvasScale);
    	
        Log.d("...............", String.format("...setScale: %d -> %f %f %f %f -> (%f) -> (%d %d %d %d) -> %f %f",
        		contentMainLayout.getChildCount(), scaleX, scaleY, focusX, focusY, saveScale,
        		backgroundView.getTop(), backgroundView.getLeft(), backgroundView.getWidth(), backgroundView.getHeight(), 
        		matrixValue[2], matrixValue[5]));
	}
	
	public void setDuration(long duration) {
		// The start is back-dated so that now minus start equals duration. With duration 5000, a
		// stroke started at once gets drawerDuration 5000.
		nDrawingStartPosition = System.currentTimeMillis() - duration;
		nDrawingDuration = duration;
	}
	
	public void setEndTime(int endTime) {
		// An end time of 0 is ignored, but a start time of 0 is accepted.
		if (endTime <= 0) {
			return;
		}
		pageDrawer.setEndTime(endTime);
	}
	
	public void setStartTime(int startTime) {
		if (startTime < 0) {
			return;
		}
		pageDrawer.setStartTime(startTime);
	}
	
	public void setMaxZoom(float maxZoom) {
		maxScale = maxZoom;
	}
	
	public void setScaleChanged(Handler callback) {
		scaleCallback = callback;
	}
	
	public void setScaleChanged(boolean scaleChanged) {
		this.scaleChanged = scaleChanged;
	}
	
	public void setEditable(boolean enable) {
		bEditable = enable;
	}
	
	public void setShape(int shape) {
		currentShape = shape;
		// The selected shape is also stored as the mode of the next stroke's header.
		mPathDraw.second.header.mode = shape;
		Log.d(".........", String.format("SET SHAPE : (%d) %s", shape, (IsShapeSelected() ? "true" : "false")));
		touchManager.setTouchListener(IsShapeSelected());
	}
	
	public void setPenWidth(float lineWidth) {
		Log.d("...............", String.format("setPenWidth: %f", lineWidth));
		canvasView.setPenWidth(lineWidth);
		mPathDraw.second.header.scale = lineWidth;
	}
	
	public void setErazeWidth(float lineWidth) {
		// The header width changes only if the canvas accepts the eraser width.
		if (canvasView.setErazeWidth(lineWidth)) {
			mPathDraw.second.header.scale = lineWidth;
		}
	}

	public void setStatusBarHeight(int statusBarHeight) {
		// This field is static, so the value is shared by every instance.
		DEFAULT_STATUS_BAR_HEIGHT = statusBarHeight;
		
	}

	public void setNavigateBarHeight(int navigateBarHeight) {
		DEFAULT_NAVIGATE_BAR_HEIGHT = navigateBarHeight;
		Log.d(".........", String.format("setNavigateBarHeight : %d", navigateBarHeight));
	}
	
	public void setLandscape(boolean isLandscape) {
		Log.d("................", String.format("BOUNCE CHECK onConfigurationChanged setLandscape %s", 
				(isLandscape ? "LANDSCAPE" : "POTRAIT")));
		// The display rect is refreshed on every call; the rest runs only when the orientation
		// actually changes.
		displayRect = getDisplayRect();
		if (bLandscape != isLandscape) {
	        bLandscape = isLandscape;
	        if (scaleCallback != null) {
				SendPagerCallback(nDrawingAction == 4096 ? MessageCode.SCALE_VISIBLE_FOR_WRITE
    					: MessageCode.SCALE_VISIBLE_FOR_READ);
	        }
	        // scaleChanged is true only while resetScale runs.
	        scaleChanged = true;
	        resetScale();
	        scaleChanged = false;
		    Log.d("...............", String.format("postRotate: (%f %f) -> %f %f %f -> %f %f -> %f %f",
		    		matrixValue[0], matrixValue[4], 
		    		matrixValue[6], matrixValue[7], matrixValue[8], 
		    		matrixValue[1], matrixValue[3], matrixValue[2], matrixValue[5]));
		}
	}
	
	public void setTouchDraw(boolean enable) {
		bTouchDraw = enable;
	}

	private int currentShape = 0;
	private boolean bEditable = false;

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
        	Log.d("........", String.format("SCALE LISTENER ZOOM : %d", nDrawingAction));
            if (nDrawingAction != 4096) {
            	// Outside action 4096, the layout is reset if its scale no longer matches
            	// saveScale.
            	if (contentMainLayout.getScaleX() != saveScale) {
    	            ResetScaleLayout();
            	}
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        	Log.d("............", "onScaleEnd postRenderScale");
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                // The factor is recomputed so that the matrix lands exactly on the limit. With
                // saveScale 3.5 and factor 1.5, saveScale becomes 4 and the factor 4 / 3.5 ≈
                // 1.143.
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }
                
            // While the content fits the view on either axis, zoom is centred on the view instead
            // of the gesture focus.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight) {
            	setContentScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            }
            else {
            	setContentScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            canvasView.mPaint.setStrokeWidth(getPenWidth(canvasView.lineWidth));
    		fixTrans();
            
            if (nDrawingAction == 4096) {
            	// In action 4096 the pager is notified only when the scale crosses 1.0. In other
            	// actions it is notified on every scale step.
            	if (saveScale > 1.0f && origScale <= 1.0f) {		
            		if (scaleCallback != null) {
            			SendPagerCallback(MessageCode.SCALE_VISIBLE_FOR_WRITE);
            		}
            	} else if (origScale > 1.0f && saveScale <= 1.0f) {
            		if (scaleCallback != null) {
    					SendPagerCallback(MessageCode.SCALE_VISIBLE_FOR_READ);
            		}
        		}
            } else {
            	if (scaleCallback != null) {
					SendPagerCallback(MessageCode.SCALE_VISIBLE_FOR_WRITE);
        		}
            }
            return true;
        }
    }
}
