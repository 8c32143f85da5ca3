/*
 * Link-preview cell data on top of SubtitleItem: the title and description go to the base
 * constructor, while the link, display URL, image URL, a check flag and a callback are kept here.
 * PreviewItemView reads these fields when binding and shows the close control only when bCheck is
 * true.
 */
package net.velrirel.framework.withnote.cells;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.framework.items.SubtitleItem;
import net.velrirel.story.recorder.R;

public class PreviewItem extends SubtitleItem {
	public boolean bCheck;	
	public String szLinkUrl;
	public String szUrl;
	public String szImageUrl;
	public ItemCallback itemBridge;

	public PreviewItem() {
		super();
	}
	
	/**
	 * Passes a null title and description to SubtitleItem; all fields declared here keep their
	 * defaults.
	 */
	public PreviewItem(int type) {
		super(null, null);
	}

	public PreviewItem(String szLinkUrl,
					   String title,
					   String szUrl,
					   String description,
					   String szImageUrl,
					   boolean bCheck,
					   ItemCallback itemBridge) {
		super(title, description);
		
		this.szLinkUrl = szLinkUrl;
		this.szUrl = szUrl;
		this.szImageUrl = szImageUrl;
		this.bCheck = bCheck;
		this.itemBridge = itemBridge;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		// Inflates with_preview_item_layout for the framework to bind.
		return CellTemplate.createCellFromXml(context, R.layout.with_preview_item_layout,
	            parent);
	 }

	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;	
	}
}
