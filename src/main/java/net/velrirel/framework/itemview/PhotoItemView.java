/*
 * Shows a row with a round photo button, a title, a subtitle and a progress spinner, filled from a
 * PhotoItem. prepareItemView finds the children and wires the photo click, so it must run before
 * setObject. A click is forwarded to the ItemCallback of the item bound last, which gets the image
 * view itself.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.story.recorder.R;

public class PhotoItemView extends RelativeLayout implements ItemView {
		private FloatingActionButton linkIcon;
		private RoundImageView mPhotoImage;
		private TextView mTextView;
		private TextView mSubtitleView;
		private CellTemplate itemObject;
		private ItemCallback itemBridge;
		private ProgressBar mActivity;

		public PhotoItemView(Context context) {
			this(context, null);
		}

		public PhotoItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public PhotoItemView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public ImageView getImageButton() {
			return this.mPhotoImage;
		}
		
		public FloatingActionButton getLinkButton() {
			return this.linkIcon;
		}
		
		@Override
		public CellTemplate getObject() {
			return itemObject;
		}

		@Override
		public void prepareItemView() {
			mTextView = (TextView) findViewById(R.id.gd_text);
			mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);
			
			mActivity = (ProgressBar) findViewById(R.id.progress);
			
			mPhotoImage = (RoundImageView) findViewById(R.id.gd_photo);
			
			// The listener reads itemBridge at click time, not when registered, so it follows
			// whichever item was bound last; before any bind, or with a null bridge, a click does
			// nothing.
			mPhotoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemBridge != null) {
						itemBridge.selectView(mPhotoImage);
					}
				}
			});
		}

		@Override
		public void setObject(CellTemplate object) {
			PhotoItem item = (PhotoItem) object;
			
			// A new item gets its drawable; the same item bound again keeps the photo that its
			// screen has put into the image button.
			if (item != itemObject) mPhotoImage.setImageResource(item.drawableId);
			itemObject = item;
			mTextView.setText(item.text);
			mSubtitleView.setText(item.subtitle);
			
			// Replaced on each bind, so a new item with a null bridge turns photo clicks off.
			itemBridge = item.itemBridge;
		}
		
		/**
		 * Takes a View visibility constant such as View.VISIBLE or View.GONE.
		 */
		public void setProgress(int vis)
		{
			mActivity.setVisibility(vis);
		}
	}
