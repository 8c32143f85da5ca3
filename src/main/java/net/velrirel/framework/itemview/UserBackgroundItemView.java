/*
 * Binds a TaskItem to a list row that shows its text, its subtitle and a round avatar image.
 * prepareItemView has to run on the inflated row before setObject, because setObject writes to the
 * child views it looks up. setObject gets the avatar synchronously from NickImageLoader. It
 * chooses one of two lookups from the tasker's index, and falls back to a drawable resource when
 * no bitmap comes back.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.ItemCallback;
import app.file.ItemView;
import app.file.CellTemplate;
import app.file.NickImageLoader;

import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.items.TaskItem;
import net.velrirel.story.recorder.R;

public class UserBackgroundItemView extends RelativeLayout implements
		ItemView {

	/**
	 * Copied from the bound item at the end of setObject.
	 */
	private ItemCallback itemBridge;

	private RoundImageView mImageView;
	
	private TextView mSubtitleView;

	private TextView mTextView;

	private TaskItem itemObject;
	
	public UserBackgroundItemView(Context context) {
		this(context,null);
	}
	
	public UserBackgroundItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UserBackgroundItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public TaskItem getObject() {
		return itemObject;
	}
	
	@Override
	public void prepareItemView() {
		// Needs the row's children already inflated, and must run before setObject, which
		// dereferences these fields.
		mImageView = (RoundImageView) findViewById(R.id.gd_image);
		mTextView = (TextView) findViewById(R.id.gd_text);
		mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);
	}

	@Override
	public void setObject(CellTemplate anObject) {
		// A CellTemplate that is not a TaskItem throws ClassCastException here.
		TaskItem item = (TaskItem) anObject;
		itemObject = item;
		
		mTextView.setText(item.text);
		mSubtitleView.setText(item.subtitle);

		Bitmap bitmap = null;
		if ( item.tasker != null ) {
			// Stores this row's image view on the tasker before the loader is built from that
			// tasker.
			item.tasker.imageView = mImageView;
			NickImageLoader loader = new NickImageLoader(item.tasker,false);
			// An index above zero selects the owner-based lookup (key, index, url); an index of
			// zero or below selects the lookup by key and url.
			if ( item.tasker.index > 0 )
				bitmap = loader.loadNickImageWithOwner(item.tasker.key, item.tasker.index, item.tasker.url);
			else
				bitmap = loader.loadNickImageByName(item.tasker.key, item.tasker.url);
			// Order of preference: the loaded bitmap, then drawableId if it is positive; otherwise
			// the image view is left as it was.
			if ( bitmap != null )
				mImageView.setImageBitmap(bitmap);
			else if ( item.drawableId > 0 )
				mImageView.setImageResource(item.drawableId);
Log.d("..........",String.format("UPDATE IMAGE ADD %s -> %d", 
				bitmap == null ? "null" : "not null",
				item.tasker.index));
			
		}

		itemBridge = item.itemBridge;
		itemObject = item;
	}
}
