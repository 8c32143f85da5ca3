/*
 * Keeps a list of polygons, each a group of control points, draws them as one even-odd filled path
 * with an optional outline, and turns them into an SVG string or a run of JSON-like objects.
 * Groups join through addPolygon, which hands each one the shared handler; a message on that
 * handler recomputes every group's centroid and schedules a redraw. The bounding box from getRect
 * is used by both exporters, which shift points so its top-left corner becomes the origin, and by
 * setWidth and setHeight, which rescale points about its middle. Style flags, colours and stroke
 * width are plain fields, read by onDraw and the exporters and copied in and out through
 * ShapeOptions.
 */
package net.velrirel.framework.Shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PolygonView2 extends FrameLayout
{
	/**
	 * Gates the whole outline pass in onDraw; setBorder and setStroke both write it.
	 */
	private	boolean			bBorder			= true;
	ArrayList<ControlPointGroup>
							polygonsArray	= new ArrayList<ControlPointGroup>();
	Paint					paint;

	private	boolean			bStroke = true;
	private	boolean			bFill = true;
	private	boolean			bClose = true;

	private	int				strokeColor = 0xFF000000;
	private	int				fillColor = 0xFFFF0000;
	private	int				strokeWidth = 5;
	private	int				lineCount = 5;

  private float     _rotate = 0;
	public PolygonView2(Context context)
	{
		super(context);
		
		paint = new Paint();
	}
	
  /**
   * Returns the axis-aligned box around every control point centre across all groups; with no
   * points the loop never runs and the box is all zeros.
   */
  private RectF getRect()
  {
    float left = 0, right = 0, top = 0, bottom = 0;
    boolean first = true;
    
    for (ControlPointGroup controlPointGroup : polygonsArray)
    {
      for (ControlPointView controlPointView : controlPointGroup.controlPointViewsArray)
      {
        // The first point sets every side. Example: points (10,20) and (30,5) give left 10, top
        // 5, right 30, bottom 20.
        if (first || left > controlPointView.center.x)
          left = controlPointView.center.x;
        if (first || top > controlPointView.center.y)
          top = controlPointView.center.y;
        if (first || right < controlPointView.center.x)
          right = controlPointView.center.x;
        if (first || bottom < controlPointView.center.y)
          bottom = controlPointView.center.y;
        first = false;
      }
    }
    
    return new RectF(left, top, right, bottom);
  }
  
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the view. Each message recomputes centroids first and then requests a redraw.
	 */
	Handler callback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			PolygonView2.this.updatePolygons();
			invalidate();
		}
	};

	/**
	 * lineCount is overwritten with this group's point count, so after several adds it holds only
	 * the last group's count.
	 */
	void addPolygon(ControlPointGroup polygon)
	{
		polygonsArray.add(polygon);
		polygon.addToView(this, callback);
		
		this.lineCount	= polygon.controlPointViewsArray.size();
	}
	
	/**
	 * Only the list changes; nothing here detaches the groups or requests a redraw.
	 */
	void clear()
	{
		polygonsArray.clear();
	}
	
	public String getDescription(PointF center)
	{
    Log.d(".........", String.format("getDescription : %f %f", center.x, center.y));
		// The layer index is fixed at 1, and the given centre goes into each polygon's cx and cy
		// unchanged.
		return getSaveImage(1, center.x, center.y);
	}
	
  public String getJsonDescription(PointF center)
  {
    Log.d(".........", String.format("getDescription : %f %f", center.x, center.y));
    return getScryptJson(1, center.x, center.y);
  }

  /**
   * The viewBox, width and height are the bounding box size truncated to int, so a 40.7 by 15.2
   * box gives 40 and 15.
   */
  public String getSaveImage(int index, float cx, float cy)
	{
    Log.d(".........", String.format("getSaveImage : %d", 0));
    
    RectF rect = this.getRect();
		StringBuilder sb = new StringBuilder(1024);
    int w = (int) rect.width();
    int h = (int) rect.height();
		
		sb.append("<?xml version=\"1.0\"?>");
    sb.append(String.format("<svg viewBox=\"0 0 %d %d\" preserveAspectRatio=\"xMidYMid meet\" width=\"%d\" height=\"%d\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:svg=\"http://www.w3.org/2000/svg\">", w, h, w, h));
		sb.append("<g class=\"layer\">");
		sb.append(String.format("<title>Layer %d</title>", index));
		
    Log.d(".........", String.format("getSaveImage : %d", 1));
    
		for (ControlPointGroup controlPointGroup : polygonsArray)
		{
			// The centre is written as given, not shifted by the box; edge is always 0, and every
			// polygon gets the same id. The fill keeps only its low 24 bits, dropping alpha, so
			// 0xFFFF0000 becomes #FF0000.
			sb.append(String.format(Locale.US, "<polygon cx=\"%f\" cy=\"%f\" edge=\"%f\" fill=\"%s\" id=\"svg_1\" orient=\"x\" points=\"",
                              cx, 
                              cy, 
                              0f,
                              String.format("#%06X", 0xFFFFFF & fillColor)));
			int i = 0;	
			for (ControlPointView controlPointView : controlPointGroup.controlPointViewsArray)
			{
	  			// Points are shifted by the box's left and top and printed with six decimals in US
	  			// locale; with left 10 and top 5, a centre at (30,20) becomes 20.000000,15.000000.
	  			// Only the first point has no leading space.
	  			sb.append(i == 0 
                    ? String.format(Locale.US, "%f,%f", controlPointView.center.x - rect.left, controlPointView.center.y - rect.top)
                    : String.format(Locale.US, " %f,%f", controlPointView.center.x - rect.left, controlPointView.center.y - rect.top));
	  			i ++;
			}
      Log.d(".........", String.format("getSaveImage : %d", 2));
			// sides is the group's point count, and the stroke colour and width are each written
			// under two attribute names.
			sb.append(String.format("\" shape=\"regularPoly\" sides=\"%d\" stroke=\"%s\" stroke-width=\"%d\" strokeWidth=\"%d\" strokecolor=\"%s\"/>", 
                              controlPointGroup.controlPointViewsArray.size(),
                              String.format("#%06X", 0xFFFFFF & strokeColor),
                              strokeWidth, 
                              strokeWidth,
                              String.format("#%06X", 0xFFFFFF & strokeColor)));
		}
    Log.d(".........", String.format("getSaveImage : %d", 3));
		
		sb.append("</g>");
		sb.append("</svg>");
		return sb.toString();
	}
  
  /**
   * Writes one brace-delimited object per group, appended directly after one another with no
   * separator or enclosing array. The rotate value is always 0, and points use the same
   * box-relative shift as the SVG export.
   */
  public String getScryptJson(int index, float cx, float cy)
  {
    RectF rect = this.getRect();
    StringBuilder sb = new StringBuilder(1024);
    
    for (ControlPointGroup controlPointGroup : polygonsArray)
    {
      sb.append(String.format(Locale.US, "{ \"name\":\"polygon\", \"center\":\"%f,%f\", \"rotate\":%f, \"fill\":\"%s\", \"points\":\"",
                              cx, 
                              cy, 
                              0f,
                              String.format("#%06X", 0xFFFFFF & fillColor)));
      int i = 0;  
      for (ControlPointView controlPointView : controlPointGroup.controlPointViewsArray)
      {
          sb.append(i == 0 
                    ? String.format(Locale.US, "%f,%f", controlPointView.center.x - rect.left, controlPointView.center.y - rect.top)
                    : String.format(Locale.US, " %f,%f", controlPointView.center.x - rect.left, controlPointView.center.y - rect.top));
          i ++;
      }
      Log.d(".........", String.format("getSaveImage : %d", 2));
      sb.append(String.format("\", \"shape\":\"regularPoly\", \"sides\":%d, \"stroke\":\"%s\", \"stroke-width\":%d, \"strokeWidth\":%d, \"strokecolor\":\"%s\"", 
                              controlPointGroup.controlPointViewsArray.size(),
                              String.format("#%06X", 0xFFFFFF & strokeColor),
                              strokeWidth, 
                              strokeWidth,
                              String.format("#%06X", 0xFFFFFF & strokeColor)));
      // Each group's object carries the size of the whole box and closes itself. With no
      // polygons the description is empty.
      sb.append(String.format(", \"width\":%d, \"height\":%d }", (int)rect.width(), (int)rect.height()));
    }
    
    Log.d(".........", String.format("getSaveImage : %d", 3));
    
    return sb.toString();
  }
  
	/**
	 * Packs the six style fields into a new ShapeOptions; setShapeFigure reads the same six back.
	 */
	public ShapeOptions getShapeFigure()
	{
	  ShapeOptions shape = new ShapeOptions();
	  
	  shape.strokeUsed = this.bStroke;
	  shape.fillUsed = this.bFill;
	  shape.closePathUsed = this.bClose;
	  shape.strokeColor = this.strokeColor;
	  shape.fillColor = this.fillColor;
	  shape.strokeWidth = this.strokeWidth;
	  
	  return shape;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Path path = new Path();
		// With even-odd filling, areas covered by an even number of group outlines are left
		// unfilled.
		path.setFillType(Path.FillType.EVEN_ODD);

		paint.setStyle(Paint.Style.FILL);
		// A disabled fill still draws the path, just in a transparent colour.
		paint.setColor(bFill ? this.fillColor : Color.TRANSPARENT);

		// i is reset per group, so each group's first point starts its own outline with moveTo.
		int i = 0;
		for (ControlPointGroup controlPointGroup : polygonsArray)
		{
			i = 0;
			for (ControlPointView controlPoint : controlPointGroup.controlPointViewsArray)
			{
				PointF point = controlPoint.center;

  			float x = point.x;
  			float y = point.y;

				if (i == 0)
				{
					path.moveTo(x, y);
				}
				else
				{
					path.lineTo(x, y);
				}
				i ++;
			}
		}

		// Each group's subpath is filled as though closed, even without an explicit closing
		// segment.
		canvas.drawPath(path, paint);
		
		if (bBorder)
		{
  		paint.setColor(bStroke ? this.strokeColor : Color.TRANSPARENT);
  		paint.setStyle(Paint.Style.STROKE);
  		paint.setStrokeWidth(this.strokeWidth);

  		// The outline points are appended to the same path that was just filled. Each group gets
  		// an extra segment back to its first point, so its stroke closes the shape.
  		for (ControlPointGroup controlPointGroup : polygonsArray)
  		{
  			i	= 0;
  			for (ControlPointView controlPoint : controlPointGroup.controlPointViewsArray)
  			{
  				PointF point = controlPoint.center;
  
  	  			float x = point.x;
  	  			float y = point.y;
  
  				if (i == 0)
  				{
  					path.moveTo(x, y);
  				}
  				else
  				{
  					path.lineTo(x, y);
  				}
  				i ++;
  			}
  			// Guards get(0) against a group without points.
  			if (controlPointGroup.controlPointViewsArray.size() > 0)
  			{
  			  PointF point = controlPointGroup.controlPointViewsArray.get(0).center;
  			  path.lineTo(point.x, point.y);
  			}
  		}
  		
  		canvas.drawPath(path, paint);
		}

		path.close();
	}

	/**
	 * Removes by equality from the list only; no redraw is requested here.
	 */
	void removePolygon(ControlPointGroup polygon)
	{
		polygonsArray.remove(polygon);
	}

  public void setBorder(boolean square)
  {
    bBorder = square;
  }

	public void setClosePath(boolean close)
	{
		bClose = close;
	}

  public void setEndRadio(float ratio)
  {
  }

	public void setFill(boolean fill)
	{
		bFill	= fill;
	}

	public void setFillColor(int color)
	{
		fillColor	= color;
	}

  /**
   * Rescales every y about the box's vertical middle so the box height becomes value, leaving x as
   * it is. Example: top 0, bottom 100 and value 50 give scale 2 and middle 50, so y 0 moves to 25
   * and y 100 moves to 75.
   */
  public void setHeight(float value)
  {
    RectF rect = this.getRect();
    // A current height of 0 leaves the points as they are.
    if (rect.height() == 0) return;
    // A value of 0 makes scale infinite, which collapses every y onto the middle line. A negative
    // value mirrors the points about that line.
    float scale = rect.height() / value;
    
    float middleY = rect.top + rect.height() / 2;
    
    for (ControlPointGroup controlPointGroup : polygonsArray)
    {
      for (ControlPointView controlPointView : controlPointGroup.controlPointViewsArray)
      {
        float y = (controlPointView.center.y - middleY) / scale;
        controlPointView.center = new PointF(controlPointView.center.x, middleY + y);
        
        controlPointView.setCenter(controlPointView.center);
      }
    }
    
    // Centroids are recomputed after the points move; no redraw is requested here.
    updatePolygons();
  }
  
  /**
   * Rotates the whole view through View.setRotation, in degrees about its pivot. The exported
   * descriptions still write a rotation of 0.
   */
  public void setRotate(float value)
  {
    _rotate = value;
    this.setRotation(value);
  }

  /**
   * Copies the six style fields without requesting a redraw.
   */
  public void setShapeFigure(ShapeOptions shape)
  {
    this.bStroke = shape.strokeUsed;
    this.bFill = shape.fillUsed;
    this.bClose = shape.closePathUsed;
    this.strokeColor = shape.strokeColor;
    this.fillColor = shape.fillColor;
    this.strokeWidth = shape.strokeWidth;
  }

	public void setStartRadio(float ratio)
	{
	}

	/**
	 * Writes bBorder, as setBorder does; bStroke changes only through setShapeFigure.
	 */
	public void setStroke(boolean square)
	{
	  bBorder = square;
	}

	public void setStrokeColor(int color)
	{
		this.strokeColor = color;
	}

	public void setStrokeWidth(int width)
	{
		this.strokeWidth	= width;
	}
	
  /**
   * Works as setHeight does, along x. Example: left 10, right 50 and value 20 give scale 2 and
   * middle 30, so x 10 moves to 20 and x 50 moves to 40.
   */
  public void setWidth(float value)
  {
    RectF rect = this.getRect();
    if (rect.width() == 0) return;
    float scale = rect.width() / value;
    
    float middleX = rect.left + rect.width() / 2;
    
    for (ControlPointGroup controlPointGroup : polygonsArray)
    {
      for (ControlPointView controlPointView : controlPointGroup.controlPointViewsArray)
      {
        float x = (controlPointView.center.x - middleX) / scale;
        controlPointView.center = new PointF(middleX + x, controlPointView.center.y);
        
        controlPointView.setCenter(controlPointView.center);
      }
    }
    
    updatePolygons();
  }

	/**
	 * Asks each group to recompute its centroid; called from the handler and after resizing.
	 */
	void updatePolygons()
	{
		for (ControlPointGroup polygon : polygonsArray)
		{
			polygon.updateCentroid();
		}
	}
}
