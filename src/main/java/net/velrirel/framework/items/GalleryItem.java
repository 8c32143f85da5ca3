/*
 * Holds a gallery cell with a filename, a numeric id, an order value and a checked flag, drawn
 * from the gallery item layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class GalleryItem extends CellTemplate {
	public String filename;
	public long id;
	public int order;
	
	public boolean checked;
	
	public GalleryItem() {

	}
	
	/**
	 * Sets only the filename and id; order stays 0 and checked stays false until a caller sets
	 * them.
	 */
	public GalleryItem(String filename, long id) {
		this.filename = filename;
		this.id = id;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_gallery_item, parent);
	}
}
