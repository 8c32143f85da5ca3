/*
 * Keeps an ordered list of control point views that stand for the vertices of a closed polygon,
 * plus one extra handle placed at that polygon's centroid. Points are appended first. addToView
 * then attaches every point and the handle to a layout, gives them one Handler and places the
 * handle. updateCentroid can be called again to move the handle after points change. List order is
 * vertex order for both the centroid and the point-in-polygon test, which read coordinates through
 * the index getters.
 */
package net.velrirel.framework.Shape;

import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ControlPointGroup {

    public ArrayList<ControlPointView> controlPointViewsArray = new ArrayList<ControlPointView>();
    public DragHandleView centerPointView;
    private FrameLayout parentLayout;

	public ControlPointGroup(FrameLayout parent)
	{
		super();

		centerPointView = new DragHandleView(parent.getContext());
		
		parentLayout = parent;
	}

	/**
	 * Reads the point's live center, so any drag already applied is included; an index outside the
	 * list throws.
	 */
	float GetAtIndexX(int index)
	{
		return controlPointViewsArray.get(index).center.x;	
	}
	float GetAtIndexY(int index)
	{
		return controlPointViewsArray.get(index).center.y;	
	}
	
	void addControlPoint(ControlPointView view)
	{
		controlPointViewsArray.add(view);
	}

	public void addToView(FrameLayout frameLayout, Handler callback) 
	{
		for(ControlPointView controlPoint : controlPointViewsArray)
		{
			controlPoint.setCallback(callback);
			frameLayout.addView(controlPoint);
			// The view gets its own center object back, so later drags move that same PointF in
			// place.
			controlPoint.setCenter(controlPoint.center);
			
			Log.d( ".........", String.format("findCentroidForNumberOfPoints : %d -> %f %f"
					, controlPointViewsArray.size(), controlPoint.center.x, controlPoint.center.y ));
		}
		
		// The centroid is computed only once every point is in the list, and the handle is added
		// last so it is drawn above the points.
		this.updateCentroid();
		
		centerPointView.setCallback(callback);
		frameLayout.addView(centerPointView);
		
	}

	public void clear() 
	{
		// Only the list is emptied; views already added to a layout stay attached.
		controlPointViewsArray.clear();
	}
	
    //!count: number of points...
    // Polygon centroid computed from the signed area of the control points.
    PointF findCentroidForNumberOfPoints(int pointCount)
    {
        float signedArea = 0;
        float x0 = 0; // Current vertex X 
        float y0 = 0; // Current vertex Y 
        float x1 = 0; // Next vertex X 
        float y1 = 0; // Next vertex Y 
        float a = 0;  // Partial signed area

        // j runs one ahead of i and wraps to 0 on the last step, which closes the polygon. A list
        // of one point fails on the read at index 1, and an empty list skips both loops and ends
        // in 0/0, NaN.
        int i=0, j=1;
        for (i=0; i<pointCount; i++)
        {
            x0 = GetAtIndexX(i); 	x1 = GetAtIndexX(j);
            y0 = GetAtIndexY(i); 	y1 = GetAtIndexY(j);
            
            a = x0*y1 - x1*y0;
            signedArea += a;
            j = (j+1) % pointCount;
        }
        // Triangle (0,0),(4,0),(0,3): the cross terms are 0, 12 and 0, so signedArea is 6.
        // Clockwise order makes it negative, and the later division cancels the sign.
        signedArea *= 0.5;

        float centerX = 0, centerY = 0;
        i=0; j=1;
        for (i=0; i<pointCount; i++)
        {
            x0 = GetAtIndexX(i); 	x1 = GetAtIndexX(j);
            y0 = GetAtIndexY(i); 	y1 = GetAtIndexY(j);
            
            a = x0*y1 - x1*y0;
            centerX += (x0 + x1)*a;
            centerY += (y0 + y1)*a;
            j = (j+1) % pointCount;
        }

        // For the triangle only the middle edge counts: centerX = 4*12/36 = 1.33 and centerY =
        // 3*12/36 = 1. Collinear points give signedArea 0 and an infinite or NaN result.
        centerX /= (6*signedArea);
        centerY /= (6*signedArea);
        
        Log.d( ".........", String.format("findCentroidForNumberOfPoints : %d -> %f %f"
									, pointCount, centerX, centerY ));
        
        return new PointF(centerX, centerY);
    }
	
	public int getLineCount()
	{
		return controlPointViewsArray.size();
	}


	/**
	 * Even-odd ray casting: c flips for each edge that straddles the test y and crosses it right
	 * of the test x. For the square (0,0),(10,0),(10,10),(0,10) and test (5,5), only the edge at
	 * x=10 qualifies, so the point is inside. The && keeps horizontal edges, which never straddle,
	 * from reaching the division.
	 */
	boolean isPointContained(PointF testPoint, int nCount, int nptx, int npty)
	{
        int c=0;
        int j=nCount-1;
        
        for (int i=0;i<nCount;i++)
        {
        	PointF pi = new PointF(GetAtIndexX(i),GetAtIndexY(i));
        	PointF pj = new PointF(GetAtIndexX(j),GetAtIndexY(j));

            if(
           ((pi.y>testPoint.y) != (pj.y>testPoint.y)) &&
           (testPoint.x < (pj.x-pi.x) * (testPoint.y-pi.y) / (pj.y-pi.y) + pi.x) ) c = (c==0) ? 1: 0;

            j=i;  //j is previous
        }
        
        if(c==0) return false;
        
        return true;
	}

	public void updateCentroid() 
	{
		centerPointView.setCenter(findCentroidForNumberOfPoints(controlPointViewsArray.size()));
	}

}
