/*
 * A ListView whose height can be derived from its rows, either summed from laid-out children or
 * estimated from the first row.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView
{
	private int	old_count;
	private ViewGroup.LayoutParams	params;
	
	public ExpandedListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		old_count = 0;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
	
	public int redrawHeight(){
		// getChildAt covers only rows currently laid out; missing ones are skipped, so the sum can
		// be less than the full list.
		int count = getCount();
		int height = 0;

		for (int index=0; index<count; index++) {
			View v = getChildAt(index);
			if (v != null) {
				height += v.getHeight() ;
			}
		}
		
		return height;
	}
	
	public void resetListHeight() {
		int count = getCount();
		// No row is laid out yet, so there is no row height to go by.
		if (count > 0 && getChildAt(0) == null) return;
		params = getLayoutParams();
		// Assumes every row is as tall as the first: 5 rows of 120 px give 600 px, and an empty
		// list gives 0.
		params.height = getCount() * (count > 0 ? getChildAt(0).getHeight() : 0);
		setLayoutParams(params);
		
		getFirstVisiblePosition();
		getLastVisiblePosition();
	}
	
	public void resetLocation() {
		int[] anLocation = new int[]{0, getCount() - 1};
		getLocationOnScreen(anLocation);
	}
}
