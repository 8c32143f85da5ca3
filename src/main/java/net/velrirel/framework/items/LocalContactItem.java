/*
 * Holds a contact list cell with a name, a uri, a drawable id and an optional check mark, drawn
 * from the local contact layout. Unlike the other contact items it has no LoadRequest, so its
 * image is always given by drawable id. The callback can only be set through setBridge.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.file.ItemCallback;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class LocalContactItem extends TextItem {	
	public boolean check = false; 
	public int checkVisible = View.GONE;
	
	public String uri;
	public int drawableId;
	
	public ItemCallback itemBridge;
	
	public LocalContactItem() {

	}

	/**
	 * Uses hint 0 and leaves the check mark hidden and unchecked.
	 */
	public LocalContactItem(String text, String uri, int drawableId) {
		super(text, 0);
		
		this.uri = uri;
		this.drawableId = drawableId; 
	}
	
	/**
	 * Takes checkVisible as a View visibility constant, so View.VISIBLE shows the check mark with
	 * the given check state.
	 */
	public LocalContactItem(String text, String uri, int checkVisible, boolean check, int drawableId) {
		super(text, 0);
		
		this.checkVisible = checkVisible;
		this.uri = uri;
		this.check = check; 
		this.drawableId = drawableId;
	}	
	
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_contact_local_item_layout, parent);
	}
}
