/*
 * Holds a file list cell with a name, a subtitle, a size string and an icon id, drawn from the
 * file item layout. The size is kept as display text, not a number.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class FileItem extends SubtitleItem {
	public int drawableId;
	public String size;
	
	public FileItem() {
	}

	public FileItem(String text, String subtitle, String size, int drawableId) {
		super(text, subtitle);
		
		this.drawableId = drawableId;
		this.size = size;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_file_item_layout, parent);
	}
}
