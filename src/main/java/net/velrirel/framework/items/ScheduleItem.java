/*
 * Holds a schedule list cell with a date, a title, a position string, an icon id, a LoadRequest
 * and a callback, drawn from the schedule item view layout. When the cell is inflated from XML,
 * the base handling runs first, then the DefaultImageItem styled attributes are obtained.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.Date;

import app.file.ItemCallback;
import app.file.ItemView;
import app.file.LoadRequest;
import net.velrirel.story.recorder.R;

import org.xmlpull.v1.XmlPullParser;

public class ScheduleItem extends SubtitleItem {
	public int drawableId;
	public String title;		
	public String position;
	public Date date;
	
	public LoadRequest tasker;
	public ItemCallback itemBridge;
	
	public ScheduleItem() {

	}

	public ScheduleItem(Date date, String title, String position, int drawableId) {
		// The title and position go to SubtitleItem as text and subtitle and are also stored in
		// this class's own fields. These are separate copies, so changing one set later does not
		// update the other.
		super(title, position);
		
		// No constructor here sets tasker; it stays null unless the public field is assigned.
		this.drawableId = drawableId;		
		this.date = date;
		this.title = title;		
		this.position = position;
	}	
	
	public void setBridge(ItemCallback itemBridge) {
		this.itemBridge = itemBridge;
	}	
	
	@Override
	public void inflate(Resources res, XmlPullParser parser, AttributeSet attrs) {
		// Calls the base inflate first, so the inherited attribute handling runs before anything
		// here.
		super.inflate(res, parser, attrs );
		
		// The TypedArray is recycled in the same expression that obtains it, returning it to the
		// pool; no value from it is stored in this class.
		res.obtainAttributes(attrs, R.styleable.DefaultImageItem).recycle();
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_schedule_item_view, parent);
	}
}
