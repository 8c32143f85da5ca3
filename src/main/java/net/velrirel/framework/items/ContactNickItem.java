/*
 * Holds a contact list cell with name, subtitle, check state, drawable id and LoadRequest, drawn
 * from the nick item layout. The only data constructor sets both the drawable id and the tasker.
 * Setters let the check state and check visibility change after construction.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.file.ItemCallback;
import app.file.ItemView;
import app.file.LoadRequest;
import net.velrirel.story.recorder.R;

public class ContactNickItem extends SubtitleItem {	
	public boolean check = false; 
	public int checkVisible = View.GONE;
	/**
	 * No constructor here assigns closeId or bitmap, so they keep 0 and null until a caller sets
	 * the public fields.
	 */
	public int closeId;
	public Bitmap bitmap;
	public LoadRequest tasker;
	public int drawableId;
	public ItemCallback itemBridge;
	
	public ContactNickItem() {

	}

	
	/**
	 * Unlike the other contact items, this constructor takes a drawable id and a tasker together,
	 * so both can be set at once.
	 */
	public ContactNickItem(String text, String subtitle, int checkVisible, boolean check, int drawableId, LoadRequest tasker) {
		super(text, subtitle);
		
		this.tasker = tasker;
		this.checkVisible = checkVisible;
		this.check = check; 
		this.drawableId = drawableId;
		
        // Writes the drawable id to the debug log each time an item is built with this
        // constructor.
        Log.d("..............", String.format("DRAWBLEID %d", drawableId));
	}	
	
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_contact_nickitem_view, parent);
	}

	public void setCheck(boolean select) {
		check = select;
	}

	/**
	 * Takes a View visibility constant, matching the field's default of View.GONE.
	 */
	public void setCheckVisible(int visible) {
		checkVisible = visible;
	}
}
