/*
 * Holds the data for one bulletin list cell: author, subject and date, the latest comment,
 * counters, an attachment id, an icon and two image loaders. Callers fill it through a constructor
 * or setBulletinItem, attach a callback with setBridge, and the list framework calls newView to
 * inflate the bulletin layout. The two paths that take loaders share one rule: a non-null tasker
 * supplies the icon resource, and a null one leaves drawableId as it was.
 */
package net.velrirel.framework.withnote.cells;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import app.file.LoadRequest;
import app.file.CellTemplate;
import app.file.ItemCallback;
import app.file.ItemView;

import java.util.Date;

import net.velrirel.story.recorder.R;

public class BulletinItem extends CellTemplate {
	// props.
	public long 		unread;
	public String		from;
	public String		subject;
	public String		commenter;

	public String       comment;
	public Date         dateComment;

	public Date			date;	
	public String		uid;

	public int          attachmentId;
	/**
	 * Starts as the user_no_icon resource and stays that way when the loader-taking constructor
	 * gets a null tasker.
	 */
	public int			drawableId = R.drawable.user_no_icon;
	public String       imageUrl;
	
	public int          views;
	public int          comments;
	public int          likes;
	public int          score;
	
	/**
	 * In the loader-taking paths, a non-null tasker's resId becomes drawableId; nickTasker is only
	 * stored.
	 */
	public LoadRequest  tasker;
	public LoadRequest  nickTasker;
	
	public ItemCallback    itemBridge;

	public BulletinItem() {

	}
	
	/**
	 * Takes the icon directly as a resource id, so tasker, nickTasker, imageUrl and itemBridge
	 * stay null.
	 */
	public BulletinItem(
			String from,
			String subject,
			Date   date,
			
			String commenter,       
			String comment,         
			Date   dateComment,     
	
			long   unread,
			int    comments,
			int    views,
			int    likes,
			int    score,
			int    nAttachment,
			String uid,
			int    drawableId) {
		
		this.from = from;
		this.subject = subject;
		this.date = date;

		this.commenter = commenter;
		this.comment = comment;
		this.dateComment = dateComment;
		
		this.comments = comments;
		this.unread = unread;
		
		this.views = views;
		this.likes = likes;
		this.score = score;
		
		this.uid = uid;
		this.drawableId = drawableId;
		// The nAttachment argument is kept as attachmentId.
		this.attachmentId = nAttachment;
	}

	/**
	 * Sets the same fields as the constructor above but takes the icon from tasker, for example a
	 * tasker with resId R becomes drawableId R, while a null tasker keeps user_no_icon; tasker2 is
	 * kept as nickTasker.
	 */
	public BulletinItem(
			String from,
			String subject,
			Date   date,

			String commenter,       
			String comment,         
			Date   dateComment,     
	
			long   unread,
			int    comments,
			int    views,
			int    likes,
			int    score,
			int    nAttachment,
			String uid,
			LoadRequest tasker,
			LoadRequest tasker2) {

		this.from = from;
		this.subject = subject;
		this.date = date;

		this.commenter = commenter;
		this.comment = comment;
		this.dateComment = dateComment;
		
		this.unread = unread;
		this.attachmentId = nAttachment;

		this.comments = comments;
		this.views = views;
		this.likes = likes;
		this.score = score;
		
		this.uid = uid;

		this.tasker = tasker;
		this.nickTasker = tasker2;
		
		Log.d(".........", String.format("1COMMENT %s", date));
		if (tasker != null)
			this.drawableId = tasker.resId;			
	}

	/**
	 * Reassigns every field the loader-taking constructor sets, so an existing item can take new
	 * data in place. With a null tasker, drawableId keeps the value from the previous fill rather
	 * than returning to user_no_icon.
	 */
	public void setBulletinItem(
			String from,
			String subject,
			Date   date,
			
			String commenter,       
			String comment,         
			Date   dateComment,     
	
			long   unread,
			int    comments,
			int    views,
			int    likes,
			int    score,
			int    nAttachment,
			String uid,
			LoadRequest tasker,
			LoadRequest tasker2) {

		this.from = from;
		this.subject = subject;
		this.date = date;

		this.commenter = commenter;
		this.comment = comment;
		this.dateComment = dateComment;
		
		this.unread = unread;
		this.attachmentId = nAttachment;

		this.comments = comments;
		this.views = views;
		this.likes = likes;
		this.score = score;
		
		this.uid = uid;

		this.tasker = tasker;
		this.nickTasker = tasker2;
		
		Log.d(".........", String.format("1COMMENT %s", date));
		if (tasker != null)
			this.drawableId = tasker.resId;			
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		// Inflates with_bulletin_item_layout; the returned ItemView is what the framework binds
		// this item to.
		return CellTemplate.createCellFromXml(context, R.layout.with_bulletin_item_layout,
	            parent);
	 }
		
	/**
	 * Stores the callback that bound views use to report actions on this item.
	 */
	public void setBridge(ItemCallback bridge) {
		this.itemBridge = bridge;
	}

	public void setImageUrl(String url) {
		imageUrl = url;
	}

}
