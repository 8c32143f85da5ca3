/*
 * Holds the text and an integer hint for a plain list cell, drawn from the text item view layout.
 * Most item classes here extend it directly or through SubtitleItem and replace only the layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class TextItem extends CellTemplate {
	public String text;		
	/**
	 * Stays 0 unless the two-argument constructor is used.
	 */
	public int hint = 0;
	
	public TextItem() {
	}

	/**
	 * Sets the hint to 0 explicitly, matching the field default.
	 */
	public TextItem(String text) {
		this.text = text;
		this.hint = 0;
	}
	
	public TextItem(String text, int hint) {
		this.text = text;
		this.hint = hint;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_text_item_view, parent);
	}
}
