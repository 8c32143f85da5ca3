/*
 * Holds a section separator list cell with optional text, drawn from the separator item layout.
 * Every separator has the inherited enabled flag cleared.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class SeparatorItem extends TextItem {
	public SeparatorItem() {
		this(null);
	}

	public SeparatorItem(String text) {
		super(text);
		
		// Both constructors reach this line, so every SeparatorItem has enabled set to false.
		enabled = false;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_separator_item_view, parent);
	}
}
