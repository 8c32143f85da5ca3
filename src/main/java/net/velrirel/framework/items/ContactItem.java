/*
 * Holds a contact list cell with a name, a subtitle, a second subtitle line and either a drawable
 * id or a LoadRequest for its image. It also carries an optional check mark and is drawn from the
 * contact item view layout. Check state and visibility default to unchecked and GONE unless the
 * longer constructors set them.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.file.ItemCallback;
import app.file.ItemView;
import app.file.LoadRequest;
import net.velrirel.story.recorder.R;

public class ContactItem extends SubtitleItem {	
	public boolean check = false; 
	public int checkVisible = View.GONE;
	public int drawableId;
	
	/**
	 * Kept in this class because SubtitleItem stores only one subtitle line.
	 */
	public String subtitle2;
	
	public LoadRequest tasker;
	public ItemCallback itemBridge;
	
	public ContactItem() {

	}

	/**
	 * Leaves check false, checkVisible GONE and tasker null.
	 */
	public ContactItem(String text, String subtitle, String subtitle2, int drawableId) {
		super(text, subtitle);
	
		this.drawableId = drawableId; 
		this.subtitle2 = subtitle2;
	}
	
	public ContactItem(String text, String subtitle, String subtitle2, int checkVisible, boolean check, int drawableId) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
		this.checkVisible = checkVisible;
		this.check = check; 
		this.subtitle2 = subtitle2;
	}	
	
	/**
	 * Stores a tasker instead of a drawable id, so drawableId stays 0 for items built here.
	 */
	public ContactItem(String text, String subtitle, String subtitle2, int checkVisible, boolean check, LoadRequest tasker) {
		super(text, subtitle);
		
		this.tasker = tasker;
		this.checkVisible = checkVisible;
		this.check = check; 
		this.subtitle2 = subtitle2;
	}	
	
	/**
	 * The constructors never set the callback, so it is null until this is called.
	 */
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_contact_item_view, parent);
	}
}
