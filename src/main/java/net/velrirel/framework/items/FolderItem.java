/*
 * Holds a folder list cell with a name and an icon id, drawn from the folder item layout. The
 * no-arg constructor leaves the text null and the icon id at 0.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class FolderItem extends TextItem {
	public int drawableId;

	public FolderItem() {

	}
	
	public FolderItem(String text, int drawableId) {
		super(text);
		this.drawableId = drawableId;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_folder_item_layout, parent);
	}
}
