/*
 * Holds a contact list cell with a name, a uri and either a drawable id or a LoadRequest for its
 * image, plus an optional check mark. The layout is the circle contact layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.file.ItemCallback;
import app.file.ItemView;
import app.file.LoadRequest;
import net.velrirel.story.recorder.R;

public class ContactCircleItem extends TextItem {	
	public boolean check = false; 
	public int checkVisible = View.GONE;
	
	public String uri;
	public int drawableId;
	
	public LoadRequest tasker;
	public ItemCallback itemBridge;
	
	public ContactCircleItem() {

	}

	public ContactCircleItem(String text, String uri, int drawableId) {
		// Passes 0 as the hint, so the inherited hint stays 0 for every constructor here.
		super(text, 0);
		
		this.uri = uri;
		this.drawableId = drawableId; 
	}
	
	public ContactCircleItem(String text, String uri, int checkVisible, boolean check, int drawableId) {
		super(text, 0);
		
		this.checkVisible = checkVisible;
		this.uri = uri;
		this.check = check; 
		this.drawableId = drawableId;
	}	
	
	/**
	 * This variant stores a tasker in place of a drawable id, leaving drawableId at 0. The tasker
	 * constructors are the only ones that set tasker.
	 */
	public ContactCircleItem(String text, String uri, int checkVisible, boolean check, LoadRequest tasker) {
		super(text, 0);
		
		this.checkVisible = checkVisible;
		this.uri = uri;
		this.check = check; 
		this.tasker = tasker;
	}	
	
	/**
	 * The bridge is set only through this method; no constructor takes it.
	 */
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_contact_circle_item_layout, parent);
	}

	/**
	 * Expects a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setCheckVisible(int visible) {
		checkVisible = visible;
	}
}
