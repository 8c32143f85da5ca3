/*
 * Shows one gallery folder cell: an icon drawable and a file name taken from a GalleryFolderItem.
 * prepareItemView looks up the image and text children, so it must run before setObject, which
 * writes into them; the bound item is kept so getObject can return it.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.GalleryFolderItem;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class GalleryFolderItemView extends RelativeLayout implements ItemView {
		private ImageView photoView;
		private TextView textView;
		private GalleryFolderItem itemObject;

		public GalleryFolderItemView(Context context) {
			this(context, null);
		}

		public GalleryFolderItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public GalleryFolderItemView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public CellTemplate getObject() {
			return itemObject;
		}

		@Override
		public void prepareItemView() {
			photoView = (ImageView) findViewById(WithNoteResourceIds.photo_view);
			textView = (TextView) findViewById(WithNoteResourceIds.gd_text);
		}

		@Override
		public void setObject(CellTemplate object) {
			// The cast throws ClassCastException for any other CellTemplate type, and the item is
			// stored only after both views have been filled.
			GalleryFolderItem item = (GalleryFolderItem) object;
			
			photoView.setImageResource(item.drawableId);
			textView.setText(item.filename);
			
			itemObject = item;
		}
	}
