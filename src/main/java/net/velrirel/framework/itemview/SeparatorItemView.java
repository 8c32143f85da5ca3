/*
 * Shows a separator line whose text comes from a TextItem, drawn in black.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.TextItem;

public class SeparatorItemView extends TextView implements ItemView {
		private CellTemplate itemObject;
		
		public SeparatorItemView(Context context) {
			this(context, null);
		}

		public SeparatorItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public SeparatorItemView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public CellTemplate getObject() {
			return itemObject;
		}

		@Override
		public void prepareItemView() {
		}

		@Override
		public void setObject(CellTemplate object) {
			TextItem item = (TextItem) object;
			itemObject = item;
			
			// Set on each bind, so it overrides any colour from the layout or style.
			setTextColor(Color.BLACK);
			setText(item.text);
		}
	}
