/*
 * Holds an editable list cell with its current text, hint text, two integer ids and a callback,
 * drawn from the editable item layout. The hint here is a String field of its own, separate from
 * any inherited one, because this class extends CellTemplate directly rather than TextItem.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class EditableItem extends CellTemplate {
	public String text;
	public String hint;
	
	public int previousId;
	public int drawableId;
	
	public ItemCallback itemBridge;

	public EditableItem() {

	}
	
	/**
	 * Stores every argument as given; the no-arg constructor leaves the strings and callback null
	 * and both ids at 0.
	 */
	public EditableItem(String text, String hint, int previousId, int drawableId, ItemCallback bridge) {
		this.itemBridge = bridge;
		this.text = text;
		this.hint = hint;
		this.previousId = previousId;
		this.drawableId = drawableId;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_editable_item_layout, parent);
	}
}
