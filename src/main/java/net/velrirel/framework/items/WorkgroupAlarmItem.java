/*
 * Holds a workgroup notification settings cell with a color value, three push flags, an online
 * flag and a selection listener, drawn from the alarm setup layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemView;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.story.recorder.R;

public class WorkgroupAlarmItem extends CellTemplate {
	public boolean bPush = false;
	public int nColor = 0;
	public boolean bPushNews = false;
	public boolean bPushComment = false;
	public boolean bOnline = false;
	
	public ViewSelectListener callback;
	
	/**
	 * Leaves every flag false, the color 0 and the listener null.
	 */
	public WorkgroupAlarmItem() {
	}

	/**
	 * Sets all three push flags to false and takes only the color, online state and listener from
	 * the arguments.
	 */
	public WorkgroupAlarmItem(int color, int colorResId, boolean online, ViewSelectListener listener) {
		nColor = color;
		bPush = false;
		bPushNews = false;
		bPushComment = false;
		bOnline = online;
		callback = listener;
	}
	
	/**
	 * Stores every flag as given, so a caller can show any saved combination of push options.
	 */
	public WorkgroupAlarmItem(int color, boolean push, boolean news, boolean comment, boolean online, ViewSelectListener listener) {
		nColor = color;
		bPush = push;
		bPushNews = news;
		bPushComment = comment;
		bOnline = online;
		callback = listener;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_workgroup_alaram_setup, parent);
	}
}
