/*
 * Shows a schedule entry: an icon, the day of the month and a short weekday name from a Date, a
 * title and a second line. It can be filled from a ScheduleItem through setObject or from plain
 * values through SubjectItem and the four-argument setObject. Only setObject(CellTemplate) updates
 * itemObject, so getObject keeps returning the last item bound that way. Every fill needs
 * prepareItemView to have found the children first.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import java.util.Date;

import net.velrirel.framework.items.ScheduleItem;
import net.velrirel.story.recorder.R;

public class ScheduleItemView extends RelativeLayout implements ItemView {
	private TextView mPositionView;
	private TextView mTitleView;
	
	private ItemCallback itemBridge;
	private ScheduleItem itemObject;

	private ImageView icon;
    private TextView textDate;
    private TextView textWeek;
    
    /**
     * Indexed by Date.getDay(), which runs from 0 for Sunday to 6 for Saturday, so the array must
     * start with Sunday.
     */
    private String[] weekdays = new String[]{
            "Sun",
            "Mon",
            "Tue",
            "Wed",
            "Thu",
            "Fri",
            "Sat"
    };
	
	public ScheduleItemView(Context context) {
		this(context, null);
	}

	public ScheduleItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScheduleItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stores the callback, but unlike setObject(CellTemplate) leaves itemObject unchanged.
	 */
	public void SubjectItem(Date date, String title, String desc, int drawableId, ItemCallback callback) {
        icon.setImageResource(drawableId);
        setDate(date);
        mTitleView.setText(title);
        mPositionView.setText(desc);
        
        itemBridge = callback;
	}
	
	@Override
	public CellTemplate getObject() {
		return itemObject;
	}

	@Override
	public void prepareItemView() {
        icon = (ImageView) findViewById(R.id.gd_icon);
        textDate = (TextView) findViewById(R.id.txtDate);
        textWeek = (TextView) findViewById(R.id.txtWeek);
		mTitleView = (TextView) findViewById(R.id.gd_text);
		mPositionView = (TextView) findViewById(R.id.gd_subtitle);
	}

	public void setDate(Date date)
	{
		// A null date leaves both labels with their earlier text. Otherwise the deprecated Date
		// getters use the default time zone: a Wednesday on the 5th shows 5 and Wed.
		if (date == null) return;
		
		textDate.setText(String.format("%d", date.getDate()));
		textWeek.setText(weekdays[date.getDay()]);
	}
	
	@Override
	public void setObject(CellTemplate object) {
		ScheduleItem item = (ScheduleItem) object;
		
		icon.setImageResource(item.drawableId);
        setDate(item.date);
        mTitleView.setText(item.title);
        mPositionView.setText(item.position);
        
        itemBridge = item.itemBridge;
        itemObject = item;
	}
	
	/**
	 * Fills the views from plain values and touches neither itemObject nor itemBridge.
	 */
	public void setObject(String title, String desc, Date date, int drawableId) {
        icon.setImageResource(drawableId);
        mTitleView.setText(title);
        mPositionView.setText(desc);
        // Shows the given date.
        setDate(date);
	}

	/**
	 * Changes the shown text only; the bound item's field is not updated, so binding it again
	 * brings the old value back.
	 */
	public void setPosition(String position) {
		mPositionView.setText(position);
	}
	
	public void setTitle(String title) {
		mTitleView.setText(title);
	}
}
