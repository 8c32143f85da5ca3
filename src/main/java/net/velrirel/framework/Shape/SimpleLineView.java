/*
 * A ShapeContainer that draws one straight segment between startPoint and endPoint, set with
 * setLine, and exports it as an SVG document or a JSON line record. Both exports lay the segment
 * horizontally from x 0 to its x length, halfway down a box strokeWidth+30 high plus a margin, so
 * the end points' y values do not appear in the output. Rotation turns the whole view rather than
 * the path.
 */
package net.velrirel.framework.Shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.Locale;

public class SimpleLineView extends ShapeContainer {
	private boolean bBorder = true;
 
	Paint paint = new Paint();

	private PointF _center;
	PointF startPoint = new PointF();
	PointF endPoint = new PointF();
	PointF centerPoint = new PointF();

	private boolean bStroke = true;
	private boolean bFill = true;

	private int strokeColor = 0xff000000;
	private int fillColor = 0xffff0000;
	private int strokeWidth = 5;

	private double _rotate = 0;
	
	public SimpleLineView(Context context) {
		super(context);
		
		// getWidth and getHeight return 0 before layout, so centerPoint starts at (0,0).
		centerPoint = new PointF( this.getWidth() / 2, this.getHeight() / 2);
	}

	private RectF getRect() 
	{
		
		// The width is end x minus start x and goes negative when the end lies left of the start.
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
		
		// strokeWidth 5, start x 0 and end x 80 give width 80, height 35 and y (5+35)/2 = 20 for
		// both ends.
		float fixScaleY = (margin+height) / 2.f;

		sb.append(String.format("<svg viewBox=\"0 0 %d %d\" preserveAspectRatio=\"xMidYMid meet\"" +
									" width=\"%d\" height=\"%d\"" +
									" xmlns=\"http://www.w3.org/2000/svg\" xmlns:svg=\"http://www.w3.org/2000/svg\">"
									, width, height
									, width, height));
	   
		sb.append("<g class=\"layer\">");
		sb.append(String.format("<title>Layer %d</title>", layerNum));
		
		Log.d(".........", String.format("getSaveImage : %d", 1));
	   
		// The %f values keep a decimal point under Locale.US, and the color is written from its
		// low 24 bits only, so alpha is lost.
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
		
		float fixScaleY = (margin+height) / 2.f;

	   // The ends are written as x1,y1 x2,y2 with the same y twice, and the closing part adds the
	   // box width and height.
	   sb.append(String.format(Locale.US, "{ \"name\":\"line\", \"line\":\"%f,%f %f,%f\", \"fill\":\"%s\", \"stroke\":\"%s\", \"stroke-width\":%d"
				, 0.0f, fixScaleY, (endPoint.x - startPoint.x), fixScaleY
				, "none", String.format("#%06X", (0xFFFFFF & strokeColor)), strokeWidth));
	   
	   sb.append(String.format(", \"width\":%d, \"height\":%d }"
				, width, height ));
	   
		
		return sb.toString();
	}

	
	

	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		
		paint.setColor(fillColor);
		// The paint color ends up as strokeColor when bStroke is on, otherwise Color.alpha(0),
		// which is 0 and invisible.
		paint.setColor( (bStroke == true) ? strokeColor : (Color.alpha(0)));
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);

		path.moveTo( startPoint.x, startPoint.y);
		path.lineTo( endPoint.x, endPoint.y);
		
		canvas.drawPath(path, paint);

	}

	public void setBorder(boolean b)
	{
		bBorder = b;
	}
	
	public void setFill(boolean b)
	{
		bFill = b;
	}
	
	public void setFillColor(int color)
	{
		fillColor = color;
	}

	public void setLine(PointF start, PointF end) 
	{
		// References are kept, so later changes to the caller's points move the drawn line.
		startPoint = start;
		endPoint = end;
	}   

	public void setRotate(float d) 
	{
		_rotate = d;
		// _rotate keeps the angle as a double, and the view turns about its pivot.
		this.setRotation((float) d);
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
	
	
}
