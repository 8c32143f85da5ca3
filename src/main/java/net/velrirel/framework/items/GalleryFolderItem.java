/*
 * Holds a gallery folder cell with a filename and an icon id, drawn from the gallery folder
 * layout. It extends CellTemplate directly, so it has no inherited text or hint fields.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class GalleryFolderItem extends CellTemplate {
	public String filename;
	/**
	 * Starts at 0, which is what the no-arg constructor leaves in place.
	 */
	public int drawableId = 0;
	
	public GalleryFolderItem() {

	}
	
	public GalleryFolderItem(String filename, int drawableId) {
		this.filename = filename;
		this.drawableId = drawableId;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_gallery_folder_item, parent);
	}
}
