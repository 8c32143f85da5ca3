/*
 * Shows a line of text with a subtext under it from a SubtextItem. prepareItemView finds both text
 * views and must run before setObject or setContext.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.SubtextItem;
import net.velrirel.story.recorder.R;

public class SubtextItemView extends LinearLayout implements ItemView {
		private TextView mTextView;
		private TextView mSubtextView;
		private CellTemplate itemObject;

		public SubtextItemView(Context context) {
			this(context, null);
		}

		/**
		 * Layout inflation uses this two-argument constructor.
		 */
		public SubtextItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public CellTemplate getObject() {
			return itemObject;
		}

		@Override
		public void prepareItemView() {
			mTextView = (TextView) findViewById(R.id.gd_text);
			mSubtextView = (TextView) findViewById(R.id.gd_subtext);
		}
		
		/**
		 * Overwrites only the subtext line; the bound item keeps its own subtext.
		 */
		public void setContext(String msg) {
			mSubtextView.setText(msg);
		}

		@Override
		public void setObject(CellTemplate object) {
			itemObject = object;
			
			SubtextItem item = (SubtextItem) object;
			
			mTextView.setText(item.text);
			// A hint of 0 or less is skipped, as 0 is no resource id; the hint from an earlier
			// bind then stays.
			if (item.hint > 0)  mTextView.setHint(item.hint);
			mSubtextView.setText(item.subtext);
		}
	}
