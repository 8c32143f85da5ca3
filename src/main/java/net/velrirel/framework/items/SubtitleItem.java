/*
 * Holds a list cell with text and a subtitle, drawn from the subtitle item view layout. It serves
 * as the base for the subtitled item classes, which replace only the layout and add fields.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class SubtitleItem extends TextItem {
	public String subtitle;
	
	public SubtitleItem() {
	}

	/**
	 * Uses TextItem's one-argument constructor, so the hint is 0.
	 */
	public SubtitleItem(String text, String subtitle) {
		super(text);
		
		this.subtitle = subtitle;
	}
	
	/**
	 * Lets a subclass or caller set a hint together with the subtitle.
	 */
	public SubtitleItem(String text, String subtitle, int hint) {
		super(text, hint);
		
		this.subtitle = subtitle;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_subtitle_item_view, parent);
	}
}
