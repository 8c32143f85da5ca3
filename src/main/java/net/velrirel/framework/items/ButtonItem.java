/*
 * Holds a caption, a command id and a callback for a list cell drawn from the button item layout.
 * The no-arg constructor leaves the text and callback null and the command id at 0.
 */
package net.velrirel.framework.items;

import android.content.Context;
import android.view.ViewGroup;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import net.velrirel.story.recorder.R;

public class ButtonItem extends CellTemplate {
	public String text;
	public int commandId;
	public ItemCallback itemBridge;

	public ButtonItem() {

	}
	
	public ButtonItem(String text, int commandId, ItemCallback bridge) {
		this.itemBridge = bridge;
		this.text = text;
		this.commandId = commandId;
	}
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.with_button_item_layout, parent);
	}
}
