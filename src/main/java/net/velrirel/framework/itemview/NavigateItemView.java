/*
 * Shows a navigation entry as a single line of text taken from a NavigateItem, with the bound item
 * kept for getObject.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.NavigateItem;

public class NavigateItemView extends TextView implements ItemView {
		private CellTemplate itemObject;
		
		public NavigateItemView(Context context) {
			this(context, null);
		}

		public NavigateItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public NavigateItemView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public CellTemplate getObject() {
			return itemObject;
		}

		/**
		 * Nothing to look up, since the view is itself the TextView that shows the text.
		 */
		@Override
		public void prepareItemView() {
		}

		@Override
		public void setObject(CellTemplate object) {
			// Throws ClassCastException for any other CellTemplate type.
			NavigateItem item = (NavigateItem) object;
			setText(item.text);
			itemObject = object;
		}
	}
