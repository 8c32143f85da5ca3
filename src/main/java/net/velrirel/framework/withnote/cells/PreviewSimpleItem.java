/*
 * Plain data for a simple preview cell: a text, a hint, a type code, a check flag, an icon
 * resource and a callback, filled by the full constructor and inflated through newView.
 * PreviewSimpleItemView shows the icon, the text and, when bCheck is true, the close control.
 */
package net.velrirel.framework.withnote.cells;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.story.recorder.R;

public class PreviewSimpleItem extends CellTemplate {
	public boolean bCheck;		
	public String  text;
	public String  hint;
	
	public int     nType; 
	/**
	 * Used by the view as an image resource id.
	 */
	public int     drawableId;
	
	public ItemCallback itemBridge;

	public PreviewSimpleItem() {
		super();
	}
	
	public PreviewSimpleItem(String text,
						     String hint,
						     int    nType,
						     boolean bCheck,
							 int    drawableId,
						     ItemCallback itemBridge) {
		super();
		
		this.itemBridge = itemBridge;
		this.text  = text;
		this.hint = hint;
		this.nType = nType;
		this.bCheck = bCheck;
		this.drawableId = drawableId;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return CellTemplate.createCellFromXml(context, R.layout.with_preview_simple_item_layout,
	            parent);
	 }
}
