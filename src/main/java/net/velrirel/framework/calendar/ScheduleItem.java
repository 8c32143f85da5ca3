/*
 * A list entry for one calendar appointment. It holds its date, texts, color, drawable id and
 * listener in public fields, and it draws itself from a fixed cell layout.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.calendar.view.AppointmentListener;
import app.file.CellTemplate;
import app.file.ItemView;
import app.file.LoadRequest;

import java.util.Date;

import net.velrirel.framework.items.SubtitleItem;
import net.velrirel.story.recorder.R;

import org.xmlpull.v1.XmlPullParser;

public class ScheduleItem extends SubtitleItem
{
	public int drawableId;
    public Date date;
	public String title;
	public String subtitle;
	public String detailText;
	public int color;
    public AppointmentListener itemBridge;
    public LoadRequest tasker;
	
	public ScheduleItem()
	{
	}
	
	/**
	 * Passes title and detailText to the superclass as well as storing them. subtitle, color and
	 * drawable id are kept only in this class.
	 */
	public ScheduleItem(Date dt, String title, String subtitle, String detailText, int color, int drawableID )
	{
		super( title, detailText);
		
		this.drawableId = drawableID;
        this.date = dt;
        this.title = title;
        this.subtitle = subtitle;
        this.detailText = detailText;
        this.color = color;
	}

	@Override
	public void inflate(Resources res, XmlPullParser parser, AttributeSet attrs)
	{
		super.inflate(res, parser, attrs);
		
		TypedArray typedArray = res.obtainAttributes(attrs, R.styleable.DefaultImageItem);
		typedArray.recycle();
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent)
	{
		// Each new view is inflated from with_schedule_time_item_view through CellTemplate, with
		// parent passed along.
		return CellTemplate.createCellFromXml(context, R.layout.with_schedule_time_item_view, parent);
	}

	public void setBridge(AppointmentListener bridge)
	{
		this.itemBridge = bridge;
	}
	
}
