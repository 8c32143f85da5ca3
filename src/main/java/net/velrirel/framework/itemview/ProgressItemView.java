/*
 * Holds a row with a progress bar; binding only records the ProgressItem and leaves the bar
 * untouched.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.items.ProgressItem;
import net.velrirel.story.recorder.R;

public class ProgressItemView extends RelativeLayout implements ItemView {
		private ProgressBar progressBar;
		private ProgressItem itemObject;
		
		public ProgressItemView(Context context) {
			this(context, null);
		}

		public ProgressItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public ProgressItemView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * The return type is narrowed to ProgressItem, so callers need no cast.
		 */
		@Override
		public ProgressItem getObject() {
			return itemObject;
		}

		@Override
		public void prepareItemView() {
			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		}

		@Override
		public void setObject(CellTemplate object) {
			ProgressItem item = (ProgressItem) object;
			itemObject = item;
		}
	}
