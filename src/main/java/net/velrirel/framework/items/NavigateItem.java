/*
 * Holds a navigation list cell with only the inherited text, drawn from the navigate item layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class NavigateItem extends TextItem {
	public NavigateItem() {
		// Delegates with null text, so a no-arg item has no caption.
		this(null);
	}

	public NavigateItem(String text) {
		super(text);
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_navigate_item_layout, parent);
	}
}
