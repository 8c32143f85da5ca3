/*
 * Binds a bulletin list entry onto a row layout. prepareItemView looks up the child views once and
 * sets default icons, and setObject then fills them from a BulletinItem, so prepareItemView must
 * run first. The main image comes from a URL, a loader task or a drawable resource, tried in that
 * order. The round nick image can only be shown when there is neither a URL nor a task. The bound
 * item is kept so that getObject and SetCommentUnread can read or change it later.
 */
package net.velrirel.framework.withnote.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import app.file.BitmapLoader;
import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.file.NickImageLoader;
import app.util.DateUtil;
import app.util.StringUtils;

import java.util.Date;

import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.controls.ShapeLayout;
import net.velrirel.framework.withnote.cells.BulletinItem;
import net.velrirel.story.recorder.R;

public class BulletinItemView extends RelativeLayout implements ItemView
{
	private ImageView imageView;
	private TextView subjectView;
	private TextView fromView;
	private TextView dateView;

	private TextView commenterView;
	private TextView commentView;
	private TextView dateCommentView;
	
	private RoundImageView nickView;

	private TextView countView;
	private ShapeLayout likeIcon;
	private ShapeLayout commentIcon;
	private ShapeLayout countIcon;
	private ImageView attachView;
	
	private ItemCallback itemBridge;
	private BulletinItem itemObject;
	
	public BulletinItemView(Context context)
    {
		this(context, null);
	}

	public BulletinItemView(Context context, AttributeSet attrs)
    {
		this(context, attrs, 0);
	}

	public BulletinItemView(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Updates both the item's unread count and the comment icon, so the row stays consistent
	 * without a full rebind. It needs setObject to have run first, because itemObject is null
	 * before that. Any positive count picks the unread icon, and zero or a negative count picks
	 * the read one.
	 */
	public void SetCommentUnread(int nUnread) {
		itemObject.unread = nUnread;
		commentIcon.setImageResource(nUnread > 0 ? R.drawable.icon_blue_unread_talk : R.drawable.icon_blue_read_talk);
	}

	@Override
	public CellTemplate getObject() {
		return itemObject;
	}
	
	/**
	 * Must be called after the layout is inflated into this view and before setObject, which
	 * dereferences every field set here. The icons start in their neutral state: normal like and
	 * read talk.
	 */
	public void prepareItemView() {
		imageView = (ImageView)findViewById(R.id.gd_image);
		subjectView = (TextView)findViewById(R.id.gd_subject);
		fromView = (TextView)findViewById(R.id.gd_text);
		dateView = (TextView)findViewById(R.id.gd_date);
		
		commenterView = (TextView)findViewById(R.id.gd_subtitle);
		attachView = (ImageView)findViewById(R.id.gd_attach);
		countView = (TextView)findViewById(R.id.gd_count);
		commentView = (TextView)findViewById(R.id.gd_comment);
		dateCommentView = (TextView)findViewById(R.id.gd_comment_date);
		
		nickView = (RoundImageView)findViewById(R.id.nick_image);
		
		likeIcon = (ShapeLayout)findViewById(R.id.like_icon);
		likeIcon.setImageResource(R.drawable.icon_normal_like);
		
		commentIcon = (ShapeLayout)findViewById(R.id.comment_icon);
		commentIcon.setImageResource(R.drawable.icon_blue_read_talk);
		
		countIcon = (ShapeLayout)findViewById(R.id.view_icon);
		countIcon.setImageResource(R.drawable.icon_blue_view);		
	}
	
	public void setObject(CellTemplate objData)
    {
		final BulletinItem item = (BulletinItem) objData;
		
		// A non-empty image URL takes precedence: the helper loads it and the nick image is
		// hidden. The callback is empty, so nothing extra happens once loading ends.
		if(!StringUtils.isEmpty(item.imageUrl)) {
			UrlImageViewHelper.setUrlDrawable(imageView, item.imageUrl, new UrlImageViewCallback() {
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
                {
                		
                }
			});
			nickView.setVisibility(View.GONE);
		}
		else {
			if (item.tasker != null) {
				// The loader task is pointed at this row's image view. A bitmap returned right
				// away is shown directly, and otherwise the item's drawable is shown in its place.
				item.tasker.imageView = imageView;
				BitmapLoader loader = new BitmapLoader (imageView, false);
				loader.setListener(item.itemBridge);
				final Bitmap bitmap = loader.loadImage(item.tasker.url, item.tasker.key);
		    	if (bitmap != null) imageView.setImageBitmap(bitmap);
		    	else imageView.setImageResource(item.drawableId);
				nickView.setVisibility(View.GONE);
			} else {
				imageView.setImageResource(item.drawableId);
			
				if(item.nickTasker != null) {
					item.nickTasker.imageView = nickView;
					NickImageLoader nickLoader = new NickImageLoader (item.nickTasker, false);
					Bitmap bitmapNick;
					
					// A positive index selects the indexed lookup, and otherwise the nick image is
					// looked up by name. If neither gives a bitmap and resId is not positive, the
					// view keeps whatever image it had from an earlier bind.
					if(item.nickTasker.index > 0)
						bitmapNick = nickLoader.loadNickImage(item.nickTasker.key, item.nickTasker.index, item.nickTasker.url);
					else 
						bitmapNick = nickLoader.loadNickImageByName(item.nickTasker.key, item.nickTasker.url);
					
					if(bitmapNick != null)
						nickView.setImageBitmap(bitmapNick);
					else if(item.nickTasker.resId > 0)
						nickView.setImageResource(item.nickTasker.resId);
					nickView.setVisibility(View.VISIBLE);
				}
				else nickView.setVisibility(View.GONE);
			}
		}

		subjectView.setText(item.subject);
		fromView.setText(item.from);
		dateView.setText(DateUtil.formatRelative(item.date));
		commenterView.setText(item.commenter);
		commenterView.setVisibility(View.VISIBLE);
		commentView.setText(item.comment);
		commentView.setVisibility(View.VISIBLE);
		// When dateComment is EMPTY_DATE, the comment date text is not set. Otherwise a comment
		// from today shows an AM/PM marker with a 12-hour time. An older comment shows month/day
		// with a 24-hour time, e.g. 03/14 17:05.
		if(item.dateComment != DateUtil.EMPTY_DATE) {
			String sDate;
			if(DateUtil.dayNumber(item.dateComment) == DateUtil.dayNumber(new Date()))
				sDate = String.format("%s", DateUtil.formatDate(item.dateComment, "a hh:mm"));
			else sDate = String.format("%s", DateUtil.formatDate(item.dateComment, "MM/dd HH:mm"));
				
			dateCommentView.setText(sDate);
		}
		dateCommentView.setVisibility(View.VISIBLE);
		
		// Uses the same rule as SetCommentUnread: any positive unread count shows the unread icon.
		commentIcon.setImageResource(item.unread > 0 ? R.drawable.icon_blue_unread_talk : R.drawable.icon_blue_read_talk);

		if(item.attachmentId > 0) {
			attachView.setImageResource(item.attachmentId);
			attachView.setVisibility(View.VISIBLE);
		} else attachView.setVisibility(View.GONE);

		commentIcon.SetCount(item.comments);
		likeIcon.SetCount(item.likes);
		countIcon.SetCount(item.views);
		// Any positive score marks the like icon as active.
		likeIcon.setImageResource(item.score > 0 ? R.drawable.icon_blue_like : R.drawable.icon_normal_like);

		// Stored last, after all the views are filled.
		this.itemBridge = item.itemBridge;
    	this.itemObject = item;
	}
}
