/*
 * Binds a GroupItem to a list row that shows a coloured photo area, the group name and two badge
 * counters, one for feed and one for to-do. prepareItemView looks up the children and sets the
 * badge icons once. setObject fills in the photo, text, badges and text colour for each item.
 * clearCount and resetCount work on the item kept by the last setObject call, so they need a bound
 * item. All badge updates go through SetFeedCount and SetToDoCount, which share the same
 * visibility rule.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.PlaceholderView;
import app.file.NickImageLoader;
import app.file.CellTemplate;
import app.file.ItemView;

import net.velrirel.framework.sync.NotifyCounter;
import net.velrirel.framework.items.GroupItem;
import net.velrirel.story.recorder.R;

public class WithgroupItemView extends RelativeLayout implements
		ItemView {

	private ImageView mPhotoView;

	private TextView mTextView;
	
	private LinearLayout rootLayout;
	
	private LinearLayout itemLayout;
	
	private LinearLayout iconsLayout;
	
	private LinearLayout feedLayout;
	
	private TextView feedView;
	
	private ImageView feedImageView;
	
	private LinearLayout todoLayout;
	
	private TextView todoView;
	
	private ImageView todoImageView;

	private PlaceholderView viewTriangle;
	
	private GroupItem itemObject;
	
	public WithgroupItemView(Context context)
	{
		this(context,null);
	}
	
	public WithgroupItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WithgroupItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The badge is shown only when count > 0. Its number appears only when notify > 0. For
	 * example, count 3 with notify 0 shows the icon with blank text, and count 0 hides the whole
	 * layout whatever notify is.
	 */
	public void SetFeedCount(NotifyCounter count)
	{
		if ( count.count > 0 ) {
			feedView.setText(count.notify <= 0 ? "" : String.format("%d", count.notify));
			feedLayout.setVisibility(View.VISIBLE);
		}
		else
			feedLayout.setVisibility(View.GONE);
	}
	
	public void SetToDoCount(NotifyCounter count)
	{
		if ( count.count > 0 ) {
			todoView.setText(count.notify <= 0 ? "" : String.format("%d", count.notify));
			todoLayout.setVisibility(View.VISIBLE);
		}
		else
			todoLayout.setVisibility(View.GONE);
	}

	/**
	 * Lets the item clear its own counts first, then zeroes both notify values and redraws, so the
	 * badges stay visible with blank text whenever count is still positive.
	 */
	public void clearCount()
	{
		itemObject.clearCount();
		itemObject.feedCount.notify = 0;
		SetFeedCount(itemObject.feedCount);
		
		itemObject.todoCount.notify = 0;
		SetToDoCount(itemObject.todoCount);
	}
	
	@Override
	public GroupItem getObject() {
		return itemObject;
	}

	@Override
	public void prepareItemView() {
		rootLayout = (LinearLayout) findViewById(R.id.gd_root);
		itemLayout = (LinearLayout) findViewById(R.id.gd_layout);
		mPhotoView = (ImageView) findViewById(R.id.gd_photo);
		mTextView = (TextView) findViewById(R.id.gd_text);
		iconsLayout = (LinearLayout) findViewById(R.id.gd_icons);
		
		feedLayout = (LinearLayout) findViewById(R.id.feed_layout);
		feedView = (TextView) findViewById(R.id.feed_count);
		feedImageView = (ImageView) findViewById(R.id.feed_image);
		// Badge icons are fixed here, once per view, and not on every bind.
		feedImageView.setImageResource(R.drawable.command_feed);
		
		todoLayout = (LinearLayout) findViewById(R.id.todo_layout);
		todoView = (TextView) findViewById(R.id.todo_count);
		todoImageView = (ImageView) findViewById(R.id.todo_image);
		todoImageView.setImageResource(R.drawable.command_todo);
	}

	/**
	 * Redraws the badges only when the item's bReset flag is set. It then clears the flag, so a
	 * second call does nothing until the flag is raised again.
	 */
	public void resetCount()
	{
		if ( itemObject.bReset ) {
			SetFeedCount(itemObject.feedCount);
			SetToDoCount(itemObject.todoCount);
			itemObject.bReset = false;
		}		
	}
	
	@Override
	public void setObject(CellTemplate anObject) {
		GroupItem item = (GroupItem) anObject;
		itemObject = item;

		mPhotoView.setVisibility(View.VISIBLE);
		// The item's colour fills the background behind any avatar bitmap.
		mPhotoView.setBackgroundColor(item.color);

		// Clears the drawable before loading, so a reused row does not keep the previous item's
		// picture when no bitmap is found.
		mPhotoView.setImageDrawable(null);
		Bitmap bitmap = null;
		if ( item.tasker != null ) {
			item.tasker.imageView = mPhotoView;
			NickImageLoader loader = new NickImageLoader(item.tasker,false);
			// An index above zero loads by key, index and url; otherwise the lookup goes by key
			// and url only.
			if ( item.tasker.index > 0 )
				bitmap = loader.loadNickImage(item.tasker.key, item.tasker.index, item.tasker.url);
			else
				bitmap = loader.loadNickImageByName(item.tasker.key, item.tasker.url);
			if ( bitmap != null )
				mPhotoView.setImageBitmap(bitmap);
			mPhotoView.setVisibility(View.VISIBLE);
		}
		
		WindowManager ww = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE); 
		int nWidth = Math.max(ww.getDefaultDisplay().getWidth(),250);
		
		// The text colour is set below: grey for disabled items, black for enabled ones.
		mTextView.setText(item.text);
		
		SetFeedCount(item.feedCount);
		SetToDoCount(item.todoCount);

		if ( !item.enabled ) {
			setFocusable(item.enabled);
			mTextView.setTextColor(Color.GRAY);
		}
		else {
			setFocusable(!item.enabled);
			mTextView.setTextColor(Color.BLACK);
		}
	}
}
