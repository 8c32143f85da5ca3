/*
 * Holds a list cell with no data of its own, drawn from the progress item layout. Every instance
 * is the same apart from the fields it inherits from CellTemplate.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class ProgressItem extends CellTemplate {
	public ProgressItem() {

	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_progress_item_viewer, parent);
	}
}
