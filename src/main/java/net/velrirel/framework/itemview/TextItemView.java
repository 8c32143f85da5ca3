/*
 * Shows a TextItem as a single line of text, with its hint and a colour that depends on whether
 * the item is enabled.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.TextItem;

public class TextItemView extends TextView implements ItemView {
		private TextItem itemObject;

		public TextItemView(Context context) {
			this(context, null);
		}

		public TextItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public TextItemView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public TextItem getObject() {
			return itemObject;
		}
		
		@Override
		public void prepareItemView() {
		}

		@Override
		public void setObject(CellTemplate object) {
			TextItem item = (TextItem) object;
			
			itemObject = item;
			setText(item.text);
			
			// A hint of 0 or less is skipped, and any hint from an earlier bind stays.
			if (item.hint > 0) setHint(item.hint);
			
			// Enabled items get black text and disabled ones gray, set again on each bind.
			if (itemObject.enabled)
			{ setFocusable(!itemObject.enabled); setTextColor(Color.BLACK); }
			else {
				setFocusable( itemObject.enabled); setTextColor(Color.GRAY);
			}
		}
	}
