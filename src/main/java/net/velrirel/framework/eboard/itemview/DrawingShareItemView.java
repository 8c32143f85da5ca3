/*
 * Binds a list row for a shared drawing. The row shows an image, subject, sender, relative date,
 * the latest comment with its commenter and time, a comment-count badge and an attachment icon.
 * prepareItemView looks up all the children and must run before setObject, which fills them from
 * DrawingShareItemData. SetCount writes a new count into the bound item and refreshes the badge,
 * so it needs setObject to have run first, or itemObject is null.
 */
package net.velrirel.framework.eboard.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.BitmapLoader;
import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;
import app.util.DateUtil;

import java.util.Date;

import net.velrirel.framework.eboard.items.DrawingShareItemData;
import net.velrirel.framework.withnote.WithNoteResourceIds;

public class DrawingShareItemView extends RelativeLayout implements ItemView {
	private ImageView imageView;
	private TextView subjectView, dateView, dateCommentView, fromView, commenterView, commentView, countView;
	private ImageView attachView;
	private ItemCallback itemBridge;
	private DrawingShareItemData itemObject;
	
	public DrawingShareItemView(Context context) {
		this(context, null);
	}

	public DrawingShareItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public DrawingShareItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the badge only for a positive count and caps the text at two digits. For example, 150
	 * displays as "99", 7 as "7", and 0 or any negative value hides the badge with GONE.
	 */
	public void CountDisplay(int count) {
		if (count > 0) {
			if (count > 99)
				count = 99;
			countView.setText(String.format("%d", count));
			countView.setVisibility(View.VISIBLE);
		} else {
			countView.setVisibility(View.GONE);
		}
	}

	/**
	 * The count is stored on the shared data object as well as shown, so binding the same item
	 * again later displays the updated number.
	 */
	public void SetCount(int count) {
		itemObject.count = count;
		CountDisplay(count);
	}
	public CellTemplate getObject()							{ return itemObject; }
	
	public void prepareItemView() {
		imageView = (ImageView)findViewById(WithNoteResourceIds.gd_image);
		subjectView = (TextView)findViewById(WithNoteResourceIds.gd_subject);
		fromView = (TextView)findViewById(WithNoteResourceIds.gd_text);
		dateView = (TextView)findViewById(WithNoteResourceIds.gd_date);
		commenterView = (TextView)findViewById(WithNoteResourceIds.gd_subtitle);
		attachView = (ImageView)findViewById(WithNoteResourceIds.gd_attach);
		countView = (TextView)findViewById(WithNoteResourceIds.gd_count);
		commentView = (TextView)findViewById(WithNoteResourceIds.gd_comment);
		dateCommentView = (TextView)findViewById(WithNoteResourceIds.gd_comment_date);
	}

	public void setObject(CellTemplate object) {
		DrawingShareItemData shareItem = (DrawingShareItemData)object;
		
		// When the item carries a tasker, the tasker is given this row's image view, and a
		// BitmapLoader with the item's callback as listener is asked for the image by url and key.
		// A bitmap returned at once is shown; a null return shows the drawableId placeholder
		// instead.
		if (shareItem.tasker != null) {
			shareItem.tasker.imageView = imageView;
			BitmapLoader loader = new BitmapLoader(imageView, false);
			loader.setListener(shareItem.itemBridge);
			Bitmap bitmap = loader.loadImage(shareItem.tasker.url, shareItem.tasker.key);
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(shareItem.drawableId);
		}
		else
			imageView.setImageResource(shareItem.drawableId);
		subjectView.setText(shareItem.subject);
		fromView.setText(shareItem.from);
		Log.d(".........", String.format("COMMENT %s -> %d %s", shareItem.comment, shareItem.count, shareItem.date));
		dateView.setText(DateUtil.formatRelative(shareItem.date));
		commenterView.setText(shareItem.commenter);
		commenterView.setVisibility(View.VISIBLE);
		commentView.setText(shareItem.comment);
		commentView.setVisibility(View.VISIBLE);
		// dateComment is compared with DateUtil.EMPTY_DATE by reference. A real comment time
		// falling on today's day number shows as "a hh:mm"; any other day shows as "MM/dd HH:mm".
		// Both forms are prefixed with " - ".
		if (shareItem.dateComment != DateUtil.EMPTY_DATE) {
			if (DateUtil.dayNumber(shareItem.dateComment) == DateUtil.dayNumber(new Date()))
				dateCommentView.setText(String.format(" - %s", DateUtil.formatDate(shareItem.dateComment, "a hh:mm")));
			else
				dateCommentView.setText(String.format(" - %s", DateUtil.formatDate(shareItem.dateComment, "MM/dd HH:mm")));
		}
		dateCommentView.setVisibility(View.VISIBLE);
		CountDisplay(shareItem.count);
		// Only a positive attachmentId is treated as an icon resource. Zero or less hides the icon
		// and frees its space.
		if (shareItem.attachmentId > 0) {
			attachView.setImageResource(shareItem.attachmentId);
			attachView.setVisibility(View.VISIBLE);
		}
		else
			attachView.setVisibility(View.GONE);
		itemBridge = shareItem.itemBridge;
		itemObject = shareItem;
	}
}
