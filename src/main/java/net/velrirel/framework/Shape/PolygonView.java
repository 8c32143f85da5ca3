package net.velrirel.framework.Shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Polygon filled from pointArray, then stroked over the fill when border is on.
 */
public class PolygonView extends ShapeContainer {
	private boolean bBorder = true;
 
	Paint paint = new Paint();

	ArrayList<PointF> pointArray = new ArrayList<PointF>();
	private boolean bStroke = true;
	private boolean bFill = true;
	private boolean bClose = true;

	private int strokeColor = 0xff000000;
	private int fillColor = 0xffff0000;
	private int strokeWidth = 5;
	private int lineCount = 5;

	private RectF shapeRect;

	private float _rotate = 0;
	
	public PolygonView(Context context) {
		super(context);
	}

	private RectF getRect() {

		float left, top, right, bottom;
		// The first point sets every side; an empty list gives the rect (0,0,0,0).
		left = top = right = bottom = 0;
		boolean first = true;
		
		for(PointF point : this.pointArray)
		{
			if ( first ||	left > point.x) left = point.x;
			if ( first ||	top > point.y) top = point.y;
			if ( first || right < point.x) right = point.x;
			if ( first || bottom < point.y) bottom = point.y;
			first = false;
		}
		
		return new RectF(left, top, right, bottom);
	}


	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		int pointIndex = 0;
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bFill ? fillColor : (Color.alpha(0)));

		pointIndex = 0;
		for (PointF point : this.pointArray) {
			float x = 0;
			float y = 0;
			x = point.x;
			y = point.y;

			// The first point starts the contour and the rest add segments; a fill closes the
			// shape on its own.
			if (pointIndex == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
			pointIndex++;
		}
		if (bClose)
			path.close();
		
		canvas.drawPath(path, paint);
		
		if (bBorder)
		{
			paint.setColor( (bStroke == true) ? strokeColor : (Color.alpha(0)));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			pointIndex = 0;
			// The same points are added again to the same path as a second contour, so the stroke
			// traces the filled outline.
			for (PointF point : this.pointArray) {
				float x = 0;
				float y = 0;
				x = point.x;
				y = point.y;

				if (pointIndex == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
				pointIndex++;
			}
			if (bClose)
				path.close();
			
			canvas.drawPath(path, paint);			
		}

		path.close();
	}

	public void setBorder(boolean b) {
		bBorder = b;
	}

	public void setClosePath(boolean boo)
	{
		bClose = boo;
	}
	
	public void setFill(boolean b) {
		bFill = b;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public void setHeight(float h) {
		
		RectF rect = getRect();
		
		// scaleH is the current height over the target: height 100 and h 50 give 2, so a point 40
		// above the middle moves to 20 above. A current height of 0 leaves the points as they are.
		if (rect.height() == 0) return;
		float scaleH = rect.height() / h;
		
		float y = rect.top + (rect.height() / 2);
		
		// scale each point's y around the vertical center of the shape
		for(PointF point : pointArray)
		{
			float cY = ((point.y - y)/scaleH) + y;
			
			PointF cP = new PointF(point.x, cY);
			
			point.x = cP.x;
			point.y = cP.y;
		}
	}

	public void setPoints(ArrayList<PointF> ptArray) {
		// Keeps the caller's list, and setWidth and setHeight change those points in place.
		pointArray = ptArray;

		lineCount = pointArray.size();

		// Every call also clears the background, so only the polygon is drawn.
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public void setRotate(float d) 
	{
		_rotate = d;
		this.setRotation(d);
	}

	public void setStroke(boolean b) {
		bBorder = b;
	}

	public void setStrokeColor(int nColor) {
		strokeColor = nColor;
	}

	public void setStrokeWidth(int nWidth) {
		strokeWidth = nWidth;
	}

	public void setWidth(float w) {
		
		RectF rect = getRect();
		
		// A current width of 0 leaves the points as they are.
		if (rect.width() == 0) return;
		float scaleW = rect.width() / w;
		
		float x = rect.left + (rect.width() / 2);
		
		// scale each point's x around the horizontal center of the shape
		for(PointF point : pointArray)
		{
			// Width 100 and w 200 give scaleW 0.5, so a point 30 right of the middle moves to 60
			// right.
			float cX =  x + (point.x - x)/scaleW;
			
			PointF cP = new PointF(cX, point.y);
			
			point.x = cP.x;
			point.y = cP.y;
		}
	}

}
