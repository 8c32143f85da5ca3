/*
 * A FrameLayout that draws one straight segment from startPoint to endPoint and can describe it as
 * an SVG document or a JSON string. The geometry comes from setLine or from setWidth, which lays a
 * horizontal segment through centerPoint. Style flags and colors are set one at a time or copied
 * in and out as a ShapeOptions. Both exports shift the line to start at x 0 and place it
 * mid-height in a box strokeWidth+30 high, so the end points' y values never reach the output.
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

import java.util.Locale;

public class LineShapeView extends FrameLayout {

	void updateLine()
	{
		
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view. Message
	 * fields are not read, so any message simply triggers invalidate.
	 */
	Handler callback = new Handler(){
		@Override
		public void handleMessage(Message msg) {
	
			updateLine();
			
			invalidate();
			
			Log.d("......", String.format("LINE UPDATE : (%d)", strokeWidth ));
			
		}
	};
	
	private boolean bBorder = true;
 
	Paint paint = new Paint();

	
	PointF startPoint = new PointF();
	PointF endPoint = new PointF();
	PointF centerPoint = new PointF();

	private boolean bStroke = true;
	private boolean bFill = true;
	private boolean bClose = true;

	private int strokeColor = 0xff000000;
	private int fillColor = 0xffff0000;
	private int strokeWidth = 5;
	private int lineCount = 5;

	private float _rotate = 0;
	
	public LineShapeView(Context context) {
		super(context);
		
		// Before layout getWidth and getHeight return 0, so centerPoint starts at (0,0) unless
		// setCenter replaces it.
		centerPoint = new PointF( this.getWidth() / 2, this.getHeight() / 2);
	}

	private RectF getRect() 
	{
		// Only the x range of the line is used; the height is strokeWidth plus 30, so a width of 5
		// gives 35.
		return new RectF( startPoint.x, 0, endPoint.x, strokeWidth + 30);
	}
	
	public String getDescription()
	{		
		return getSaveImage(1);
	}
   
	public String getJsonDescription()
	{
		return getScryptJson(1);
	}
	
	public String getSaveImage(int layerNum)
	{
		Log.d(".........", String.format("getSaveImage : %d", 0));
		
		RectF rect = getRect();
		
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<?xml version=\"1.0\"?>");
	   
		int width = (int) rect.width();
		int height = (int) rect.height();
		
		// margin...
		float margin = strokeWidth;		
		
		// Start x 10, end x 110 and strokeWidth 5 give width 100, height 35 and fixScaleY (5+35)/2
		// = 20, so the line runs from (0,20) to (100,20).
		float fixScaleY = (margin+height) / 2.f;

		sb.append(String.format("<svg viewBox=\"0 0 %d %d\" preserveAspectRatio=\"xMidYMid meet\"" +
									" width=\"%d\" height=\"%d\"" +
									" xmlns=\"http://www.w3.org/2000/svg\" xmlns:svg=\"http://www.w3.org/2000/svg\">"
									, width, height
									, width, height));
	   
		sb.append("<g class=\"layer\">");
		sb.append(String.format("<title>Layer %d</title>", layerNum));
		
		Log.d(".........", String.format("getSaveImage : %d", 1));
	   
		// Locale.US keeps a decimal point in the %f values. The color keeps only its low 24 bits,
		// so 0xff000000 is written as #000000 and alpha is dropped.
		sb.append(String.format(Locale.US, "<line fill=\"%s\" id=\"svg_1\" stroke=\"%s\" stroke-width=\"%d\" x1=\"%f\" x2=\"%f\" y1=\"%f\" y2=\"%f\"/>"
				, "none", String.format("#%06X", (0xFFFFFF & strokeColor)), strokeWidth
				, 0.0f, (endPoint.x - startPoint.x), fixScaleY, fixScaleY));
	   
		sb.append("</g>");
		sb.append("</svg>");
		
		return sb.toString();
	}
   
	public String getScryptJson(int layerNum)
	{
		StringBuilder sb = new StringBuilder(1024);
		
		RectF rect = getRect();
		
		int width = (int) rect.width();
		int height = (int) rect.height();
		
		// margin...
		float margin = strokeWidth;
		
		// With the same numbers the record reads "0.000000,20.000000 100.000000,20.000000",
		// followed by width 100 and height 35.
		float fixScaleY = (margin+height) / 2.f;

	   // Same geometry as the SVG, written as the two ends x1,y1 x2,y2.
	   sb.append(String.format(Locale.US, "{ \"name\":\"line\", \"line\":\"%f,%f %f,%f\", \"fill\":\"%s\", \"stroke\":\"%s\", \"stroke-width\":%d"
				, 0.0f, fixScaleY, (endPoint.x - startPoint.x), fixScaleY
				, "none", String.format("#%06X", (0xFFFFFF & strokeColor)), strokeWidth));
	   
	   sb.append(String.format(", \"width\":%d, \"height\":%d }"
				, width, height ));
	   
		
		return sb.toString();
	}
   
	/**
	 * Only the six style values are copied; geometry, rotation and lineCount stay out, and
	 * setShapeFigure reads back the same six.
	 */
	public ShapeOptions getShapeFigure() 
	{
		ShapeOptions so = new ShapeOptions();
		
		so.strokeUsed = this.bStroke;
		so.fillUsed = this.bFill;
		so.closePathUsed = this.bClose;
	
		so.strokeColor = this.strokeColor;
		so.fillColor = this.fillColor;
		so.strokeWidth = this.strokeWidth;

		return so;
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		
		paint.setColor(fillColor);
		// This second setColor sets the paint color: strokeColor when bStroke is on, otherwise
		// Color.alpha(0), which is 0 and draws nothing visible.
		paint.setColor( (bStroke == true) ? strokeColor : (Color.alpha(0)));
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);

		path.moveTo( startPoint.x, startPoint.y);
		path.lineTo( endPoint.x, endPoint.y);
		
		canvas.drawPath(path, paint);
		
		Log.d( "......", String.format("LINE PATH : (%d) %f %f %f %f"
									, strokeWidth
									, startPoint.x, startPoint.y
									, endPoint.x, endPoint.y));
		
		path.close();
	}

	public void setBorder(boolean b)
	{
		bBorder = b;
	}
	
	public void setCenter(PointF point)
	{
		centerPoint = point;
	}

	public void setClosePath(boolean boo)
	{
		bClose = boo;
	}
	
	public void setFill(boolean b)
	{
		bFill = b;
	}
	
	public void setFillColor(int color)
	{
		fillColor = color;
	}

	public void setHeight(float h)
	{
	}

	/**
	 * The given objects are kept, not copied, so a later setWidth writes into the caller's points.
	 */
	public void setLine(PointF start, PointF end) 
	{
		startPoint = start;
		endPoint = end;
	}   

	public void setRotate(float d) 
	{
		_rotate = d;
		// setRotation turns the whole view about its pivot, which is the view's center by default.
		this.setRotation(d);
	}
	
	public void setShapeFigure( ShapeOptions so)
	{
		this.bStroke = so.strokeUsed;
		this.bFill = so.fillUsed;
		this.bClose = so.closePathUsed;
	
		this.strokeColor = so.strokeColor;
		this.fillColor = so.fillColor;
		this.strokeWidth = so.strokeWidth;
	}

	public void setStroke(boolean b)
	{
		bStroke = b;
	}
	
	public void setStrokeColor(int nColor)
	{
		strokeColor = nColor;
	}
	
	public void setStrokeWidth(int nWidth)
	{
		strokeWidth = nWidth;
	}
	
	public void setWidth(float w) 
	{
		// Builds a horizontal segment of length 2w through centerPoint: center (100,50) and w 40
		// give (60,50) to (140,50).
		float left = centerPoint.x - w;
		float top = centerPoint.y;
		
		startPoint.x = left;
		startPoint.y = top;
			
		float right = centerPoint.x + w;
		float bottom = centerPoint.y;
		
		endPoint.x = right;
		endPoint.y = bottom;

		updateLine();
		
	}



}
