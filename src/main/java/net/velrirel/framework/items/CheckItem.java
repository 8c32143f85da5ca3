/*
 * Holds a subtitled list cell with an icon id and a check state, drawn from the check item layout.
 * By default the check mark is hidden and unchecked unless the five-argument constructor sets
 * both.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.file.ItemCallback;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class CheckItem extends SubtitleItem {
	public int drawableId = 0;
	public boolean check = false; 
	/**
	 * Holds a View visibility constant rather than a boolean, so the value can be passed to a
	 * view's visibility setting.
	 */
	public int checkVisible = View.GONE;
	public ItemCallback itemBridge;

	public CheckItem() {
	}

	/**
	 * Leaves check false and checkVisible GONE, so cells built this way show no check mark.
	 */
	public CheckItem(String text, String subtitle, int drawableId) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
	}
	
	public CheckItem(String text, String subtitle, int checkVisible, boolean check, int drawableId) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
		this.checkVisible = checkVisible;
		this.check = check;
	}
	
	/**
	 * Runs separately from the constructors, which never set the callback.
	 */
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent){
		return createCellFromXml(context, R.layout.with_check_item_layout, parent);
	}
}
