/*
 * Shows a line of text with a subtitle under it from a SubtitleItem. prepareItemView finds both
 * text views and must run before setObject.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.SubtitleItem;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class SubtitleItemView extends LinearLayout implements ItemView {
		private TextView mTextView;
		private TextView mSubtitleView;
		private CellTemplate itemObject;

		public SubtitleItemView(Context context) {
			this(context, null);
		}

		public SubtitleItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public CellTemplate getObject() {
			return itemObject;
		}

		@Override
		public void prepareItemView() {
			mTextView = (TextView) findViewById(WithNoteResourceIds.gd_text);
			mSubtitleView = (TextView) findViewById(WithNoteResourceIds.gd_subtitle);
		}

		@Override
		public void setObject(CellTemplate object) {
			SubtitleItem item = (SubtitleItem) object;
			
			// Stored before the views are filled, so a failure while filling still leaves
			// getObject returning the new item.
			itemObject = item;
			
			mTextView.setText(item.text);
			// A hint of 0 or less is skipped, and any hint from an earlier bind stays.
			if (item.hint > 0)  mTextView.setHint(item.hint);
			
			mSubtitleView.setText(item.subtitle);
		}
	}
