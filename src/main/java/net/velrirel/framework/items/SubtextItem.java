/*
 * Holds a list cell with main text and a second line of subtext, drawn from the subtext item
 * layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class SubtextItem extends TextItem {
	public String subtext;
	
	/**
	 * The constructors chain from none to one to two arguments, so missing text and subtext end up
	 * null.
	 */
	public SubtextItem() {
		this(null);
	}

	public SubtextItem(String text) {
		this(text, null);
	}
	
	public SubtextItem(String text, String subtext) {
		super(text);

		this.subtext = subtext;
	}
	
	/**
	 * This is the only constructor here that passes a non-zero hint to TextItem; the others leave
	 * the hint at 0.
	 */
	public SubtextItem(String text, String subtext, int hint) {
		super(text, hint);

		this.subtext = subtext;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_subtext_item_view, parent);
	}
}
