/*
 * Holds a contact list cell with a name, a uri, a check mark, a second "more" element and a role
 * drawable id. Its main image comes from either a drawable id or a LoadRequest, and it is drawn
 * from the suffix contact layout. Both visibility fields hold View visibility constants and
 * default to GONE.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.file.ItemCallback;
import app.file.ItemView;
import app.file.LoadRequest;
import net.velrirel.story.recorder.R;

public class ContactSuffixItem extends TextItem {	
	public boolean check = false; 
	public int checkVisible = View.GONE;
	/**
	 * Like checkVisible, this is a visibility constant that starts as GONE, so the extra element
	 * stays hidden unless a constructor sets it.
	 */
	public int moreVisible = View.GONE;
	
	public String uri;
	public int drawableId;
	/**
	 * Filled only by the roleId parameter of the longer constructors; otherwise it stays 0.
	 */
	public int drawableRoleId;
	
	public LoadRequest tasker;
	public ItemCallback itemBridge;
	
	public ContactSuffixItem() {

	}

	/**
	 * Sets only the name, uri and image id, leaving the check, more and role values at their
	 * defaults.
	 */
	public ContactSuffixItem(String text, String uri, int drawableId) {
		super(text, 0);
		
		this.uri = uri;
		this.drawableId = drawableId; 
	}
	
	
	public ContactSuffixItem(String text, String uri, int checkVisible, boolean check, int moreVisible, int roleId, int drawableId) {
		super(text, 0);
		
		this.checkVisible = checkVisible;
		this.uri = uri;
		this.check = check; 
		this.moreVisible = moreVisible;
		this.drawableId = drawableId;
		this.drawableRoleId = roleId;
	}	
	
	/**
	 * Stores a tasker instead of a main drawable id, so drawableId stays 0 while drawableRoleId is
	 * still set.
	 */
	public ContactSuffixItem(String text, String uri, int checkVisible, boolean check, int moreVisible, int roleId, LoadRequest tasker) {
		super(text, 0);
		
		this.checkVisible = checkVisible;
		this.uri = uri;
		this.check = check; 
		this.tasker = tasker;
		this.moreVisible = moreVisible;
		this.drawableRoleId = roleId;
	}	
	
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_contact_item_suffix_layout, parent);
	}

	/**
	 * Changes only the check visibility; moreVisible has no setter and must be changed through the
	 * public field.
	 */
	public void setCheckVisible(int visible) {
		checkVisible = visible;
	}
}
