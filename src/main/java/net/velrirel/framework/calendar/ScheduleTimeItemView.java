/*
 * Renders one ScheduleItem as a list row with a 12-hour time, a colored gripper, title, subtitle
 * and detail text. prepareItemView looks up the child views and wires three hidden icons to
 * command numbers, and setObject fills them from an item. Icon clicks go through OnBridgeClick to
 * the AppointmentListener taken from the most recently bound item.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.StringUtils;
import app.file.CellTemplate;
import app.file.ItemView;
import app.calendar.view.AppointmentListener;

import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.story.recorder.R;

/**
 * Row view for a ScheduleItem. prepareItemView must run before setObject, because setObject
 * writes to the views it looks up.
 */
public class ScheduleTimeItemView extends RelativeLayout implements ItemView {

    protected LinearLayout gripper;
    protected FrameLayout layout;
    private   ImageView icon;
	private   TextView textHour;
	private   TextView textHalf;
	private   TextView mTitle;
	private   TextView mSubTitle;
	private   TextView mDetailText;
	/**
	 * Taken from the bound item in setObject; it receives this view and the icon's command number.
	 */
	private   AppointmentListener itemBridge;
	private   ScheduleItem itemObject;
	private   ShapeIcon detailIcon;
	private   ShapeIcon todoIcon;
	private   ShapeIcon attachIcon;
	
	public ScheduleTimeItemView(Context context) {
		this(context, null );
	}

	public ScheduleTimeItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScheduleTimeItemView(
			Context context, 
			AttributeSet attrs, 
			int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void OnBridgeClick(View button, int nCommand )
    {
    	// Without a bound listener, icon clicks are ignored.
    	if(itemBridge != null) {
    		itemBridge.actionCommand(this, nCommand );
    	}
    }
    
	public CellTemplate getObject() {
		return itemObject;
	}

	public void prepareItemView() {
        this.icon = (ImageView)findViewById(R.id.gd_icon);
        this.textHour = (TextView)findViewById(R.id.hour_text);
        this.textHalf = (TextView)findViewById(R.id.half_text);
        this.gripper = (LinearLayout)findViewById(R.id.gripper);
        this.mTitle = (TextView)findViewById(R.id.gd_text);
        this.mSubTitle = (TextView)findViewById(R.id.gd_subtext);
        this.mDetailText = (TextView)findViewById(R.id.gd_subtitle);
		this.layout = (FrameLayout) findViewById(R.id.layout);	
        todoIcon =(ShapeIcon)findViewById(R.id.icon_todo);
        todoIcon.setImageResource( R.drawable.gd_action_bar_todo_blue );
        todoIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OnBridgeClick( v, 7 );
			}
		});
        todoIcon.setVisibility(View.GONE);
        attachIcon =(ShapeIcon)findViewById(R.id.icon_attach);
        attachIcon.setImageResource( R.drawable.gd_black_clip_icon );
        attachIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OnBridgeClick( v, 20 );
			}
		});
        attachIcon.setVisibility(View.GONE);
        detailIcon =(ShapeIcon)findViewById(R.id.icon_detail);
        detailIcon.setImageResource( R.drawable.gd_action_bar_group_blue );
        detailIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OnBridgeClick( v, 14 );
			}
		});
        detailIcon.setVisibility(View.GONE);
	}	
	
	public void setObject(CellTemplate object) {
		// The object must be a ScheduleItem, or the cast throws ClassCastException.
		ScheduleItem record = ((ScheduleItem)object);
		icon.setImageResource( record.drawableId );
        // Date.getHours reads the hour in the device's local time zone.
        int nHour = record.date.getHours();
		gripper.setBackgroundColor(record.color);
		// Maps the 24-hour value to a 12-hour number: 15 shows "3" and 9 shows "9", while 12 gives
		// 12 % 12 == 0 and so keeps 12.
		textHour.setText(String.format("%d", nHour % 12 > 0 ? nHour %12 : nHour ) );
        // Hours divisible by 12 get a noon or midnight label instead of AM or PM; for example, 12
        // is labelled noon.
        if(nHour % 12 == 0) {
        	textHalf.setText(String.format("%s", 
        			nHour >= 12 ? 
                    getContext().getString(R.string.NOON_TITLE) 
        			: getContext().getString(R.string.MIDNIGHT_TITLE) ) );
        }
        else {
        	textHalf.setText(String.format("%s", 
        			nHour >= 12 ? 
                    getContext().getString(R.string.POST_MERIDIEM) 
        			: getContext().getString(R.string.ANTI_MERIDIEM) ) );
        }
		mTitle.setText(record.title);
		// A non-empty subtitle is wrapped in parentheses, e.g. "Room 3" becomes "(Room 3)";
		// otherwise the text is cleared.
		mSubTitle.setText( !StringUtils.isEmpty(record.subtitle) ? String.format("(%s)", record.subtitle ) : "" );
		mDetailText.setText(record.detailText);
		this.itemBridge = record.itemBridge;
        // Stored so getObject returns the item most recently bound to this view.
        this.itemObject = record; 
	}
	
}
