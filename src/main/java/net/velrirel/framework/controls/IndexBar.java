/*
 * Draws a vertical strip of index characters, one per evenly sized cell, and turns touches on it
 * into list scrolling. A touch height is mapped to a character, which the attached list's
 * SectionListAdapter resolves to a section and then a position for the ListView to jump to.
 * setListView must run before touches do anything, and setIndex replaces the characters and
 * redraws.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class IndexBar extends View{
	
	private String sectionIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	private ListView list;
	private SectionListAdapter sectionIndexter;
	
	public IndexBar(Context context) {
		super(context);
		init();
	}

	public IndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndexBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		setBackgroundColor(0x44ffffff);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
        Paint paint = new Paint();
        paint.setColor(0xffa6a9aa);
        paint.setTextSize(15);
        paint.setTextAlign(Paint.Align.CENTER);
        float widthCenter = this.getMeasuredWidth()/2;
        int count = sectionIndex.length();
        // Height is split into one more cell than there are characters, and each baseline sits at
        // the bottom of its cell; with height 560 and 27 characters, cells are 20 tall, 'A' sits
        // at 20 and '#' at 540.
        float cellHeight = this.getMeasuredHeight()/(count+1);
        for(int i = 0;i < count;i++){
        	canvas.drawText(String.valueOf(sectionIndex.charAt(i)), widthCenter, cellHeight*i+cellHeight, paint);
        }
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		int index_length = sectionIndex.length();        
		int cellHeight = this.getMeasuredHeight()/(index_length+1);
		// With 20-pixel cells, y 45 gives index 2, the third character; touches in the spare
		// bottom cell are clamped to the last one.
		int index = (int)event.getY() / cellHeight;
		if (index >= index_length) {
			index = index_length - 1;
		} else if (index < 0) {
			index = 0;
		}

		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
			if (sectionIndexter == null) {
				return false;
			}
			int section = sectionIndexter.getSection(String.valueOf(sectionIndex.charAt(index)), false);
			// -1 means the character has no section, so the touch is consumed but the list stays
			// put.
			if(section == -1) return true;
			int position = sectionIndexter.getPosition(section, false);
			if(section != -1) list.setSelection(position);
		}
		return true;
	}
	
	public void setIndex(String index){
		this.sectionIndex = index;
		invalidate();
	}
	
	public void setListView(ListView view){
		list = view;
		// The adapter must already be set and be a SectionListAdapter, since it is cast and cached
		// here; swapping adapters later is not seen.
		sectionIndexter = (SectionListAdapter)list.getAdapter();
		
	}
}
