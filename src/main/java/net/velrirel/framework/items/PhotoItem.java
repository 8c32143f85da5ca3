/*
 * Holds a photo list cell with text, subtitle, a drawable id, a linked flag and a callback, drawn
 * from the photo item layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemCallback;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class PhotoItem extends SubtitleItem {
	public int drawableId;
	
	/**
	 * Only the four-argument constructor sets this flag; the other constructors leave it false.
	 */
	public boolean bLinked = false;
	
	public ItemCallback itemBridge;
	
	public PhotoItem() {
	}

	/**
	 * Passes null for both text and subtitle, so an item built this way carries only an image id.
	 */
	public PhotoItem(int drawableId) {
		super(null, null);
		
		this.drawableId = drawableId;
	}
	
	public PhotoItem(String text, String subtitle, int drawableId, boolean linked) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
		this.bLinked = linked;
	}
	
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent){
		return createCellFromXml(context, R.layout.with_photo_item_layout, parent);
	}
}
