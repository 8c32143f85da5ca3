/*
 * Holds an expandable list cell with text, a drawable id and a nesting depth, drawn from the
 * expand item layout.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class ExpandItem extends TextItem {
	public int drawableId;
	public int depth;
	
	/**
	 * Chains to the one-argument and then the two-argument constructor, giving null text,
	 * drawableId 0 and depth 0.
	 */
	public ExpandItem() {
		this(null);
	}

	public ExpandItem(String text) {
		this (text, 0);
	}

	/**
	 * Sets depth to 0, so only the three-argument constructor makes a nested item.
	 */
	public ExpandItem(String text, int drawableId) {
		super(text);	
		
		this.drawableId = drawableId;
		this.depth = 0;
	}
	
	public ExpandItem(String text, int drawableId, int depth) {
		super(text);	
		
		this.drawableId = drawableId;
		this.depth = depth;
	}
	
	public int getDepth() {
		return depth;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_expand_item_layout, parent);
	}
}
