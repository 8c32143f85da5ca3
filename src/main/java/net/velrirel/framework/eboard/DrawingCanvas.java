/*
 * A View that replays the path/shape pairs held by a DrawingCanvasLayout, then draws the live
 * in-progress path on top. It draws into an offscreen ARGB bitmap when one exists, or into the
 * view's own canvas otherwise. A nonzero header originX is used as the stroke's ARGB color, while
 * zero means erase through a CLEAR xfermode. setTouchLayout must run before setPenWidth,
 * setErazeWidth, bitmapRecycle or any replay, because those dereference the layout. setErazeWidth
 * and erazeCancel form a pair that stashes and restores the pen state, and cleanup, removeCanvas
 * and resetCanvas release or rebuild the bitmap.
 */
package net.velrirel.framework.eboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import net.velrirel.eboard.ShapeDocument;

public class DrawingCanvas extends View {
    public float lineWidth = 5.0f;
    public float erazeWidth = 42.0f;
    /**
     * This parses to 0, the same value as Color.TRANSPARENT, and onDraw treats a transparent pen
     * as the eraser, so strokes erase until setColor is given another color.
     */
    public int penColor = Color.parseColor("#00000000");
    /**
     * While the eraser is active, erazeColor and erazeWidth hold the pen color and width saved by
     * setErazeWidth, and erazeCancel copies them back.
     */
    public int erazeColor = Color.TRANSPARENT;
    public float screenScale = 1.0f;

	private DrawingCanvasLayout	touchLayout;

    protected Bitmap		mBitmap;
    protected Canvas mDrawable;
    protected Paint mPaint;
    protected Paint		erasePaint;
    /**
     * True from a successful setErazeWidth until erazeCancel, which keeps a repeated call from
     * overwriting the saved pen state.
     */
    private boolean     bErazed = false;

    /**
     * When false, setCanvas refuses to create a bitmap. resetCanvas overrides it for one call.
     */
    protected  boolean     bitmapRecycle = true;

    public DrawingCanvas(Context context) {
		super(context);
		init();
	}
	public DrawingCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	/**
	 * Both paints use round stroke joins and caps. erasePaint's CLEAR mode wipes the covered
	 * pixels to transparent whatever its color.
	 */
	protected void init() {

		mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(lineWidth);

        erasePaint = new Paint();
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeWidth(erazeWidth);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Recycles the bitmap behind the layout's drawable only when that drawable is a
	 * BitmapDrawable, then detaches its callback.
	 */
	public void bitmapRecycle() {
        {
            Log.d("..........",String.format("RECYCLE READY : %d",0));
            Drawable d = touchLayout.getDrawable();
            Log.d("..........",String.format("RECYCLE READY : %d",0));
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable)d).getBitmap();
                if(b != null && !b.isRecycled()) {
                    b.recycle();
                }
                Log.d("..........", String.format("RECYCLE READY %d", 1));
                d.setCallback(null);
            }
        }
    }

	/**
	 * Frees the layout's background bitmap first and then this view's own bitmap, before asking
	 * for garbage collection.
	 */
	public void cleanup() {
	    Log.d(".....", String.format("CLEAN UP : %d", 0));

        bitmapRecycle();
	    removeCanvas();

        System.gc();
        Runtime.getRuntime().gc();

        Log.d(".....", String.format("CLEAN UP : %d", 1));
    }

	/**
	 * Does nothing until mDrawable exists. If onDraw left it pointing at the screen canvas with no
	 * bitmap, a wid×hgt bitmap replaces it before the wipe.
	 */
	public void clearCanvas(int wid, int hgt) {
		if(mDrawable == null) {
			return;
		}
		if(mBitmap == null) {
            mBitmap = Bitmap.createBitmap(wid, hgt, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(Color.TRANSPARENT);
	        mDrawable = new Canvas(mBitmap);
        }

        Log.d("..........",String.format("Mode.CLEAR : %d",0));
	    if(mDrawable != null) {
	    	mDrawable.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	    }
	}

	/**
	 * Mode 0 strokes the path in the header color, or erases when that color is 0, mode 1 wipes
	 * the whole stored drawable rather than the passed canvas, and mode 14 only erases. For a
	 * color of 0x80FF0000 the alpha is (0x80000000)>>>24 = 128; the unsigned shift matters because
	 * the int is negative, and >> would yield -128.
	 */
	protected void displayShape(final ShapeDocument shape, final Path path, Canvas canvas) {
        int draw_mode = shape.header.mode;

        switch (draw_mode) {
            case 0 : {
                {
                    if (shape.header.originX != 0) {
                        mPaint.setStrokeWidth(touchLayout.getPenWidth(shape.header.scale));
                        mPaint.setColor(shape.header.originX);
                        mPaint.setAlpha((shape.header.originX & 0xff000000) >>> 24);
                        canvas.drawPath(path, mPaint);
                    } else {
                        erasePaint.setStrokeWidth(touchLayout.getPenWidth(shape.header.scale));
                        canvas.drawPath(path, erasePaint);
                    }
                }
            }
                break;
            case 1:
                if(getCanvasDrawable() != null) {
                    getCanvasDrawable().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                Log.d(".......",String.format("Mode.CLEAR %d",4));
                break;
            case 14:
                if(shape.header.originX == 0) {
                    erasePaint.setStrokeWidth(touchLayout.getPenWidth(shape.header.scale));
                    canvas.drawPath(path, erasePaint);
                }
                break;
        }

    }

	/**
	 * Behaves like the three-argument form, and when bShow is set it also outlines a 1-pixel black
	 * circle at the touch point, with radius equal to the pen width, as an eraser cursor. That
	 * leaves mPaint black and 1 pixel wide until it is next set.
	 */
	protected void displayShape(final ShapeDocument shape, final Path path, Canvas canvas, boolean bShow) {
        int draw_mode = shape.header.mode;

        switch (draw_mode) {
            case 0 : {
                {
                    if (shape.header.originX != 0) {
                        mPaint.setStrokeWidth(touchLayout.getPenWidth(shape.header.scale));
                        mPaint.setColor(shape.header.originX);
                        mPaint.setAlpha((shape.header.originX & 0xff000000) >>> 24);
                        canvas.drawPath(path, mPaint);
                    } else {
                        erasePaint.setStrokeWidth(touchLayout.getPenWidth(shape.header.scale));
                        canvas.drawPath(path, erasePaint);

                        if (bShow) {
                            mPaint.setColor(Color.BLACK);
                            mPaint.setStrokeWidth(1.f);

                            canvas.drawCircle(touchLayout.getDrawCanvasX(), touchLayout.getDrawCanvasY(),
                                    touchLayout.getPenWidth(shape.header.scale), mPaint);
                        }
                    }
                }
            }
                break;
            case 1:
                if(getCanvasDrawable() != null) {
                    getCanvasDrawable().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
                Log.d(".......",String.format("Mode.CLEAR %d",3));
                break;
            case 14:
                if(shape.header.originX == 0) {
                    erasePaint.setStrokeWidth(touchLayout.getPenWidth(shape.header.scale));
                    canvas.drawPath(path, erasePaint);

                    if (bShow) {
                        mPaint.setColor(Color.BLACK);
                        mPaint.setStrokeWidth(1.f);

                        canvas.drawCircle(touchLayout.getDrawCanvasX(), touchLayout.getDrawCanvasY(),
                                touchLayout.getPenWidth(shape.header.scale), mPaint);
                    }

                }
                break;
        }

    }
    
	/**
	 * Returns true only when the eraser was active, restoring the saved color and width so that
	 * onDraw stops treating the pen as an eraser.
	 */
	public boolean erazeCancel() {
        Log.d("............",String.format("ERAZE COLOR CANCEL %s -> %d %f ..........",bErazed ? "true" : "false",erazeColor,erazeWidth));
        if(bErazed) {
            penColor = erazeColor;
            lineWidth = erazeWidth;

            setColor(erazeColor);
            setPenWidth(lineWidth);

            bErazed = false;
            return true;
        }
		return false;
	}
 
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public Canvas getCanvasDrawable() {
		return mDrawable;
	}

    public Paint getErazePaint() {
		return erasePaint;
	}

    public Paint getPaint() {
        return mPaint;
    }

    /**
     * With a bitmap, the previous pass's bitmap is shown first, and then the bitmap is cleared and
     * redrawn, so this pass's strokes reach the screen on the next draw. Without one, the screen
     * canvas itself is stored as mDrawable so that mode-1 clears hit it.
     */
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(getBitmap() != null) {
		    canvas.drawBitmap(getBitmap(), 0, 0, null);
            canvas = getCanvasDrawable();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            mDrawable = canvas;
        }

        canvas.save();
		if(touchLayout == null) {
			return;
		}

        // A negative undone position means there is nothing to replay, and the transform is
        // skipped.
        int redrawAction = touchLayout.getUndonePosition();
        if(redrawAction < 0) {
            canvas.restore();
            return;
        }

        // The zoom is applied about the centre and then shifted back. For example, with scale 2
        // and a canvas and view height of 1000, ms_py = (2000-1000)/2 = 500, and translating by
        // 500/2 scaled units moves the top edge from -500 back to 0 before the layout's pan offset
        // is added.
        float currentScale = touchLayout.getSaveScale() * touchLayout.getCanvasScale();

        float ms_dx = touchLayout.getMatrixX();
        float ms_dy = touchLayout.getMatrixY();

        canvas.scale(currentScale,currentScale, canvas.getWidth() / 2.f, canvas.getHeight() / 2.f);
        float ms_py = (currentScale * canvas.getHeight() - getHeight()) / 2.f;
        float ms_px = (currentScale * canvas.getWidth() - getWidth()) / 2.f;
        canvas.translate((ms_px + ms_dx)/currentScale, (ms_py + ms_dy)/currentScale);

		ShapeDocument ashape = null;
        ShapeDocument eshape = null;
		Pair<Path, ShapeDocument> redrawPair = null;

        int position = touchLayout.getCurrentPosition();
        boolean bShow = touchLayout.getTouchDraw();
        boolean bRedraw = touchLayout.getRedrawShape() ;

	    // Shapes before index redrawAction are replayed if shouldDraw accepts the current
	    // position. At that index the loop stops, and if the shape is a mode-1 clear that should
	    // draw, it wipes the canvas and exits. If redrawAction is past the end, every shape is
	    // considered and eshape stays null.
	    int actionIndex = 0;
		for(Pair<Path,ShapeDocument> pair : touchLayout.paths) {
			ashape = pair.second;
			if(redrawAction == actionIndex) {
				eshape = ashape;
				if(eshape.header.mode == 1) {
					if(ashape.shouldDraw(position)) {
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						canvas.restore();
						return;
					}
				}
				
				// Without the touch cursor, an erase shape at the stop index is applied now;
				// otherwise it is left for the live-path branch below.
				if( !bShow) {
					if(ashape.header.originX == 0) {
						displayShape(ashape,pair.first,canvas);
					}
				}
				redrawPair = pair;
				break;
			}
		
			if(ashape.shouldDraw(position)) {
				displayShape(ashape,pair.first,canvas);
			}

			actionIndex++;
		}

        Path apath = touchLayout.getPath();

        if(apath != null) {
            Log.d("..............", String.format("OnDraw PATH ..... %s %s (%d %d)",bRedraw ? "true" : "false",bShow ? "true" : "false",redrawAction,actionIndex));

			// Outside redraw mode, or with no shape at the stop index, the live path uses the
			// current pen. A transparent pen erases, while any other color draws only when the
			// layout's current path shape has a nonzero originX.
			if(!bRedraw || eshape == null) {
            if (penColor == Color.TRANSPARENT) {
                    erasePaint.setStrokeWidth(touchLayout.getPenWidth(lineWidth));
                    canvas.drawPath(apath, erasePaint);
                    if (bShow) {
                        mPaint.setColor(Color.BLACK);
                        mPaint.setStrokeWidth(1.f);
                        canvas.drawCircle(touchLayout.getDrawCanvasX(), touchLayout.getDrawCanvasY(),
                                touchLayout.getPenWidth(lineWidth), mPaint);
                    }
                } else {
                    if (touchLayout.getPathDraw().second.header.originX != 0) {
                        mPaint.setStrokeWidth(touchLayout.getPenWidth());
                        mPaint.setColor(penColor);
                        mPaint.setAlpha((penColor & 0xff000000) >>> 24);
                        canvas.drawPath(apath, mPaint);
                        Log.d("..............", String.format("OnDraw..5..redrawAction Single..... %d -> %d %d",redrawAction,actionIndex,4));
                    }
                }
			} else {
				// In redraw mode, the shape at the stop index is re-rendered along the live path's
				// geometry, with its own header color and width.
				ashape = redrawPair.second;
				if(ashape != null) {
                    if (ashape.shouldDraw(position)) {
                        displayShape(ashape, apath, canvas, bShow);
                    }
                }

            }

			// The live path is handed back to the layout once drawn, so that it is not stroked
			// again on the next pass.
			touchLayout.resetPath();
		}
        canvas.restore();   // Restore 는 Translate 전으로 복구한다.
	}

    /**
     * Clears the references only when the bitmap was still live, so an already-recycled bitmap
     * stays referenced.
     */
    public  void removeCanvas() {
        if(mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();

            mBitmap = null;
            mDrawable = null;

            Log.d(".........", String.format("3BITMAP RECYCLED %d %d",1,1));
        }
    }

    /**
     * Always drops and rebuilds the bitmap, forcing bitmapRecycle true so that setCanvas cannot
     * refuse, then restores the caller's flag.
     */
    public void resetCanvas(int wid, int hgt) {
        if(mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        mBitmap = null;
        mDrawable = null;

        Log.d(".........", String.format("4BITMAP RECYCLED %d %d",wid,hgt));

        boolean bRecycle = bitmapRecycle;
        bitmapRecycle = true;

        setCanvas(wid,hgt);

        bitmapRecycle = bRecycle;
    }

    public void setBitmapRecycle(boolean recycle) {
        bitmapRecycle  = recycle;
    }

    /**
     * Returns false only when creation is disabled. An existing bitmap is kept at its current size
     * and still returns true.
     */
    protected boolean setCanvas(int wid, int hgt) {
	    if(bitmapRecycle == false) return false;

	    if(mBitmap == null) {
            Log.d(".........", String.format("BITMAP SIZE %d %d", wid, hgt));
            mBitmap = Bitmap.createBitmap(wid, hgt, Bitmap.Config.ARGB_8888);
        	mBitmap.eraseColor(Color.TRANSPARENT);
            mDrawable = new Canvas(mBitmap);
		}
	    return true;
	}

	/**
	 * The paint takes its alpha from the color's top byte, using the same unsigned shift as
	 * displayShape.
	 */
	public void setColor(int color) {
        if (penColor != color) {
            penColor = color;
            Log.d("............", String.format("PEN COLOR COLOR %s -> %d %f ..........", bErazed ? "true" : "false", erazeColor, erazeWidth));
        }

        mPaint.setColor(color);
        mPaint.setAlpha((color & 0xff000000) >>> 24);
    }

    /**
     * Saves the pen color and width, then switches the pen to transparent, which onDraw reads as
     * eraser mode. A second call while the eraser is active changes nothing and returns false.
     */
    public boolean setErazeWidth(float width) {
        Log.d("...............",String.format("ERAZE COLOR: %d %s",erazeColor, bErazed ? "true" : "false"));

        if(!bErazed) {
            erazeColor = penColor;
            erazeWidth = lineWidth;
            bErazed = true;

            setColor(Color.TRANSPARENT);

            setPenWidth(width);

	        erasePaint.setStrokeWidth(touchLayout.getPenWidth(width));

            return true;
        }
	    return false;
    }

	/**
	 * lineWidth keeps the raw width, while the paint receives the layout's scaled value for it.
	 */
	public	void setPenWidth(float width) {
        if(lineWidth != width) {
            lineWidth = width;
        }

        Log.d("...............", String.format("DrawingCanvas setPenWidth: %f", width));
		
        mPaint.setStrokeWidth(touchLayout.getPenWidth(width));
	}

    /**
     * Rebuilds only when a bitmap exists and its dimensions differ. With no bitmap it returns
     * false and creates nothing.
     */
    public  boolean setSizeChanged(int wid, int hgt) {
        if(mBitmap != null) {
            if(mBitmap.getWidth() != wid || mBitmap.getHeight() != hgt) {
                removeCanvas();

                Log.d("..........", String.format("DISPLAY SIZE CHANGED: %d %d %d %d",wid,hgt,getWidth(),getHeight()));
                setCanvas(wid, hgt);
                return true;
            }
            return false;
        }
        return false;
    }

	public void setTouchLayout(DrawingCanvasLayout layout) {
		this.touchLayout = layout;
	}
}
